/*
 * Places a WeChatPaymentForm inside a collapsible section by inflating a localized wrapper layout.
 * It then passes the wrapper's CollapseLayout and title TextView to the FormCollapse setters. The
 * localized context is used only for inflation; the base class receives the original context in
 * each constructor.
 */
package com.beltaza.android.checkout.ui.component.wechatpay;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.beltaza.android.checkout.R;
import com.beltaza.android.checkout.ui.component.FormCollapse;
import com.beltaza.android.utils.I18nUtils;

public class WeChatPaymentFormCollapse extends FormCollapse {

    private WeChatPaymentForm weChatPaymentForm;

    public WeChatPaymentFormCollapse(@NonNull Context context) {
        super(context);
        init(context);
    }

    public WeChatPaymentFormCollapse(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WeChatPaymentFormCollapse(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflation uses the localized context so the wrapper's strings follow the global locale.
        LayoutInflater inflater = LayoutInflater.from(I18nUtils.getGlobalI18nLocalizedContext(context));
        inflater.inflate(R.layout.component_beltaza_wechat_payment_form_collapse, this, true);

        // The three lookups must come after inflate, because the ids exist only once the wrapper
        // is attached to this view.
        weChatPaymentForm = findViewById(R.id.beltazaWeChatPaymentForm);
        setCollapseLayout(findViewById(R.id.beltazaWeChatPaymentFormCollapseLayout));
        setCollapseTitleTextView(findViewById(R.id.beltazaFormCollapseTitleText));

        // Orientation is set after the children are attached, and the header section and the form
        // then stack vertically.
        setOrientation(LinearLayout.VERTICAL);
    }
}
