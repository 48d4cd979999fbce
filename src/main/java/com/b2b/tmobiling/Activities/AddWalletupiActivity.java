package com.b2b.tmobiling.Activities;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.recharge.TopupTabsFragment;

/**
 * Add money to the wallet by UPI: the AddWalletActivity screen (toolbar with the balance, notification ticker)
 * hosting TopupTabsFragment (UPI Payment, Online Paid Report). Opened from HomeActivity's drawer item
 * "addwalletupi".
 */
public class AddWalletupiActivity extends AddWalletActivity {

    @Override
    protected Fragment newTabsFragment() {
        return new TopupTabsFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // UpiRechargeFragment opens the UPI app chooser from this activity with request code 100;
        // back from the UPI app, the report tab shows the payment.
        if (requestCode == 100) {
            TopupTabsFragment.selectSecondTab();
        }
    }
}
