/*
 * Response holding a 3DS action URL and its URL parameters, with a helper that parses the
 * parameters' signature as a JWT into the given data class.
 */
package com.beltaza.android.checkout.model;

import com.google.gson.annotations.SerializedName;
import com.beltaza.android.checkout.model.dto.ThreeDsUrlParameters;
import com.beltaza.android.utils.StringUtils;

public class Result3DSParamsQuery {
    @SerializedName("action_url")
    public String actionUrl;
    @SerializedName("url_parameters")
    public ThreeDsUrlParameters urlParameters;

    public <T> StringUtils.JwtPayload<T> decrypt3DSUrlParametersSignaturePayloadSafe(Class<T> dataClass) {
        // Returns null when either the parameters or their signature is absent, so callers must
        // check for null rather than expect a parse.
        if (urlParameters == null) {
            return null;
        }
        if (urlParameters.signature == null) {
            return null;
        }
        return StringUtils.parseJwtToken(urlParameters.signature, dataClass);
    }
}
