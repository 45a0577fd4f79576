/*
 * A pay button with 8dp corners, 44dp height, a lock icon at the text start and no press shadow.
 * The loading flag disables the button and swaps its label for the processing string. normalText
 * remembers the label to restore afterwards, and setMoneyDisplay replaces that label with a
 * formatted amount.
 */
package com.beltaza.android.checkout.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.google.android.material.button.MaterialButton;
import com.beltaza.android.checkout.R;
import com.beltaza.android.checkout.model.dto.Money;
import com.beltaza.android.utils.DisplayUtil;
import com.beltaza.android.utils.I18nUtils;

/**
 * 圆角数字立即付按钮<br/>
 */
public class RoundedPayButton extends MaterialButton {

  private boolean loading = false;
  private CharSequence normalText;
  private final int normalIconResId = R.drawable.icon_lock;

  public RoundedPayButton(Context context) {
    super(context);
    init(null);
  }

  public RoundedPayButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs);
  }

  public RoundedPayButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(attrs);
  }

  private void init(AttributeSet attrs) {
    // dp values are converted to pixels for the current display.
    int r = DisplayUtil.dp(this, 8);
    int h = DisplayUtil.dp(this, 44);
    setCornerRadius(r);
    // While the constructor runs, the view usually has no parent yet, so layout params are often
    // absent and the minimum height applies instead.
    ViewGroup.LayoutParams lp = getLayoutParams();
    if (lp != null) {
      lp.height = h;
      setLayoutParams(lp);
    } else {
      setMinHeight(h);
    }

    // Zero insets let the background fill the button's full height.
    setInsetTop(0);
    setInsetBottom(0);

    setStartIcon(normalIconResId);

    // applyLoading at the end sets enabled to the opposite of loading, so the button ends up
    // enabled unless the XML loading attribute is true.
    setEnabled(false);
    setElevation(0f);
    // 去掉按压时的阴影动画
    setStateListAnimator(null);

    if (attrs != null) {
      TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RoundedPayButton);
      CharSequence t = a.getText(R.styleable.RoundedPayButton_payText);
      loading = a.getBoolean(R.styleable.RoundedPayButton_loading, false);
      a.recycle();
      if (t != null) setText(t);
    }

    // Captures the XML or default label before applyLoading can swap it out.
    normalText = getText();
    applyLoading();
  }

  public void setLoading(boolean loading) {
    // A repeated call changes nothing, so the saved label is never the processing text.
    if (this.loading == loading) return;
    this.loading = loading;
    applyLoading();
  }

  private void applyLoading() {
    setEnabled(!loading);
    if (loading) {
      // Saves the label that is showing when loading starts, so it can be put back later.
      normalText = getText();
      setText(R.string.pay_processing);
    } else {
      if (normalText != null) {
        setText(normalText);
      }
      // Restores the lock icon each time loading ends.
      setStartIcon(normalIconResId);
    }
  }

  private void setStartIcon(int drawableResId) {
    setIconResource(drawableResId);
    setIconGravity(ICON_GRAVITY_TEXT_START);
    setIconPadding(DisplayUtil.dp(this, 12));
  }

  public void setMoneyDisplay(Money moneyData) {
    if (moneyData == null) return;
    // The template comes from a localized resource. The result also becomes normalText, so a later
    // loading cycle restores the amount.
    String formatted = moneyData.toPriceString(I18nUtils.t(getContext(), R.string.buy_now_symbol_amount));
    normalText = formatted;
    setText(formatted);
  }
}
