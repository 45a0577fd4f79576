/*
 * Base for checkout API classes: every instance gets the shared HttpClient from
 * BeltaZaHttpClient.getInstance, and API turns a path into a full URL for the current environment.
 */
package com.beltaza.android.checkout.api;

import android.content.Context;

import com.beltaza.android.checkout.BeltaZa;
import com.beltaza.android.checkout.http.BeltaZaHttpClient;
import com.beltaza.android.utils.HttpClient;

public class ApiBase {
    protected final HttpClient client;

    public ApiBase(Context context) {
        this.client = BeltaZaHttpClient.getInstance(context);
    }

    public static String API(String pathname) {
        return BeltaZa.getCurrentEnv().getCheckoutapiFullUrl(pathname).toString();
    }

}
