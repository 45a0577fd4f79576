/*
 * Unchecked error that carries a return code and message, built either from raw strings or from a
 * ResponseData whose code and message it copies.
 */
package com.beltaza.android.checkout.exception;

import com.beltaza.android.utils.ResponseData;

public class BeltaZaApiException extends BeltaZaException {

    private final String retCode;
    private final String retMsg;
    private final ResponseData<?> response;

    public BeltaZaApiException(String retCode, String retMsg) {
        super(retMsg);
        this.retCode = retCode;
        this.retMsg = retMsg;
        this.response = null;
    }

    /**
     * A null resp is accepted and leaves the code, message and response all null.
     */
    public BeltaZaApiException(ResponseData<?> resp) {
        super(resp != null ? resp.retMsg : null);
        this.retCode = resp != null ? resp.retCode : null;
        this.retMsg = resp != null ? resp.retMsg : null;
        this.response = resp;
    }

    public String getRetCode() { return retCode; }
    public String getRetMsg() { return retMsg; }
    public ResponseData<?> getResponse() { return response; }

    /**
     * A null code never counts as a business error; for example "000001" gives true and "000000"
     * gives false.
     */
    public boolean isBusinessError() {
        return retCode != null && !"000000".equals(retCode);
    }
}
