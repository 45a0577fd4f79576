/*
 * Collects a device data id through the Cardinal SDK and continues 3DS challenges with it.
 * getFraudDetectionId configures the Cardinal instance for an environment and then calls init,
 * using the WorldPay auth code from the SDK config response as the server JWT. It resolves with
 * the string passed to onSetupCompleted. The static ccaContinue hands a transaction id and
 * challenge payload to Cardinal and resolves when its validation callback fires. configure must
 * run before init on the same instance, and the two-argument getFraudDetectionId keeps that order.
 */
package com.beltaza.android.checkout.fraud;

import android.app.Activity;
import android.content.Context;

import com.cardinalcommerce.cardinalmobilesdk.Cardinal;
import com.cardinalcommerce.cardinalmobilesdk.enums.CardinalEnvironment;
import com.cardinalcommerce.cardinalmobilesdk.enums.CardinalRenderType;
import com.cardinalcommerce.cardinalmobilesdk.enums.CardinalUiType;
import com.cardinalcommerce.cardinalmobilesdk.models.CardinalConfigurationParameters;
import com.cardinalcommerce.cardinalmobilesdk.models.ValidateResponse;
import com.cardinalcommerce.cardinalmobilesdk.services.CardinalInitService;
import com.cardinalcommerce.shared.userinterfaces.UiCustomization;
import com.beltaza.android.checkout.BeltaZa;
import com.beltaza.android.checkout.api.PublicApi;
import com.beltaza.android.checkout.model.dto.ThreeDsUrlParametersSignatureStruct;
import com.beltaza.android.monitor.Monitor;
import com.beltaza.android.utils.BeltaZaLogger;
import com.beltaza.android.utils.SimplePromise;

import org.json.JSONArray;

public final class WorldPayDDCDetection extends FraudDetectionBase {
    public final static String TAG = "WorldPayDDCDetection";
    /**
     * Obtained from Cardinal.getInstance(), the same accessor ccaContinue uses, so the configure
     * and init calls below act through that accessor's instance.
     */
    private final Cardinal cardinal;

    public WorldPayDDCDetection(Context context) {
        super(context);
        this.cardinal = Cardinal.getInstance();
    }

    @Override
    public SimplePromise<String> getFraudDetectionId(PublicApi.CSSdkConfResponse res) {
        // Takes the Cardinal environment from BeltaZa.getCurrentEnv() and delegates to the
        // two-argument overload.
        return getFraudDetectionId(res, BeltaZa.getCurrentEnv().getCardinalEnvironment());
    }

    public SimplePromise<String> getFraudDetectionId(PublicApi.CSSdkConfResponse res, CardinalEnvironment cardinalEnvironment) {
        String serverJwt = res.data.getWorldPayAuthCode();
        // Configuration runs again on every call and before init, so each init uses the
        // environment given to this call.
        cardinal.configure(context, createCardinalConfParam(cardinalEnvironment));

        return new SimplePromise<>((resolve, reject) -> {
            cardinal.init(serverJwt, new CardinalInitService() {
                @Override
                public void onSetupCompleted(String s) {
                    BeltaZaLogger.logger.info("onSetupCompleted: " + s);
                    // The setup string becomes the fraud detection id, which the payment payload
                    // stores under the key w.
                    resolve.resolve(s);
                }

                @Override
                public void onValidated(ValidateResponse validateResponse, String s) {
                    // nothing
                }
            });

        });
    }

    /**
     * Builds the parameters for configure: the given environment, the request and challenge
     * timeouts, all five render types in a JSONArray, UI type BOTH, location consent set to true,
     * and an unmodified default UiCustomization.
     */
    private CardinalConfigurationParameters createCardinalConfParam(CardinalEnvironment cardinalEnvironment) {
        final CardinalConfigurationParameters cardinalConfigurationParameters = new CardinalConfigurationParameters();
        cardinalConfigurationParameters.setEnvironment(cardinalEnvironment);
        cardinalConfigurationParameters.setRequestTimeout(8000);
        cardinalConfigurationParameters.setChallengeTimeout(5);
        {
            final JSONArray rType = new JSONArray();
            rType.put(CardinalRenderType.OTP);
            rType.put(CardinalRenderType.SINGLE_SELECT);
            rType.put(CardinalRenderType.MULTI_SELECT);
            rType.put(CardinalRenderType.OOB);
            rType.put(CardinalRenderType.HTML);
            cardinalConfigurationParameters.setRenderType(rType);
        }
        cardinalConfigurationParameters.setUiType(CardinalUiType.BOTH);
        cardinalConfigurationParameters.setLocationDataConsentGiven(true);

        final UiCustomization yourUICustomizationObject = new UiCustomization();
        cardinalConfigurationParameters.setUICustomization(yourUICustomizationObject);
        return cardinalConfigurationParameters;
    }

    /**
     * Continues a challenge for the transaction id and payload in payloadBody, using the given
     * Activity. It resolves with that same payloadBody once Cardinal reports validation. The
     * validate response and string are not inspected, so the caller gets back its own input. Step
     * logs are recorded on entry and again in the callback.
     */
    public  static SimplePromise<ThreeDsUrlParametersSignatureStruct> ccaContinue(Activity activity, ThreeDsUrlParametersSignatureStruct payloadBody) {
        Monitor.monitor.recordLogStep("WorldPayDDCDetection::ccaContinue");
        return new SimplePromise<>((resolve, reject) -> Cardinal
            .getInstance()
            .cca_continue(payloadBody.payload.transactionId, payloadBody.payload.payload, activity, (context, validateResponse, s) -> {
                Monitor.monitor.recordLogStep("WorldPayDDCDetection::ccaContinue_Validated");
                resolve.resolve(payloadBody);
            })
        );
    }
}
