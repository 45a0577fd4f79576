package com.beltaza.android.checkout.model.dto;

import com.google.gson.annotations.SerializedName;

/**
 * 支付域
 */
public class SessionInfoField {

    // 是否需要必填持卡人姓名
    @SerializedName("holder_name_required")
    public boolean holderNameRequired;
    // 是否需要显示持卡人姓名
    @SerializedName("holder_name_display")
    public boolean holderNameDisplay;
    //是否需要填写账单邮件
    @SerializedName("bill_email_required")
    public boolean billEmailRequired;
    // 账单邮件是否需要显示
    @SerializedName("bill_email_display")
    public boolean billEmailDisplay;
    // 是否禁用账单邮件
    @SerializedName("bill_email_disabled")
    public boolean billEmailDisabled;
    // 是否需要填写账单地址
    @SerializedName("bill_address_required")
    public boolean billAddressRequired;
    // 是否显示账单地址
    @SerializedName("bill_address_display")
    public boolean billAddressDisplay;
}
