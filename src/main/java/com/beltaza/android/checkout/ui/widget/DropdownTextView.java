/*
 * Presents a Material text field whose inner MaterialAutoCompleteTextView lets the user pick from
 * DropdownDataItem entries, narrowing the popup by case-insensitive substring as they type.
 * setItems copies the items into typedItems and a FuzzyDropdownAdapter. Tapping an entry records
 * its full-list index in lastSelectedIndex, and every later step reads selection from that index.
 * When focus leaves, the typed text is compared with the item names and is kept, replaced by the
 * last selected name, or cleared; then validate applies the required rule. All programmatic text
 * goes through setTextInternal so listeners can tell it from typing, and setModelValue writes into
 * the bound JsonObject only when a caller invokes it.
 */
package com.beltaza.android.checkout.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.R;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;
import com.beltaza.android.checkout.model.dto.DropdownDataItem;
import com.beltaza.android.monitor.Monitor;
import com.beltaza.android.monitor.model.dto.enums.UserActionType;
import com.beltaza.android.utils.I18nUtils;
import com.beltaza.android.utils.SimplePromise;
import com.beltaza.android.utils.exception.BeltaZaFormValidationException;
import com.beltaza.android.utils.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * DropdownTextView<T>
 *
 * A generic dropdown + free-text “autocomplete” field built on AutoCompleteTextView,
 * hosted inside a TextInputLayout for Material styling. Supports arbitrary items
 * with a visible label (name) and optional type-safe payload (value).
 *
 * <p><b>Key features</b></p>
 * <ul>
 *   <li>Strict selection: free-typed text is reverted on blur to the last selected item,
 *       or cleared, unless it equals an existing item’s name.</li>
 *   <li>Fuzzy filtering: searches across item name by case-insensitive “contains”.</li>
 *   <li>Keyboard “Done/Next” support via {@link #setDone()} / {@link #setNextFocus(View)}.</li>
 *   <li>Validation: {@link #setRequirement(Boolean)} + {@link #validate()} / {@link #checkInputIsValid()}.</li>
 *   <li>Model binding: {@link #setModelValue(String)} writes the given text
 *       into a {@link JsonObject} under the model field name.</li>
 *   <li>i18n: uses {@link I18nUtils} for localized error messages.</li>
 * </ul>
 *
 * <p><b>Note:</b> The underlying {@link MaterialAutoCompleteTextView} can be accessed via
 * {@link #getAutoCompleteView()} if you need to set custom {@link android.widget.Filter}s,
 * {@link android.text.TextWatcher}s, or style tweaks.</p>
 *
 * @param <T> Type of the optional payload bound to each dropdown item.
 */
public class DropdownTextView<T> extends TextInputLayout {
    /** Log tag for debugging. */
    public static final String TAG = "DropdownTextView";

    // ---------------------------------------------------------------------
    // Public state / fields
    // ---------------------------------------------------------------------

    /**
     * The bound JSON model.
     * Use {@link #setModelValue(String)} to persist a value into it.
     */
    private JsonObject model;          // optional; set from field-bound constructors
    /**
     * Field name inside {@link #model} where the value will be written.
     *
     * <p>Use {@link #setModelValue(String)} to persist the field</p>
     */
    private String modelFieldName;
    /** Underlying AutoCompleteTextView that provides the dropdown UX. */
    private final MaterialAutoCompleteTextView autoComplete;

    /**
     * The {@link ArrayAdapter} backing the AutoCompleteTextView.
     * We don’t rely on prebuilt ‘String[] items’ because T is generic; instead we keep
     * a typed list in {@link #typedItems} for selection and sync on adapter-driven filtering.
     */
    private ArrayAdapter<DropdownDataItem<T>> adapter;

    // ---------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------

    /** Convenience constructor that enables the dropdown icon. */
    public DropdownTextView(@NonNull Context context,
                            @NonNull JsonObject billModel,
                            @NonNull  String fieldName) {
        // Passes true so the dropdown end icon mode is set; the icon itself stays hidden until
        // setItems receives a non-empty list.
        this(context, billModel, fieldName, true);
    }

    /**
     * JSON-field-bound version of the dropdown text view.
     *
     * @param context        Host context.
     * @param billModel      JSON model for binding values.
     * @param fieldName      Field name to bind.
     * @param enableDropdown Whether the dropdown end icon mode is applied.
     */
    public DropdownTextView(@NonNull Context context,
                            @NonNull JsonObject billModel,
                            @NonNull  String fieldName,
                            Boolean enableDropdown) {

        // Call the attrs-less constructor so we can assign the JSON fields first
        this(context, (AttributeSet) null, enableDropdown);

        // Assign fields AFTER delegating so they aren't overwritten back to null
        this.model = billModel;
        // init has already run through the delegated constructor, but the focus listener reads
        // modelFieldName only when focus changes, so monitor events still carry this name.
        // setModelValue needs both fields non-null before it writes anything.
        this.modelFieldName = fieldName;
    }

    /** Constructor with attributes and the default text input style. */
    public DropdownTextView(@NonNull Context context, @Nullable AttributeSet attrs,
                            Boolean enableDropdown) {
        // The R here is the Material library's, so textInputStyle is the theme attribute that
        // gives the layout its default text input style.
        this(context, attrs, R.attr.textInputStyle, enableDropdown);
    }

    /**
     * Full constructor that constructs the inner view, adds it to the layout, and
     * wires all behaviors (sync, fuzzy filter, focus/blur semantics).
     */
    public DropdownTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                            Boolean enableDropdown) {
        super(context, attrs, defStyleAttr);

        // The inner field gets the same AttributeSet as the layout, so XML attributes apply to
        // both; it becomes a child only when init adds it.
        this.autoComplete = new MaterialAutoCompleteTextView(context, attrs);

        // A null enableDropdown throws on unboxing here; when false, the end icon mode is left as
        // the superclass set it.
        if(enableDropdown) {
            // 1) Emphasize dropdown affordance at the field level
            this.setEndIconMode(TextInputLayout.END_ICON_DROPDOWN_MENU);
            // Keep hidden until items exist (see setItems(...))
            this.setEndIconVisible(false);
        }

        // Must run after autoComplete is assigned, because init configures that final field and
        // adds it as a child.
        init();
    }

    // ---------------------------------------------------------------------
    // Initialization / wiring
    // ---------------------------------------------------------------------

    /**
     * Initializes UI, adds the inner {@link #autoComplete}, and wires listeners:
     * <ul>
     *   <li>{@link #setOnItemSelectedListener(AdapterView.OnItemClickListener)}</li>
     *   <li>{@link TextWatcher} to update internal state & hooks</li>
     *   <li>{@link View.OnFocusChangeListener}</li>
     * </ul>
     */
    private void init() {

        // Respect dense spacing in the payment form
        this.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);

        // Fill container, hug text height
        autoComplete.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // compact-dropdown behaviors
        autoComplete.setThreshold(1);                          // open after 1 char
        // Single line plus end ellipsis keeps long item names on one row, cut with an ellipsis
        // instead of wrapping.
        autoComplete.setSingleLine(true);
        autoComplete.setMaxLines(1);
        autoComplete.setEllipsize(android.text.TextUtils.TruncateAt.END);
        autoComplete.setBackground(null);                       // remove dropdown underline

        // small internal padding so text isn't flush with label
        int paddingDp = 6;
        float density = getResources().getDisplayMetrics().density;
        // Converts twice paddingDp to pixels with rounding: at density 2.0 this is 6*2*2 + 0.5 =
        // 24.5, truncated to 24 px, which is added to the left padding only.
        int paddingPx = (int) (paddingDp*2 * density + 0.5f);
        autoComplete.setPadding(autoComplete.getPaddingLeft() + paddingPx, autoComplete.getPaddingTop(),
                autoComplete.getPaddingRight(), autoComplete.getPaddingBottom());
        // Fixed at 14sp, so the size still follows the user's font scale setting.
        autoComplete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);


        // Wire dropdown -> display text & internal selected index
        this.setOnItemSelectedListener(this::handleItemSelected);

        // Observe user typing for validation hooks and external listener
        autoComplete.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

            // Runs synchronously inside the setText call made by setTextInternal, so
            // isProgrammaticTextChange is still true here for code-driven changes and false for
            // typing.
            @Override
            public void afterTextChanged(Editable s) {

                // Allow subclasses to run logic regardless of listener presence
                DropdownTextView.this.onTextChange(s);

                // Keep API contract: dispatch only when a listener is registered
                if (DropdownTextView.this.onInputChangedListener == null) return;

                // Programmatic updates should NOT count as user input
                DropdownTextView.this.onInputChangedListener
                        .onInputChanged(s, !isProgrammaticTextChange);
            }
        });

        // TextInputLayout takes an added EditText child as its edit text, which is what attaches
        // the end icon, hint and error display to autoComplete.
        this.addView(autoComplete);

        // The focus listener is installed from a posted runnable, so it only takes effect once the
        // main thread's queue runs it; focus changes before then are neither normalized nor
        // recorded.
        this.autoComplete.post(() -> {
            /*
             * Focus/blur validation semantics for strict dropdowns:
             *
             * On BLUR:
             * - If input is empty → restore the last selection if any, otherwise clear
             * - If input doesn't match any item → snap back to the last selection, or empty the field
             * - Otherwise → validate
             *
             * On FOCUS:
             * - Just clear any error state if there was
             */
            autoComplete.setOnFocusChangeListener((v, hasFocus) -> {

                // Every focus change is recorded, including ones with empty text. The name joins
                // TAG with the model field name, which reads as null for views built without a
                // field name.
                Monitor.monitor.recordUserAction(
                        hasFocus ? UserActionType.ActionInputFocus : UserActionType.ActionInputBlur,
                        new JsonObject().fluentPut("name", TAG + ":" + this.modelFieldName));

                final String raw = getInputValue();
                // Trimmed so whitespace-only text counts as empty; raw is kept to decide whether
                // there is visible text to clear.
                final String input = (raw == null ? "" : raw.trim());

                // 1) Empty input -> clear and skip normalization
                if (input.isEmpty()) {
                    // On BLUR, if we have a selected value, restore & validate it rather than clearing.
                    if (!hasFocus && tryRestoreSelectedOnBlur()) return;
                    // Otherwise, only reset visual input if it contains whitespace
                    if (raw != null && !raw.isEmpty()) {
                        // Example: a field holding three spaces is emptied. A truly empty field is
                        // left alone, so no extra text-change event fires.
                        clearTextAndResetFilter();
                    }
                    // Clear error both on FOCUS and BLUR (no-op if not visible).
                    clearError();
                    return;
                }

                // 2) FOCUS -> clear any error and return
                if (hasFocus) {
                    // On focus, only clear visual error; don't validate mid-typing.
                    clearError();
                    // Because focus returns here, text being edited never shows an error until the
                    // next blur.
                    return;
                }

                // 3) BLUR -> normalize against items

                // Quick guards: if there are no loaded items, skip snapping to avoid panic-clears.
                final boolean hasItems = typedItems != null && !typedItems.isEmpty();
                // When typedItems is null or empty, hasMatch is false and both strict branches
                // below are skipped, so text typed before items load is kept and only validated.
                final boolean hasMatch = hasItems && inputMatchesAnyItem(input);
                // Matching is exact and case-sensitive on trimmed names, unlike the popup filter.
                // Typing visa still lists an item named Visa, but leaving without tapping it
                // counts as no match.
                final String lastSel = getLastSelectedText();

                // 3A) Items loaded but user input doesn't match any item → clear (strict)
                if (hasItems && !hasMatch) {
                    // If we have a last-selected value, snap back to it.
                    if (!TextUtils.isEmpty(lastSel)) {
                        // Example: Visa was tapped, then the user typed Vis and left; the text
                        // snaps back to Visa and is validated.
                        applyTextAndValidate(lastSel);
                        return;
                    }

                    // Otherwise nuke the field and reset filter to show all options next time.
                    lastSelectedIndex = -1;
                    // Selection is dropped before clearing, so getSelectedValue returns null and a
                    // later empty blur cannot restore the old name.
                    clearTextAndResetFilter();
                    autoComplete.dismissDropDown();
                    clearError(); // we've reset; avoid stale errors
                    // Returning without validate means a required field cleared here shows no
                    // error until validate is next called.
                    return;
                }

                // 3B) Input matches an item but differs from last-selected → snap to last-selected
                if (hasItems && hasMatch
                        && !TextUtils.isEmpty(lastSel)
                        && !lastSel.trim().equals(input)) {

                    // Typing another item's exact name is not a selection. With Visa selected,
                    // leaving the field showing Mastercard untapped restores Visa, because only
                    // the tap handler and setSelectedIndex move lastSelectedIndex.
                    applyTextAndValidate(lastSel);
                    return;
                }

                // 3C) Otherwise (no items yet, or already matches selection) → plain validate
                validate();
            });
        });
    }



    // ---------------------------------------------------------------------
    // Data set / selection logic
    // ---------------------------------------------------------------------

    /** Cached strongly typed item list (defines ground truth for membership and values). */
    protected List<DropdownDataItem<T>> typedItems;
    /** Last selected index (into {@link #typedItems}) or -1 if none. */
    private int lastSelectedIndex = -1;

    /**
     * Replaces all items and rebuilds the backing adapter.
     * <ul>
     *   <li>Resets adapter and assigns {@link #typedItems}</li>
     *   <li>Text is left unchanged</li>
     * </ul>
     *
     * @param items Non-null list; can be empty.
     */
    public void setItems(@NonNull List<DropdownDataItem<T>> items) {
        // Keep a strongly-typed copy for selection logic.
        this.typedItems = new ArrayList<>(items);

        // Use our fuzzy (“contains”) adapter so typing filters across item.name
        final FuzzyDropdownAdapter<T> fuzzy =
                new FuzzyDropdownAdapter<>(getContext(),
                        android.R.layout.simple_list_item_1,
                        typedItems);

        // adapter and typedItems are replaced together. handleItemSelected relies on the adapter's
        // entries being the same objects as those in typedItems, which holds because both lists
        // are copied from items. The old selection indexed the old list, so it is dropped.
        this.lastSelectedIndex = -1;
        this.adapter = fuzzy;                 // generic holder
        // From here on, typing narrows the popup through the fuzzy filter; text already shown
        // stays as it is.
        autoComplete.setAdapter(fuzzy);       // actual widget gets fuzzy adapter

        // Show the dropdown caret if we have items; hide if empty.
        this.setEndIconVisible(!items.isEmpty());
    }

    /** Optional subclass hook for text changes (runs before listener dispatch). */
    protected void onTextChange(Editable editable) { }

    /**
     * Sets the current selection by index and optionally triggers selection handling.
     *
     * @param index         Index into the current {@link #typedItems}; out-of-range is ignored.
     * @param triggerCallback If true, calls {@link #handleItemSelected(DropdownDataItem)}.
     */
    public void setSelectedIndex(int index, boolean triggerCallback) {
        // Null items or an out-of-range index leaves selection and text unchanged and fires no
        // callback.
        if (typedItems == null || index < 0 || index >= typedItems.size()) {
            return;
        }

        // Persist the selected index
        this.lastSelectedIndex = index;

        // Update the visible text to the selected name
        final DropdownDataItem<T> selItem = typedItems.get(index);
        // A null entry still sets the index, but the field shows empty text and the callback below
        // is skipped.
        final String sel = selItem != null ? selItem.name : "";
        // filter false keeps the popup closed, and the input listener receives fromUser false.
        setTextInternal(sel, false);

        // Optionally trigger the selection handler to dispatch listeners, etc.
        if (triggerCallback && selItem != null) {
            // Goes straight to the subclass hook and not to the click listener, so a listener set
            // through setOnItemSelectedListener is not invoked.
            handleItemSelected(selItem);
        }
    }

    /**
     * Sets the item click listener of the underlying AutoCompleteTextView.
     */
    public void setOnItemSelectedListener(@NonNull AdapterView.OnItemClickListener listener) {
        // init passes the private handleItemSelected here. A caller's listener replaces it, and
        // after that taps no longer update lastSelectedIndex or reach the subclass hook.
        autoComplete.setOnItemClickListener(listener);
    }

    /**
     * Internal handler bound to dropdown selection:
     * <ol>
     *   <li>Resolves the chosen object via {@link ArrayAdapter#getItem(int)}.</li>
     *   <li>Maps to an index in {@link #typedItems} for stable selection state.</li>
     *   <li>Delegates to {@link #handleItemSelected(DropdownDataItem)} for subclass hooks.</li>
     * </ol>
     */
    private void handleItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (adapter == null || typedItems == null || position < 0) {
            // Nothing to resolve
            return;
        }

        // position refers to the adapter's current filtered list, not to typedItems. If typing vi
        // leaves only the item at typedItems index 3 visible, position 0 resolves to that item.
        DropdownDataItem<T> selected = adapter.getItem(position);
        if (selected == null) {
            return;
        }
        // indexOf maps the filtered item back to its place in the full list (3 in the example); an
        // item not found gives -1, meaning no selection.
        lastSelectedIndex = typedItems.indexOf(selected);
        // The index is stored first, so getSelectedValue called inside the hook already returns
        // the new item's value.
        handleItemSelected(selected);
    }

    /**
     * Subclass hook. Called whenever a dropdown item is selected.
     * Default implementation is a no-op.
     */
    protected void handleItemSelected(DropdownDataItem<T> selectedDropdownDataItem) { }



    // ---------------------------------------------------------------------
    // Basic text accessors
    // ---------------------------------------------------------------------

    /** Sets the displayed text without triggering adapter filtering. */
    public void setText(@Nullable String newText) {
        // Leaves lastSelectedIndex as it is, so the text may not match the selection; the next
        // blur may then snap back to the selected name or clear the text.
        setTextInternal(newText, false);
    }

    /** Returns the current display text, or null if there is no editable. */
    public @Nullable String getTextString() {
        Editable e = this.autoComplete.getText();
        // Unlike getInputValue, which falls back to an empty string, this returns null when there
        // is no Editable.
        return e != null ? e.toString() : null;
    }

    /** Returns value of currently selected item, or null if none. */
    public @Nullable Object getSelectedValue() {
        if (typedItems == null) return null;
        // The bounds check covers -1 and an index left over after setItems shortened the list.
        return (lastSelectedIndex >= 0 && lastSelectedIndex < typedItems.size())
                ? typedItems.get(lastSelectedIndex).value
                : null;
    }

    /**
     * Internal helper: name of the last selected item trimmed, or null if none.
     * Used to enforce "selected text wins" semantics against free typing.
     */
    private @Nullable String getLastSelectedText() {
        if (typedItems == null) return null;
        if (lastSelectedIndex < 0 || lastSelectedIndex >= typedItems.size()) return null;
        DropdownDataItem<T> it = typedItems.get(lastSelectedIndex);
        // Trimmed so the blur comparison against trimmed input ignores spaces around item names.
        return (it == null || it.name == null) ? null : it.name.trim();
    }

    /** Sets text, resets the filter, closes the popup and runs validation. */
    private void applyTextAndValidate(@NonNull String name) {
        // Order: text is set without filtering, a full-list re-filter is queued, the popup is
        // closed, and validation then shows or clears the error for the restored name.
        setTextInternal(name, false);
        resetAdapterFilterToAll();

        this.autoComplete.dismissDropDown();
        validate();
    }

    /** Clears the visible field + resets filter so the dropdown lists all options. */
    private void clearTextAndResetFilter() {
        setTextInternal("", false);
        // The re-filter is posted, so the adapter keeps its last filtered list until the queue
        // runs it.
        resetAdapterFilterToAll();
    }

    /** On blur, if there is a last-selected name, restore and validate it (no other checks). */
    private boolean tryRestoreSelectedOnBlur() {
        String lastSel = getLastSelectedText();
        if (TextUtils.isEmpty(lastSel)) return false;

        applyTextAndValidate(lastSel);
        // Returning true tells the blur handler that the field is already handled and must not be
        // cleared.
        return true;
    }


    // ---------------------------------------------------------------------
    // Field binding / meta
    // ---------------------------------------------------------------------

    /**
     * Returns the underlying {@link MaterialAutoCompleteTextView} for advanced configuration
     * (custom Filter, TextWatcher, or editor options).
     */
    public MaterialAutoCompleteTextView getAutoCompleteView() {
        // A focus listener set on the returned view replaces the blur normalization installed by
        // init, and a replaced item click listener stops selection tracking.
        return this.autoComplete;
    }

    /** Returns the field name inside the bound model; null when not model-bound. */
    public String getModelFieldName() { return modelFieldName; }

    /** Rebinds this view to another model field name (advanced use). */
    public void setModelFieldName(String fieldName) { this.modelFieldName = fieldName; }


    // ---------------------------------------------------------------------
    // Keyboard / form-navigation helpers
    // ---------------------------------------------------------------------

    /**
     * Wires IME “Next” to move focus to another view.
     *
     * @param <U>      Generic in case the caller wants to hold the next view.
     * @param nextView The view to receive focus on IME action “Next”.
     * @return The passed next view for fluent chaining.
     */
    public <U extends View> U setNextFocus(@Nullable U nextView) {
        // Each call overwrites the previous editor action listener, including one set by setDone.
        this.autoComplete.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        this.autoComplete.setOnEditorActionListener((v, actionId, event) -> {
            // Returning false for a null view or any other action lets the system's default
            // handling run.
            if (actionId == EditorInfo.IME_ACTION_NEXT && nextView != null) {
                nextView.requestFocus();
                return true;
            }
            return false;
        });
        // Returning nextView lets calls chain across fields when that view also offers
        // setNextFocus.
        return nextView;
    }

    /**
     * Marks the field as the last input (shows “Done” and leaves the action to the default handling).
     */
    public DropdownTextView<T> setDone() {
        this.autoComplete.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The listener never consumes the action and replaces any Next handler set earlier.
        this.autoComplete.setOnEditorActionListener((v, actionId, event) -> false);
        return this;
    }

    /**
     * Resets the field to its initial state.
     *
     * @param clearItems If true, also clears {@link #typedItems} and the backing adapter,
     *                   leaving the dropdown empty until {@link #setItems(List)} is called again.
     *                   If false, clears only text/selection but keeps items/adapter intact.
     *
     * @return this instance for fluent chaining.
     *
     * <p><b>Behavior</b></p>
     * <ul>
     *   <li>Clears the visible input text (suppresses adapter-filter side effects).</li>
     *   <li>Resets internal selection to none.</li>
     *   <li>Dismisses any open dropdown popup.</li>
     *   <li>When {@code clearItems == true}:
     *       <ul>
     *         <li>Nulls the internal typed item list and dataset adapter.</li>
     *         <li>Removes the adapter from the underlying AutoCompleteTextView.</li>
     *         <li>Hides the dropdown caret (no items).</li>
     *       </ul>
     *   </li>
     * </ul>
     */
    public DropdownTextView<T> reset(boolean clearItems) {
        // 1) Clear selection + visible text (suppress filter so no popup appears)
        this.lastSelectedIndex = -1;
        // Selection is reset before the text so nothing later can restore the old name.
        setTextInternal("", false);

        // 2) Close any open dropdown popup (if visible)
        this.autoComplete.dismissDropDown();

        // 3) Optionally clear items as well
        if (clearItems) {
            // With typedItems null, the blur handler treats the field as having no items and only
            // validates whatever was typed.
            this.typedItems = null;
            this.adapter = null;
            this.autoComplete.setAdapter(null);
            // No items → hide dropdown affordance (restore later in setItems)
            this.setEndIconVisible(false);
        }

        return this;
    }

    /**
     * Convenience overload: reset **and clear** any previously set typed items & adapter.
     * Equivalent to {@code reset(true)}.
     *
     * <p><b>Note:</b> After calling {@code reset()}, you must call {@link #setItems}
     * again to repopulate options.</p>
     */
    public DropdownTextView<T> reset() {
        return reset(true);
    }


    // ---------------------------------------------------------------------
    // Value access / model bindings
    // ---------------------------------------------------------------------

    /**
     * Writes the given text into the bound model field (trimmed).
     * @param value The text to store. Passing null stores null.
     */
    public void setModelValue(String value) {
        // Does nothing unless both model and field name are set, which only the JsonObject
        // constructors or setModelFieldName provide. Nothing in this class calls it, so the model
        // changes only when a caller writes.
        if (model != null && modelFieldName != null) {
            final String clean = value != null ? value.trim() : null;
            model.put(modelFieldName, clean);
        }
    }

    /** Returns the effective input text; blank when null. */
    public String getInputValue() {
        Editable editable = autoComplete.getText();
        // Returns an empty string instead of null, so validate and the blur handler can trim
        // without a null check.
        return editable != null ? editable.toString() : "";
    }

    /**
     * Returns true if the provided text exactly matches (trimmed, case-sensitive)
     * one of the item names, or if there are no items to compare against.
     */
    private boolean inputMatchesAnyItem(@NonNull String input) {
        // With nothing loaded, every input counts as a match.
        if (typedItems == null || typedItems.isEmpty()) return true; // don't "strict-clear" when nothing to compare against
        final String needle = input.trim();

        for (DropdownDataItem<T> it : typedItems) {
            if (it == null) continue;

            String name = it.name;
            // Example: input " Visa " matches an item named "Visa ", but "visa" does not.
            if (name != null && name.trim().equals(needle)) return true;
        }

        return false;
    }

    /**
     * Reset the adapter’s current free-text filter back to the original (all items).
     * <p>
     * If the text is restored while the adapter is still filtered by a previous query,
     * the popup can show the filtered list instead of the full set. Any exception
     * thrown while re-filtering is swallowed.</p>
     */
    private void resetAdapterFilterToAll() {
        // No adapter means no items, so there is no filter to reset.
        if (adapter == null) return;

        // Posted to the main thread, so it runs after the current call returns. Filter.filter then
        // works on a background thread and publishes on the main thread, so the full list comes
        // back asynchronously.
        autoComplete.post(() -> {
            // The catch covers only the call to filter, not the filtering work that runs later.
            try {
                // Re-filter with empty string so the adapter restores its master list.
                adapter.getFilter().filter("");
            } catch (Throwable ignore) {
                // Failures here are not critical; ignore.
            }
        });
    }

    // ---------------------------------------------------------------------
    // TextChange hook
    // ---------------------------------------------------------------------
    private boolean isProgrammaticTextChange = false;

    /**
     * Listener interface to receive changes from the underlying
     * {@link com.google.android.material.textfield.MaterialAutoCompleteTextView}.
     *
     * <p>The {@code fromUser} flag indicates whether the change was triggered
     * by direct user interaction (typing/IME composition/etc). Programmatic
     * updates such as {@link #setText(String)} report {@code false}.</p>
     */
    public interface OnInputChangedListener {
        /**
         * Called after the input text in the AutoComplete field changes.
         *
         * @param editable
         * The new editable content.
         *
         * @param fromUser
         * {@code true} if the change is user-initiated (typing/IME);
         * {@code false} if it is a programmatic change.
         */
        void onInputChanged(@Nullable Editable editable, boolean fromUser);
    }

    // Bound consumer (set via setOnInputChangedListener). Null when no consumer is bound.
    private OnInputChangedListener onInputChangedListener;


    /**
     * Internal field-bound listener for input changes.
     * Returns this view to allow chaining.
     *
     * @param listener listener to receive text changes, or {@code null} to clear
     * @return this instance for fluent chaining
     */
    protected DropdownTextView<T> setOnInputChangedListener(@Nullable OnInputChangedListener listener) {
        // Protected, so only subclasses can bind the single listener; a new one replaces the
        // previous one.
        this.onInputChangedListener = listener;
        return this;
    }

    /**
     * Central text setter: toggles the programmatic flag, calls the underlying field,
     * then resets the flag. Ensures system-initiated changes are reported as non-user input.
     *
     * @param text    new text to set
     * @param filter  whether to run the adapter filter while setting text
     */
    private void setTextInternal(@Nullable String text, boolean filter) {
        // The flag is read by afterTextChanged while setText runs and is reset right after, so
        // only changes made inside this call report fromUser false.
        this.isProgrammaticTextChange = true;
        // filter false tells AutoCompleteTextView not to filter or open the popup for this text.
        autoComplete.setText(text, filter);
        this.isProgrammaticTextChange = false;
    }

    /**
     * Displays an error message.
     *
     * @param error                 The error text to display.
     * @param errorEffectEnabled    If true, apply the error UI; if false, do nothing.
     */
    public void showError(@NonNull String error, Boolean errorEffectEnabled) {
        // The Boolean is unboxed, so a null errorEffectEnabled throws.
        if (errorEffectEnabled) {
            setError(error);
        }
    }

    /**
     * Clears all current error state from the field by setting the error text to
     * {@code null} and disabling error mode.
     *
     * @param errorEffectEnabled If true, clear the error visuals; if false, do nothing.
     */
    protected void clearError(Boolean errorEffectEnabled) {
        if (errorEffectEnabled) {
            setError(null);
            // Error mode is switched off as well as the text emptied, so the field returns to its
            // non-error layout.
            setErrorEnabled(false);
        }
        // else: leave the current error state untouched
    }

    /**
     * Convenience: clear any visible error.
     */
    protected void clearError() {
        clearError(true);
    }

    /**
     * Indicates whether this field is required. When {@code true}, {@link #validate()}
     * will fail on empty text.
     */
    protected Boolean isRequired = true;

    /**
     * Sets whether this field is considered required.
     *
     * @param isRequired {@code true} to require non-empty value; {@code false} to make optional.
     */
    public void setRequirement(Boolean isRequired) {
        // Takes effect at the next validate call; error visuals already shown are not updated
        // here.
        this.isRequired = isRequired;
    }

    /**
     * Validates the current input and optionally toggles error visuals.
     *
     * <p>If {@link #isRequired} is {@code true}, blank text fails validation.</p>
     *
     * @param errorEffectEnabled If {@code true}, display/clear error text; if {@code false}, no UI changes.
     * @return a promise resolved with {@code true} if valid, rejected with a
     *         {@link BeltaZaFormValidationException} otherwise.
     */
    public SimplePromise<Boolean> validate(Boolean errorEffectEnabled) {
        // Load current field text and show/clear UI accordingly
        final String input = getInputValue().trim();

        // Only blank text fails; the text is not checked against item names, so any non-blank
        // value passes.
        String errorMessage = null;
        if(isRequired && input.isEmpty()) {
            // The message is looked up through I18nUtils with this view's context on each failing
            // call.
            errorMessage = I18nUtils.t(this.getContext(), com.beltaza.android.checkout.R.string.beltaza_error_field_required);
        }

        // Show error if required and text is blank
        if (errorMessage != null) {
            this.showError(errorMessage, errorEffectEnabled);
            // The same message is shown when enabled and is carried in the rejected promise's
            // exception.
            return SimplePromise.reject(new BeltaZaFormValidationException(errorMessage));
        }

        // Clear
        clearError(errorEffectEnabled);

        // Resolves true even when the field is optional and blank.
        return SimplePromise.resolve(true);
    }

    /**
     * Shorthand for {@code validate(Boolean.TRUE)}.
     *
     * @see #validate(Boolean)
     */
    public SimplePromise<Boolean> validate() {
        return validate(true);
    }

    /**
     * Shorthand for {@code validate(Boolean.FALSE)}; checks current input
     * without affecting any visible error state.
     *
     * @see #validate(Boolean)
     */
    public SimplePromise<Boolean> checkInputIsValid() {
        // Lets a form test validity without changing what the user sees.
        return validate(false);
    }

    // ---------------------------------------------------------------------
    // Inner adapter: fuzzy-inside-name
    // ---------------------------------------------------------------------

    /**
     * Fuzzy ArrayAdapter that filters by case-insensitive "contains" on item.name.
     */
    private static final class FuzzyDropdownAdapter<T> extends ArrayAdapter<DropdownDataItem<T>> {
        @NonNull
        private final List<DropdownDataItem<T>> allItems;

        @Nullable
        private Filter filter;

        FuzzyDropdownAdapter(@NonNull Context ctx, int textViewResId, @NonNull List<DropdownDataItem<T>> items) {
            // The visible list and allItems are separate copies. Filtering empties and refills the
            // visible one, while allItems stays complete as the source for every query.
            super(ctx, textViewResId, new ArrayList<>(items)); // initialize visible list with a copy
            this.allItems = new ArrayList<>(items);            // master list (copy)
        }

        @NonNull
        @Override
        public Filter getFilter() {
            // Created lazily once and reused, so every filtering pass reads the same allItems.
            if (filter != null) return filter;

            filter = new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    String query = constraint == null ? "" : constraint.toString();
                    // Example: constraint " MA " becomes "ma" and keeps items whose lowercased
                    // name contains ma, such as Mastercard.
                    query = query.trim().toLowerCase();

                    List<DropdownDataItem<T>> out = new ArrayList<>();

                    // An empty query, as sent by resetAdapterFilterToAll, restores every item,
                    // null entries included; the contains branch skips null entries.
                    if (query.isEmpty()) {
                        // Show all
                        out.addAll(allItems);
                    } else {
                        // Fuzzy "contains" on the display name.
                        for (DropdownDataItem<T> it : allItems) {
                            if (it == null) continue;
                            // A null name becomes empty, which contains no non-empty query, so
                            // such items appear only when the query is empty.
                            String name = it.name == null ? "" : it.name;
                            if (name.toLowerCase().contains(query)) {
                                out.add(it);
                            }
                        }
                    }

                    FilterResults results = new FilterResults();
                    results.values = out;
                    results.count = out.size();
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the main thread; clear followed by addAll rebuilds the visible list
                    // in place, and notifyDataSetChanged refreshes the popup.
                    clear();
                    // A null result or a non-list value leaves the visible list empty.
                    if (results != null && results.values instanceof List) {
                        addAll((List<DropdownDataItem<T>>) results.values);
                    }
                    notifyDataSetChanged();
                }
            };

            return filter;
        }
    }


}
