/*
 * Downloads a URL with a GET through BaseRequest and writes the bytes to a file, reporting the
 * file path instead of the data. Because the generic superclass is BaseRequest<byte[]>,
 * BaseRequest's response parsing hands the inner callback the body as ISO-8859-1 bytes; that
 * callback writes them to filePath and forwards the path, or any write error, to the caller's
 * String callback. run() can skip the network entirely when the file already exists and
 * overwriting is off.
 */
package eu.braralix.simplytaxi.x_base;

import android.content.Context;
import android.support.annotation.NonNull;

import com.android.volley.Request;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * This class defines a request for downloading a file to local storage. It extends {@link BaseRequest}.
 *
 */
public class DownloadRequest extends BaseRequest<byte[]> {

    private BaseRequest.Callback<String> callback;

    private String filePath;
    private boolean overwrite;

    public DownloadRequest(Context context, @NonNull String url, @NonNull Callback<String> callback) {
        this(context, url, true, callback);
    }

    public DownloadRequest(Context context, @NonNull String url, boolean overwrite, @NonNull Callback<String> callback) {
        this(context, url, new File(context.getExternalFilesDir(null), url.replaceFirst(".*/", "")).getAbsolutePath(), overwrite, callback);
    }

    public DownloadRequest(@NonNull final Context context, @NonNull String url, @NonNull final String filePath, @NonNull final Callback<String> callback) {
        this(context, url, filePath, true, callback);
    }

    public DownloadRequest(@NonNull final Context context, @NonNull String url, @NonNull final String filePath, boolean overwrite, @NonNull final Callback<String> callback) {
        // The wrapper callback is built before the fields are set, so it captures filePath and
        // callback from the constructor parameters, not the fields.
        super(context, Request.Method.GET, url, null, null, new Callback<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                try (BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(filePath))) {
                    fos.write(response, 0,response.length);
                    fos.flush();
                    fos.close();
                    callback.onResponse(filePath);
                } catch (Exception e) {
                    callback.onError(context, e);
                }
            }

            @Override
            public void onError(Context context, Exception error) {
                callback.onError(context, error);
            }
        });
        this.filePath = filePath;
        this.overwrite = overwrite;
        this.callback = callback;
    }

    @Override
    public void run() {
        // With overwrite off, an existing file is reported at once and no request is queued; with
        // overwrite on, the download always runs and replaces the file.
        if (!overwrite && new File(filePath).exists()) {
            callback.onResponse(filePath);
        } else {
            super.run();
        }
    }

    @Override
    protected String getBaseUrl() {
        // An empty base makes BaseRequest use the url argument as the full address, and since no
        // argument names or values are passed, it gets no query string either.
        return "";
    }
}
