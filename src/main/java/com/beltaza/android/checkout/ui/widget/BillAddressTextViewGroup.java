/*
 * Builds a billing-address form: a title, then a rounded box holding a country dropdown and a
 * wrapper of address fields. The set and order of fields come from the backend address style for
 * the chosen country. show and country selection both clear the shared bill model, fetch the style
 * through PublicApi, rebuild the fields and refill the country items, and only then fill the
 * province dropdown; picking a province refills the cities. Every field writes into one
 * JsonObject, which getBillAddressInfo turns into a Bill. The group stays hidden until show is
 * called.
 */
package com.beltaza.android.checkout.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.beltaza.android.checkout.R;
import com.beltaza.android.checkout.api.PublicApi;
import com.beltaza.android.checkout.model.ResultAddressStyle;
import com.beltaza.android.checkout.model.ResultComponentCheckoutApiSessionInfo;
import com.beltaza.android.checkout.model.dto.AddressStyleListItem;
import com.beltaza.android.checkout.model.dto.Bill;
import com.beltaza.android.checkout.model.dto.DictItem;
import com.beltaza.android.checkout.model.dto.DropdownDataItem;
import com.beltaza.android.checkout.model.dto.ResultAddressProvinceDictItem;
import com.beltaza.android.checkout.model.dto.enums.AddressItem;
import com.beltaza.android.utils.BeltaZaLogger;
import com.beltaza.android.utils.SimplePromise;
import com.beltaza.android.utils.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class BillAddressTextViewGroup extends LinearLayout  {
    /**
     * Handed to each field when it is spawned, so it must be set before show; fields that already
     * exist keep the listener they were given.
     */
    protected DropdownTextView.OnInputChangedListener onAfterTextChangedCallback;

    public final static String TAG =    "BillAddressTextViewGroup";

    /**
     * One model shared by every field view, keyed by the names from getModelFieldNameBy and
     * cleared down to the country on each country change.
     */
    private final JsonObject billModel = new JsonObject();
    private PublicApi publicApi;
    private Context   ctx;
    private String currentCountryCodeValue;
    private TextView viewGroupTitle;
    private LinearLayout dropdownTextViewListWrapper;

    public BillAddressTextViewGroup(Context context) {
        super(context);
        init(context);
    }

    public BillAddressTextViewGroup(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BillAddressTextViewGroup(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context)
    {
        this.ctx = context;
        this.publicApi = PublicApi.getInstance(context);

        setOrientation(VERTICAL);

        viewGroupTitle = new TextView(context);
        viewGroupTitle.setText(R.string.billing_address);
        this.addView(viewGroupTitle);

        LinearLayout group = new LinearLayout(ctx);
        group.setOrientation(LinearLayout.VERTICAL);
        group.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_round_stroke));
        this.addView(group);

        // Built once with the default country style and placed outside the wrapper, so rebuilding
        // the address fields never removes it.
        this.countryDropDownTextView =
                new CountryDropDownTextView(this.ctx,
                                            this.billModel,
                                            BillAddressTextViewGroup.getModelFieldNameBy(AddressItem.COUNTRY),
                                            AddressStyleListItem.defaultCountryAddressStyleListItem());
        group.addView(countryDropDownTextView);

        dropdownTextViewListWrapper = new LinearLayout(context);
        group.addView(dropdownTextViewListWrapper);
        dropdownTextViewListWrapper.setOrientation(LinearLayout.VERTICAL);

        // Converts 12dp to pixels with rounding; at density 2.0, 12*2+0.5 = 24.5, which truncates
        // to 24 px.
        int dp12 = (int) (12 * getResources().getDisplayMetrics().density + 0.5f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp12;
        group.setLayoutParams(lp);
        group.setPadding(group.getPaddingLeft(),
                         group.getPaddingTop(),
                         group.getPaddingRight(),
                         dp12);

        // Hidden until show has a session country to build the fields for.
        this.setVisibility(GONE);
    }

    public void  setOnAfterTextChangedCallback(DropdownTextView.OnInputChangedListener callback) {
        this.onAfterTextChangedCallback = callback;
    }

    public void onInternalTextChanged(final Editable s) {
        if (this.onAfterTextChangedCallback != null)
        {
            // Always reports the change with the flag set to true; without a callback, edits are
            // not passed on.
            this.onAfterTextChangedCallback.onInputChanged(s, true);
        }
    }

    public void   setCurrentCountryCodeValue(String currentCountryCodeValue) {
        this.currentCountryCodeValue = currentCountryCodeValue;
        // Stores the country in the model, so it is part of getBillAddressInfo even before any
        // field is edited.
        this.billModel.put(BillAddressTextViewGroup.getModelFieldNameBy(AddressItem.COUNTRY),
                currentCountryCodeValue);
    }

    public void   show(ResultComponentCheckoutApiSessionInfo info) {
        this.show(info, null);
    }

    public void   show(ResultComponentCheckoutApiSessionInfo info, @Nullable View previousFocusView) {
        String countryCodeValue = info.country;
        // The province fill is chained after the style step so that it searches the rebuilt field
        // list for the new country and not the previous one.
        this.resetStyleBy(countryCodeValue)
                .then(v -> this.applyProvinceDropdownTextViewBehavior(countryCodeValue));

        // Links focus from the preceding secure input into the country dropdown.
        if (previousFocusView instanceof SecureEditText) ((SecureEditText) previousFocusView).setNextFocus(countryDropDownTextView);
        this.setVisibility(VISIBLE);
    }

    private SimplePromise<Void> resetStyleBy(final String countryCodeValue) {
        this.setCurrentCountryCodeValue(countryCodeValue);
        // init model
        this.billModel.fluentClear().put(
                BillAddressTextViewGroup.getModelFieldNameBy(AddressItem.COUNTRY),
                countryCodeValue);

        // Style is fetched for the current country; the result is applied on the main thread
        // because it replaces views.
        return
            this.publicApi.requestAddressStyle(this.currentCountryCodeValue)
                .thenOnMain(this::applyAddressStyleBehavior);
    }

    private Void   applyAddressStyleBehavior(PublicApi.CSAddressStyleResponse res) {
        // reset dropdownTextViewList by res.data.addressStyleList
        ResultAddressStyle styleConf = res.data;
        // The sorted style list sets both which fields exist and their order.
        List<AddressStyleListItem> list = styleConf.getAddressStyleListSorted();
        BeltaZaLogger.logger.debug("list.size=" +  ( list == null ? -1 : list.size() ) );

        this.rearrangeDropdownTextView(list);

        // Points the country dropdown at the current value and the selection handler again; errors
        // from filling its items are only logged.
        this.countryDropDownTextView.setDefaultCountryCodeValue(this.currentCountryCodeValue)
                .setOnSelectedCallback(this::handleCountrySelected)
                .fillCountryDropdownItems(false)
                .catchError(e -> BeltaZaLogger.logger.error("applyAddressStyleBehavior: ", e));

        BeltaZaLogger.logger.debug("group vis=" + this.getVisibility()
                + ", wrapper childCount=" + this.dropdownTextViewListWrapper.getChildCount()
                + ", group h=" + this.getHeight() );
        return null;
    }

    private Void   applyProvinceDropdownTextViewBehavior(final String countryCodeValue) {
        // Null when the style has no state field or that field is not a ProvinceDropdownTextView;
        // the province fill is then skipped.
        ProvinceDropdownTextView provinceDropdownTextView =
            this.findFirstMatchedTextViewBy(AddressItem.PROVINCE, ProvinceDropdownTextView.class);
        if ( provinceDropdownTextView != null) {
            provinceDropdownTextView.reset()
                    .setOnSelectedCallback(this::handleProvinceSelected)
                    .fillProvinceDropdownItems(countryCodeValue)
                    .catchError(e -> BeltaZaLogger.logger.error("applyProvinceDropdownTextViewBehavior: ", e));
        }

        return null;
    }

    private void   handleCountrySelected(final DropdownDataItem<DictItem> countryItem) {
        String countryCodeValue = countryItem.value.value;
        // Follows the same path as show, so every field is rebuilt and the model keeps only the
        // new country.
        this.resetStyleBy(countryCodeValue)
                .then(v -> this.applyProvinceDropdownTextViewBehavior(countryCodeValue));
    }

    private void   handleProvinceSelected(final DropdownDataItem<ResultAddressProvinceDictItem> provinceItem) {
        // Cities are refilled by the chosen province's code; skipped when the style has no
        // CityDropdownTextView.
        CityDropdownTextView cityDropdownTextView = this.findFirstMatchedTextViewBy(AddressItem.CITY, CityDropdownTextView.class);
        if ( cityDropdownTextView != null ) {
            cityDropdownTextView.reset()
                    .fillCityDropdownItems(provinceItem.value.code);
        }
    }

    private List<DropdownTextView<?>> currentDropdownTextViewList = new ArrayList<>();
    private CountryDropDownTextView countryDropDownTextView;

    private void  rearrangeDropdownTextView(List<AddressStyleListItem> list) {
        // 1. generate DropdownTextView list
        this.dropdownTextViewListWrapper.removeAllViews();
        List<DropdownTextView<?>> result = new ArrayList<>();
        for (AddressStyleListItem item: list)
        {
            try
            {
                // An item whose view cannot be spawned is replaced by a plain-text view built from
                // the default empty style, so one bad style entry does not stop the others.
                result.add(spawnDropdownTextView(this, item));
            }
            catch (Throwable e)
            {
                PlainTextDropdownTextView defaultView =
                        spawnDropdownTextView(
                                this,
                                AddressStyleListItem.defaultEmptyStyleListItem(),
                                PlainTextDropdownTextView.class);
                result.add(defaultView);
            }
        }
        this.currentDropdownTextViewList = result;

        // 2. inject back-end style setting into corresponding front-end element
        List<DropdownTextView<?>> textViewList = new ArrayList<>();
        // A view stays only if a lookup by its style item's field name finds it in the step-one
        // list; the order follows the style list.
        for (AddressStyleListItem item: list)
        {
            DropdownTextView<?> matchedTextView = findFirstMatchedTextViewBy(item.addressItem);
            if (matchedTextView != null) textViewList.add(matchedTextView);
        }
        this.currentDropdownTextViewList = textViewList;

        // 3. add view to group and stitch next focus view
        this.dropdownTextViewListWrapper.removeAllViews();
        DropdownTextView<?> lastView = null;

        if (!this.currentDropdownTextViewList.isEmpty()) {
            // Focus chain: country, then the first field, then each field in turn; the last one is
            // marked done.
            this.countryDropDownTextView.setNextFocus(this.currentDropdownTextViewList.get(0));
        }

        for (DropdownTextView<?> item: this.currentDropdownTextViewList)
        {
            if (lastView != null) lastView.setNextFocus(item);
            this.dropdownTextViewListWrapper.addView(item);
            lastView = item;
        }
        if (lastView != null) lastView.setDone();
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private <V extends DropdownTextView<?>> V findFirstMatchedTextViewBy(AddressItem addressItem, Class<V> expectedClass)
    {
        String  targetFieldName = BillAddressTextViewGroup.getModelFieldNameBy(addressItem);

        // Only the first view with the target field name counts: if it is not of expectedClass the
        // result is null, even when a later view would match.
        for (DropdownTextView<?> textView: this.currentDropdownTextViewList) {
            if (! targetFieldName.equals(textView.getModelFieldName()) ) continue;

            if (expectedClass.isInstance(textView)) {
                return expectedClass.cast(textView);
            }
            else {
                return null;
            }
        }
        return null;
    }

    @Nullable
    private DropdownTextView<?> findFirstMatchedTextViewBy(AddressItem addressItem) {
        return this.findFirstMatchedTextViewBy(addressItem, DropdownTextView.class);
    }

    private static boolean getRequirementBy(@NonNull  BillAddressTextViewGroup  vg
                                         ,  @NonNull  AddressStyleListItem      style)
    {
        String  countryCode = vg.currentCountryCodeValue;
        switch (style.addressItem)
        {
            case COUNTRY:
            case CITY:
            case ADDRESS_1:
            case POST_CODE:
                return true;

            case PROVINCE:
                return countryCode.equals("CN")
                        || countryCode.equals("US")
                        || countryCode.equals("CA");

            case ADDRESS_2:
                return false;

            default:
                return vg.isRequired;
        }
    }

    public static <V extends DropdownTextView<?>> V spawnDropdownTextView(@NonNull  BillAddressTextViewGroup vg
            ,   @NonNull  AddressStyleListItem  style
            ,   Class<V>  expectedClass
    ) {
        JsonObject  billModel = vg.billModel;
        Context ctx = vg.getContext();
        // An item without its own mapping gets "" as its field name.
        String fieldName = BillAddressTextViewGroup.getModelFieldNameBy(style.addressItem);

        DropdownTextView<?>  v;

        // City and province get dedicated dropdown types; every other item, including COUNTRY,
        // becomes a plain-text view.
        switch (style.addressItem)
        {
            case CITY:
                v = new CityDropdownTextView(ctx, billModel, fieldName, style);
                break;
            case PROVINCE:
                v = new ProvinceDropdownTextView(ctx, billModel, fieldName, style);
                break;
            default:
                v = new PlainTextDropdownTextView(ctx, billModel, fieldName, style);
        }
        v.setRequirement(getRequirementBy(vg, style));
        v.setOnInputChangedListener(vg.onAfterTextChangedCallback); // may be null

        // The view is created and wired before this check, and it is discarded when the exception
        // is thrown; rearrangeDropdownTextView catches the exception and substitutes its fallback.
        if (! expectedClass.isInstance(v)) {
            String errMsg = "Expect " + expectedClass.getSimpleName() + " but got " + v.getClass().getSimpleName();
            BeltaZaLogger.logger.error("spawnDropdownTextView: " + errMsg);
            throw new IllegalArgumentException(errMsg);
        }

        return expectedClass.cast(v);
    }

    public static DropdownTextView<?>  spawnDropdownTextView(BillAddressTextViewGroup vg, AddressStyleListItem style) {
        return spawnDropdownTextView(vg, style, DropdownTextView.class);
    }

    /**
     * Maps address items to model keys, e.g. PROVINCE to "state" and AREA to "district"; these
     * keys also drive the field searches.
     */
    public static String  getModelFieldNameBy(AddressItem addressItem) {
        switch (addressItem)
        {
            case COUNTRY:
                return "country";
            case CITY:
                return "city";
            case AREA:
                return "district";
            case PROVINCE:
                return "state";
            case ADDRESS_1:
                return "address_line1";
            case ADDRESS_2:
                return "address_line2";
            case POST_CODE:
                return "postal_code";
            default:
                return "";
        }
    }

    public Bill   getBillAddressInfo() {
        return Bill.from(this.billModel);
    }

    public SimplePromise<Boolean>   validate(Boolean errorEffectEnabled) {
        // Starts every current field's check at once; with no fields, the promise list is empty.
        List<SimplePromise<Boolean>> promises = new ArrayList<>();
        for (DropdownTextView<?> dropdownTextView: this.currentDropdownTextViewList) {
            promises.add(dropdownTextView.validate(errorEffectEnabled));
        }

        // Resolves to true whenever the combined promise resolves; the per-field Booleans in l are
        // not inspected.
        return SimplePromise.all(promises).then(l -> true);
    }

    public SimplePromise<Boolean>    checkInputIsValid() {
        // The same checks as validate, with the error effect turned off.
        return this.validate(false);
    }

    /**
     * Defaults to true and is read only when fields are spawned, for items outside the fixed
     * cases, so changes apply from the next rebuild.
     */
    private Boolean isRequired = true;

    public void   setRequirement(Boolean isRequired) {
        this.isRequired = isRequired;
    }
}
