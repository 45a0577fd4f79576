/*
 * Stand-in for the Cardinal Mobile SDK: the look of its challenge screens (none are drawn here).
 */
package com.cardinalcommerce.shared.userinterfaces;

public class UiCustomization {
}
