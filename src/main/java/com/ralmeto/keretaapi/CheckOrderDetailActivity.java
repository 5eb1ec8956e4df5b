/*
 * Shows a CheckOrderDetailFragment inside main_frame_layout, built from the "orderid" and "email"
 * Intent extras.
 */
package com.ralmeto.keretaapi;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

public class CheckOrderDetailActivity extends BaseActivity {

    FrameLayout mainFrame;

    FragmentTransaction transaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qrcode_page);
        mainFrame = (FrameLayout) findViewById(R.id.main_frame_layout);
        String id = getIntent().getStringExtra("orderid");
        String email = getIntent().getStringExtra("email");

        // Either extra is null when the Intent lacks it.
        CheckOrderDetailFragment fragment = CheckOrderDetailFragment.newInstance(id, email);
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.main_frame_layout, fragment);
        transaction.commit();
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
