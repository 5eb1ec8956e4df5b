/*
 * Hosts QRCodeScanFragment inside the main frame layout and logs a debug line when the screen is
 * created.
 */
package com.ralmeto.keretaapi;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.ralmeto.keretaapi.util.Logger;

public class QRCodeActivity extends BaseActivity {

    /**
     * Used only while adding the scan fragment.
     */
    FragmentTransaction transaction;
    FrameLayout mainFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_page);
        Logger.debug("zz","masuk qrcode activity");

        mainFrame = (FrameLayout)findViewById(R.id.main_frame_layout);

        // A recreated activity gets its fragments back from the saved state, so the scan
        // fragment is added only at the first start.
        if (savedInstanceState == null) {
            QRCodeScanFragment qrCodeScanFragment = new QRCodeScanFragment();

            transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.main_frame_layout, qrCodeScanFragment);
            transaction.commit();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }
}
