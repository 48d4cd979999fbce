package app.recharge;

import android.content.DialogInterface;

class RegisterKycListener implements DialogInterface.OnClickListener {
    final MoneyTransferFragment4 fragment;

    RegisterKycListener(MoneyTransferFragment4 moneyTransferFragment4) {
        this.fragment = moneyTransferFragment4;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        MoneyTransferFragment4.getRemitterMobileEdit(this.fragment).setEnabled(false);
        MoneyTransferFragment4.getAmountEdit(this.fragment).setEnabled(false);
        MoneyTransferFragment4.getAmountErrorLayout(this.fragment).setVisibility(8);
        MoneyTransferFragment4.getKycPanelLayout(this.fragment).setVisibility(0);
        MoneyTransferFragment4.getBenefButton(this.fragment).setVisibility(8);
    }
}
