/*
 * Groups tracking event names into nested constant holders, one per feature. Every value is a
 * "group:event" string: the part before the colon names the feature and the part after names what
 * happened.
 */
package com.beltaza.android.monitor.model.dto.enums;

public final class TrackEvent {

    private TrackEvent() {}

    /**
     * SDK lifecycle events: initialization and the setCsId call.
     */
    public static final class SdkEvent {

        private SdkEvent() {}

        public static final String SDK_INITIALIZED = "androidSdk:initialized";
        public static final String SDK_SET_CS_ID = "androidSdk:setCsId";
    }

    /**
     * Fraud detection events covering start, success, error, timeout, loading and
     * channel-configuration problems, data transformation errors and a warning.
     */
    public static final class FraudDetection {

        private FraudDetection() {}

        public static final String FRAUD_DETECTION_TRANSFORM_ERROR = "fraudDetection:transFormError";
        public static final String FRAUD_DETECTION_CHANNEL_CONFIG_ERROR = "fraudDetection:channelConfigError";
        public static final String FRAUD_DETECTION_START = "fraudDetection:start";
        public static final String FRAUD_DETECTION_SUCCESS = "fraudDetection:success";
        public static final String FRAUD_DETECTION_ERROR = "fraudDetection:error";
        public static final String FRAUD_DETECTION_TIMEOUT = "fraudDetection:timeout";
        public static final String FRAUD_DETECTION_LOAD_ERROR = "fraudDetection:loadError";
        public static final String FRAUD_DETECTION_WARNING = "fraudDetection:warning";

    }

    /**
     * Google Pay events: a loading failure, unavailability, and a button click.
     */
    public static final class GooglePayEvent {

        private GooglePayEvent() {}

        public static final String GOOGLE_PAY_LOAD_ERROR = "googlePay:loadError";
        public static final String GOOGLE_PAY_CAN_NOT_USE = "googlePay:canNotUse";
        public static final String GOOGLE_PAY_BUTTON_CLICKED = "googlePay:buttonClicked";

    }

    /**
     * Alipay+ events for the payment request and for the payment sheet.
     */
    public static final class AlipayPlusEvent {

        private AlipayPlusEvent() {}

        public static final String ALIPAY_PLUS_REQUEST_PAYMENT = "alipayPlus:requestPayment";
        public static final String ALIPAY_PLUS_PAYMENT_EVENT = "alipayPlus:paymentSheetEvent";

    }

    /**
     * WeChat Pay events for creating the WXAPI object, registering the app id, requesting payment
     * and receiving the response.
     */
    public static final class WeChatPayEvent {

        private WeChatPayEvent() {}

        public static final String WECHAT_PAY_WXAPI_CREATED = "wechatPay:wxapiCreated";
        public static final String WECHAT_PAY_REG_APPID = "wechatPay:regAppId";
        public static final String WECHAT_PAY_REQUEST_PAYMENT = "wechatPay:requestPayment";
        public static final String WECHAT_PAY_ON_RESP = "wechatPay:onResp";

    }

    /**
     * Payment outcome events: success, failure, timeout and expiry.
     */
    public static final class PaymentEvent {

        private PaymentEvent() {}

        public static final String PAYMENT_SUCCESS = "payment:success";
        public static final String PAYMENT_FAILURE = "payment:failure";
        public static final String PAYMENT_TIMEOUT = "payment:timeout";
        public static final String PAYMENT_EXPIRED = "payment:expired";

    }

    /**
     * 3-D Secure events for start, cancellation, continuation, end and authentication.
     */
    public static final class ThreeDSEvent {

        public static final String THREE_DS_START = "threeDS:start";
        public static final String THREE_DS_CANCELLED = "threeDS:cancelled";
        public static final String THREE_DS_CONTINUE = "threeDS:continue";
        public static final String THREE_DS_END = "threeDS:end";
        public static final String THREE_DS_AUTH = "threeDS:auth";
    }


}
