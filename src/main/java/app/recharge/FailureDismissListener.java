/*
 * Closes the failure alert shown after a recharge reply when its confirm button is pressed; the
 * fragment argument is not stored.
 */
package app.recharge;

import com.developer.kalert.KAlertDialog;

class FailureDismissListener implements KAlertDialog.KAlertClickListener {
    private final KAlertDialog alertDialog1;

    FailureDismissListener(RechargeFragment rechargeFragment, KAlertDialog kAlertDialog) {
        this.alertDialog1 = kAlertDialog;
    }

    @Override
    public void onClick(KAlertDialog sweetAlertDialog) {
        this.alertDialog1.dismiss();
    }
}
