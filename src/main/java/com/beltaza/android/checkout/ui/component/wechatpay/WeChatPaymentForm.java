/*
 * Builds the WeChat Pay section by inflating a localized layout whose only looked-up view is an
 * error box, and forwards errors to it. All three constructors run the same init, so the error box
 * is found before setError can be called.
 */
package com.beltaza.android.checkout.ui.component.wechatpay;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.beltaza.android.checkout.R;
import com.beltaza.android.checkout.ui.widget.ErrorMessageBox;
import com.beltaza.android.utils.I18nUtils;

public class WeChatPaymentForm extends LinearLayout {
    public static final String TAG = "WeChatPaymentForm";

    private ErrorMessageBox errorMessageBox;

    public WeChatPaymentForm(@NonNull Context context) {
        super(context);
        init(context);
    }

    public WeChatPaymentForm(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WeChatPaymentForm(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Create a localized context for the view
        context = I18nUtils.getGlobalI18nLocalizedContext(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this form makes the inflated views its children, so the lookup of
        // beltazaErrMsgBox below finds the box inside this layout.
        inflater.inflate(R.layout.view_beltaza_wechat_payment_form, this, true);

        setOrientation(LinearLayout.VERTICAL);

        // setError relies on the inflated layout containing this id.
        errorMessageBox = findViewById(R.id.beltazaErrMsgBox);
    }

    public void clearAllInputFocus() {
    }

    public void setError(Throwable error) {
        // The throwable goes straight to the error box, which decides how it is shown.
        errorMessageBox.setError(error);
    }
}
