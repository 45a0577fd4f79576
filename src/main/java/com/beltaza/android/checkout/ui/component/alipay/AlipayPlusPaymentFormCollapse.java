/*
 * Wraps the Alipay+ form in a FormCollapse container. Each constructor inflates a layout that
 * holds the form, then hands the layout's collapsible section and title text view to the
 * FormCollapse base class, which drives them.
 */
package com.beltaza.android.checkout.ui.component.alipay;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.beltaza.android.checkout.R;
import com.beltaza.android.checkout.ui.component.FormCollapse;
import com.beltaza.android.utils.I18nUtils;

public class AlipayPlusPaymentFormCollapse extends FormCollapse {

    private AlipayPlusPaymentForm alipayPlusPaymentForm;

    public AlipayPlusPaymentFormCollapse(Context context) {
        super(context);
        init(context);
    }

    public AlipayPlusPaymentFormCollapse(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AlipayPlusPaymentFormCollapse(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        context = I18nUtils.getGlobalI18nLocalizedContext(context);
        // Inflating with attachToRoot true makes the layout's views children of this container, so
        // the findViewById lookups below must come after it to find the form, the section and the
        // title.
        LayoutInflater.from(context).inflate(R.layout.component_beltaza_alipay_plus_payment_form_collapse, this, true);
        alipayPlusPaymentForm = this.findViewById(R.id.beltazaAlipayPlusPaymentForm);
        setCollapseLayout(this.findViewById(R.id.beltazaAlipayPlusPaymentFormCollapseLayout));
        setCollapseTitleTextView(this.findViewById(R.id.beltazaFormCollapseTitleText));

        setOrientation(LinearLayout.VERTICAL);
    }

}
