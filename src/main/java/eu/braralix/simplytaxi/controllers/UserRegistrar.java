/*
 * Runs on its own thread. It reads the user id from the site's cookie, stores it through Dao, and
 * fetches the Firebase token. If the token equals the one stored for this user, no request is
 * sent; otherwise the driver or customer registration request goes out, and the token is stored
 * when it succeeds. After registration, a driver also sends PositionFrequencyRequest, and the
 * listener gets the result on the UI thread.
 */
package eu.braralix.simplytaxi.controllers;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

import eu.braralix.simplytaxi.activities.ShellActivity;
import eu.braralix.simplytaxi.dao.Dao;
import eu.braralix.simplytaxi.requests.PositionFrequencyRequest;
import eu.braralix.simplytaxi.requests.RegisterCustomerForPushRequest;
import eu.braralix.simplytaxi.requests.RegisterDriverForPushRequest;
import eu.braralix.simplytaxi.x_base.BaseRequest;
import eu.braralix.simplytaxi.x_base.OnResultListener;

/**
 * Registers the logged-in user's push token with the server, once a session. The listener gets
 * Activity.RESULT_OK once the token is registered, RESULT_CANCELED when the user id, the token or
 * the request fails.
 */
public class UserRegistrar extends Thread {

    public enum UserType {
        Driver,
        Customer
    }

    private static final String SITE_URL = "https://mob.cabline.example/";
    private static final String USER_ID_COOKIE = "user_id";

    private final ShellActivity activity;
    private final UserType userType;
    private final OnResultListener listener;
    private final Dao dao;

    public UserRegistrar(ShellActivity activity, UserType userType, OnResultListener listener) {
        this.activity = activity;
        this.userType = userType;
        this.listener = listener;
        this.dao = new Dao(activity.getApplicationContext());
    }

    @Override
    public void run() {
        final int userId;
        try {
            // Spaces around the value are trimmed, so " 42 " gives 42. A value such as "12a"
            // cancels.
            userId = Integer.parseInt(activity.getCookie(SITE_URL, USER_ID_COOKIE).trim());
        } catch (NumberFormatException e) {
            answer(Activity.RESULT_CANCELED);
            return;
        }
        // When the user differs from the stored one, the stored token is dropped, so the token is
        // registered again for the new id.
        if (userId != dao.readUserId()) dao.writeGCMRegistrationId(null);
        dao.writeUserId(userId);

        // Firebase can return null before it has produced a token. That cancels the run rather
        // than waiting.
        final String token = FirebaseInstanceId.getInstance().getToken();
        if (token == null) {
            answer(Activity.RESULT_CANCELED);
            return;
        }
        // If the same token is already registered for this user, the server is skipped but
        // registered() still runs.
        if (token.equals(dao.readGCMRegistrationId())) {
            registered();
            return;
        }

        BaseRequest.Callback<Void> callback = new BaseRequest.Callback<Void>() {
            @Override
            public void onResponse(Void response) {
                // The token is stored only on success, so a failed request is sent again on the
                // next run.
                dao.writeGCMRegistrationId(token);
                registered();
            }

            @Override
            public void onError(Context context, Exception error) {
                answer(Activity.RESULT_CANCELED);
            }
        };
        if (userType == UserType.Driver) {
            new RegisterDriverForPushRequest(activity, userId, token, callback).run();
        } else {
            new RegisterCustomerForPushRequest(activity, userId, token, callback).run();
        }
    }

    private void registered() {
        if (userType == UserType.Driver) {
            // Only drivers fetch their position frequency, whether the registration was new or
            // already done.
            new PositionFrequencyRequest(activity.getApplicationContext()).run();
        }
        answer(Activity.RESULT_OK);
    }

    private void answer(final int result) {
        // Without a listener, the result is dropped, but the registration work has still been
        // done.
        if (listener == null) {
            return;
        }
        // The listener is always called on the UI thread, whatever thread reached this point.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onResult(result, null);
            }
        });
    }
}
