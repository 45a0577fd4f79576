/*
 * A process-wide singleton for public lookup endpoints: data dictionaries, address province and
 * city dictionaries, address styles, and channel SDK config. Each method puts its argument into a
 * path template with StringUtils.fillByMap, resolves the URL through API, and copies the generic
 * response into a named ResponseData subclass. The address lookups are POSTs with an empty JSON
 * body, so all their input travels in the URL; only the dictionary request uses GET.
 */
package com.beltaza.android.checkout.api;

import android.content.Context;

import com.beltaza.android.checkout.model.PayloadPubChannelSdkConfig;
import com.beltaza.android.checkout.model.ResultAddressCityDict;
import com.beltaza.android.checkout.model.ResultAddressProvinceDict;
import com.beltaza.android.checkout.model.ResultAddressStyle;
import com.beltaza.android.checkout.model.ResultPubChannelSdkConfig;
import com.beltaza.android.checkout.model.ResultPubDataDictGet;
import com.beltaza.android.checkout.model.dto.enums.ChannelCode;
import com.beltaza.android.checkout.model.dto.enums.NameOfPubDataDictGet;
import com.beltaza.android.utils.ResponseData;
import com.beltaza.android.utils.SimplePromise;
import com.beltaza.android.utils.StringUtils;
import com.beltaza.android.utils.gson.JsonObject;

import java.util.List;

public class PublicApi extends ApiBase {

    /**
     * volatile, so the double-checked lock in getInstance gives other threads a fully built
     * instance.
     */
    private static volatile PublicApi INSTANCE = null;

    private PublicApi(Context context) {
        super(context);
    }

    /**
     * Only the context of the first call builds the instance; later contexts are ignored and the
     * same object is returned.
     */
    public static PublicApi getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (PublicApi.class) {
                if (INSTANCE == null) {
                    INSTANCE = new PublicApi(context);
                }
            }
        }
        return INSTANCE;
    }

    public static final class CSDataDictResponse extends ResponseData<ResultPubDataDictGet> { }

    public SimplePromise<CSDataDictResponse> requestPubDataDictGet(NameOfPubDataDictGet name) {
        // The {name} placeholder is filled from the map entry with the same key, here the enum
        // passed in.
        return client.get(API(StringUtils.fillByMap("/pub/datadict/get/{name}",
                new JsonObject().fluentPut("name", name))),
                ResultPubDataDictGet.class).then(d -> d.copyTo(new CSDataDictResponse()));
    }

    public static final class CSProvinceDictResponse extends ResponseData<ResultAddressProvinceDict> { }

    public SimplePromise<CSProvinceDictResponse> requestAddressProvinceDict(String countryName) {
        // The countryName argument fills the {province_name} placeholder.
        return client.post(API(StringUtils.fillByMap("/address/province-dict/{province_name}",
                new JsonObject().fluentPut("province_name", countryName))), new JsonObject(),
                ResultAddressProvinceDict.class).then(d -> d.copyTo(new CSProvinceDictResponse()));
    }

    public static final class CSCityDictResponse extends ResponseData<ResultAddressCityDict> { }

    public SimplePromise<CSCityDictResponse> requestAddressCityDict(String provinceDictCode) {
        // The province code goes only into the path; the empty JsonObject is still sent as the
        // POST body.
        return client.post(API(StringUtils.fillByMap("/address/city-dict/{province_dict_code}",
                new JsonObject().fluentPut("province_dict_code", provinceDictCode))), new JsonObject(),
                ResultAddressCityDict.class).then(d -> d.copyTo(new CSCityDictResponse()));
    }

    public static final class CSAddressStyleResponse extends ResponseData<ResultAddressStyle> { }

    public SimplePromise<CSAddressStyleResponse> requestAddressStyle(String regionName) {
        // The region name fills {region_name}; like the other address lookups, the body is empty.
        return client.post(API(StringUtils.fillByMap("/address/style/{region_name}",
                new JsonObject().fluentPut("region_name", regionName))), new JsonObject(),
                ResultAddressStyle.class).then(d -> d.copyTo(new CSAddressStyleResponse()));
    }

    public static final class CSSdkConfResponse extends ResponseData<ResultPubChannelSdkConfig> { }

    public SimplePromise<CSSdkConfResponse> requestPubChannelSdkConfig(List<ChannelCode> channelCodes) {
        // The only request here with a real body, built from the channel codes by
        // PayloadPubChannelSdkConfig.from; the path has no placeholder.
        return client.post(
                API("/pub/channel/sdk/config"),
                PayloadPubChannelSdkConfig.from(channelCodes).toJSONObject(),
                ResultPubChannelSdkConfig.class
        ).then(d -> d.copyTo(new CSSdkConfResponse()));
    }

}
