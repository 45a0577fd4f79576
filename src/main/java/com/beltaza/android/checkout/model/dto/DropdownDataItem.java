/*
 * Pairs a display label with any payload for dropdown lists; toString gives the label, or an empty
 * string when it is null.
 */
package com.beltaza.android.checkout.model.dto;

public class DropdownDataItem<T> {
    public String name;
    public T value;

    public static <T> DropdownDataItem<T> from(String name, T value) {
        DropdownDataItem<T> item = new DropdownDataItem<T>();
        item.name = name;
        item.value = value;
        return item;
    }

    @Override
    public String toString() {
        return name == null ? "" : name;
    }
}
