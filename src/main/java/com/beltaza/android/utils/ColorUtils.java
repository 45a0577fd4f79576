/*
 * Color helpers for buttons. They parse color strings without throwing, build a two-state
 * enabled/disabled ColorStateList, and derive disabled background and content colors by blending
 * the view theme's Material surface colors.
 */
package com.beltaza.android.utils;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.google.android.material.color.MaterialColors;

public final class ColorUtils {

    private ColorUtils() {
    }

    @Nullable
    @ColorInt
    public static Integer parseColorSafely(@Nullable String colorString) {
        // Null or empty input returns null before Color.parseColor is reached, because that method
        // would throw on it.
        if (TextUtils.isEmpty(colorString)) {
            return null;
        }

        // Trimming lets input such as " #FF0000 " parse; text made only of whitespace becomes
        // empty and returns null.
        String normalized = colorString.trim();
        if (normalized.isEmpty()) {
            return null;
        }

        try {
            return Color.parseColor(normalized);
        } catch (IllegalArgumentException ignore) {
            return null;
        }
    }

    public static ColorStateList createButtonStateColors(
            @ColorInt int enabledColor,
            @ColorInt int disabledColor
    ) {
        // ColorStateList takes the first state spec that matches. The disabled spec (the minus
        // sign means state_enabled is absent) must come before the empty spec, which matches every
        // state set.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{}
        };

        // Colors pair with states by index: the disabled color goes with the negated-enabled spec
        // and the enabled color with the catch-all spec.
        int[] colors = new int[]{
                disabledColor,
                enabledColor
        };

        return new ColorStateList(states, colors);
    }

    public static int getDisabledButtonBackgroundColor(View view) {
        // MaterialColors.getColor resolves the attribute from the view's theme and throws
        // IllegalArgumentException if the theme does not define it.
        int colorSurface = MaterialColors.getColor(
                view,
                com.google.android.material.R.attr.colorSurface
        );
        int colorOnSurface = MaterialColors.getColor(
                view,
                com.google.android.material.R.attr.colorOnSurface
        );

        // layer draws colorOnSurface at 12% opacity over colorSurface, which gives a faintly
        // tinted container for the disabled state.
        return MaterialColors.layer(colorSurface, colorOnSurface, 0.12f);
    }

    public static int getDisabledButtonContentColor(View view) {
        int colorSurface = MaterialColors.getColor(
                view,
                com.google.android.material.R.attr.colorSurface
        );
        int colorOnSurface = MaterialColors.getColor(
                view,
                com.google.android.material.R.attr.colorOnSurface
        );

        // Same blend at 38% opacity, stronger than the 12% background, so disabled text and icons
        // stay visible on it.
        return MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
    }


}
