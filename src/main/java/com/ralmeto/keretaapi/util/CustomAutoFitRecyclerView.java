package com.ralmeto.keretaapi.util;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that lays its rows out as a vertical list by itself, so callers only set the
 * adapter.
 */
public class CustomAutoFitRecyclerView extends RecyclerView {

    public CustomAutoFitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
    }
}
