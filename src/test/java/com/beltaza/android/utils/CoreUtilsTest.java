/*
 * Tests of helpers that need no screen, run under Robolectric so android.util.Base64 works. Each
 * test feeds fixed inputs and checks round trips, mappings, parsing, formatting and SimplePromise
 * chains. The encryption test opens the encryptor's output with a key pair it made itself, and the
 * promise test waits through StandIns.await, which drives the main looper.
 */
package com.beltaza.android.utils;

import static org.junit.Assert.assertEquals;
import static com.beltaza.android.testing.StandIns.await;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.beltaza.android.checkout.PaymentResult;
import com.beltaza.android.checkout.model.dto.AddressStyleListItem;
import com.beltaza.android.checkout.model.dto.DictItem;
import com.beltaza.android.checkout.model.dto.Money;
import com.beltaza.android.checkout.model.dto.enums.AddressItem;
import com.beltaza.android.checkout.model.dto.enums.CardBrand;
import com.beltaza.android.utils.exception.BeltaZaExceptionIgnored;
import com.beltaza.android.utils.gson.Json;
import com.beltaza.android.utils.gson.JsonObject;
import com.beltaza.android.utils.sec.CardEncryptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class CoreUtilsTest {

    @Test
    public void paymentResultSurvivesItsStringForm() {
        PaymentResult sent = new PaymentResult(PaymentResult.Status.PROCESSING,
                new JsonObject().fluentPut("order_id", "o-1").fluentPut("amount", 12.5), "wait");
        // Status, result and message survive the string round trip; a missing status reads as
        // UNKNOWN and unparsable text gives a null result rather than throwing.
        PaymentResult read = PaymentResult.fromString(sent.toString());
        assertEquals(PaymentResult.Status.PROCESSING, read.getStatus());
        assertEquals("o-1", read.getResult().getString("order_id"));
        assertEquals("wait", read.getMessage());
        assertEquals(PaymentResult.Status.UNKNOWN, PaymentResult.fromString("{\"message\":\"x\"}").getStatus());
        assertNull(PaymentResult.fromString("not json").getResult());
    }

    @Test
    public void serverJsonMapsEnumsWithUnknownFallbackAndNestedObjects() {
        // Enum values match regardless of case, so post_code maps to POST_CODE.
        AddressStyleListItem known = Json.parseObject("{\"address_item\":\"post_code\",\"order\":2}", AddressStyleListItem.class);
        assertEquals(AddressItem.POST_CODE, known.addressItem);
        // An unknown value such as STREET_9 falls back to UNKNOWN instead of failing the parse.
        assertEquals(AddressItem.UNKNOWN, Json.parseObject("{\"address_item\":\"STREET_9\"}", AddressStyleListItem.class).addressItem);
        // Serialising writes the enum name in upper case and includes not_null as false though the
        // input lacked it.
        assertEquals("{\"address_item\":\"POST_CODE\",\"not_null\":false,\"order\":2}", Json.toJSONString(known));

        DictItem item = Json.parseObject("{\"value\":\"DE\",\"language_specific\":{\"zh\":\"德国\"}}", DictItem.class);
        assertEquals("德国", item.languageSpecific.getString("zh"));
    }

    @Test
    public void cardBrandNeedsPatternLengthAndChecks() {
        // Spaces and dashes are ignored. 6200 0000 0000 0005 passes the Luhn check (5 + 2 + 6·2−9
        // = 10) and is CHINA_UNION_PAY, while a last digit 6 makes 11 and gives UNKNOWN; six
        // digits or empty also give UNKNOWN.
        assertEquals(CardBrand.VISA, CardBrand.fromCardNumber("4111 1111 1111 1111"));
        assertEquals(CardBrand.MASTER_CARD, CardBrand.fromCardNumber("5555-5555-5555-4444"));
        assertEquals(CardBrand.AMEX, CardBrand.fromCardNumber("378282246310005"));
        assertEquals(CardBrand.CHINA_UNION_PAY, CardBrand.fromCardNumber("6200 0000 0000 0005"));
        assertEquals(CardBrand.UNKNOWN, CardBrand.fromCardNumber("6200 0000 0000 0006"));
        assertEquals(CardBrand.UNKNOWN, CardBrand.fromCardNumber("411111"));
        assertEquals(CardBrand.UNKNOWN, CardBrand.fromCardNumber(""));
    }

    @Test
    public void expiryDateAcceptsTwoDigitMonthAndTwoOrFourDigitYear() {
        // Outer and inner spaces are dropped and year 27 becomes 2027; 1231 with no separator is
        // month 12, year 2031. A one-digit month, month 13 or a three-digit year give null.
        ExpiryDateParser.ExpiryDate date = ExpiryDateParser.parse(" 03 / 27 ");
        assertEquals("03", date.getExpiryMonthString());
        assertEquals(2027, date.expiryYear);
        assertEquals(2031, ExpiryDateParser.parse("1231").expiryYear);
        assertNull(ExpiryDateParser.parse("3/27"));
        assertNull(ExpiryDateParser.parse("13/27"));
        assertNull(ExpiryDateParser.parse("12/027"));
    }

    @Test
    public void moneyRoundsGroupsAndRefusesIncompleteAmounts() {
        // 1234.567 rounded to two fraction digits with grouping gives $1,234.57 USD by default; a
        // pattern places {currency} and {amount} itself.
        Money money = Json.parseObject("{\"amount\":1234.567,\"currency\":\"USD\",\"symbol\":\"$\",\"default_fraction_digits\":2}", Money.class);
        assertEquals("$1,234.57 USD", money.toPriceString(null));
        assertEquals("USD 1,234.57", money.toPriceString("{currency} {amount}"));
        // A blank symbol makes the whole price string empty.
        money.symbol = " ";
        assertEquals("", money.toPriceString(null));
    }

    @Test
    public void cardEncryptorOutputOpensWithTheMatchingPrivateKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        CardEncryptor encryptor = new CardEncryptor(Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP));
        String cardData = "{\"card_no\":\"4111111111111111\"}";

        // RSA/PKCS1 opens the encrypted key, which is Base64 text of the raw AES key, so it is
        // decoded twice.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        byte[] aesKey = Base64.decode(new String(rsa.doFinal(Base64.decode(encryptor.getEncryptedAesKeyBase64(), Base64.DEFAULT)),
                StandardCharsets.UTF_8), Base64.DEFAULT);
        byte[] sealed = Base64.decode(encryptor.encrypt(cardData), Base64.DEFAULT);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        // The sealed data is a 12-byte IV followed by the GCM ciphertext with its 128-bit tag.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, Arrays.copyOf(sealed, 12)));
        assertEquals(cardData, new String(aes.doFinal(Arrays.copyOfRange(sealed, 12, sealed.length)), StandardCharsets.UTF_8));
    }

    @Test
    public void simplePromiseChainsRejectsAndPolls() throws Throwable {
        // 1 → then +1 → 2 → thenAsync doubles → 4.
        assertEquals(Integer.valueOf(4), await(SimplePromise.resolve(1).then(v -> v + 1).thenAsync(v -> SimplePromise.resolve(v * 2))));
        IllegalStateException boom = new IllegalStateException("boom");
        try {
            // A throw inside then rejects the chain with the same exception instance and skips
            // later steps.
            await(SimplePromise.resolve(1).then(v -> {
                throw boom;
            }).then(v -> "never"));
            fail("a throwing step must reject the chain");
        } catch (IllegalStateException e) {
            assertSame(boom, e);
        }
        int[] calls = {0};
        // The check v >= 3 first holds on the third call, so 3 comes back and calls ends at 3.
        assertEquals(Integer.valueOf(3), await(SimplePromise.poll(5, 2000, i -> SimplePromise.resolve(++calls[0]), (v, i) -> v >= 3)));
        try {
            // A check that never holds ends in BeltaZaExceptionIgnored; calls stays 3 because this
            // poll uses its own supplier.
            await(SimplePromise.poll(2, 2000, i -> SimplePromise.resolve(0), (v, i) -> false));
            fail("a poll that never stops must time out");
        } catch (BeltaZaExceptionIgnored expected) {
            assertEquals(3, calls[0]);
        }
    }
}
