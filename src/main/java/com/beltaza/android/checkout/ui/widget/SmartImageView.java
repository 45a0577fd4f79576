/*
 * Shows an image chosen by one source value: a drawable resource id, an "@drawable/name" string,
 * or an http(s) URL that is fetched with a shared OkHttp client and decoded into a bitmap. Every
 * setSrc call cancels the in-flight request, bumps requestVersion and records currentSrc. The
 * network callback moves to the main thread and applies its bitmap only if both values still match
 * what it started with, so a slow earlier download cannot overwrite a newer source. The XML src
 * attribute is read once at construction and goes through the same setSrc methods, and detaching
 * from the window cancels any pending download.
 */
package com.beltaza.android.checkout.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.beltaza.android.checkout.R;
import com.beltaza.android.utils.CallbackUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SmartImageView extends AppCompatImageView {

    /**
     * One client is shared by every instance, so all views reuse its connection pool and
     * dispatcher instead of creating their own.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

    /**
     * The in-flight download, kept so that a new source or detaching can cancel it; null when
     * nothing is pending.
     */
    private Call currentCall;
    private int fallbackResId;
    /**
     * Incremented on every setSrc call; a download captures the value when it starts, and its
     * result is dropped if the number has moved on. For example, setSrc(urlA) makes it 1 and
     * setSrc(urlB) makes it 2, so A's late response sees 1 != 2 and is ignored.
     */
    private int requestVersion;
    /**
     * The source last requested; a resource id is stored as "res:" plus the id, so it never equals
     * an http URL and fails the URL check in the download callback.
     */
    private String currentSrc;

    public SmartImageView(@NonNull Context context) {
        super(context);
        init(null);
    }

    public SmartImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SmartImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * A view created in code has no attributes, so it shows nothing until setSrc is called.
     */
    private void init(@Nullable AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        TypedValue value = new TypedValue();
        boolean hasValue = false;
        CharSequence text = null;

        // 获取 src 属性的引用方式（支持 @drawable/xxx 或 @xxx 这类 resourceId 引用）
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.SmartImageView);
        try {
            // getValue returns false when the attribute is absent; a reference such as @drawable/x
            // gives a non-zero resourceId, while a literal string such as a URL leaves resourceId
            // at 0 and is read back as text.
            hasValue = array.getValue(R.styleable.SmartImageView_src, value);
            text = array.getText(R.styleable.SmartImageView_src);
        } finally {
            // Both reads happen before recycle, because the TypedArray must not be used after it
            // goes back to the pool.
            array.recycle();
        }

        if (!hasValue) {
            return;
        }
        
        // A resolved reference takes priority over the text, so a drawable reference is shown
        // directly and never goes through the string path.
        if (value.resourceId != 0) {
            setSrc(value.resourceId);
            return;
        }
        
        if (text != null) {
            setSrc(text.toString());
        }
    }

    /**
     * Cancels any download first and bumps the version, so a download that is still finishing
     * cannot replace this resource image.
     */
    public void setSrc(@DrawableRes int resId) {
        cancelCurrentRequest();
        requestVersion += 1;
        fallbackResId = resId;
        currentSrc = "res:" + resId;
        setImageResource(resId);
    }

    public void setSrc(String src) {
        cancelCurrentRequest();
        requestVersion += 1;
        currentSrc = src;

        if (TextUtils.isEmpty(src)) {
            setImageDrawable(null);
            return;
        }

        Integer drawableResId = resolveDrawableResId(src);
        if (drawableResId != null && drawableResId != 0) {
            fallbackResId = drawableResId;
            setImageResource(drawableResId);
            return;
        }

        if (isHttpUrl(src)) {
            // The current version goes with the request so the callback can later compare it
            // against requestVersion.
            loadRemoteImage(src, requestVersion);
        }
    }

    /**
     * OkHttp runs these callbacks on a background thread, so the body read and the decode happen
     * there, and only setImageBitmap is handed to CallbackUtils.runOnMain.
     */
    private void loadRemoteImage(String url, int version) {
        Request request = new Request.Builder().url(url).build();
        currentCall = HTTP_CLIENT.newCall(request);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A cancelled call was already cleared by cancelCurrentRequest, which may have
                // stored a newer call in currentCall since then, so it must not be nulled here.
                if (call.isCanceled()) {
                    return;
                }
                // Cleared on the main thread, where setSrc stores calls, and only if no newer call
                // has replaced this one.
                CallbackUtils.runOnMain(() -> {
                    if (currentCall == call) currentCall = null;
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // try-with-resources closes the response, and its body with it, on every early
                // return.
                try (Response ignored = response) {
                    // A non-2xx status or a missing body leaves the current image untouched; no
                    // fallback is shown.
                    if (!response.isSuccessful() || response.body() == null) {
                        return;
                    }
                    byte[] bytes = response.body().bytes();
                    // decodeByteArray returns null for bytes it cannot decode, for example a
                    // non-image body served with a 2xx status.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bitmap == null) {
                        return;
                    }
                    CallbackUtils.runOnMain(() -> {
                        // The bitmap applies only if no setSrc has run since this download started
                        // and the view still points at this exact URL.
                        if (version != requestVersion || !TextUtils.equals(url, currentSrc)) {
                            return;
                        }
                        setImageBitmap(bitmap);
                        currentCall = null;
                    });
                }
            }
        });
    }

    private Integer resolveDrawableResId(String src) {
        if (TextUtils.isEmpty(src)) {
            return null;
        }
        if (src.startsWith("@drawable/")) {
            String name = src.substring("@drawable/".length());
            int resId = getResources().getIdentifier(name, "drawable", getContext().getPackageName());
            return (resId != 0) ? resId : null;
        }
        return null;
    }

    private boolean isHttpUrl(String src) {
        return src.startsWith("http://") || src.startsWith("https://");
    }

    /**
     * Cancelling makes OkHttp report the call through onFailure, where the isCanceled check keeps
     * it away from currentCall.
     */
    private void cancelCurrentRequest() {
        if (currentCall != null) {
            currentCall.cancel();
            currentCall = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelCurrentRequest();
        super.onDetachedFromWindow();
    }
}
