/*
 * Stand-in for Google Pay's wallet API: the Google Pay button, drawn here as a plain dark button
 * with its label once initialized.
 */
package com.google.android.gms.wallet.button;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class PayButton extends TextView {
    public PayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.BLACK);
        setTextColor(Color.WHITE);
    }

    public void initialize(ButtonOptions options) {
        setText("Pay with Google Pay");
        setClickable(true);
    }
}
