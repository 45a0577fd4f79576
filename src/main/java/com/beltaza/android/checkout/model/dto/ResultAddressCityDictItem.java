package com.beltaza.android.checkout.model.dto;

/**
 * 获取市级信息结果
 */
public class ResultAddressCityDictItem extends AddressDictItem {

}
