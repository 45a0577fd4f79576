/*
 * Shows one error message inside an inflated layout, or hides itself when there is nothing to
 * show. setError makes the choice: a null throwable, or one whose message is null or empty, hides
 * the box at once, while a real message is shown later through a posted runnable.
 */
package com.beltaza.android.checkout.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.beltaza.android.checkout.R;

public class ErrorMessageBox extends LinearLayout {
    private TextView cardPaymentFormErrorMessageBoxText;

    // Constructor for programmatic use (without XML)
    public ErrorMessageBox(Context context) {
        super(context);
        init(context);
    }

    // Constructor for XML use without style
    public ErrorMessageBox(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    // Constructor for XML use with style
    public ErrorMessageBox(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflate layout into this ViewGroup
        LayoutInflater.from(context).inflate(R.layout.view_beltaza_error_message_box, this, true);

        setOrientation(LinearLayout.VERTICAL);

        // Reference components
        cardPaymentFormErrorMessageBoxText = findViewById(R.id.beltazaCardPaymentFormErrorMessageBoxText);
    }

    public void setError(@Nullable Throwable e) {
        if(e == null) this.hide();
        else {
            if (e.getMessage() == null) this.hide();
            else {
                if (e.getMessage().isEmpty()) this.hide();
                else {
                    // Posting delays show and setText until the main queue runs them; a hide call
                    // made in between removes the pending runnable.
                    removeCallbacks(pendingShow);
                    pendingShow = () -> {
                        show();
                        setText(e.getMessage())
                                ;
                    };
                    this.post(pendingShow);
                }
            }
        }
    }

    private Runnable pendingShow;

    public void hide() {
        removeCallbacks(pendingShow);
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void setText(@NonNull String msg) {
        cardPaymentFormErrorMessageBoxText.setText(msg);
    }
}
