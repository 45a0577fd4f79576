/*
 * Carries an API return code and message, given directly or copied from a ResponseData, and the
 * message also becomes the exception text.
 */
package com.beltaza.android.utils.exception;

import com.beltaza.android.utils.ResponseData;

public class BeltaZaApiException extends BeltaZaExceptionIgnored {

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
   * A null response is accepted and leaves the code, message and response all null.
   */
  public BeltaZaApiException(ResponseData<?> response) {
    super(response != null ? response.retMsg : null);
    this.retCode = response != null ? response.retCode : null;
    this.retMsg = response != null ? response.retMsg : null;
    this.response = response;
  }

  public String getRetCode() {
    return retCode;
  }

  public String getRetMsg() {
    return retMsg;
  }

  public ResponseData<?> getResponse() {
    return response;
  }

  /**
   * A null code is not a business error; any other code except "000000" is, for example "100001".
   */
  public boolean isBusinessError() {
    return retCode != null && !"000000".equals(retCode);
  }
}
