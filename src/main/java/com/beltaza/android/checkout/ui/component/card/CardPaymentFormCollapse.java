/*
 * Wraps the card form in a FormCollapse container. Every constructor inflates a layout that holds
 * the form, registers its collapsible section and title with the base class, and makes the
 * container clickable and focusable in touch mode.
 */
package com.beltaza.android.checkout.ui.component.card;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.beltaza.android.checkout.R;
import com.beltaza.android.checkout.ui.component.FormCollapse;
import com.beltaza.android.utils.I18nUtils;

public class CardPaymentFormCollapse extends FormCollapse {

    private CardPaymentForm cardPaymentForm;

    public CardPaymentFormCollapse(Context context) {
        super(context);
        init(context);
    }

    public CardPaymentFormCollapse(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CardPaymentFormCollapse(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        context = I18nUtils.getGlobalI18nLocalizedContext(context);
        LayoutInflater.from(context).inflate(R.layout.component_beltaza_card_payment_form_collapse, this, true);
        // Only the reference is looked up here. CardPaymentForm's constructors inflate nothing, so
        // the form's inputs exist only after init is called on it.
        cardPaymentForm = this.findViewById(R.id.beltazaCardPaymentForm);
        setCollapseLayout(this.findViewById(R.id.beltazaCardPaymentFormCollapseLayout));
        setCollapseTitleTextView(this.findViewById(R.id.beltazaFormCollapseTitleText));

        setOrientation(LinearLayout.VERTICAL);

        // Lets a touch on this container take focus, the same two settings CardPaymentForm applies
        // to itself.
        setClickable(true);
        setFocusableInTouchMode(true);
    }

}
