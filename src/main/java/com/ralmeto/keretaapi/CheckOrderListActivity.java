/*
 * Shows a CheckOrderListFragment inside main_frame_layout, using the same layout as
 * CheckOrderDetailActivity.
 */
package com.ralmeto.keretaapi;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

public class CheckOrderListActivity extends BaseActivity {

    FrameLayout mainFrame;

    FragmentTransaction transaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qrcode_page);
        mainFrame = (FrameLayout) findViewById(R.id.main_frame_layout);

        // A recreated activity gets its list fragment back from the saved state.
        if (savedInstanceState == null) {
            CheckOrderListFragment fragment = new CheckOrderListFragment();
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.main_frame_layout, fragment);
            transaction.commit();
        }
    }

    /**
     * Only passes through to super. Android calls this overload only for activities declared to
     * persist across reboots.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }
}
