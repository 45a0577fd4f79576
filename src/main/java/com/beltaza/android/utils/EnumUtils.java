/*
 * Turns a server string into an enum constant by its name, ignoring case, with a fallback for
 * null and unknown strings.
 */
package com.beltaza.android.utils;

public final class EnumUtils {
    private EnumUtils() {}

    public static <E extends Enum<E>> E from(Class<E> enumClass, String value, E fallback) {
        if (value == null) {
            return fallback;
        }
        for (E constant : enumClass.getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(value.trim())) {
                return constant;
            }
        }
        return fallback;
    }
}
