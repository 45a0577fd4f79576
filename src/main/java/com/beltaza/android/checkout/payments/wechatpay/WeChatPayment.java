/*
 * Runs a WeChat Pay checkout. init stores the form, the session id and the WeiXinApi instance.
 * requestPayment wraps the caller's callback and then chains form validation, session info
 * retrieval, payment creation and the jump to the WeChat app. A response from the WeChat app
 * reaches the anonymous handler given to jumpToWxAppPaymentSheet, which acts only on a user
 * cancel. When the drop-in sheet resumes, whenDropInLifecycleResume queries the payment status and
 * reports success through the same stored callback. init must run before requestPayment, because
 * weiXinApi and weChatPaymentForm are null until then.
 */
package com.beltaza.android.checkout.payments.wechatpay;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.beltaza.android.checkout.PaymentResult;
import com.beltaza.android.checkout.PaymentResultCallback;
import com.beltaza.android.checkout.api.CheckoutApi;
import com.beltaza.android.checkout.api.WeiXinApi;
import com.beltaza.android.checkout.model.PayloadCheckoutApiSessionPayments;
import com.beltaza.android.checkout.model.ResultCheckoutApiSessionPayments;
import com.beltaza.android.checkout.model.dto.Address;
import com.beltaza.android.checkout.model.dto.CheckoutPayment;
import com.beltaza.android.checkout.model.dto.enums.CheckoutStatus;
import com.beltaza.android.checkout.model.dto.enums.OrderStatus;
import com.beltaza.android.checkout.model.dto.enums.PaymentMethodName;
import com.beltaza.android.checkout.payments.PaymentBase;
import com.beltaza.android.checkout.ui.component.PaymentBottomSheet;
import com.beltaza.android.checkout.ui.component.wechatpay.WeChatPaymentForm;
import com.beltaza.android.monitor.Monitor;
import com.beltaza.android.monitor.model.dto.TrackReportBodyItem;
import com.beltaza.android.monitor.model.dto.enums.UserActionType;
import com.beltaza.android.utils.CallbackUtils;
import com.beltaza.android.utils.BeltaZaLogger;
import com.beltaza.android.utils.SimplePromise;
import com.beltaza.android.utils.exception.BeltaZaException;
import com.beltaza.android.utils.gson.Json;
import com.beltaza.android.utils.gson.JsonObject;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WeChatPayment  extends PaymentBase {
    public static final String PAYMENT_METHOD_NAME = "WECHAT_PAY_GLOBAL";
    private WeiXinApi weiXinApi;
    private WeChatPaymentForm weChatPaymentForm;
    /**
     * The wrapped callback set by requestPayment. Both the WeChat cancel handler and
     * whenDropInLifecycleResume report through it, so both depend on requestPayment having run
     * first.
     */
    private PaymentResultCallback paymentResultCallback;
    /**
     * Set only once payment creation succeeds. While it is null, a resume of the sheet skips the
     * status query entirely.
     */
    private CheckoutApi.CSPaymentsResponse currentPaymentsResponse;
    public static final String TAG = "WeChatPayment";

    /**
     * Constructor
     *
     * @param context Context
     */
    public WeChatPayment(ComponentActivity context) {
        super(context);
    }

    @Override
    protected PaymentMethodName getPaymentMethodName() {
        return PaymentMethodName.WECHAT_PAY_GLOBAL;
    }

    // 表单校验
    private SimplePromise<Boolean> validateForm(WeChatPaymentForm weChatPaymentForm) {
        // Always resolves true, so the chain continues without checking any form fields.
        return SimplePromise.resolve(true);
    }

    // 动态创建Session并跳转至WeChat App显示付款 返回付款结果
    private SimplePromise<PaymentResult> submitWeChatPayments(CheckoutApi.CCSInfoResponse result) {
        if (result == null) {
            return null;
        }
        try {
            WeChatPayment paymentSource = this;
            // Only the client key and the WECHAT_PAY_GLOBAL method carry values; the other fields
            // get null, an empty string or an empty Address.
            PayloadCheckoutApiSessionPayments payload = PayloadCheckoutApiSessionPayments.from(
                        this.context,
                        checkoutApi.getClientKey(),
                        null,
                        "",
                        CheckoutPayment.from(PaymentMethodName.WECHAT_PAY_GLOBAL),
                        null,
                        new Address(),
                        ""
                );
            // The session id is set after from() so the payload carries the id that init stored on
            // checkoutApi.
            payload.sessionId = checkoutApi.getCheckoutSessionId();

            return this.checkoutApi.createCheckoutSessionPayments(payload)
                    .thenAsync(res -> {
                        // A FAILURE order status rejects with the server's errorDescription, which
                        // skips the WeChat jump and ends in payCallback.onError.
                        if (res.data.orderStatus == OrderStatus.FAILURE) {
                            return SimplePromise.reject(new BeltaZaException(res.data.errorDescription));
                        }

                        // Stored before the jump so that a resume after returning from WeChat can
                        // query this payment.
                        this.currentPaymentsResponse = res;

                        return this.weiXinApi.jumpToWxAppPaymentSheet(context, res, new IWXAPIEventHandler() {
                            @Override
                            public void onReq(BaseReq baseReq) {

                            }

                            @Override
                            public void onResp(BaseResp baseResp) {
                                // Only ERR_USER_CANCEL is acted on here; every other errCode is
                                // ignored by this handler.
                                if(baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                                    // The BaseResp is serialised and parsed back so that the
                                    // cancel callback receives its fields as a JsonObject.
                                    paymentResultCallback.onUserCanceled(paymentSource, Json.parseObject(Json.toJSONString(baseResp)));
                                }
                            }
                        });
                    })
                    .thenAsync(this::handleSessionPaymentSuccess);
        } catch (Exception e) {
            return SimplePromise.reject(e);
        }

    }

    public void requestPayment(@NonNull PaymentResultCallback paymentResultCallback) {
        Monitor.monitor.recordLogStep("WeChatPayment::requestPayment");
        Monitor.monitor.sendTrackData(TrackReportBodyItem.from("wechatPay:requestPayment"));
        // Focus is cleared from every input before the request starts.
        this.weChatPaymentForm.clearAllInputFocus();
        // The wrapper is kept both in the field and in a local variable. Inside the wrapper,
        // paymentResultCallback names this method's parameter rather than the field, so each call
        // reaches the caller's own callback instead of looping back into the wrapper.
        final PaymentResultCallback payCallback = this.paymentResultCallback = CallbackUtils.mainThreadProxyWrap(new PaymentResultCallback() {

            @Override
            public void onResult(PaymentResult paymentResult) {
                Monitor.monitor.recordLogStep("WeChatPayment PaymentResultCallback::onResult");
                paymentResultCallback.onResult(paymentResult);
            }

            @Override
            public void onError(Throwable e) {
                Monitor.monitor.sendError(e);
                // Errors are also shown on the form before being passed to the caller.
                weChatPaymentForm.setError(e);
                paymentResultCallback.onError(e);
            }

            @Override
            public void onUserCanceled(@Nullable PaymentBase paymentSource, @Nullable JsonObject extraData) {
                Monitor.monitor.recordLogStep("WeChatPayment PaymentResultCallback::onUserCanceled");
                paymentResultCallback.onUserCanceled(paymentSource, extraData);
            }
        }, PaymentResultCallback.class);

        
        /*
         Promise 链
         1. 表单校验
         2. 创建CheckSession
         3. Submit付款
         4. 返回付款结果
          */
        this.validateForm(this.weChatPaymentForm)
                .thenAsync(r -> this.checkoutApi.requestComponentCheckoutSessionInfo(payCallback))
                .thenAsync(this::submitWeChatPayments)
                .then((result) -> {
                    // A null result from submitWeChatPayments skips onResult. A rejection at any
                    // step of the chain goes to payCallback.onError instead.
                    if (result != null) {
                        payCallback.onResult(result);
                    }
                    return null;
                })
                .catchError(payCallback::onError);
    }

    public WeChatPayment init(WeChatPaymentForm weChatPaymentForm, @NonNull String checkoutSessionId, @NonNull WeChatPaymentFormInitCallback initCallback) {
        try {
            // The fields are assigned before onComplete. If setCheckoutSessionId or getInstance
            // throws, onFailed is called instead, and init still returns this.
            this.weChatPaymentForm = weChatPaymentForm;
            this.checkoutApi.setCheckoutSessionId(checkoutSessionId);
            this.weiXinApi = WeiXinApi.getInstance(context);
            initCallback.onComplete();
        } catch (Exception e) {
            initCallback.onFailed(e);
        }
        return this;
    }

    public interface WeChatPaymentFormInitCallback {
        void onComplete();

        /**
         * Defaults to doing nothing, so a caller that only implements onComplete ignores failures
         * silently.
         */
        default void onFailed(Throwable t) {
        }
    }

    @Override
    public void whenDropInLifecycleResume(@NonNull PaymentBottomSheet sheet) {
        Monitor.monitor.recordUserAction(UserActionType.ActionEnter ,new JsonObject().fluentPut("name", "WeChatPayment: whenDropInLifecycleResume"));
        BeltaZaLogger.logger.info("WeChatPaymentwhenDropInLifecycleResume: " + this.currentPaymentsResponse);
        // Nothing is queried if no payment was created, for example when the sheet resumes before
        // requestPayment succeeds.
        if(this.currentPaymentsResponse == null) {
            return;
        }
        this.checkoutApi.requestComponentCheckoutSessionPaymentsQuery()
                .thenAsyncOnMain((res) -> {
                    // On SUCCESS, nextActionCallSuccess produces the PaymentResult passed to the
                    // stored callback. Any other status only hides the sheet's loading indicator
                    // and resolves with no result.
                    if (res.data.status == CheckoutStatus.SUCCESS) {
                        return nextActionCallSuccess(res)
                                .then((result) -> {
                                    paymentResultCallback.onResult(result);
                                    return null;
                                });
                    } else {
                        sheet.hideLoading();
                    }
                    return SimplePromise.resolvedVoid();


                })
                .catchError(this.paymentResultCallback::onError);
    }
}
