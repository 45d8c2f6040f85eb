/*
 * Reads two framework resources by name and returns the bar's height, or 0 when the bar is
 * configured off.
 */
package com.galdetor.uitl;

import android.content.Context;
import android.content.res.Resources;

public class NavigationBarHelper {
    private NavigationBarHelper() {
    }

    /**
     * Height in px of the system navigation bar, 0 where the system has none.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 for an unknown name, which counts as no bar.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id == 0 || !resources.getBoolean(id)) {
            return 0;
        }
        int heightId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return heightId == 0 ? 0 : resources.getDimensionPixelSize(heightId);
    }
}
