/*
 * Okay-button listener for the heavy-refresh confirmation; a click sends the actual heavy refresh
 * through the fragment's static entry point.
 */
package app.recharge;

import android.content.DialogInterface;

class RefreshClickListener implements DialogInterface.OnClickListener {
final MobileRechargeFragment fragment;
RefreshClickListener(MobileRechargeFragment fragment) {
        this.fragment = fragment;
        }
@Override
public void onClick ( DialogInterface dialog, int which){
    MobileRechargeFragment.refreshHeavyFromDialog(fragment);
}
}
