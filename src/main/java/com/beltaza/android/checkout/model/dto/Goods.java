package com.beltaza.android.checkout.model.dto;

public class Goods {
    public String name;
    public double price;
    public int quantity;
}
