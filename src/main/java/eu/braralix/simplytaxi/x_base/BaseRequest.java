package eu.braralix.simplytaxi.x_base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Pair;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * This class sends and receives data from the web server.
 *
 * The following libraries are used for this:
 * <ul>
 * <li>Google Volley for interacting with the web server</li>
 * <li>Google GSON for parsing JSON responses into Java objects</li>
 * </ul>
 *
 * All constructors delegate to {@link #BaseRequest(Context, int, String, String[], Object[], Object, Callback)}.
 * The arguments which they take are the same and they do the following:
 * <ul>
 *     <li>Constructors without the int {@code type} send a GET request, unless they take a {@code body}, in which case they send a POST request.</li>
 *     <li>The int {@code type} is the HTTP method, e.g. {@link com.android.volley.Request.Method#GET}.</li>
 *     <li>The String {@code path} is the HTTP path of the remote service. It should not start with a slash
 *     because this class automatically appends it to {@link #getBaseUrl()}.</li>
 *     <li>The String[] {@code argNames} are the names of the parameters of the service.</li>
 *     <li>The Object[] {@code argValues} are the arguments passed to the service. They are sent in the URL,
 *     or in the body for non-GET requests without a {@code body} (as multipart if any of them is a {@link File}).</li>
 *     <li>The Object {@code body} is sent as the raw request body. It is used only for non-GET requests.</li>
 *     <li>The {@link Callback} callback is invoked when the service receives a response from the web server or if there is an error.</li>
 * </ul>
 * @param <T> the type the response is parsed into
 */
public class BaseRequest <T> implements Runnable {

    /**
     * Request whose body comes from form parameters, raw bytes or the StringRequest default, with
     * an optional content type override.
     */
    private class VolleyRequest extends StringRequest {
        private HashMap<String, String> paramsForBody;
        private String bodyContentType;
        private byte[] rawBody;

        private VolleyRequest(int method, @NonNull String url, String bodyContentType, Object body, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
            this.bodyContentType = bodyContentType;
            // The constructor passes a HashMap from getParamsForBody, a byte[] body, or null; with
            // null both fields stay null and the superclass defaults apply.
            if (body instanceof HashMap) {
                paramsForBody = (HashMap<String, String>) body;
            } else if (body instanceof byte[]) {
                rawBody = (byte[])body;
            }
        }

        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            // Volley form-encodes these parameters into the body only while getBody falls through
            // to super, that is, while rawBody is null.
            return paramsForBody != null ? paramsForBody : super.getParams();
        }

        @Override
        public String getBodyContentType() {
            return bodyContentType != null ? bodyContentType : super.getBodyContentType();
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            return rawBody != null ? rawBody : super.getBody();
        }
    }

    protected Context context;
    public VolleyRequest volleyRequest;

    public final static String BASE_URL = "https://api.service.example/";
    public final static String BASE_URL_HTTP = "http://api.service.example/";
    private static RequestQueue requestQueue;

    public BaseRequest(@NonNull Context context, @NonNull String path, @NonNull Callback<T> callback) {
        this(context, Request.Method.GET, path, null, null, null, callback);
    }

    public BaseRequest(@NonNull Context context, @NonNull String path, String[] argNames, Object[] argValues, @NonNull Callback<T> callback) {
        this(context, Request.Method.GET, path, argNames, argValues, null, callback);
    }

    public BaseRequest(@NonNull Context context, int type, @NonNull String path, String[] argNames, Object[] argValues, @NonNull Callback<T> callback) {
        this(context, type, path, argNames, argValues, null, callback);
    }

    public BaseRequest(@NonNull Context context, @NonNull String path, @NonNull Object body, @NonNull Callback<T> callback) {
        this(context, Request.Method.POST, path, null, null, body, callback);
    }

    public BaseRequest(@NonNull Context context, int type, @NonNull String path, Object body, @NonNull Callback<T> callback) {
        this(context, type, path, null, null, body, callback);
    }

    public BaseRequest(@NonNull Context context, @NonNull String path, @NonNull String[] argNames, Object[] argValues, Object body, @NonNull Callback<T> callback) {
        this(context, Request.Method.POST, path, argNames, argValues, body, callback);
    }

    /**
     * GET puts the args in the query string and ignores body. Non-GET without a body sends the
     * args as the body, as multipart if any value is a File. Non-GET with a body puts the args in
     * the query string and serializes the body by its type.
     */
    public BaseRequest(@NonNull Context context, int type, @NonNull final String path, String[] argNames, Object[] argValues, Object body, @NonNull final Callback<T> callback) {
        this.context = context;
        String url;
        String bodyContentType = null;
        Object rawBody = null;

        if (type == Request.Method.GET) {
            url = getUrlWithParams(path, argNames, argValues);
        }
        else { // if body == null the body is defined by argNames and argValues (multipart if a File is among them), else it is the raw body
            if (body == null) {
                url = getBaseUrl() + path;
                boolean multipart = false;
                if (argValues != null) {
                    for (Object argValue : argValues) {
                        if (argValue instanceof File) {
                            multipart = true;
                            break;
                        }
                    }
                }
                if (multipart) {
                    Pair <String, byte[]> bodyInfo = getContentTypeAndRawBodyMultipart(argNames, argValues);
                    bodyContentType = bodyInfo.first;
                    rawBody = bodyInfo.second;
                } else {
                    // Held as Object so VolleyRequest can recognise the HashMap. With null
                    // argValues this is null and the body stays empty.
                    rawBody = getParamsForBody(argNames, argValues);
                }
            } else {
                url = getUrlWithParams(path, argNames, argValues);
                Pair <String, byte[]> bodyInfo = getContentTypeAndRawBodyObject(body);
                bodyContentType = bodyInfo.first;
                rawBody = bodyInfo.second;
            }
        }

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (callback != null) {
                    // Any exception from getResponse, including those from adaptResponse and Gson,
                    // is reported through onError.
                    try {
                        callback.onResponse(getResponse(response));
                    } catch (Exception e) {
                        callback.onError(BaseRequest.this.context, e);
                    }
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError(BaseRequest.this.context, error);
                }
            }
        };

        Log.d(getClass().getCanonicalName(), url);

        volleyRequest = new VolleyRequest(type, url, bodyContentType, rawBody, listener, errorListener);
        // Subclasses change timeouts and retries by overriding getRetryPolicy.
        volleyRequest.setRetryPolicy(getRetryPolicy());
    }

    /**
     * Null values are skipped, and the first one kept gets "?". For example, names {"a","b"} with
     * values {null,"x y"} give base + path + "?b=x+y". argNames must be at least as long as
     * argValues.
     */
    private String getUrlWithParams(String path, String[] argNames, Object[] argValues) {
        String urlParams = "";
        for (int i = 0; argValues != null && i < argValues.length; i++) {
            if (argValues[i] != null) {
                try {
                    urlParams += (urlParams.length() == 0 ? "?" : "&") + argNames[i] +
                            "=" + URLEncoder.encode(argValues[i].toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
        return getBaseUrl() + path + urlParams;
    }

    /**
     * Returns null for null argValues and leaves out null values. With duplicate names the later
     * value wins.
     */
    private HashMap<String, String> getParamsForBody(String[] argNames, Object[] argValues) {
        if (argValues == null) {
            return null;
        }
        HashMap<String, String> paramsForBody = new HashMap<>();
        for (int i = 0; i < argValues.length; i++) {
            if (argValues[i] != null) {
                paramsForBody.put(argNames[i], argValues[i].toString());
            }
        }
        return paramsForBody;
    }

    /**
     * A byte[] is sent unchanged and a String as its platform-default bytes. Anything else becomes
     * Gson JSON.
     */
    private Pair<String, byte[]> getContentTypeAndRawBodyObject(Object body) {
        if (body instanceof byte[]) {
            return new Pair<String, byte[]>("application/octet-stream", (byte[]) body);
        } else if (body instanceof String) {
            return new Pair<String, byte[]>("text/plain", body.toString().getBytes());
        } else {
            return new Pair<String, byte[]>("application/json", new Gson().toJson(body).getBytes());
        }
    }

    /**
     * Only called after a File was found, so argValues is non-null here. The content type carries
     * the multipart boundary, so it and the bytes must come from the same entity. Text parts are
     * UTF-8, and a File that cannot be read throws IllegalArgumentException.
     */
    private Pair<String, byte[]> getContentTypeAndRawBodyMultipart(String[] argNames, Object[] argValues) {
        MultipartEntity multipartEntity = new MultipartEntity();
        for (int i = 0; i < argValues.length; i++) {
            if (argValues[i] != null) {
                if (argValues[i] instanceof File) {
                    multipartEntity.addPart(argNames[i], new FileBody((File)argValues[i]));
                } else {
                    try {
                        multipartEntity.addPart(argNames[i], new StringBody(argValues[i].toString(), Charset.forName("UTF-8")));
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            }
        }

        String contentType = multipartEntity.getContentType().getValue();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            multipartEntity.writeTo(os);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }

        return new Pair<String, byte[]>(contentType, os.toByteArray());
    }

    protected RetryPolicy getRetryPolicy() {
        // 2500 ms timeout, one retry and backoff multiplier 1, so at most two attempts of 2500 ms
        // each.
        return new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    private T getResponse(String response) throws Exception {
        response = adaptResponse(response);
        // T is read from the generic superclass of the runtime class. The instance must therefore
        // belong to a direct subclass that fixes T, such as class X extends BaseRequest<Foo> or an
        // anonymous new BaseRequest<Foo>(...) {}. Otherwise the cast fails and onError receives
        // the exception.
        Type genericReturnClass = ((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        if (isTypeOfClass(genericReturnClass, Void.class)) {
            return null;
        } else if (isTypeOfClass(genericReturnClass, byte[].class)) {
            // ISO-8859-1 turns each char 0–255 into one byte. The result matches the received
            // bytes only when the response was decoded with that charset.
            return (T)response.getBytes("ISO-8859-1");
        } else if (isTypeOfClass(genericReturnClass, String.class)){
            return (T) response;
        } else {
            // Any other T is parsed as JSON.
            return new Gson().fromJson(response, genericReturnClass);
        }
    }

    /**
     * Override onError to handle failures. By default they are shown only when the context is an
     * Activity that is not finishing, and otherwise dropped.
     */
    public static abstract class Callback <T> {
        public abstract void onResponse(T response);

        public void onError(Context context, Exception error) {
            // Prevents showing a dialog for an activity that is going away.
            if (context instanceof Activity && !((Activity)context).isFinishing()) {
                new AlertDialog.Builder(context).
                        setMessage(error.getMessage()).
                        setPositiveButton("OK", null).
                        show();
            }
        }
    }

    public void setTag(Object object) {
        volleyRequest.setTag(object);
    }

    public void cancel() {
        volleyRequest.cancel();
    }

    /**
     * One static queue is shared by all requests. It is created from the context of the first
     * request that runs.
     */
    public void run() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        requestQueue.add(volleyRequest);
    }

    /**
     * Until some request has run the queue is null, so this does nothing.
     */
    public static void cancelAll(Object tag) {
        try {
            requestQueue.cancelAll(tag);
        } catch (NullPointerException e) {}
    }

    public static void cancelAll(RequestQueue.RequestFilter filter) {
        try {
            requestQueue.cancelAll(filter);
        } catch (NullPointerException e) {}
    }

    /**
     * Hook to transform the raw response before parsing. Anything it throws goes to onError.
     */
    protected String adaptResponse(String response) throws Exception {
        return response;
    }

    /**
     * Compares type names without the "class " prefix. An array may appear as "[B" or as "byte[]".
     * These match because 'b' equals the lowercased second char of "[B".
     */
    private boolean isTypeOfClass(Type type, Class<?> clazz) {
        String typeName = type.toString().replace("class ", "");
        String className = clazz.toString().replace("class ", "");
        return typeName.equals(className) || className.matches("\\[.") && typeName.endsWith("[]") && typeName.charAt(0) == className.toLowerCase().charAt(1);
    }

    /**
     * Override to use another host. DownloadRequest returns "" so the path is used as the full
     * URL.
     */
    protected String getBaseUrl() {
        return BASE_URL;
    }
}
