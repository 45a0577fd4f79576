/*
 * A tip box that inflates a single text view through the SDK's localized context and can be shown
 * or hidden. The optional tipText XML attribute is read at construction. setTipText posts the text
 * to the view's message queue, while setText applies it immediately.
 */
package com.beltaza.android.checkout.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.beltaza.android.checkout.R;
import com.beltaza.android.utils.I18nUtils;
import com.beltaza.android.utils.BeltaZaLogger;

/**
 * 一个支持国际化的提示文本框，可用于展示使用提示信息
 * <p>
 * 使用方法：
 * - 在 xml 里以 <pre><code><com.beltaza.android.checkout.ui.widget.PlainTipMessageBox /></code></pre> 引入组件<br/>
 * - 若需代码调用以 [setTipText] 方法设置提示信息，而不是直接设置文本内容<br/>
 * - 而若需设置文本内容，则以 [setText] 方法设置
 */
public class PlainTipMessageBox extends LinearLayout {

  /** 日志标签<br/> */
  public static final String TAG = "PlainTipMessageBox";

  private TextView cardPaymentFormPlainTipMessageBoxText;

  public PlainTipMessageBox(Context context) {
    super(context);
    init(context, null);
  }

  public PlainTipMessageBox(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public PlainTipMessageBox(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }

  private void init(Context context, @Nullable AttributeSet attrs) {
    // Inflating and reading attributes through this localized context makes the layout strings and
    // the tipText resource resolve in the SDK's chosen language.
    Context ctx = I18nUtils.getGlobalI18nLocalizedContext(context);
    LayoutInflater.from(ctx).inflate(R.layout.view_beltaza_plain_tip_message_box, this, true);
    setOrientation(VERTICAL);

    cardPaymentFormPlainTipMessageBoxText = findViewById(R.id.beltazaCardPaymentFormPlainTipMessageBoxText);

    if (attrs != null) {
      final TypedArray attributes = ctx.obtainStyledAttributes(attrs, R.styleable.PlainTipMessageBox);
      String tip = attributes.getString(R.styleable.PlainTipMessageBox_tipText);
      // The TypedArray is recycled as soon as the string is read and is not touched afterwards.
      attributes.recycle();
      // Goes through setTipText, so the text is applied after construction through the message
      // queue; without the attribute nothing is queued, so text set by code stays.
      if (tip != null) setTipText(tip);
    }
  }

  /**
   * 设置提示文本
   * @param text 提示的文本
   */
  public void setTipText(@Nullable String text) {
    // The post defers setText to the UI thread's queue. A direct setText made before this runnable
    // runs will then be overwritten by it.
    post(() -> {
      setText(text);
    });
  }

  /**
   * 隐藏此组件
   */
  public void hide() {
    // GONE also removes the box from layout, so it takes no space.
    setVisibility(GONE);
  }

  /**
   * 显示此组件
   */
  public void show() {
    setVisibility(VISIBLE);
  }

  /**
   * 隐藏或显示
   * @param shouldDisplay 是否显示
   */
  public void setDisplaying(Boolean shouldDisplay) {
    BeltaZaLogger.logger.error("setDisplaying: " + shouldDisplay);
    // True shows the box and false hides it.
    if (shouldDisplay) {
      show();
    } else {
      hide();
    }
  }

  /**
   * 用以设置提示文本。<br/>
   * @param msg 提示文本
   */
  public void setText(@NonNull String msg) {
    // Sets the text immediately, so it must be called on the UI thread as Android views require.
    cardPaymentFormPlainTipMessageBoxText.setText(msg);
  }

}
