/*
 * Test fixture: builds a merchant ComponentActivity with the library theme, initialises the SDK
 * against the local gateway and attaches a PaymentBottomSheet whose callback is the fixture
 * itself. A test calls open, fills fields with type or fillCard, clicks pay, then awaitOutcome,
 * and reads the results, errors and cancels lists and the closed counter.
 */
package com.beltaza.android.testing;

import static com.beltaza.android.testing.StandIns.conf;
import static com.beltaza.android.testing.StandIns.idleUntil;

import android.os.Looper;

import androidx.activity.ComponentActivity;

import com.beltaza.android.checkout.BeltaZa;
import com.beltaza.android.checkout.BeltaZaEnv;
import com.beltaza.android.checkout.PaymentResult;
import com.beltaza.android.checkout.PaymentResultCallback;
import com.beltaza.android.checkout.R;
import com.beltaza.android.checkout.payments.PaymentBase;
import com.beltaza.android.checkout.ui.component.PaymentBottomSheet;
import com.beltaza.android.utils.gson.JsonObject;
import com.google.android.material.textfield.TextInputLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** A merchant activity with the drop-in sheet, built the way the SDK expects, recording outcomes. */
public final class SheetHarness implements PaymentResultCallback {
    public final ActivityController<ComponentActivity> controller;
    public final ComponentActivity activity;
    public final PaymentBottomSheet sheet;
    public final List<PaymentResult> results = new ArrayList<>();
    public final List<Throwable> errors = new ArrayList<>();
    public final List<PaymentBase> cancels = new ArrayList<>();
    /**
     * Counts calls of the close listener given to sheet.init in open.
     */
    public int closed;

    public SheetHarness() throws Exception {
        StandIns.gateway();
        controller = Robolectric.buildActivity(ComponentActivity.class);
        // The theme goes on before create, so views the activity inflates use it.
        controller.get().setTheme(R.style.CheckoutHostActivityTheme);
        activity = controller.create().get();
        BeltaZa.init(activity, conf(), BeltaZaEnv.SANDBOX);
        // The sheet exists before the activity reaches resumed and visible, but shows only when
        // open is called.
        sheet = new PaymentBottomSheet(activity, this);
        controller.start().resume().visible();
    }

    /** Opens the sheet for the session and waits until it shows. */
    public SheetHarness open(String sessionId) {
        sheet.init(sessionId, s -> closed++).show();
        idleUntil(sheet::isShowing);
        return this;
    }

    public void type(int id, String value) {
        ((TextInputLayout) sheet.findViewById(id)).getEditText().setText(value);
        // An idle pass after each field lets work queued by the input run before the next field is
        // typed.
        idleUntil(() -> true);
    }

    public void fillCard(String number) {
        type(R.id.beltazaInputCardNumber, number);
        type(R.id.beltazaInputExpiryDate, "12/30");
        type(R.id.beltazaInputCvv, "123");
        type(R.id.beltazaInputCardholderName, "Jane Doe");
        type(R.id.beltazaInputEmail, "jane@example.com");
    }

    public void awaitOutcome() {
        // Returns on the first outcome of any kind; with none, idleUntil throws an AssertionError
        // after 20 s.
        idleUntil(() -> !results.isEmpty() || !errors.isEmpty() || !cancels.isEmpty());
    }

    @Override
    public void onResult(PaymentResult paymentResult) {
        // A result off the main thread is both recorded as an error and added to results, so
        // awaitOutcome still ends and the test sees both.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            errors.add(new AssertionError("result delivered off the main thread"));
        }
        results.add(paymentResult);
    }

    @Override
    public void onError(Throwable throwable) {
        errors.add(throwable);
    }

    @Override
    public void onUserCanceled(PaymentBase paymentSource, JsonObject extraData) {
        cancels.add(paymentSource);
    }
}
