/*
 * Tests the card form inside the payment sheet, which SheetHarness opens for a StubGateway
 * session. The first test types values field by field and reads the results from the pay button's
 * enabled state, the messages on each TextInputLayout and the outcome of a full validation. The
 * second test picks billing address entries from dropdowns whose lists depend on the chosen
 * country and province, then reads the Bill that the form builds. Private helpers read field
 * errors, run validation and wait for its callback, walk the view tree and imitate a tap on a
 * dropdown item.
 */
package com.beltaza.android.checkout.ui;

import static com.beltaza.android.testing.StandIns.gateway;
import static com.beltaza.android.testing.StandIns.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltaza.android.checkout.R;
import com.beltaza.android.checkout.model.dto.Bill;
import com.beltaza.android.checkout.model.dto.DropdownDataItem;
import com.beltaza.android.checkout.ui.component.card.CardPaymentForm;
import com.beltaza.android.checkout.ui.widget.DropdownTextView;
import com.beltaza.android.checkout.ui.widget.PlainTipMessageBox;
import com.beltaza.android.checkout.ui.widget.SecureEditText;
import com.beltaza.android.testing.SheetHarness;
import com.beltaza.android.utils.gson.JsonObject;
import com.beltaza.stubs.gateway.StubGateway;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardFormTest {

    /**
     * Returns the message currently set on the TextInputLayout with this id, or null when the
     * field shows no error.
     */
    private static String error(SheetHarness h, int id) {
        CharSequence e = ((TextInputLayout) h.sheet.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /** Validates the whole form as the pay button does; returns the rejection, or null. */
    private static Throwable validateAll(SheetHarness h) {
        CardPaymentForm form = h.sheet.findViewById(R.id.beltazaCardPaymentForm);
        // A one-element array lets the anonymous callback store its outcome. Boolean.TRUE marks
        // success so that it differs from the null that means no outcome yet.
        Object[] outcome = {null};
        form.validate(new CardPaymentForm.OnFormAfterValidateCallback() {
            @Override
            public void onSuccess(List<Boolean> resultArray) {
                outcome[0] = Boolean.TRUE;
            }

            @Override
            public void onError(Throwable exception) {
                outcome[0] = exception;
            }
        });
        // Validation reports through the callback, so this waits until either onSuccess or onError
        // has run.
        idleUntil(() -> outcome[0] != null);
        return outcome[0] instanceof Throwable ? (Throwable) outcome[0] : null;
    }

    @Test
    public void fieldRulesDecideValidityAndThePayButton() throws Exception {
        StubGateway.SessionSpec spec = new StubGateway.SessionSpec();
        // Only VISA and CHINA_UNION_PAY are accepted in this session; the number checks below run
        // under these networks.
        spec.cardNetworks = Arrays.asList("VISA", "CHINA_UNION_PAY");
        SheetHarness h = new SheetHarness().open(gateway().createSession(spec));
        View pay = h.sheet.findViewById(R.id.beltazaBankCardPayButton);

        h.fillCard("4242 4242 4242 4242");
        assertTrue(pay.isEnabled());
        // A 12-digit number makes the card incomplete again, so the button that fillCard had
        // enabled turns off.
        h.type(R.id.beltazaInputCardNumber, "4242 4242 42");
        assertFalse(pay.isEnabled());

        // Four fields are now wrong: the 12-digit number left from above, a 2-digit CVV, the past
        // date 01/20 and an email with no domain.
        h.type(R.id.beltazaInputCvv, "12");
        h.type(R.id.beltazaInputExpiryDate, "01/20");
        h.type(R.id.beltazaInputEmail, "jane@");
        // The returned rejection is ignored; only the message on each field is checked.
        validateAll(h);
        assertEquals("Your card number is incomplete.", error(h, R.id.beltazaInputCardNumber));
        assertEquals("Your card's security code is incomplete.", error(h, R.id.beltazaInputCvv));
        assertEquals("Your card's expiration date is in the past.", error(h, R.id.beltazaInputExpiryDate));
        assertEquals("Please enter a valid email address.", error(h, R.id.beltazaInputEmail));

        // This 16-digit number is complete in length, yet the form rejects it as invalid in this
        // session.
        h.type(R.id.beltazaInputCardNumber, "5555 5555 5555 4444");
        // "12/3" has a single year digit, so it is reported as incomplete rather than as past.
        h.type(R.id.beltazaInputExpiryDate, "12/3");
        validateAll(h);
        assertEquals("Your card number is invalid.", error(h, R.id.beltazaInputCardNumber));
        assertEquals("Your card's expiration date is incomplete.", error(h, R.id.beltazaInputExpiryDate));

        // Length alone does not decide: this 16-digit number counts as incomplete, while 6200 0000
        // 0000 0005 below passes.
        h.type(R.id.beltazaInputCardNumber, "6200 0000 0000 0006");
        validateAll(h);
        assertEquals("Your card number is incomplete.", error(h, R.id.beltazaInputCardNumber));
        h.fillCard("6200 0000 0000 0005");
        // A null result means validation reached onSuccess.
        assertNull(validateAll(h));
        assertTrue(pay.isEnabled());

        // A lone space counts as empty. The required-field message is both the rejection and the
        // field's error, and the button turns off.
        h.type(R.id.beltazaInputCardholderName, " ");
        assertEquals("This field is required.", validateAll(h).getMessage());
        assertEquals("This field is required.", error(h, R.id.beltazaInputCardholderName));
        assertFalse(pay.isEnabled());

        // A field made read-only and then editable again takes taps and focus once more.
        SecureEditText name = h.sheet.findViewById(R.id.beltazaInputCardholderName);
        name.setReadOnly(true);
        name.setReadOnly(false);
        assertTrue(name.getEditText().isFocusableInTouchMode() && name.getEditText().isClickable());

        // A tip box inflated without tipText keeps the text that code sets on it.
        PlainTipMessageBox tip = new PlainTipMessageBox(h.activity, Robolectric.buildAttributeSet().build());
        tip.setText("Saved for later payments");
        h.activity.setContentView(tip);
        // idleUntil with a condition that is always true serves as a plain idle step, so the
        // inflated view is read only after pending work has run.
        idleUntil(() -> true);
        assertEquals("Saved for later payments", ((TextView) tip.findViewById(R.id.beltazaCardPaymentFormPlainTipMessageBoxText)).getText().toString());
    }

    /**
     * Depth-first walk that includes the root and fills the list the caller passes in, then
     * returns that same list so that calls can be chained or counted.
     */
    private static <V extends View> List<V> find(View root, Class<V> type, List<V> out) {
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) find(((ViewGroup) root).getChildAt(i), type, out);
        }
        return out;
    }

    @SuppressWarnings("rawtypes")
    private static DropdownTextView field(View group, String modelField) {
        for (DropdownTextView v : find(group, DropdownTextView.class, new ArrayList<>())) {
            // Only fields attached to a window count, so a view with the same model field name
            // that is not attached is passed over.
            if (modelField.equals(v.getModelFieldName()) && v.isAttachedToWindow()) return v;
        }
        // Throws AssertionError rather than returning null, so a missing field fails at the lookup
        // instead of at a later null call.
        throw new AssertionError("no field " + modelField);
    }

    @SuppressWarnings("rawtypes")
    private static void choose(DropdownTextView field, String name) {
        // The dropdown's list can be filled after the field appears, so this waits for an adapter
        // that holds at least one item.
        idleUntil(() -> field.getAutoCompleteView().getAdapter() != null && field.getAutoCompleteView().getAdapter().getCount() > 0);
        android.widget.ListAdapter adapter = field.getAutoCompleteView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are matched by substring of their text, and the first match wins.
            if (adapter.getItem(i).toString().contains(name)) {
                // What a tap on the item does: the text becomes the item, then the click listener runs.
                field.getAutoCompleteView().setText(adapter.getItem(i).toString(), false);
                // The parent and view are passed as null, and the position i is also given as the
                // id.
                field.getAutoCompleteView().getOnItemClickListener().onItemClick(null, null, i, i);
                idleUntil(() -> true);
                return;
            }
        }
        throw new AssertionError("no item " + name);
    }

    @Test
    public void billingAddressFollowsCountryStyleAndDictionaries() throws Exception {
        StubGateway.SessionSpec spec = new StubGateway.SessionSpec();
        spec.billAddressDisplay = true;
        spec.billAddressRequired = true;
        spec.country = "DE";
        SheetHarness h = new SheetHarness().open(gateway().createSession(spec));
        View group = h.sheet.findViewById(R.id.beltazaBillAddressTextViewGroup);
        // With DE as the country, the address group shows five dropdown fields.
        idleUntil(() -> group.getVisibility() == View.VISIBLE && find(group, DropdownTextView.class, new ArrayList<>()).size() == 5);

        choose(field(group, "country"), "United States");
        // Choosing United States adds a sixth field, the state, which choose needs before it can
        // be used.
        idleUntil(() -> find(group, DropdownTextView.class, new ArrayList<>()).size() == 6);
        choose(field(group, "state"), "California");
        choose(field(group, "city"), "San Francisco");
        // The street and postal code are typed straight into the text fields; no item is chosen
        // for them.
        field(group, "address_line1").getAutoCompleteView().setText("1 Market St");
        field(group, "postal_code").getAutoCompleteView().setText("94105");
        idleUntil(() -> true);

        CardPaymentForm form = h.sheet.findViewById(R.id.beltazaCardPaymentForm);
        Bill bill = form.getBillAddressInfo();
        // The country is stored as its code "US", while the state and city keep the names that
        // were chosen.
        assertEquals("US", bill.country);
        assertEquals("California", bill.state);
        assertEquals("San Francisco", bill.city);
        assertEquals("1 Market St", bill.addressLine1);
        assertEquals("94105", bill.postalCode);

        // New items drop the selection made in the old list.
        DropdownTextView<String> dependent = new DropdownTextView<>(h.activity, new JsonObject(), "district");
        dependent.setItems(Arrays.asList(DropdownDataItem.from("Mitte", "MI"), DropdownDataItem.from("Pankow", "PA")));
        dependent.setSelectedIndex(1, false);
        dependent.setItems(Arrays.asList(DropdownDataItem.from("Altona", "AL"), DropdownDataItem.from("Eimsbuettel", "EI")));
        // Pankow was selected at index 1; after the list is replaced, no value is selected, not
        // the new item at index 1.
        assertNull(dependent.getSelectedValue());
    }
}
