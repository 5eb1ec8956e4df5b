package com.ralmeto.keretaapi.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A payment method button: its name, and below it a sub-text (hidden while empty). A disabled
 * button is drawn faded and takes no clicks.
 */
public class CustomPaymentButtonView extends LinearLayout {

    private final TextView nameText;
    private final TextView subText;

    public CustomPaymentButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        nameText = new TextView(context);
        subText = new TextView(context);
        subText.setVisibility(GONE);
        addView(nameText);
        addView(subText);
        setEnabled(isEnabled());
    }

    public void setName(String name) {
        nameText.setText(name);
    }

    public void setSubText(String text) {
        subText.setText(text);
        subText.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }
}
