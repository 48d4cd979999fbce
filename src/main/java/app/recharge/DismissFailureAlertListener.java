/*
 * Confirm-button handler for the failure alert built in CashSendFragment.handleRechargeResponse; a
 * click dismisses the dialog given to the constructor rather than the one passed to onClick.
 */
package app.recharge;

import com.developer.kalert.KAlertDialog;

class DismissFailureAlertListener implements KAlertDialog.KAlertClickListener {
    final CashSendFragment fragment;
    final KAlertDialog alertDialog;

    DismissFailureAlertListener(CashSendFragment rechargeFragment2, KAlertDialog kAlertDialog) {
        this.fragment = rechargeFragment2;
        this.alertDialog = kAlertDialog;
    }

    @Override
    public void onClick(KAlertDialog kAlertDialog) {
        this.alertDialog.dismiss();
    }

}
