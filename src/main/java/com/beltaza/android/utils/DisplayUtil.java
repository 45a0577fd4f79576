/*
 * Converts dp to pixels rounded half up: 10 dp at density 2.75 gives 27.5 + 0.5, which truncates
 * to 28.
 */
package com.beltaza.android.utils;

import android.view.View;

public final class DisplayUtil {

    public static int dp(View view, int v) {
        return (int) (v * view.getResources()
                .getDisplayMetrics().density + 0.5f);
    }

}
