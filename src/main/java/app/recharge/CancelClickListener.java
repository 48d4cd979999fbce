/*
 * Cancel-button listener for the heavy-refresh confirmation dialog; a click runs no code of its
 * own.
 */
package app.recharge;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
final MobileRechargeFragment fragment;
CancelClickListener(MobileRechargeFragment fragment) {
        this.fragment = fragment;
        }
@Override
public void onClick ( DialogInterface dialog, int which){

        }
}
