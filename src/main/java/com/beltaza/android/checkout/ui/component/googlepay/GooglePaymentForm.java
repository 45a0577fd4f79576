/*
 * Builds the Google Pay section from a layout inflated with a localized context; the layout holds
 * a Google Pay button, a loading overlay and an error box. Every constructor runs init, so the
 * three views are found before any public method can use them. Callers attach a click handler that
 * is wrapped with a tracking event, show the overlay while a payment is in progress, and pass
 * failures to the error box.
 */
package com.beltaza.android.checkout.ui.component.googlepay;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.wallet.button.PayButton;
import com.beltaza.android.checkout.R;
import com.beltaza.android.checkout.ui.widget.ErrorMessageBox;
import com.beltaza.android.monitor.Monitor;
import com.beltaza.android.monitor.model.dto.TrackReportBodyItem;
import com.beltaza.android.utils.I18nUtils;

public class GooglePaymentForm extends LinearLayout {

    private PayButton googlePayButton;
    private FrameLayout googlePayLoadingOverlay;
    private ErrorMessageBox errorMessageBox;

    public GooglePaymentForm(@NonNull Context context) {
        super(context);
        init(context);
    }

    public GooglePaymentForm(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GooglePaymentForm(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Create a localized context for the view
        context = I18nUtils.getGlobalI18nLocalizedContext(context);

        // The inflater comes from the localized context, so strings resolved while inflating
        // follow the global i18n locale rather than the host's locale.
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, the layout's views become children of this form, which is why
        // the findViewById calls below succeed.
        inflater.inflate(R.layout.view_beltaza_google_payment_form, this, true);

        setOrientation(LinearLayout.VERTICAL);

        // Initialize views
        googlePayButton = findViewById(R.id.googleBeltazaButton);
        googlePayLoadingOverlay = findViewById(R.id.googleBeltazaLoadingOverlay);
        errorMessageBox = findViewById(R.id.beltazaErrMsgBox);
    }

    public void setGooglePayButtonOnClickListener(OnClickListener listener) {
        // Each call installs a new wrapper that replaces any earlier one; the tracking event is
        // sent before the caller's listener runs, on every click.
        googlePayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Monitor.monitor.sendTrackData(TrackReportBodyItem.from("googlePay:buttonClicked"));
                listener.onClick(view);
            }
        });
    }

    public void showLoadingOverlay() {
        googlePayLoadingOverlay.setVisibility(VISIBLE);
    }

    public void hideLoadingOverlay() {
        // GONE rather than INVISIBLE, so the hidden overlay takes no space in the layout.
        googlePayLoadingOverlay.setVisibility(GONE);
    }

    public PayButton getGooglePayButton() {
        return googlePayButton;
    }

    public void setError(Throwable error) {
        // Display and formatting of the error are left entirely to ErrorMessageBox.
        errorMessageBox.setError(error);
    }
}
