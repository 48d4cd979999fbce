/*
 * Confirm-button listener for the successful-recharge alert; a click dismisses the alert given to
 * its constructor and ignores the argument and the fragment.
 */
package app.recharge;

import com.developer.kalert.KAlertDialog;

class DismissSuccessListener implements KAlertDialog.KAlertClickListener {
final MobileRechargeFragment fragment;
final KAlertDialog alertDialog;
DismissSuccessListener(MobileRechargeFragment fragment, KAlertDialog alertDialog) {
        this.fragment = fragment;
        this.alertDialog = alertDialog;
        }
@Override
public void onClick ( KAlertDialog kAlertDialog){
    alertDialog.dismiss();
}
}
