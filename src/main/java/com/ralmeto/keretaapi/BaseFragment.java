package com.ralmeto.keretaapi;

import android.support.v4.app.l;
import android.support.v4.app.q;
import android.support.v7.app.c;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * The host returned by m() must extend c, because the toolbar is installed through it. The toolbar
 * is looked up in the fragment's own view, not the activity's.
 */
public class BaseFragment extends l {
    private Toolbar toolbar;
    private String defaultLanguage = "id";

    public void setupToolbarTitle(View v, String title) {
        setupToolbar(v, title, null);
    }

    public void setupToolbar(View v, String title, String subtitle) {
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);


        ((c)m()).a(toolbar);
        ((c)m()).f().a(true);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back arrow: when frag.d() is above zero, frag.b() runs. Otherwise m().finish()
                // closes the host.
                q frag = o();
                if (frag.d() > 0) {
                    frag.b();
                } else {
                    m().finish();
                }

            }
        });

        setTitles(title, subtitle);
    }

    /**
     * Setup header title, sub title or break title to toolbar.
     * If first param value length > 0, toolbar title will be replaced by first param value.
     * And sub title will replaced by second param value.
     *
     * @param title    toolbar title
     * @param subTitle toolbar subtitle, or null to keep the current one
     */
    private void setTitles(String title, String subTitle) {
        // Same rule as BaseActivity.setTitles: an empty title or a null subtitle keeps the current
        // text, and a null title throws.
        if (title.length() > 0) {
            ((c)m()).f().a(title);
        }
        if (subTitle != null) {
            ((c)m()).f().b(subTitle);
        }
    }

}
