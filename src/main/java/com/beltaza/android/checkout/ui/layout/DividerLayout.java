/*
 * Shows a horizontal divider with an optional label by inflating a localized layout and setting
 * its text from the DividerLayout text attribute. All four constructors go through init. Only
 * views created from XML get a label; programmatic construction keeps whatever text the inflated
 * layout defines.
 */
package com.beltaza.android.checkout.ui.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.beltaza.android.checkout.R;
import com.beltaza.android.utils.I18nUtils;

public class DividerLayout extends LinearLayout {

    private TextView beltazaDividerText;

    public DividerLayout(Context context) {
        super(context);
        init(context, null);
    }

    public DividerLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DividerLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public DividerLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        // Create a localized context for the view
        context = I18nUtils.getGlobalI18nLocalizedContext(context);

        // Inflate the layout
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this view is what makes beltazaDividerText findable just below.
        inflater.inflate(R.layout.view_beltaza_divider, this, true);

        setOrientation(LinearLayout.VERTICAL);

        // Find views
        beltazaDividerText = findViewById(R.id.beltazaDividerText);

        // Set custom attributes
        if (attrs != null) {
            // The attributes are read through the localized context, so a string resource
            // reference in the text attribute resolves in the global locale.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DividerLayout);
            String tip = a.getString(R.styleable.DividerLayout_text);

            // The TypedArray is recycled before use, which is fine because the string was already
            // copied into tip.
            a.recycle();

            beltazaDividerText.setText(tip);
        }
    }
}
