/*
 * Positive "Non KYC" button of the KYC alert. It skips registration and asks the fragment to load
 * the saved beneficiaries, whose reply opens the final transfer step.
 */
package app.recharge;

import android.content.DialogInterface;

class NonKycListener implements DialogInterface.OnClickListener {
    final MoneyTransferFragment4 fragment;

    NonKycListener(MoneyTransferFragment4 moneyTransferFragment4) {
        this.fragment = moneyTransferFragment4;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        this.fragment.requestBeneficiary();
    }
}
