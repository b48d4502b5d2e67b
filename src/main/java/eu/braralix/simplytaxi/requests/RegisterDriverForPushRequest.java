/*
 * Registers a driver's push token with the server by posting the taxi id, the token and the type
 * "android". It turns the plain-text reply into success or failure for the caller's callback.
 */
package eu.braralix.simplytaxi.requests;

import android.content.Context;

import eu.braralix.simplytaxi.x_base.BaseRequest;

public class RegisterDriverForPushRequest extends BaseRequest<String> {

    public RegisterDriverForPushRequest(final Context context, int taxiId, String token, final Callback<Void> callback) {
        // Names and values are parallel arrays matched by index. taxiId + "" turns the int into
        // its decimal string, e.g. 7 becomes "7".
        super(context, "webservice/token.php", new String[]{"id", "token", "type"}, new String[]{taxiId + "", token, "android"},
                new Callback<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Only a body exactly equal to "OK" counts as success. Any other body,
                        // including an empty one, is reported as an Exception with no message. A
                        // null callback silently drops the result.
                        if (callback != null)
                            if ("OK".equals(response))
                                callback.onResponse(null);
                            else
                                callback.onError(context, new Exception());
                    }

                    @Override
                    public void onError(Context context, Exception exception) {
                        if (callback != null)
                            callback.onError(context, exception);
                    }
                });
    }
}
