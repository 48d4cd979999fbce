/*
 * Neutral "Register KYC" button of the KYC alert. It locks the remitter mobile and amount inputs
 * to the values captured at lookup and hides the amount error and beneficiary button. It then
 * reveals the KYC panel, whose button sends the PAN and Aadhaar entries.
 */
package app.recharge;

import android.content.DialogInterface;
import android.view.View;

class RegisterKycListener implements DialogInterface.OnClickListener {
    final MoneyTransferFragment4 fragment;

    RegisterKycListener(MoneyTransferFragment4 moneyTransferFragment4) {
        this.fragment = moneyTransferFragment4;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        MoneyTransferFragment4.getRemitterMobileEdit(this.fragment).setEnabled(false);
        MoneyTransferFragment4.getAmountEdit(this.fragment).setEnabled(false);
        MoneyTransferFragment4.getAmountErrorLayout(this.fragment).setVisibility(View.GONE);
        MoneyTransferFragment4.getKycPanelLayout(this.fragment).setVisibility(View.VISIBLE);
        MoneyTransferFragment4.getBenefButton(this.fragment).setVisibility(View.GONE);
    }
}
