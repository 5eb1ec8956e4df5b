/*
 * Builds a horizontally scrolling row of tab labels for a ViewPager. setViewPager fills the inner
 * TabStrip with one TextView per adapter page, wires each tab's click to the pager and listens for
 * page changes. Every selection goes through select, which records the index in the strip, redraws
 * it and, after layout, scrolls so the chosen tab sits in the middle. TabStrip paints the
 * underline and dividers itself in onDraw, asking the current TabColorizer for each colour, so
 * changing colours only needs a redraw.
 */
package com.ralmeto.keretaapi.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrollable row of tabs for a ViewPager, one per page with the page title. A tap opens the page;
 * the current page's tab is underlined, and thin dividers stand between the tabs.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Colours of the underline of the current tab and of the divider after each tab. */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    /**
     * The only child of the scroll view: it holds the tab TextViews and paints the underline and
     * dividers over them.
     */
    private final TabStrip strip;
    /**
     * The default colorizer picks from this array by position modulo its length: with two colours,
     * dividers 0 and 2 get the first and divider 1 the second. An empty array makes that modulo
     * throw ArithmeticException.
     */
    private int[] dividerColors = {Color.GRAY};

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // fillViewport stretches the strip to the view's width when the tabs are narrower, so the
        // weighted tabs can share the full width.
        setFillViewport(true);
        strip = new TabStrip(context);
        // The default colorizer reads dividerColors at draw time, so setDividerColors takes effect
        // without replacing this object.
        strip.colorizer = new TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return Color.WHITE;
            }

            @Override
            public int getDividerColor(int position) {
                return dividerColors[position % dividerColors.length];
            }
        };
        addView(strip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Only the default colorizer reads this array; after setCustomTabColorizer it is no longer
     * used.
     */
    public void setDividerColors(int... colors) {
        dividerColors = colors;
        strip.invalidate();
    }

    /**
     * onDraw calls the colorizer for every tab, so it must not be null.
     */
    public void setCustomTabColorizer(TabColorizer colorizer) {
        strip.colorizer = colorizer;
        strip.invalidate();
    }

    /** Call after the pager has its adapter: one tab is made per page. */
    public void setViewPager(final ViewPager viewPager) {
        // Drops the tabs of an earlier call so they are not doubled; a listener added to a pager
        // by an earlier call stays on that pager.
        strip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // 12 dp in pixels: at density 2.0 each tab gets 48 px of padding left and right and 24 px
        // top and bottom.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding * 2, padding, padding * 2, padding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 gives the tabs equal shares of the strip's width.
            strip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Keeps the underline and scroll in step when the page changes by swiping, not only by
        // tapping.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        // onPageSelected fires only on later changes, so the current page is marked here.
        select(viewPager.getCurrentItem());
    }

    private void select(final int position) {
        strip.selected = position;
        strip.invalidate();
        // Posted so the scroll uses positions after layout; straight after setViewPager the new
        // tabs are not yet laid out and report 0.
        post(new Runnable() {
            @Override
            public void run() {
                View tab = strip.getChildAt(position);
                // Centres the tab: a 200 px tab at left 500 in a 400 px view scrolls to 500 - (400
                // - 200) / 2 = 400; smoothScrollTo keeps the value within the scroll range, so end
                // tabs stop at the edge.
                if (tab != null) smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
            }
        });
    }

    /**
     * The outer class writes colorizer and selected directly, and onDraw reads them on every draw,
     * which is why each write is followed by invalidate.
     */
    private static class TabStrip extends LinearLayout {
        TabColorizer colorizer;
        int selected;
        private final Paint paint = new Paint();

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips its own onDraw by default; without this call the underline and
            // dividers would never be painted.
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float density = getResources().getDisplayMetrics().density;
            int height = getHeight();
            for (int i = 0; i < getChildCount(); i++) {
                View tab = getChildAt(i);
                if (i == selected) {
                    paint.setColor(colorizer.getIndicatorColor(i));
                    // 3 dp high along the bottom: at density 2 and height 100 it spans y 94 to
                    // 100.
                    canvas.drawRect(tab.getLeft(), height - 3 * density, tab.getRight(), height, paint);
                }
                // No divider after the last tab.
                if (i < getChildCount() - 1) {
                    paint.setColor(colorizer.getDividerColor(i));
                    // A 1 dp bar centred on the tab's right edge over the middle half of the
                    // height: height 100 gives y 25 to 75.
                    canvas.drawRect(tab.getRight() - density / 2, height / 4f, tab.getRight() + density / 2, height * 3 / 4f, paint);
                }
            }
        }
    }
}
