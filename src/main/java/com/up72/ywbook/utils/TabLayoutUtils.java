/*
 * Adjusts a support TabLayout so its selection indicator is narrower than each tab's share of the
 * width.
 */
package com.up72.ywbook.utils;

import android.support.design.widget.TabLayout;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

public class TabLayoutUtils {

    /**
     * Narrows the selected-tab indicator: each tab gets leftDip and rightDip margins. TabLayout
     * keeps its tab strip private, so it is reached by reflection; if that fails the tabs stay.
     */
    public static void setIndicator(TabLayout tabs, int leftDip, int rightDip) {
        LinearLayout tabStrip;
        try {
            // Relies on the support library's private field name; if the field is absent, the
            // method returns and leaves the tabs unchanged.
            Field field = TabLayout.class.getDeclaredField("mTabStrip");
            field.setAccessible(true);
            tabStrip = (LinearLayout) field.get(tabs);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
            return;
        }
        // Converts dip to pixels with truncation: 10 dip at density 2.75 is 27.5, stored as 27.
        int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, leftDip, tabs.getResources().getDisplayMetrics());
        int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rightDip, tabs.getResources().getDisplayMetrics());
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View child = tabStrip.getChildAt(i);
            // Padding is cleared so that only the margins set the gap.
            child.setPadding(0, 0, 0, 0);
            // Width 0 with weight 1 gives every tab an equal share; the margins then shrink each
            // tab view, and the indicator drawn under the selected tab view narrows with it.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            params.leftMargin = left;
            params.rightMargin = right;
            child.setLayoutParams(params);
            child.invalidate();
        }
    }
}
