/*
 * Links a DynamicPlansFragment's tabs to its pager when run, reading both fields at that moment.
 */
package app.recharge;

class TabLinker implements Runnable {
    final DynamicPlansFragment fragment;

    TabLinker(DynamicPlansFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.tabLayout.setupWithViewPager(fragment.viewPager);
    }
}
