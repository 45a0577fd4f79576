/*
 * Collects card payment details and a billing address in a vertical form. The constructors do
 * nothing beyond LinearLayout; the layout and all input fields exist only after init, which also
 * links the text fields into a keyboard focus chain. Session info passed to applyFieldsBehavior
 * then hides or requires fields and may move the chain's end, which the billing address group
 * receives. Validation of all inputs is joined into one SimplePromise, either on demand or after
 * every text change, and the entered values are read back as CardPaymentInfo and Bill.
 */
package com.beltaza.android.checkout.ui.component.card;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltaza.android.checkout.R;
import com.beltaza.android.checkout.model.ResultComponentCheckoutApiSessionInfo;
import com.beltaza.android.checkout.model.dto.Bill;
import com.beltaza.android.checkout.model.dto.CardPaymentInfo;
import com.beltaza.android.checkout.model.dto.SessionInfoField;
import com.beltaza.android.checkout.model.dto.enums.CardBrand;
import com.beltaza.android.checkout.model.dto.enums.PaymentType;
import com.beltaza.android.checkout.ui.widget.AvailableCardBrandsRowView;
import com.beltaza.android.checkout.ui.widget.BillAddressTextViewGroup;
import com.beltaza.android.checkout.ui.widget.CardNumberEditText;
import com.beltaza.android.checkout.ui.widget.CvvEditText;
import com.beltaza.android.checkout.ui.widget.EmailEditText;
import com.beltaza.android.checkout.ui.widget.ErrorMessageBox;
import com.beltaza.android.checkout.ui.widget.ExpiryDateEditText;
import com.beltaza.android.checkout.ui.widget.NameEditText;
import com.beltaza.android.checkout.ui.widget.PlainTipMessageBox;
import com.beltaza.android.checkout.ui.widget.SecureEditText;
import com.beltaza.android.utils.I18nUtils;
import com.beltaza.android.utils.PackageUtils;
import com.beltaza.android.utils.BeltaZaLogger;
import com.beltaza.android.utils.SimplePromise;
import com.beltaza.android.utils.exception.BeltaZaExceptionIgnored;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CardPaymentForm extends LinearLayout {

    public static final String TAG = "CardPaymentForm";

    private EmailEditText inputEmail;
    private CardNumberEditText inputCardNumber;
    private AvailableCardBrandsRowView availableCardBrandsRowView;
    private ExpiryDateEditText inputExpiryDate;
    private CvvEditText inputCvv;
    private NameEditText inputCardholderName;
    private BillAddressTextViewGroup billAddressTextViewGroup;
    private PlainTipMessageBox recurringTipMessageBox;
    private ErrorMessageBox errorMessageBox;

    /**
     * The field on which the keyboard's done action ends the input chain. setupFocusChain sets it,
     * and it is replaced by the CVV field when the cardholder name is hidden.
     */
    private SecureEditText lastFocusChainEditText;

    public CardPaymentForm(Context context) {
        super(context);
    }

    public CardPaymentForm(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CardPaymentForm(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Guards init so that repeated calls return the same instance without inflating the layout a
     * second time; getAllExecutionValidationPromises also checks it.
     */
    private boolean isInitCompleted = false;
    /**
     * Must run before any other method, because the view fields are assigned only here and the
     * constructors leave them null. Returns this so that creating the view and calling init can be
     * chained.
     */
    public CardPaymentForm init(@NonNull Context context) {
        if (this.isInitCompleted) {
            return this;
        }

        context = I18nUtils.getGlobalI18nLocalizedContext(context);
        LayoutInflater.from(context).inflate(R.layout.view_beltaza_card_payment_form, this, true);
        setOrientation(LinearLayout.VERTICAL);
        // Touching the form's own background clears input focus and hides the keyboard.
        registerFocusableAutoHideKeyboardTo(this);

        inputEmail = this.findViewById(R.id.beltazaInputEmail);
        inputCardNumber = this.findViewById(R.id.beltazaInputCardNumber);
        availableCardBrandsRowView = this.findViewById(R.id.beltazaAvailableCardBrandsRowView);
        inputExpiryDate = this.findViewById(R.id.beltazaInputExpiryDate);
        inputCvv = this.findViewById(R.id.beltazaInputCvv);
        inputCardholderName = this.findViewById(R.id.beltazaInputCardholderName);
        billAddressTextViewGroup = this.findViewById(R.id.beltazaBillAddressTextViewGroup);
        recurringTipMessageBox = this.findViewById(R.id.beltazaRecurringTipMessageBox);
        errorMessageBox = this.findViewById(R.id.beltazaErrMsgBox);
        setupFocusChain();

        this.isInitCompleted = true;
        return this;
    }

    public SecureEditText getLastFocusChainEditText() {
        return lastFocusChainEditText;
    }

    /**
     * Links the fields in on-screen order: email, card number, expiry date, CVV, cardholder name.
     * Each setNextFocus call is made on the value the previous call returned, and the value
     * setDone returns is kept as the chain's end.
     */
    private void setupFocusChain() {
        this.lastFocusChainEditText =
                inputEmail.setNextFocus(inputCardNumber)
                .setNextFocus(inputExpiryDate)
                .setNextFocus(inputCvv)
                .setNextFocus(inputCardholderName)
                .setDone();
    }

    /** lib 調用 */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public CardPaymentInfo getCardPaymentInfo() {
        // Checks the caller's package before any card data is read.
        PackageUtils.validateCallerPackage();

        CardPaymentInfo cardPaymentInfo = new CardPaymentInfo();
        cardPaymentInfo.email = inputEmail.getTextSecure().trim();
        // The card number comes from getCardNumber rather than the raw secure text. Every value is
        // trimmed, so surrounding spaces never reach CardPaymentInfo.
        cardPaymentInfo.cardNumber = inputCardNumber.getCardNumber().trim();
        cardPaymentInfo.expiryDate = inputExpiryDate.getTextSecure().trim();
        cardPaymentInfo.cvv = inputCvv.getTextSecure().trim();
        cardPaymentInfo.cardholderName = inputCardholderName.getTextSecure().trim();
        return cardPaymentInfo;
    }

    public Bill getBillAddressInfo() {
        return billAddressTextViewGroup.getBillAddressInfo();
    }

    /**
     * Clears only the five text inputs; the billing address group keeps its contents.
     */
    public void clear() {
        inputEmail.clearSecure();
        inputCardNumber.clearSecure();
        inputExpiryDate.clearSecure();
        inputCvv.clearSecure();
        inputCardholderName.clearSecure();
    }

    public void hideKeyboard() {
        // If getSystemService returns null, nothing is hidden. Otherwise the keyboard is closed
        // for the window that holds this form.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    public void clearAllInputFocus() {
        inputEmail.clearFocus();
        inputCardNumber.clearFocus();
        inputExpiryDate.clearFocus();
        inputCvv.clearFocus();
        inputCardholderName.clearFocus();
        billAddressTextViewGroup.clearFocus();
    }

    /**
     * Both methods have empty defaults, so a caller may override only the outcome it needs.
     */
    public interface OnFormAfterValidateCallback {
        default void onSuccess(List<Boolean> resultArray) {}
        default void onError(Throwable exception) {}
    }

    /** 輸入後 all field 全部 valid callback */
    public interface InputValidationListener {
        void onAllFieldsValid();
        void onFieldInputInvalid(Throwable exception);
    }

    public void validate(OnFormAfterValidateCallback onValidateCallback) {
        // Passing true turns on the fields' error effects. onSuccess receives the combined result
        // list, and any rejection goes to onError, including the "Not init." rejection that occurs
        // before init.
        getAllExecutionValidationPromises(true)
                .then(resultArray -> {
                    onValidateCallback.onSuccess(resultArray);
                    return null;
                })
                .catchError(onValidateCallback::onError);
    }

    /**
     * Validates all six inputs, the billing address group included, and joins their promises with
     * SimplePromise.all. Before init the fields are null, so the method returns an already
     * rejected promise instead of touching them.
     */
    public SimplePromise<List<Boolean>> getAllExecutionValidationPromises(Boolean errorEffectEnabled) {
        if (this.isInitCompleted) {
            return SimplePromise.all(
                    Arrays.asList(
                            inputEmail.validate(errorEffectEnabled),
                            inputCardNumber.validate(errorEffectEnabled),
                            inputExpiryDate.validate(errorEffectEnabled),
                            inputCvv.validate(errorEffectEnabled),
                            inputCardholderName.validate(errorEffectEnabled),
                            billAddressTextViewGroup.validate(errorEffectEnabled)
                    )
            );
        } else {
            return SimplePromise.reject(new BeltaZaExceptionIgnored("Not init."));
        }
    }

    /**
     * Call only after init. A change in any of the five text fields, or in the billing address
     * group, rechecks all six inputs with checkInputIsValid, so the listener hears the state of
     * the whole form, not only of the field just edited.
     */
    public void setInputValidationListener(@NonNull InputValidationListener listener) {
        List<SecureEditText> editTextList =
                Arrays.asList(
                    inputEmail,
                    inputCardNumber,
                    inputExpiryDate,
                    inputCvv,
                    inputCardholderName
                );

        editTextList.forEach(editText -> editText.setOnAfterTextChangedCallback(s -> {
                    List<SimplePromise<Boolean>> validationPromises = new ArrayList<>();
                    // The inner loop walks the same list as the outer one, so the field just
                    // edited is rechecked along with the others.
                    editTextList.forEach(editText2 -> validationPromises.add(editText2.checkInputIsValid()));
                    validationPromises.add(billAddressTextViewGroup.checkInputIsValid());
                    SimplePromise.all(validationPromises)
                            .then(resultArray -> {
                                listener.onAllFieldsValid();
                                return null;
                            })
                            .catchError(listener::onFieldInputInvalid);
                }));

        // Address edits trigger the same whole-form check; the changed text and the isUserInput
        // flag are not used.
        billAddressTextViewGroup.setOnAfterTextChangedCallback((s, isUserInput) -> {
            List<SimplePromise<Boolean>> validationPromises = new ArrayList<>();
            editTextList.forEach(editText -> validationPromises.add(editText.checkInputIsValid()));
            validationPromises.add(billAddressTextViewGroup.checkInputIsValid());
            SimplePromise.all(validationPromises)
                    .then(resultArray -> {
                        listener.onAllFieldsValid();
                        return null;
                    })
                    .catchError(listener::onFieldInputInvalid);
        });
    }

    public void registerFocusableAutoHideKeyboardTo(@NonNull View view) {
        view.setClickable(true);
        view.setFocusableInTouchMode(true);
        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                // Returning true on ACTION_DOWN consumes the gesture, so the later events of the
                // same gesture, including ACTION_UP, come to this listener.
                case MotionEvent.ACTION_DOWN:
                    clearAllInputFocus();
                    hideKeyboard();
                    return true;
                case MotionEvent.ACTION_UP:
                    // Because the listener consumes the touch, performClick is called by hand so
                    // that click handling and accessibility still see a click.
                    v.performClick();
                    return true;
                default:
                    return false;
            }
        });
    }

    public void setError(Throwable e) {
        errorMessageBox.setError(e);
    }

    /** 與 {@link #applyFieldsBehavior} 是否調用過 */
    private boolean isFieldsBehaviorNotCompleted = true;

    public boolean fieldsBehaviorNotCompleted() {
        return this.isFieldsBehaviorNotCompleted;
    }

    /** 套用 behavior config */
    public void applyFieldsBehavior(@Nullable ResultComponentCheckoutApiSessionInfo checkoutApiSessionInfo) {
        // Any exception is logged and swallowed. The completion flag then stays true, so
        // fieldsBehaviorNotCompleted still reports the config as not applied.
        try {
            // With no session info nothing changes and the flag stays true.
            if (checkoutApiSessionInfo == null) {
                return;
            }
            // Card networks are applied before the field check, so they take effect even when the
            // method returns early below without marking completion.
            List<CardBrand> allowedCardNetworks = checkoutApiSessionInfo.getBankcardAllowedCardNetworksSafe();
            inputCardNumber.setAllowedCardNetworks(allowedCardNetworks);
            availableCardBrandsRowView.applyAllowedCardNetworks(allowedCardNetworks);

            if (checkoutApiSessionInfo.field == null) {
                return;
            }

            SessionInfoField field = checkoutApiSessionInfo.field;
            // When supportMethods is absent, an empty Bill supplies the prefilled email.
            Bill bill = (checkoutApiSessionInfo.supportMethods == null)? new Bill(): checkoutApiSessionInfo.supportMethods.bill;

            // Hiding the email field does not skip the requirement, enabled state and prefill set
            // below; they are applied either way.
            if(!field.billEmailDisplay) {
                inputEmail.setVisibility(GONE);
            }
            inputEmail.setRequirement(field.billEmailRequired);
            inputEmail.setEnabled(!field.billEmailDisabled);
            inputEmail.getEditText().setText(bill.email);

            // Ending the chain at CVV keeps the done action off the hidden name field. This step
            // must come before billAddressTextViewGroup.show, which receives the chain's end.
            if (!field.holderNameDisplay) {
                this.lastFocusChainEditText = inputCvv.setDone();
                inputCardholderName.setVisibility(GONE);
            }
            inputCardholderName.setRequirement(field.holderNameRequired);

            billAddressTextViewGroup.setRequirement(field.billAddressRequired);
            if(field.billAddressDisplay) {
                billAddressTextViewGroup.show(checkoutApiSessionInfo, getLastFocusChainEditText());
            }

            // The recurring tip shows only for PaymentType.RECURRING and is hidden for every other
            // payment type.
            recurringTipMessageBox.setDisplaying(checkoutApiSessionInfo.paymentType == PaymentType.RECURRING);

            // Reached only when the session info and its field config are both present and no step
            // threw.
            this.isFieldsBehaviorNotCompleted = false;
        } catch (Exception e) {
            BeltaZaLogger.logger.error("applyFieldsBehavior: ", e);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Focus is cleared before the inputs change state. The flag is then passed to every input,
        // the brands row and the billing address group.
        super.setEnabled(enabled);
        clearAllInputFocus();
        inputEmail.setEnabled(enabled);
        inputCardNumber.setEnabled(enabled);
        availableCardBrandsRowView.setEnabled(enabled);
        inputExpiryDate.setEnabled(enabled);
        inputCvv.setEnabled(enabled);
        inputCardholderName.setEnabled(enabled);
        billAddressTextViewGroup.setEnabled(enabled);
    }

}
