/*
 * Closes the success alert shown after a recharge reply when its confirm button is pressed; the
 * fragment argument is not stored.
 */
package app.recharge;

import com.developer.kalert.KAlertDialog;

class SuccessDismissListener implements KAlertDialog.KAlertClickListener {
    private final KAlertDialog alertDialog;

    SuccessDismissListener(RechargeFragment rechargeFragment, KAlertDialog kAlertDialog) {
        this.alertDialog = kAlertDialog;
    }

    @Override
    public void onClick(KAlertDialog sweetAlertDialog) {
        this.alertDialog.dismiss();
    }
}
