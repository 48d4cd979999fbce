package com.b2b.tmobiling.Activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.b2b.tmobiling.R;

import app.recharge.DynamicPlansFragment;
import app.recharge.HomeTabFragment3;
import app.recharge.PlansTabsFragment;

/**
 * Plan browser that MobileRechargeFragment starts for a result (request code 5). The "plansApi"
 * extra picks the screen: "dth" shows PlansTabsFragment (DTH plans and add-ons, reading the
 * "mobile" and "op_name" extras), "freecharge" shows HomeTabFragment3 (plan tabs reading the
 * "opMasterID" and "circleMasterID" extras), and any other value shows DynamicPlansFragment for the
 * "mobile" and "op_name" extras. A tapped plan sets result code 5 with the "amount" extra on this
 * activity and finishes it; leaving with back or up returns no data.
 */
public class PlanActivity extends AppCompatActivity {
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        String plansApi = "";
        String mobile = "";
        String opName = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            plansApi = extras.getString("plansApi", "");
            mobile = extras.getString("mobile", "");
            opName = extras.getString("op_name", "");
        }

        Fragment plansFragment;
        if ("dth".equals(plansApi)) {
            plansFragment = new PlansTabsFragment();
        } else if ("freecharge".equals(plansApi)) {
            plansFragment = new HomeTabFragment3();
        } else {
            plansFragment = new DynamicPlansFragment(mobile, opName);
        }

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.containerView, plansFragment).commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
