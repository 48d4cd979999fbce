/*
 * Static entry point that forwards to MoneyTransferTabsFragment.selectRecentTab and keeps no state
 * of its own.
 */
package app.recharge;

/**
 * Called by the DMR flows after a completed transfer: like the other flows do at that point, it
 * brings the money transfer tabs to the recent money transactions page.
 */
public class AppRefresher {

    public static void refresh() {
        MoneyTransferTabsFragment.selectRecentTab();
    }
}
