/*
 * Wraps an OkHttpClient to send JSON GET and POST calls whose responses carry ret_code, ret_msg
 * and data, and returns each result as a SimplePromise. request builds the call with buildRequest
 * (default headers, then per-call headers, then the method and an optional gzip body), tags it
 * with its start time, notifies the optional Interceptor and enqueues it. OkHttp's callback reads
 * the body, parses it with parseResponse, and resolves only when ResponseData.isSuccess() is true;
 * otherwise it rejects. The interceptor, default headers and gzip switch are volatile and read on
 * every call, so they can be replaced between requests from other threads.
 */
package com.beltaza.android.utils;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltaza.android.utils.exception.BeltaZaApiException;
import com.beltaza.android.utils.gson.JsonArray;
import com.beltaza.android.utils.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class HttpClient {

    public static final String TAG = "HttpClient";

    /**
     * Limit in seconds for reading, writing and the whole call; the connect timeout is set
     * separately to 10 seconds.
     */
    public static final int MAX_WAIT_SECONDS = 20;

    public enum HttpMethod {GET, POST}

    /**
     * Hooks that observe each stage of a request. Every method defaults to a no-op, and request
     * wraps each call in a catch of Throwable, so a failing hook never stops the promise from
     * settling.
     */
    public interface Interceptor {
        default void onRequest(Request request, JsonObject body) {
        }

        /**
         * Receives the body as an already-read string, because an OkHttp response body can be
         * consumed only once.
         */
        default void onResponse(Request request, Response response, String body) {
        }

        default void onFailure(Request request, IOException e) {
        }

        /**
         * Called for anything that goes wrong after an HTTP response arrives: failure to read the
         * body, parse failures, and business failures reported through BeltaZaApiException.
         */
        default void onError(Request request, Response response, String body, Exception e) {
        }
    }

    /**
     * Holds the System.nanoTime() value from when the request was built. It is attached as the
     * request tag, so hooks can subtract it from a later nanoTime reading to get the elapsed time.
     */
    public static final class RequestTiming {
        public final long startNs;

        public RequestTiming(long startNs) {
            this.startNs = startNs;
        }
    }

    private final OkHttpClient client;
    /**
     * Sent on every request. buildRequest writes an Accept-Language entry into this same object on
     * each call, so an object passed to setDefaultHeaders gains that key.
     */
    private volatile JsonObject defaultHeaders = new JsonObject();

    /** Request/Response Interceptor */
    private volatile Interceptor interceptor;

    /**
     * Gzip compression request body switch
     */
    private volatile boolean gzipRequestBodyEnabled = false;

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");

    /**
     * Gates all four log methods; when false, they return before building any text.
     */
    private boolean enableReqLog = false;

    public void setReqLogEnable(boolean enable) {
        this.enableReqLog = enable;
    }

    public HttpClient() {
        // callTimeout bounds the whole exchange, so a call cannot run past 20 seconds even while
        // each individual read keeps making progress.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(MAX_WAIT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(MAX_WAIT_SECONDS, TimeUnit.SECONDS)
                .callTimeout(MAX_WAIT_SECONDS, TimeUnit.SECONDS)
                .build();
    }

    public HttpClient setInterceptor(Interceptor interceptor) {
        this.interceptor = interceptor;
        return this;
    }

    public HttpClient setDefaultHeaders(JsonObject headers) {
        // A null argument is replaced with an empty object, so buildRequest can iterate the
        // headers without a null check.
        this.defaultHeaders = (headers != null) ? headers : new JsonObject();
        return this;
    }

    /**
     * Setting gzip compression request body,
     * only effective for POST requests containing a body
     */
    public HttpClient setGzipRequestBodyEnabled(boolean enabled) {
        this.gzipRequestBodyEnabled = enabled;
        return this;
    }

    public boolean isGzipRequestBodyEnabled() {
        return gzipRequestBodyEnabled;
    }

    /**
     * Base: HttpCall
     */
    public <T> SimplePromise<ResponseData<T>> request(
            HttpMethod method, String url, JsonObject body, JsonObject headers, Class<T> dataClass) {

        // The executor builds and enqueues the call. The promise settles later from OkHttp's
        // dispatcher thread, in one of the two callbacks below. The timing tag is added after
        // buildRequest, so the logged request has no tag, but hooks and callbacks see the tagged
        // one.
        return new SimplePromise<>((resolve, reject) -> {
            // request
            Request request = this.buildRequest(method, url, body, headers)
                    .newBuilder()
                    .tag(new RequestTiming(System.nanoTime()))
                    .build();

            // try intercept
            Interceptor it = interceptor;
            // Checks a local copy of the volatile field, so a concurrent setInterceptor(null)
            // between the check and the call cannot cause a NullPointerException.
            if (it != null) {
                try {
                    it.onRequest(request, body);
                } catch (Throwable ignored) {
                }
            }

            // make request
            client.newCall(request).enqueue(new Callback() {
                // Transport-level failure with no HTTP response, such as a connection error, a
                // timeout or a cancellation. The promise rejects with the IOException itself.
                @Override
                public void onFailure(Call call, IOException e) {
                    // log
                    logResponseFailure(request, e);

                    // intercept
                    Interceptor it = interceptor;
                    if (it != null) {
                        try {
                            it.onFailure(request, e);
                        } catch (Throwable ignored) {
                        }
                    }

                    // rejected
                    reject.reject(e);
                }

                // Every HTTP status arrives here, including 4xx and 5xx; the status code is never
                // checked, so the outcome depends only on reading and parsing the body and on the
                // business code.
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Declared outside the try so the catch can pass along whatever was read; it
                    // stays null if reading the body threw.
                    String respStr = null;
                    // Body reading, parsing and the business check share one try block. Read
                    // errors, parse errors and business failures therefore all take the same path:
                    // they are logged, onError is called, and the promise rejects with the
                    // exception.
                    try {
                        // parse raw response
                        respStr = (response.body() != null) ? response.body().string() : "";

                        // try intercept
                        Interceptor it = interceptor;
                        if (it != null) {
                            try {
                                it.onResponse(request, response, respStr);
                            } catch (Throwable ignored) {
                            }
                        }

                        // try parse
                        ResponseData<T> respData = parseResponse(respStr, dataClass);

                        // log
                        logResponseSuccess(request, response, respStr, respData);

                        // check business status
                        if (!respData.isSuccess()) {
                            // Thrown only to reach the catch below, which rejects with this
                            // exception carrying the parsed respData.
                            throw new BeltaZaApiException(respData);
                        }

                        // response
                        resolve.resolve(respData);
                    } catch (Exception e) {
                        // log
                        logResponseError(request, response, respStr, e);

                        // try intercept
                        Interceptor it = interceptor;
                        if (it != null) {
                            try {
                                it.onError(request, response, respStr, e);
                            } catch (Throwable ignored) {
                            }
                        }

                        // reject
                        reject.reject(e);
                    }
                }
            });
        });
    }

    public <T> SimplePromise<ResponseData<T>> get(String url, JsonObject headers, Class<T> dataClass) {
        return request(HttpMethod.GET, url, null, headers, dataClass);
    }

    /**
     * Sends an empty header object, so only the default headers apply.
     */
    public <T> SimplePromise<ResponseData<T>> get(String url, Class<T> dataClass) {
        return request(HttpMethod.GET, url, null, new JsonObject(), dataClass);
    }

    /**
     * Sends only the default headers. A null body produces a POST with an empty body.
     */
    public <T> SimplePromise<ResponseData<T>> post(String url, JsonObject body, Class<T> dataClass) {
        return request(HttpMethod.POST, url, body, new JsonObject(), dataClass);
    }

    /**
     * build a HttpCall request
     */
    private Request buildRequest(HttpMethod method, String url, JsonObject body, JsonObject overrideHeaders) {
        // Builder.header replaces any earlier value with the same name, so the order of steps 1
        // and 2 lets per-call headers win. Values go through String.valueOf, so the number 1 is
        // sent as "1" and a null value as "null".
        Request.Builder builder = new Request.Builder().url(url);

        // 1) default headers
        synchronized (this) {
            this.defaultHeaders.put("Accept-Language", I18nUtils.getSystemPreferAcceptLanguage());
            for (Map.Entry<String, Object> e : defaultHeaders.entrySet()) {
                builder.header(e.getKey(), String.valueOf(e.getValue()));
            }
        }

        // 2) override headers (override default headers if conflict)
        if (overrideHeaders != null) {
            // Example: defaults {"X-A":"1"} with overrides {"X-A":"2"} send X-A: 2.
            for (Map.Entry<String, Object> e : overrideHeaders.entrySet()) {
                builder.header(e.getKey(), String.valueOf(e.getValue()));
            }
        }

        // 3) HTTP method
        switch (method) {
            case POST:
                RequestBody requestBody;

                // post without body
                if (body == null) {
                    // Removes any Content-Encoding supplied by defaults or overrides, so that
                    // header appears only when the body really is gzip.
                    builder.removeHeader("Content-Encoding");
                    // OkHttp requires a POST to have a body, so an empty byte array with no media
                    // type is supplied.
                    requestBody = RequestBody.create(new byte[0]);
                } else {
                    // post with body
                    String json = body.toJSONString();
                    // post with gzip compressed body
                    if (gzipRequestBodyEnabled) {
                        // Compression failure returns null instead of throwing, so the request
                        // still goes out as plain JSON.
                        byte[] gz = gzipUtf8OrNull(json);
                        if (gz != null) {
                            builder.header("Content-Encoding", "gzip");
                            requestBody = RequestBody.create(gz, JSON_MEDIA_TYPE);
                        } else {
                            // gzip compress error, sending uncompressed JSON, and removing Content-Encoding
                            builder.removeHeader("Content-Encoding");
                            // Without Content-Encoding the server reads these bytes as plain UTF-8
                            // JSON.
                            requestBody = RequestBody.create(json, JSON_MEDIA_TYPE);
                        }
                    } else {
                        // post with uncompressed body
                        builder.removeHeader("Content-Encoding");
                        requestBody = RequestBody.create(json, JSON_MEDIA_TYPE);
                    }
                }
                builder.method("POST", requestBody);
                break;

            case GET:
            default:
                // GET has no body, so the body argument is ignored and any Content-Encoding header
                // is dropped.
                builder.removeHeader("Content-Encoding");
                builder.get();
        }

        Request request = builder.build();
        // Logs the request before request adds the timing tag; a null body prints as "(empty)".
        this.logRequest(request, body);
        return request;
    }

    /**
     * gzip compress the {@param s} string encoded by UTF-8,
     * returns the compressed byte array on successful;
     * returns {@code null} on failure
     *
     */
    @Nullable
    private static byte[] gzipUtf8OrNull(@Nullable String s) {
        // A null string is compressed as "". The buffer starts at the raw length, clamped between
        // 32 bytes and 8 KiB: 10 bytes gives 32, 100 gives 100 and 20,000 gives 8192. The stream
        // grows past that when needed.
        try {
            if (s == null) {
                s = "";
            }
            byte[] raw = s.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(32, Math.min(raw.length, 8 * 1024)));
            // try-with-resources closes the gzip stream before toByteArray. Closing finishes the
            // deflater and writes the gzip trailer; reading bos before that would give incomplete
            // data.
            try (GZIPOutputStream gos = new GZIPOutputStream(bos)) {
                gos.write(raw);
            }
            return bos.toByteArray();
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * parse the HTTP-2xx backend response
     */
    private <T> ResponseData<T> parseResponse(String respStr, Class<T> dataClass) {
        // parse response to business response
        JsonObject root = JsonObject.parseObject(respStr);
        // ret_code and ret_msg are copied whether or not data is present. Exceptions from parsing
        // propagate to onResponse's catch, which rejects the promise.
        ResponseData<T> resp = new ResponseData<>();
        resp.retCode = root.getString("ret_code");
        resp.retMsg = root.getString("ret_msg");

        // not contains "data"
        if (!root.containsKey("data")) {
            // Without a data key, data stays null, and the result depends only on the business
            // code.
            return resp;
        }

        // try parse array
        Object dataObj = root.get("data");
        // The array path works only when dataClass directly extends a generic List with a concrete
        // element class, e.g. CardList extends ArrayList<Card>: the generic superclass gives Card,
        // the elements are converted to Card, and they are added to a new CardList built with its
        // no-arg constructor. A raw ArrayList.class has the type variable E, not a Class, as its
        // argument. In that case, or when any step throws, the code falls through to getObject
        // below.
        if (dataObj instanceof JsonArray) {
            try {
                Type genericSuperclass = dataClass.getGenericSuperclass();
                if (genericSuperclass instanceof ParameterizedType) {
                    Type[] args = ((ParameterizedType) genericSuperclass).getActualTypeArguments();
                    if (args.length == 1 && args[0] instanceof Class) {
                        Class<?> itemClass = (Class<?>) args[0];
                        List<?> items = ((JsonArray) dataObj).toJavaList(itemClass);
                        Object container = dataClass.getDeclaredConstructor().newInstance();
                        if (container instanceof List) {
                            //noinspection unchecked
                            ((List<Object>) container).addAll(items);
                            resp.data = (T) container;
                            return resp;
                        }
                    }
                }
            } catch (Throwable e) {
                // The failure is only logged; the code then tries the object conversion below.
                BeltaZaLogger.logger.error("parseResponse: ", e);
            }
        }

        // try parse object
        resp.data = root.getObject("data", dataClass);
        return resp;
    }

    /**
     * Output goes to System.out, which Android sends to logcat.
     */
    private void logRequest(Request request, JsonObject body) {
        if (!this.enableReqLog) return;

        StringBuilder sb = new StringBuilder();
        sb.append("\n========== HTTP Request ==========\n");
        sb.append(request.method()).append(" ").append(request.url()).append("\n");

        sb.append("\nHeaders:\n");
        Headers headers = request.headers();
        // names() lists each header name once, and get returns the last value for that name, so a
        // header that has several values shows only one.
        for (String name : headers.names()) {
            sb.append("  ")
                    .append(name)
                    .append(": ")
                    .append(headers.get(name))
                    .append("\n");
        }

        sb.append("\nBody:\n");
        if (body != null) {
            sb.append(body.toJSONString());
        } else {
            sb.append("(empty)");
        }

        sb.append("\n========================================\n");

        System.out.println(sb);
    }


    /**
     * Runs after parsing but before the business check, so business failures are printed here too,
     * with success false, before the error log runs.
     */
    private <T> void logResponseSuccess(
            Request request,
            Response response,
            String body,
            ResponseData<T> respData) {
        if (!enableReqLog) return;
        StringBuilder sb = new StringBuilder();
        sb.append("\n========== HTTP Response ==========\n");
        sb.append(request.method())
                .append(" ")
                .append(request.url())
                .append("\n");
        sb.append("HTTP Status: ")
                .append(response.code())
                .append("\n");

        sb.append("\nHeaders:\n");
        Headers headers = response.headers();
        for (String name : headers.names()) {
            sb.append("  ")
                    .append(name)
                    .append(": ")
                    .append(headers.get(name))
                    .append("\n");
        }

        sb.append("\nBusiness:\n");
        sb.append("  ret_code: ").append(respData.retCode).append("\n");
        sb.append("  ret_msg : ").append(respData.retMsg).append("\n");
        sb.append("  success : ").append(respData.isSuccess()).append("\n");

        sb.append("\nBody:\n");
        String prettyBody = StringUtils.formatJson(body);
        sb.append(prettyBody);

        sb.append("\n=========================================\n");

        System.out.println(sb);
    }

    /**
     * Prints only the exception type and message, since a transport failure has no status, headers
     * or body.
     */
    private void logResponseFailure(Request request, Exception e) {
        if (!enableReqLog) return;

        StringBuilder sb = new StringBuilder();
        sb.append("\n========== HTTP Failure ==========\n");
        sb.append(request.method())
                .append(" ")
                .append(request.url())
                .append("\n");

        sb.append("Exception: ").append(e.getClass().getSimpleName()).append("\n");
        sb.append("Message  : ").append(e.getMessage()).append("\n");

        sb.append("\n========================================\n");

        System.out.println(sb);
    }

    /**
     * body is null when reading the body itself failed, so the Raw Body section is then left out.
     */
    private void logResponseError(
            Request request,
            Response response,
            String body,
            Exception e) {
        if (!enableReqLog) return;

        StringBuilder sb = new StringBuilder();

        sb.append("\n========== HTTP Error ==========\n");
        sb.append(request.method()).append(" ").append(request.url()).append("\n");

        if (response != null) {
            sb.append("HTTP Status: ").append(response.code()).append("\n");
        }

        sb.append("Exception: ").append(e.getClass().getSimpleName()).append("\n");
        sb.append("Message  : ").append(e.getMessage()).append("\n");

        if (body != null) {
            sb.append("\nRaw Body:\n");
            sb.append(StringUtils.formatJson(body));
        }

        sb.append("\n======================================\n");

        System.out.println(sb);
    }
}
