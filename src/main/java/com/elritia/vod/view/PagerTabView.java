package com.elritia.vod.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.astuetz.PagerSlidingTabStrip;

/**
 * Tab strip over a ViewPager whose tabs share the screen width evenly.
 */
public class PagerTabView extends PagerSlidingTabStrip {
    private int tabWidth;

    public PagerTabView(Context context) {
        super(context);
    }

    public PagerTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Each tab gets the screen width divided by the number of tabs shown at once, which is
     * tabsPerScreen, or tabCount when there are fewer tabs.
     */
    public void setTabWidth(int tabCount, int tabsPerScreen) {
        int shown = Math.max(1, Math.min(tabCount, tabsPerScreen));
        tabWidth = getResources().getDisplayMetrics().widthPixels / shown;
        applyTabWidth();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        applyTabWidth();
    }

    private void applyTabWidth() {
        if (tabWidth <= 0 || getChildCount() == 0) {
            return;
        }
        ViewGroup tabs = (ViewGroup) getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(tabWidth,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }
}
