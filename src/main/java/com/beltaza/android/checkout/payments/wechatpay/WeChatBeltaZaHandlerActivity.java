/*
 * Receives the results that the WeChat SDK sends back to the app as an Intent. It passes each
 * Intent to the shared WeiXinApi instance, which calls onReq or onResp here. Those calls are then
 * forwarded to whatever handler is held in WeiXinApi's static sIWXAPIEventHandler field.
 */
package com.beltaza.android.checkout.payments.wechatpay;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.ComponentActivity;

import com.beltaza.android.checkout.api.WeiXinApi;
import com.beltaza.android.monitor.Monitor;
import com.beltaza.android.monitor.model.dto.TrackReportBodyItem;
import com.beltaza.android.utils.gson.JsonObject;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WeChatBeltaZaHandlerActivity extends ComponentActivity implements IWXAPIEventHandler {
    public static final String TAG = "WeChatBeltaZaHandlerActivity";
    private WeiXinApi weiXinApi;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onNewIntent uses this field, so it must be set here before any later Intent arrives.
        weiXinApi = WeiXinApi.getInstance(this);
        try {
            Intent intent = getIntent();
            // Exceptions from handleIntent are only printed, so a malformed launch Intent still
            // leaves the activity running.
            weiXinApi.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the latest delivery rather than the Intent that first
        // started the activity.
        setIntent(intent);
        weiXinApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.i(TAG, "onReq: " + baseReq);
        if(WeiXinApi.sIWXAPIEventHandler != null) {
            WeiXinApi.sIWXAPIEventHandler.onReq(baseReq);
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.i(TAG, "onResp: " + baseResp);
        // The errCode is tracked before the handler check, so it is reported even when no handler
        // is registered.
        Monitor.monitor.sendTrackData(TrackReportBodyItem.from("wechatPay:onResp", new JsonObject()
            .fluentPut("errCode", baseResp.errCode)
        ));
        if(WeiXinApi.sIWXAPIEventHandler != null) {
            WeiXinApi.sIWXAPIEventHandler.onResp(baseResp);
            // The activity closes only after a registered handler has taken the response; with no
            // handler, it stays open.
            finish();
        }
    }
}
