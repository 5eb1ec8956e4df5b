package com.ralmeto.keretaapi;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * The host returned by getActivity() must extend AppCompatActivity, because the toolbar is installed through it. The toolbar
 * is looked up in the fragment's own view, not the activity's.
 */
public class BaseFragment extends Fragment {
    private Toolbar toolbar;
    private String defaultLanguage = "id";

    public void setupToolbarTitle(View v, String title) {
        setupToolbar(v, title, null);
    }

    public void setupToolbar(View v, String title, String subtitle) {
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);


        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back arrow: when the back stack holds an entry it is popped. Otherwise getActivity().finish()
                // closes the host.
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                } else {
                    getActivity().finish();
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
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(title);
        }
        if (subTitle != null) {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(subTitle);
        }
    }

}
