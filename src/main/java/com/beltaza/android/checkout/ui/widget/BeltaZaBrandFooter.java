/*
 * A footer view that inflates the brand layout and can open a dialog of diagnostic key/value
 * pairs. The instance showDebugInfo collects SDK, host app, configuration, environment and device
 * details and merges the host-supplied debugInfo on top. It then passes the map to the static
 * showDebugInfo. That method formats the map with formatDebugInfo into selectable monospace text
 * in a scroll view, with Close and Copy buttons.
 */
package com.beltaza.android.checkout.ui.widget;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.beltaza.android.checkout.BeltaZa;
import com.beltaza.android.checkout.BeltaZaConfiguration;
import com.beltaza.android.checkout.BeltaZaEnvironment;
import com.beltaza.android.checkout.R;
import com.beltaza.android.checkout.internal.BuildInfo;
import com.beltaza.android.utils.PackageUtils;
import com.beltaza.android.utils.StringUtils;
import com.beltaza.android.utils.gson.JsonObject;

import java.util.Map;

/**
 * 底部品牌区域。
 * <p>
 * - 可弹出调试信息 AlertDialog（可复制）<br/>
 */
public class BeltaZaBrandFooter extends LinearLayout {

  /**
   * Construction context, used for the PackageUtils lookups; the dialog itself is built from
   * getContext().
   */
  private Context ctx;
  public BeltaZaBrandFooter(Context context) {
    super(context);
    init(context);
  }

  public BeltaZaBrandFooter(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public BeltaZaBrandFooter(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  public BeltaZaBrandFooter(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context);
  }

  private void init(Context context) {
    this.ctx = context;
    // attachToRoot is true, so the layout's children become direct children of this LinearLayout,
    // stacked vertically by the next line.
    LayoutInflater.from(context).inflate(R.layout.view_beltaza_footer, this, true);
    setOrientation(VERTICAL);

    // 品牌图标点击：当前不做任何处理
    ImageView brandIcon = findViewById(R.id.beltazaBrandIcon);
    if (brandIcon != null) {
      brandIcon.setOnClickListener(v -> {
      });
    }
  }

  // ========== Debug info ==========
  private JsonObject debugInfo;

  /** 由宿主注入调试信息（用于调试弹窗展示）。 */
  public void setDebugInfo(JsonObject debugInfo) {
    this.debugInfo = debugInfo;
  }

  @NonNull
  public JsonObject getDebugInfo() {
    // Never returns null. When nothing was injected, each call gets a new empty object, so changes
    // made to it are not kept.
    return debugInfo == null ? new JsonObject() : debugInfo;
  }

  // ========== Multi-tap ==========
  private int brandIconTapCount = 0;
  private long lastBrandIconTapMs = 0;

  private boolean hitMultiTap() {
    long now = SystemClock.uptimeMillis();
    if (now - lastBrandIconTapMs > 1200) {
      brandIconTapCount = 0;
    }
    lastBrandIconTapMs = now;
    brandIconTapCount += 1;
    if (brandIconTapCount >= 5) {
      brandIconTapCount = 0;
      return true;
    }
    return false;
  }

  /**
   * 展示当前环境与SDK版本信息。
   */
  public void showDebugInfo() {
    // Both are read from BeltaZa on every call, so the dialog always reflects the environment and
    // configuration in effect when it opens.
    BeltaZaEnvironment env = BeltaZa.getCurrentEnv();
    BeltaZaConfiguration conf = BeltaZa.getCurrentConf();
    JsonObject sdkInfo = new JsonObject()
      .fluentPut("Sdk.Version", BuildInfo.getSdkFullVersionName())
      .fluentPut("App.PackageName", PackageUtils.getHostAppPackageNameSafe(ctx))
      .fluentPut("App.Hash", PackageUtils.getHostAppSignatureMD5(ctx))
      .fluentPut("App.Code", PackageUtils.getHostAppCode(ctx))
      .fluentPut("Conf.gatewayMerchantId", conf.getGatewayMerchantId())
      .fluentPut("Conf.clientKey", conf.getClientKey())
      .fluentPut("Env.Name", env.toString())
      .fluentPut("Sys.OS", StringUtils.fillByMap(
        "Android{os_v_name}({os_i_name})-{incremental}",
        new JsonObject()
          .fluentPut("os_v_name", Build.VERSION.RELEASE)
          .fluentPut("os_i_name", Build.VERSION.SDK_INT)
          .fluentPut("incremental", Build.VERSION.INCREMENTAL)
      ))
      .fluentPut("Sys.DeviceInfo", StringUtils.fillByMap(
        "{manufacturer} {brand} {device} {model} {fingerprint} {display}",
        new JsonObject()
          .fluentPut("manufacturer", android.os.Build.MANUFACTURER)
          .fluentPut("brand", android.os.Build.BRAND)
          .fluentPut("device", android.os.Build.DEVICE)
          .fluentPut("model", android.os.Build.MODEL)
          .fluentPut("fingerprint", android.os.Build.FINGERPRINT)
          .fluentPut("display", android.os.Build.DISPLAY)
      ));

    // The order matters: debugInfo is merged after the collected values, so a host key with the
    // same name, such as "Env.Name", replaces the collected entry.
    JsonObject allDebugInfo = new JsonObject();
    allDebugInfo.putAll(sdkInfo);
    allDebugInfo.putAll(getDebugInfo());
    showDebugInfo(getContext(), allDebugInfo);
  }

  /** 静态弹窗展示当前调试信息，支持复制。 */
  public static void showDebugInfo(Context context, @Nullable JsonObject debugInfo) {
    // With no context, nothing is shown.
    if (context == null) return;
    String text = formatDebugInfo(debugInfo);
    TextView tv = new TextView(context);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    tv.setText(text);
    tv.setTextIsSelectable(true);
    tv.setTypeface(Typeface.MONOSPACE);
    // Converts 16dp to pixels; for example, a density of 2.75 gives 44 px of padding on each side.
    final int pad = (int) (context.getResources().getDisplayMetrics().density * 16);
    tv.setPadding(pad, pad, pad, pad);
    // The text view sits in a ScrollView so a long dump can be read inside the dialog.
    ScrollView scroll = new ScrollView(context);
    scroll.addView(tv);

    new AlertDialog.Builder(context)
      .setTitle("BeltaZa Debug Info")
      .setView(scroll)
      .setPositiveButton("关闭", (d, w) -> d.dismiss())
      .setNeutralButton("复制全部", (d, w) -> {
        // Clipboard errors are swallowed so the copy button cannot crash the dialog. The toast
        // appears only when a clipboard manager was found.
        try {
          ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
          if (cm != null) {
            // Copies exactly the formatted text that the dialog shows.
            cm.setPrimaryClip(ClipData.newPlainText("BeltaZa Debug Info", text));
            Toast.makeText(context, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
          }
        } catch (Throwable ignore) {
        }
      })
      .show();
  }

  private static String formatDebugInfo(@Nullable JsonObject debugInfo) {
    if (debugInfo == null) return "(debugInfo is null)";
    // A null map and an empty map get different placeholder texts.
    if (debugInfo.entrySet() == null || debugInfo.entrySet().isEmpty()) return "(debugInfo is empty)";
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, Object> e : debugInfo.entrySet()) {
      String k = e.getKey();
      Object v = e.getValue();
      // Each entry becomes "key: value" followed by a "===" separator line. A nested JsonObject is
      // pretty-printed with toJSONString(true) and any other value goes through String.valueOf.
      // For example, App.Code mapped to 42 yields "App.Code: 42\n===\n".
      sb.append(k == null ? "<NULL>" : k).append(": ");
      if (v == null) {
        sb.append("null");
      } else if (v instanceof JsonObject) {
        sb.append(((JsonObject) v).toJSONString(true));
      } else {
        sb.append(String.valueOf(v));
      }
      sb.append("\n===\n");
    }
    return sb.toString();
  }
}
