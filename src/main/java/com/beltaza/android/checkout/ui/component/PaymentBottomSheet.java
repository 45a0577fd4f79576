/*
 * Shows a bottom sheet that runs a checkout session. The constructor binds the header, form and
 * pay-button views, and wraps the merchant's result callback so that every outcome clears the
 * loading state first. Call init() before show(): init() creates the CheckoutApi for the session
 * id, and show() fetches session info, builds the UI once, registers a lifecycle observer on the
 * host activity and then displays the sheet. Each supported method (Google Pay, card, Alipay+,
 * WeChat) gets a payment object wired to its form and button. A button press records that payment
 * as active, shows loading and starts the request. Dismissing clears the active payment, fires the
 * close callback at most once and removes the observer.
 */
package com.beltaza.android.checkout.ui.component;

import android.content.Context;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.beltaza.android.checkout.BeltaZa;
import com.beltaza.android.checkout.BeltaZaConfiguration;
import com.beltaza.android.checkout.BeltaZaEnvironment;
import com.beltaza.android.checkout.PaymentResult;
import com.beltaza.android.checkout.PaymentResultCallback;
import com.beltaza.android.checkout.R;
import com.beltaza.android.checkout.api.CheckoutApi;
import com.beltaza.android.checkout.model.ResultComponentCheckoutApiSessionInfo;
import com.beltaza.android.checkout.model.dto.CheckoutTheme;
import com.beltaza.android.checkout.model.dto.enums.PaymentType;
import com.beltaza.android.checkout.payments.PaymentBase;
import com.beltaza.android.checkout.payments.alipay.AlipayPlusPayment;
import com.beltaza.android.checkout.payments.card.BankCardPayment;
import com.beltaza.android.checkout.payments.googlepay.GooglePayment;
import com.beltaza.android.checkout.payments.wechatpay.WeChatPayment;
import com.beltaza.android.checkout.ui.component.alipay.AlipayPlusPaymentForm;
import com.beltaza.android.checkout.ui.component.alipay.AlipayPlusPaymentFormCollapse;
import com.beltaza.android.checkout.ui.component.card.CardPaymentForm;
import com.beltaza.android.checkout.ui.component.card.CardPaymentFormCollapse;
import com.beltaza.android.checkout.ui.component.googlepay.GooglePaymentForm;
import com.beltaza.android.checkout.ui.component.wechatpay.WeChatPaymentForm;
import com.beltaza.android.checkout.ui.component.wechatpay.WeChatPaymentFormCollapse;
import com.beltaza.android.checkout.ui.layout.BottomSheetLayout;
import com.beltaza.android.checkout.ui.widget.BeltaZaBrandFooter;
import com.beltaza.android.checkout.ui.widget.RoundedPayButton;
import com.beltaza.android.checkout.ui.widget.SmartImageView;
import com.beltaza.android.monitor.Monitor;
import com.beltaza.android.monitor.model.dto.enums.UserActionType;
import com.beltaza.android.utils.CallbackUtils;
import com.beltaza.android.utils.ColorUtils;
import com.beltaza.android.utils.BeltaZaLogger;
import com.beltaza.android.utils.PerformanceUtils;
import com.beltaza.android.utils.SimplePromise;
import com.beltaza.android.utils.exception.BeltaZaException;
import com.beltaza.android.utils.gson.JsonObject;

import java.util.ArrayList;

/**
 * Passes the checkout header and content layouts to BottomSheetLayout with bottom gravity; the
 * constructor then looks up the views of both layouts by id.
 */
public final class PaymentBottomSheet extends BottomSheetLayout {

    /**
     * Receives the sheet when it closes. notifyClosedOnce invokes it at most once per init() call,
     * whether the close came from a cancel or a dismiss.
     */
    public interface OnSheetCloseCallback {
        void invoke(PaymentBottomSheet sheet);
    }

    /**
     * Receives the session info response after the UI is built and the sheet is shown; it is
     * reached only when the response and its supportMethods list are non-null.
     */
    public interface OnSheetLoadedCallback {
        void invoke(CheckoutApi.CCSInfoResponse res);
    }

    public interface OnSheetResumeCallback {
        void invoke(PaymentBottomSheet sheet);
    }

    public static final String TAG = "PaymentBottomSheet";

    /**
     * The braces are placeholders that toPriceString fills, so symbol $, amount 2 and currency USD
     * produce the header amount text in the format noted on tAmountText.
     */
    public static final String AMOUNT_PRICE_FORMAT_STRING = "{symbol}{amount} {currency}";

    /**
     * Created in init(); show(), the payment initializers and the Google Pay request all read it,
     * so init() must run before any of them.
     */
    private CheckoutApi checkoutApi;

    private View btnBack;

    /**
     * The host activity. Payment objects are built with it, the connectivity service comes from
     * it, and its lifecycle carries parentLifecycleObserver.
     */
    private ComponentActivity ctx;

    private BeltaZaEnvironment env;

    private BeltaZaConfiguration conf;

    /**
     * The wrapped merchant callback built in the constructor; the session fetch and every payment
     * request report through it.
     */
    private PaymentResultCallback onPayCallback;

    // The header logo image view.
    private SmartImageView imgHeaderLogo;
    // The merchant name wrapper view
    private LinearLayout vPaySheetMerchantNameWrapper;
    // The corner badge for recurring payments.
    private LinearLayout vPaySheetRecurringCornerBadge;
    // The text view to display the merchant name.
    private TextView tMerchantName;
    // The text view to display the payment amount text, eg. "$2 USD"
    private TextView tAmountText;
    // The content container view for payment forms.
    private FrameLayout contentContainer;
    // The brand footer view.
    private BeltaZaBrandFooter beltaZaBrandFooter;

    // True after the close callback has fired once to prevent double notification.
    private boolean closeCallbackFired = false;
    // True once the parent lifecycle observer has been registered to prevent double registration.
    private boolean parentLifecycleObserverRegistered = false;

    // Holds the payment source currently processing a payment; null when none is in progress.
    // Written by requestXxxPayment(), read by the parent lifecycle observer on resume.
    @Nullable
    private PaymentBase currentProcessingPayment = null;

    // Observes the parent Activity's lifecycle and calls whenDropInLifecycleResume() on resume,
    // forwarding the resume event to whichever payment is currently processing.
    private final DefaultLifecycleObserver parentLifecycleObserver = new DefaultLifecycleObserver() {
        @Override
        public void onResume(@NonNull LifecycleOwner owner) {
            // Nothing is forwarded when no payment has started, or after the dismiss listener has
            // cleared the field.
            if (currentProcessingPayment == null) return;
            currentProcessingPayment.whenDropInLifecycleResume(PaymentBottomSheet.this);
        }
    };

    public View getPaySheetMerchantNameWrapperView() {
        return vPaySheetMerchantNameWrapper;
    }

    /**
     * This is the only place in the class that changes the wrapper's visibility; initUi fills the
     * name text but leaves the wrapper as the layout sets it.
     */
    public void showMerchantName() {
        vPaySheetMerchantNameWrapper.setVisibility(View.VISIBLE);
    }

    public PaymentBottomSheet(@NonNull ComponentActivity context, @NonNull PaymentResultCallback onPay) {
        super(context,
                R.layout.view_beltaza_bottomsheet_checkout_header,
                R.layout.view_beltaza_bottomsheet_checkout_content,
                Gravity.BOTTOM);

        // Times the constructor; the two marks below bracket the Google Pay setup.
        PerformanceUtils p = new PerformanceUtils("PaymentBottomSheet Performance");
        this.ctx = context;

        // Notify the close callback once, whether the sheet is canceled or dismissed.
        setOnCancelListener(dialog -> notifyClosedOnce());
        // On a dialog a cancel also leads to a dismiss, so both listeners can run for one close,
        // and the flag in notifyClosedOnce keeps the callback to a single call. Clearing the
        // active payment here keeps a later activity resume from reaching a payment of a closed
        // sheet.
        setOnDismissListener(dialog -> {
            currentProcessingPayment = null;
            notifyClosedOnce();
            unregisterParentLifecycleObserver();
        });

        // The wrapper hides the loading overlay and resets every pay button before it passes each
        // outcome on. Only the instance returned by mainThreadProxyWrap is stored, so all payments
        // and the session fetch go through it.
        this.onPayCallback = CallbackUtils.mainThreadProxyWrap(new PaymentResultCallback() {
            @Override
            public void onResult(PaymentResult result) {
                hideLoading();
                onPay.onResult(result);
            }

            @Override
            public void onError(Throwable t) {
                hideLoading();
                onPay.onError(t);
            }

            @Override
            public void onUserCanceled(@Nullable PaymentBase paymentSourceNotUsedAtHere, @Nullable JsonObject reason) {
                hideLoading();
                onPay.onUserCanceled(paymentSourceNotUsedAtHere, reason);
            }
        }, PaymentResultCallback.class);
        this.env = BeltaZa.getCurrentEnv();
        this.conf = BeltaZa.getCurrentConf();

        // Find UI views
        this.contentContainer = findViewById(R.id.beltazaContentContainer);

        this.btnBack = findViewById(R.id.beltazaCheckoutBackBtn);
        this.imgHeaderLogo = findViewById(R.id.header_logo);
        this.vPaySheetMerchantNameWrapper = findViewById(R.id.beltazaSheetMerchantNameWrapper);
        this.vPaySheetRecurringCornerBadge = findViewById(R.id.beltazaSheetRecurringCornerBadge);
        this.tMerchantName = findViewById(R.id.beltazaSheetMerchantName);
        this.tAmountText = findViewById(R.id.beltazaSheetAmountText);
        // Every form and button is looked up before any session data exists; initUi later decides
        // which forms become visible.
        this.googlePaymentForm = findViewById(R.id.beltazaGooglePaymentForm);
        this.bankCardPaymentFormCollapse = findViewById(R.id.beltazaCardPaymentFormCollapse);
        this.bankCardPaymentForm = findViewById(R.id.beltazaCardPaymentForm);
        // The pay buttons go through findAndAddThemedPayButton so that applyPayButtonTheme can
        // recolor all three together.
        this.bankCardPayButton = findAndAddThemedPayButton(R.id.beltazaBankCardPayButton);
        this.alipayPlusPaymentFormCollapse = findViewById(R.id.beltazaAlipayPaymentFormCollapse);
        this.alipayPlusPaymentForm = findViewById(R.id.beltazaAlipayPlusPaymentForm);
        this.alipayPlusPayButton = findAndAddThemedPayButton(R.id.beltazaAlipayPlusPayButton);
        this.weChatPaymentFormCollapse = findViewById(R.id.beltazaWeChatPaymentFormCollapse);
        this.weChatPaymentForm = findViewById(R.id.beltazaWeChatPaymentForm);
        this.weChatPayButton = findAndAddThemedPayButton(R.id.beltazaWeChatPayButton);

        this.beltaZaBrandFooter = findViewById(R.id.beltazaBrandFooter);

        p.logTime("start GPay init");
        // Google Pay needs only the activity and its form, so it is set up here rather than in
        // initUi. The session id is read only when the user requests a payment.
        initializeGooglePayment();
        p.logTime("end GPay init");
    }

    /**
     * Resets closeCallbackFired, so a sheet that is reused can notify its new close callback
     * again. It also creates the CheckoutApi that show() and the payment initializers depend on.
     */
    public PaymentBottomSheet init(@NonNull String checkoutSessionId, @Nullable OnSheetCloseCallback closeCallback) {
        this.onPaymentBottomSheetCloseCallback = closeCallback;
        this.closeCallbackFired = false;
        this.checkoutApi = new CheckoutApi(ctx, checkoutSessionId);

        // The back button dismisses rather than cancels, so closing goes through the dismiss
        // listener: the active payment is dropped, the close callback fires and the observer is
        // removed.
        btnBack.setOnClickListener(v -> {
            Monitor.monitor.recordUserAction(
                UserActionType.ActionClick,
                new JsonObject().fluentPut("name", "PaymentBottomSheet: 关闭支付表单弹窗")
            );
            this.dismiss();
        });

        setDebugInfoIfNeeded();

        Monitor.monitor.recordLogStep("PaymentBottomSheet::init");

        return this;
    }

    /**
     * Same as init() with no close callback, so notifyClosedOnce only sets its flag.
     */
    public PaymentBottomSheet init(@NonNull String checkoutSessionId) {
        return init(checkoutSessionId, null);
    }

    /**
     * Filled in constructor order: card, Alipay+, WeChat. A missing view adds null, and
     * applyButton skips null entries.
     */
    private ArrayList<RoundedPayButton> themedPayButtons = new ArrayList<>();

    private RoundedPayButton findAndAddThemedPayButton(@IdRes int btnId){
        RoundedPayButton btn = findViewById(btnId);
        themedPayButtons.add(btn);
        return btn;
    }

    /**
     * Fills the header from the session data, themes the pay buttons, then lets each method's
     * initializer reveal its form only when that method is supported. It always resolves with this
     * sheet; show() ignores the returned promise.
     */
    private SimplePromise<PaymentBottomSheet> initUi(CheckoutApi.CCSInfoResponse res) {
        ResultComponentCheckoutApiSessionInfo i = res.data;

        // Visible
        this.vPaySheetRecurringCornerBadge.setVisibility(i.paymentType == PaymentType.RECURRING ? View.VISIBLE : View.GONE);

        // init texts
        this.tMerchantName.setText(i.getMerchantNameSafe());
        this.tAmountText.setText(i.transAmount.toPriceString(AMOUNT_PRICE_FORMAT_STRING));

        // init footer
        this.beltaZaBrandFooter.setVisibility(res.data.getThemeShowPoweredByBeltaZaSafe() ? View.VISIBLE : View.INVISIBLE);

        // Load theme logo
        if (res.data.getThemeLogoUrlSafe() != null) {
            // A URL is set only when one exists; otherwise the image from the layout stays.
            this.imgHeaderLogo.setSrc(res.data.getThemeLogoUrlSafe());
        }

        // The theme may be null, and applyPayButtonTheme then leaves the layout colors as they
        // are.
        applyPayButtonTheme(res.data.theme);

        // Initialize each form
        if (res.data.isGooglePaySupported()) {
            // This only reveals the form, because the GooglePayment object was already built in
            // the constructor.
            this.googlePaymentForm.setVisibility(View.VISIBLE);
        }

        // The three initializers run in this order. Each one returns early when its method is
        // unsupported, which leaves that form at its layout visibility.
        initializeBankCardPayment(res);

        initializeAlipayPayment(res);

        initializeWeChatPayment(res);

        return SimplePromise.resolve(this);
    }

    /**
     * Parses both colors once and applies them to every themed button. A null color leaves that
     * part of each button untouched, so a theme can set the background alone.
     */
    private void applyPayButtonTheme(CheckoutTheme theme) {
        if (theme == null) {
            return;
        }

        Integer bg = ColorUtils.parseColorSafely(theme.payBtnBgColor);
        Integer text = ColorUtils.parseColorSafely(theme.payBtnTextColor);

        for (RoundedPayButton btn : themedPayButtons){
            applyButton(btn, bg, text);
        }

    }

    /**
     * Each state list pairs a theme color with a disabled color read from the button itself, so a
     * disabled button keeps its own look. The background tint and the text/icon tint are applied
     * independently, and a null bg or text skips that part.
     */
    private void applyButton(RoundedPayButton button, Integer bg, Integer text) {
        if (button == null) {
            return;
        }

        int disabledBg      = ColorUtils.getDisabledButtonBackgroundColor(button);
        int disabledContent = ColorUtils.getDisabledButtonContentColor(button);

        if (bg != null) {
            button.setBackgroundTintList(ColorUtils.createButtonStateColors(
                    bg, disabledBg
            ));
        }

        if (text != null) {
            ColorStateList textList = ColorUtils.createButtonStateColors(
                    text, disabledContent
            );

            button.setTextColor(textList);
            button.setIconTint(textList);
        }
    }

    /**
     * Set after the first initUi, so repeated show() calls reuse the forms, listeners and payment
     * objects already built instead of wiring them again.
     */
    private boolean isUiInitCompleted = false;

    // Google Pay
    private GooglePaymentForm googlePaymentForm;
    private GooglePayment googlePayment;

    // Card Payment
    private CardPaymentFormCollapse bankCardPaymentFormCollapse;
    private RoundedPayButton bankCardPayButton;
    private CardPaymentForm bankCardPaymentForm;
    private BankCardPayment bankCardPayment;

    // Alipay
    private AlipayPlusPaymentFormCollapse alipayPlusPaymentFormCollapse;
    private RoundedPayButton alipayPlusPayButton;
    private AlipayPlusPaymentForm alipayPlusPaymentForm;
    private AlipayPlusPayment alipayPlusPayment;

    // wechat
    private WeChatPaymentFormCollapse weChatPaymentFormCollapse;
    private RoundedPayButton weChatPayButton;
    private WeChatPaymentForm weChatPaymentForm;
    private WeChatPayment weChatPayment;


    /**
     * Fetches session info on every call, and the sheet appears only after the response arrives.
     * Failures reach onPayCallback.onError and the sheet is not shown.
     */
    public void show(@NonNull OnSheetLoadedCallback onLoaded) {
        Monitor.monitor.recordLogStep("PaymentBottomSheet::show");
        Monitor.monitor.recordUserAction(
            UserActionType.ActionEnter,
            new JsonObject().fluentPut("name", "PaymentBottomSheet:show")
        );

        checkoutApi.requestComponentCheckoutSessionInfo(this.onPayCallback)
                   .thenOnMain(res -> {
                       // A null response ends the chain without showing the sheet or calling
                       // onLoaded or the error callback.
                       if(res == null) return null;
                       // Without a method list there is nothing to pay with, so this is reported
                       // as an error and the sheet stays hidden.
                       if(res.data.supportMethods == null) {
                           this.onPayCallback.onError(new BeltaZaException("No payment methods available."));
                           return null;
                       }
                       if(!this.isUiInitCompleted) {
                           initUi(res);
                           this.isUiInitCompleted = true;
                       }
                       // Registered before the sheet shows, so a resume during a payment reaches
                       // the active payment; its flag stops repeated shows from adding it twice.
                       registerParentLifecycleObserverIfNeeded();
                       // super.show() is needed here, because this.show() would start another
                       // session fetch.
                       super.show();
                       onLoaded.invoke(res);
                       return null;
                   })
                   .catchError(this.onPayCallback::onError);
    }

    /**
     * Convenience form that passes an empty loaded callback.
     */
    @Override
    public void show() {
        this.show(res -> {
        });
    }

    /**
     * Hiding ends in a dismiss, so the dismiss listener drops the active payment, fires the close
     * callback and removes the observer, as for any other close.
     */
    @Override
    public void hide() {
        Monitor.monitor.recordLogStep("PaymentBottomSheet::hide");
        Monitor.monitor.recordUserAction(
            UserActionType.ActionLeave,
            new JsonObject().fluentPut("name", "PaymentBottomSheet:hide"));
        super.dismiss();
    }

    /**
     * The flag is set before the callback runs, so a callback that closes the sheet again cannot
     * fire it twice; init() resets the flag.
     */
    private void notifyClosedOnce() {
        if (closeCallbackFired) return;
        closeCallbackFired = true;
        if (onPaymentBottomSheetCloseCallback != null) onPaymentBottomSheetCloseCallback.invoke(this);
    }

    // Registers the lifecycle observer once; idempotent across subsequent show() calls.
    // The observer stays active until the sheet is dismissed.
    private void registerParentLifecycleObserverIfNeeded() {
        if (parentLifecycleObserverRegistered) return;
        this.ctx.getLifecycle().addObserver(this.parentLifecycleObserver);
        parentLifecycleObserverRegistered = true;
    }

    /**
     * Called from the dismiss listener. The flag makes it a no-op when show() never registered,
     * for example after a failed session fetch.
     */
    private void unregisterParentLifecycleObserver() {
        if (!parentLifecycleObserverRegistered) return;
        this.ctx.getLifecycle().removeObserver(this.parentLifecycleObserver);
        parentLifecycleObserverRegistered = false;
    }

    /**
     * setAllowClose(false) blocks closing while a payment runs, and hideLoading allows it again.
     * Each request method records currentProcessingPayment before it calls this.
     */
    public void showLoading() {
        this.setLoadingOverlayVisibility(true);
        setAllowClose(false);
    }

    /**
     * Reached from every outcome of the wrapped callback and from network loss. It clears the
     * loading state of all pay buttons, whichever payment ran.
     */
    public void hideLoading() {
        this.setLoadingOverlayVisibility(false);
        this.bankCardPayButton.setLoading(false);
        resetBankCardPayButtonEnabledStatus(); // card form button should be reset to checked status again, to avoid disabled the button.
        this.alipayPlusPayButton.setLoading(false);
        this.weChatPayButton.setLoading(false);
        setAllowClose(true);
    }

    private void initializeGooglePayment() {
        // requestGooglePayment is handed to GooglePayment as the handler that starts a payment
        // from the form.
        this.googlePayment = new GooglePayment(this.ctx, this.googlePaymentForm, this::requestGooglePayment);

    }

    /**
     * Unlike the other methods there is no pay-button loading state here. The session id comes
     * from checkoutApi, so init() must already have run.
     */
    private void requestGooglePayment(View _v) {
        currentProcessingPayment = this.googlePayment;
        this.showLoading();
        this.googlePayment.requestPayment(this.checkoutApi.getCheckoutSessionId(), this.onPayCallback);
    }


    /**
     * Any exception during setup is logged and swallowed, so the card form stays hidden and the
     * Alipay+ and WeChat setup still run.
     */
    private void initializeBankCardPayment(CheckoutApi.CCSInfoResponse res) {
        try {
            if(!res.data.isBankCardPaySupported()) return;
            // Step 0: if only one other payment method, expand the card form.
            if(res.data.isOnlyOneOtherPaymentMethod()) this.bankCardPaymentFormCollapse.setExpanded(true, true, true);
            // Step 1: Init card payment form
            bankCardPaymentForm.init(this.ctx);

            // Step 2: Set up listener to enable/disable pay button based on form validation
            bankCardPaymentForm.setInputValidationListener(new CardPaymentForm.InputValidationListener() {
                @Override
                public void onAllFieldsValid() {
                    // All fields are valid, enable the pay button
                    bankCardPayButton.setEnabled(true);
                }

                @Override
                public void onFieldInputInvalid(Throwable error) {
                    // At least one field has no input or invalid input
                    // Disable the pay button
                    bankCardPayButton.setEnabled(false);
                }
            });

            // Step 2.5: Apply field behavior from backend
            bankCardPaymentForm.applyFieldsBehavior(res.data);

            // Step 3: Initial button state - check current input and execute sync validations
            bankCardPayButton.setMoneyDisplay(res.data.transAmount);
            resetBankCardPayButtonEnabledStatus();

            // Step 4: Set up pay button click handler
            bankCardPayButton.setOnClickListener(v -> {
                Monitor.monitor.recordUserAction(UserActionType.ActionClick, new JsonObject().fluentPut("name", "PaymentBottomSheet: BankCard PayButton"));
                requestBankCardPayment(v);
            });

            // Step 5: Init BankCardPayment object
            bankCardPayment = new BankCardPayment(this.ctx)
                    .init(bankCardPaymentForm, this.checkoutApi.getCheckoutSessionId(), r -> {
                        // do nothing here, the callback will invoke with onPayCallback
                    });
            // The form is revealed as the last step, so setup that fails earlier never shows a
            // partly wired form.
            this.bankCardPaymentFormCollapse.setVisibility(View.VISIBLE);
        }catch(Exception err){
            BeltaZaLogger.logger.error("initializeBankCardPayment: ", err);
        }
    }

    /**
     * Make sure card payment form's enable status is synchronous to every time before shown to customer.
     * */
    private void resetBankCardPayButtonEnabledStatus() {
        // Runs every validation from getAllExecutionValidationPromises(false) and enables the
        // button only when all of them resolve; any rejection disables it. The result arrives
        // asynchronously, so the button can change after this method returns.
        bankCardPaymentForm.getAllExecutionValidationPromises(false).then(resultArray -> {
            // all fields are valid
            bankCardPayButton.setEnabled(true);
            return null;
        }).catchError(e -> {
            // At least one field is invalid or has no input
            bankCardPayButton.setEnabled(false);
        });
    }

    /**
     * Records the active payment before showing loading, so an activity resume during the payment
     * reaches it. The result comes back through onPayCallback, whose wrapper undoes the loading
     * state.
     */
    private void requestBankCardPayment(View _v) {
        currentProcessingPayment = this.bankCardPayment;
        this.showLoading();
        this.bankCardPayButton.setLoading(true);
        this.bankCardPaymentForm.clearAllInputFocus();
        this.bankCardPayment.requestPayment(this.onPayCallback);
    }

    /**
     * Follows the same order as the card setup: expand when the session reports only one other
     * method, build the payment object, set the amount, wire the button, reveal the form last.
     */
    private void initializeAlipayPayment(CheckoutApi.CCSInfoResponse res) {
        if(!res.data.isAlipayPlusSupported()) return;
        if(res.data.isOnlyOneOtherPaymentMethod()) this.alipayPlusPaymentFormCollapse.setExpanded(true,true, true);
        this.alipayPlusPayment = new AlipayPlusPayment(this.ctx)
            .init(
                this.alipayPlusPaymentForm,
                this.checkoutApi.getCheckoutSessionId(),
                () -> {
                    // do nothing here, the callback will invoke with onPayCallback
                }
            );

        this.alipayPlusPayButton.setMoneyDisplay(res.data.transAmount);

        this.alipayPlusPayButton.setOnClickListener( v -> {
            Log.i(TAG, "initializeAlipayPayment: ");
            requestAlipayPayment(v);
        });

        this.alipayPlusPaymentFormCollapse.setVisibility(View.VISIBLE);
    }

    /**
     * Same order as the card request: mark active, block closing, show button loading, clear
     * focus, then start the request.
     */
    private void requestAlipayPayment(View _v) {
        currentProcessingPayment = this.alipayPlusPayment;
        this.showLoading();
        this.alipayPlusPayButton.setLoading(true);
        this.alipayPlusPaymentForm.clearAllInputFocus();
        this.alipayPlusPayment.requestPayment(this.onPayCallback);
    }

    /**
     * Mirrors the card setup: exceptions are logged and swallowed, and the form is revealed only
     * after the payment object and button are wired.
     */
    private void initializeWeChatPayment(CheckoutApi.CCSInfoResponse res) {
        try {
            if(!res.data.isWeChatPaySupported()) return;
            if(res.data.isOnlyOneOtherPaymentMethod()) this.weChatPaymentFormCollapse.setExpanded(true, true, true);
            this.weChatPayment = new WeChatPayment(this.ctx)
                    .init(this.weChatPaymentForm, this.checkoutApi.getCheckoutSessionId(), () -> {
                        // do nothing here, the callback will invoke with onPayCallback
                    });

            this.weChatPayButton.setMoneyDisplay(res.data.transAmount);
            this.weChatPayButton.setOnClickListener(v -> {
                Monitor.monitor.recordUserAction(UserActionType.ActionClick, new JsonObject().fluentPut("name", "PaymentBottomSheet: WeChat PayButton"));
                requestWeChatPayment(v);
            });
            this.weChatPaymentFormCollapse.setVisibility(View.VISIBLE);
        }catch(Exception err){
            BeltaZaLogger.logger.error("initializeWeChatPayment: ", err);
        }
    }

    /**
     * Same order as the other requests; the outcome and the loading reset arrive through
     * onPayCallback.
     */
    private void requestWeChatPayment(View _v) {
        currentProcessingPayment = this.weChatPayment;
        this.showLoading();
        this.weChatPayButton.setLoading(true);
        this.weChatPaymentForm.clearAllInputFocus();
        this.weChatPayment.requestPayment(this.onPayCallback);
    }

    /**
     * The callback invoked when the PaymentBottomSheet is closed.
     * */
    private OnSheetCloseCallback onPaymentBottomSheetCloseCallback;

    private void setDebugInfoIfNeeded() {
    }

    /**
     * The network callback is registered each time the dialog starts and unregistered in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerNetWorkLostEvent();
    }

    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    // Hides the loading state when the network is lost.
    private void registerNetWorkLostEvent(){
        this.connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                BeltaZaLogger.logger.debug("Network onAvailable");
                Monitor.monitor.recordLogStep("PaymentBottomSheet::onNetworkAvailable");
                // A network that becomes available is only logged; the UI state does not change.
                super.onAvailable(network);
            }
            @Override
            public void onLost(@NonNull Network network) {
                BeltaZaLogger.logger.debug("Network onLost");
                Monitor.monitor.recordLogStep("PaymentBottomSheet::onNetWorkLost");
                // Network callbacks are not delivered on the main thread, so hideLoading is posted
                // there before it touches views, which lets the user retry or close the sheet.
                CallbackUtils.runOnMain(() -> hideLoading());
            }
        };
        // registerDefaultNetworkCallback exists from API 24 (N); on older devices no callback is
        // registered.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        }
    }

    /**
     * Pairs with the registration made in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }

}
