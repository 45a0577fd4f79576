/*
 * Builds a vertical form view from a layout resource and offers one operation: passing an error to
 * the error box found in that layout. Every constructor runs the same init, so the view is
 * complete as soon as it is created.
 */
package com.beltaza.android.checkout.ui.component.alipay;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.beltaza.android.checkout.R;
import com.beltaza.android.checkout.ui.widget.ErrorMessageBox;
import com.beltaza.android.utils.I18nUtils;

public class AlipayPlusPaymentForm extends LinearLayout {

    public static final String TAG = "AlipayPlusPaymentForm";

    private ErrorMessageBox errorMessageBox;

    public AlipayPlusPaymentForm(Context context) {
        super(context);
        init(context);
    }

    public AlipayPlusPaymentForm(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AlipayPlusPaymentForm(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The layout is inflated with the context returned here, not the caller's, so the layout's
        // resources are resolved against it.
        context = I18nUtils.getGlobalI18nLocalizedContext(context);
        LayoutInflater.from(context).inflate(R.layout.view_beltaza_alipay_plus_payment_form, this, true);
        setOrientation(LinearLayout.VERTICAL);
        errorMessageBox = this.findViewById(R.id.beltazaErrMsgBox);
    }

    public void clearAllInputFocus() {}

    public void setError(Throwable e) {
        errorMessageBox.setError(e);
    }

}
