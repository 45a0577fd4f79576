/*
 * Raw card form input kept as entered; the brand is derived from cardNumber via
 * CardBrand.fromCardNumber on every call.
 */
package com.beltaza.android.checkout.model.dto;

import com.beltaza.android.checkout.model.dto.enums.CardBrand;

public class CardPaymentInfo {
    public String email;
    public String cardNumber;
    public String expiryDate;
    public String cvv;
    public String cardholderName;

    public CardBrand getCardBrand() {
        return CardBrand.fromCardNumber(cardNumber);
    }
}
