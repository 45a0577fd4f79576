/*
 * A singleton that drives WeChat Pay through the Tencent open SDK. The constructor creates the
 * IWXAPI for the configured app id. registerReceiver registers that app id and listens for
 * WeChat's refresh broadcast. jumpToWxAppPaymentSheet checks the installed WeChat, installs a
 * response handler and sends the pay request. The outcome comes back through the static
 * sIWXAPIEventHandler, whose onResp settles the promise. Each step sends Monitor track data.
 */
package com.beltaza.android.checkout.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.beltaza.android.checkout.BeltaZa;
import com.beltaza.android.monitor.Monitor;
import com.beltaza.android.monitor.model.dto.TrackReportBodyItem;
import com.beltaza.android.utils.SimplePromise;
import com.beltaza.android.utils.exception.BeltaZaException;
import com.beltaza.android.utils.exception.BeltaZaExceptionIgnored;
import com.beltaza.android.utils.gson.JsonObject;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

@SuppressWarnings("unused")
public class WeiXinApi extends ApiBase {
    public static final String TAG = "WeiXinApi";
    /**
     * volatile for the double-checked locking in getInstance.
     */
    private static volatile WeiXinApi INSTANCE = null;

    private IWXAPI iwxapi;

    public static WeiXinApi getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (WeiXinApi.class) {
                if (INSTANCE == null) {
                    INSTANCE = new WeiXinApi(context);
                }
            }
        }
        return INSTANCE;
    }

    private WeiXinApi(Context context) {
        super(context);
        // The app id is read from the current configuration only once here; later configuration
        // changes do not reach this IWXAPI.
        iwxapi = WXAPIFactory.createWXAPI(context, getWeChatPayAppId(), true);
        Monitor.monitor.sendTrackData(TrackReportBodyItem.from("wechatPay:wxapiCreated"));
    }

    private SimplePromise<CheckoutApi.CSPaymentsResponse> registerReceiver(Context context, CheckoutApi.CSPaymentsResponse p) {
        return new SimplePromise<>((resolve, reject) -> {
            try {
                // The registerApp result is only tracked: the promise resolves with p even when it
                // returns false.
                boolean regResult = iwxapi.registerApp(getWeChatPayAppId());
                Monitor.monitor.sendTrackData(TrackReportBodyItem.from(
                        "wechatPay:regAppId",
                        new JsonObject().fluentPut("regRet", regResult)
                ));
                resolve.resolve(p);

                // Exported so that WeChat, a separate app, can deliver the broadcast. Each
                // broadcast registers the app id again, and the receiver stays registered after
                // this method returns.
                ContextCompat.registerReceiver(
                        context,
                        new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                boolean regResult = iwxapi.registerApp(getWeChatPayAppId());
                                Monitor.monitor.sendTrackData(TrackReportBodyItem.from(
                                        "wechatPay:regAppId",
                                        new JsonObject().fluentPut("regRet", regResult)
                                ));
                                resolve.resolve(p);
                            }
                        },
                        new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"),
                        ContextCompat.RECEIVER_EXPORTED
                );
            } catch (Exception e) {
                // An exception from registration or from receiver setup is reported and rejects
                // the promise.
                Monitor.monitor.sendError(e);
                reject.reject(e);
            }
        });
    }

    public SimplePromise<CheckoutApi.CSPaymentsResponse> jumpToWxAppPaymentSheet(Context context, CheckoutApi.CSPaymentsResponse p, IWXAPIEventHandler handler) {
        // Runs after registration; payload is the same p, and the body uses p throughout.
        return registerReceiver(context, p).thenAsync(payload -> {
            int wxSdkVersion = iwxapi.getWXAppSupportAPI();
            // installed WeChat app is too old for this request
            if (wxSdkVersion < 620823808) {
                // BeltaZaExceptionIgnored marks this unsupported case apart from real payment
                // failures.
                return SimplePromise.reject(new BeltaZaExceptionIgnored("WeiXinApi: Not supported"));
            }
            if (p.data.getCheckoutPaymentDataSafe() == null) {
                return SimplePromise.reject(new BeltaZaException("WeiXinApi: WeChat Payment Data is Null"));
            }
            // The executor only installs the handler. The promise settles when onResp gets ERR_OK
            // (resolve with p) or any other code except ERR_USER_CANCEL (reject with a
            // BeltaZaException naming the code). A cancel leaves it pending.
            SimplePromise<CheckoutApi.CSPaymentsResponse> promise = new SimplePromise<>((resolve, reject) -> {
                // The static field is overwritten on each request, so only the latest payment's
                // handler receives responses.
                sIWXAPIEventHandler = new IWXAPIEventHandler() {
                    @Override
                    public void onReq(BaseReq baseReq) {
                        handler.onReq(baseReq);
                    }

                    @Override
                    public void onResp(BaseResp baseResp) {
                        // The caller's handler sees every response first, cancellations included.
                        handler.onResp(baseResp);
                        switch (baseResp.errCode) {
                            case BaseResp.ErrCode.ERR_USER_CANCEL:
                                break;
                            case BaseResp.ErrCode.ERR_OK:
                                resolve.resolve(p);
                                break;
                            default:
                                reject.reject(new BeltaZaException("WeiXinApi ErrCode: " + baseResp.errCode));
                                break;
                        }
                    }
                };
            });
            // Sent only after the handler is installed, so a response that comes back at once
            // still finds it.
            iwxapi.sendReq(p.data.payment.paymentData.toWeChatPayReqModel());
            return promise;
        });
    }

    /**
     * Public and static so code outside this class can forward WeChat responses to the pending
     * request.
     */
    public static IWXAPIEventHandler sIWXAPIEventHandler = null;

    public void handleIntent(Intent intent, IWXAPIEventHandler handler) {
        // Dispatches a WeChat intent to the given handler; passing sIWXAPIEventHandler is what
        // routes it to the pending payment promise.
        iwxapi.handleIntent(intent, handler);
    }

    private static String getWeChatPayAppId() {
        // Read on every call, so a changed configuration affects later registerApp calls but not
        // the IWXAPI created in the constructor.
        return BeltaZa.getCurrentConf().getWeChatPayAppId();
    }
}
