package com.beltaza.android.checkout.model.dto;

/**
 * 获取省级信息结果
 */
public class ResultAddressProvinceDictItem extends AddressDictItem {
}
