/*
 * Enumerates the kinds of user interaction. The constant itself is the only data, since the enum
 * declares no fields or methods.
 */
package com.beltaza.android.monitor.model.dto.enums;

public enum UserActionType {
    // Define common user interaction points
    ActionEnter, // User enters a page or section (similar to page view)
    ActionLeave, // User leaves a page or section (similar to page exit, often with duration)
    ActionClick, // User clicks on an element (consider component-level tracking where possible)

    ActionInputFocus, // User focuses on an input field (potential start of text entry)
    ActionInputBlur // User loses focus from an input field (potential end of text entry)
}
