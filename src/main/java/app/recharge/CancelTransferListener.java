/*
 * Handles the Cancel button of the KYC alert shown after the remitter lookup. It shows
 * "Transaction cancelled." in the fragment's progress dialog, and the screen restarts about four
 * seconds later.
 */
package app.recharge;

import android.content.DialogInterface;

class CancelTransferListener implements DialogInterface.OnClickListener {
    final MoneyTransferFragment4 fragment;

    CancelTransferListener(MoneyTransferFragment4 moneyTransferFragment4) {
        this.fragment = moneyTransferFragment4;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        MoneyTransferFragment4.restartWithMessage(this.fragment, "Transaction cancelled.");
    }
}
