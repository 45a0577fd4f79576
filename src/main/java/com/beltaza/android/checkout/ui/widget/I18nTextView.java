/*
 * Sets a text view's text from its android:text attribute, resolving string resources through the
 * context from I18nUtils.getGlobalI18nLocalizedContext instead of the view's own. Every
 * constructor calls init, which returns at once when there are no attributes and otherwise
 * overrides the text the superclass constructor already set.
 */
package com.beltaza.android.checkout.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.beltaza.android.utils.I18nUtils;

/**
 * I18nTextView
 *
 * A TextView that supports internationalization (i18n) via BeltaZa's {@link I18nUtils}.
 * <p>
 * You can declare an {@code android:text} attribute in XML like a normal TextView:
 * </p>
 *
 * <ul>
 *   <li>If {@code @string/...} is used → it's resolved at runtime
 *       using BeltaZa’s i18n localized context.</li>
 *   <li>If plain text is used → it's displayed as-is (no translation).</li>
 * </ul>
 *
 * <strong>Examples in XML:</strong>
 * <pre>{@code
 * <!-- Will be translated via BeltaZa's i18n system -->
 * <com.beltaza.android.checkout.ui.widget.I18nTextView
 *     android:text="@string/beltaza_claim_confirm"
 *     android:layout_width="wrap_content"
 *     android:layout_height="wrap_content"/>
 *
 * <!-- Will be displayed exactly as typed -->
 * <com.beltaza.android.checkout.ui.widget.I18nTextView
 *     android:text="Standard Payment"
 *     android:layout_width="wrap_content"
 *     android:layout_height="wrap_content"/>
 * }</pre>
 *
 * <p>
 * This allows flexible usage: predefined strings for i18n support,
 * or plain text for developer-defined labels like titles/descriptions.
 * </p>
 */
public class I18nTextView extends AppCompatTextView {

    public I18nTextView(Context context) {
        super(context);
        init(context, null);
    }

    public I18nTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public I18nTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        // Views created in code have no attributes, so their text is only what later setText calls
        // give them.
        if (attrs == null) return;

        // Use I18nUtils context for i18n-related resources
        Context i18nCtx = I18nUtils.getGlobalI18nLocalizedContext(context);

        // Grab the android:text attribute
        TypedArray a = i18nCtx.obtainStyledAttributes(
                attrs, new int[]{android.R.attr.text});

        try {
            // A non-zero id means android:text referenced a resource; literal text yields 0 and
            // goes to the plain branch.
            int resId = a.getResourceId(0, 0);
            if (resId != 0) {
                // Resolve the string through the localized context
                String translated = i18nCtx.getString(resId);
                setText(translated);
            } else {
                // Plain text case
                CharSequence text = a.getText(0);
                // Literal text is set as read, with no translation.
                if (text != null) setText(text);
            }
        } finally {
            // Recycled in finally, so the TypedArray is released even if getString throws.
            a.recycle();
        }
    }
}
