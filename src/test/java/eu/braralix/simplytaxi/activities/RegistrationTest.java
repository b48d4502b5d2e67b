/*
 * Exercises push registration and position reporting against an API server and a position receiver
 * that the tests start. Each test sets cookies on SITE, launches ShellActivity, and fakes page
 * loads by calling the WebView client's onPageFinished with a chosen URL. It then polls the Dao,
 * the activity's static fields and the records the server kept per endpoint. setUp resets the
 * server's frequency answer to 1 and removes all cookies, so a user set by an earlier test does
 * not carry over.
 */
package eu.braralix.simplytaxi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import eu.braralix.simplytaxi.R;
import eu.braralix.simplytaxi.ShellLauncher;
import eu.braralix.simplytaxi.controllers.UserRegistrar;
import eu.braralix.simplytaxi.dao.Dao;
import eu.braralix.simplytaxi.requests.PositionFrequencyRequest;
import eu.braralix.simplytaxi.requests.RegisterDriverForPushRequest;
import eu.braralix.simplytaxi.x_base.AeSimpleSHA1;
import eu.braralix.simplytaxi.x_base.BaseRequest;
import standins.ApiServer;
import standins.PositionReceiver;

/** J4 and J5 against the stand-in of the app's API. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Cookies are set on this origin, the same host as the page URLs passed to pageFinished.
     */
    private static final String SITE = "https://mob.cabline.example/";

    private ApiServer api;
    private Dao dao;

    @Before
    public void setUp() throws Exception {
        api = ApiServer.start();
        api.frequency = "1";
        dao = new Dao(RuntimeEnvironment.getApplication());
        CookieManager.getInstance().removeAllCookies(null);
    }

    private static void siteCookies(String... cookies) {
        for (String cookie : cookies) {
            CookieManager.getInstance().setCookie(SITE, cookie);
        }
    }

    private static void pageFinished(ShellActivity activity, String url) {
        WebView webView = activity.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, url);
    }

    /**
     * The list from recordsOf is filtered in place, keeping records whose id field equals id.
     */
    private List<Map<String, String>> records(String path, String id) {
        List<Map<String, String>> list = api.recordsOf(path);
        list.removeIf(r -> !id.equals(r.get("id")));
        return list;
    }

    @Test
    public void driverLandingRegistersAndReportsPositions() throws Exception {
        PositionReceiver receiver = PositionReceiver.start();
        siteCookies("user_id=4101", "taxi_id=T41", "api_url=https://fleet.example/", "api_key=K41");
        ShellActivity activity = ShellLauncher.launch(null, true).get();
        // The PositionService binding must arrive before a landing can start tracking.
        assertTrue(ShellLauncher.waitFor(() -> activity.gpsService != null, 2000));
        // Storing 2 first lets the later wait for 1 show that the value came from the server.
        dao.writePositionUpdateFrequency(2);

        pageFinished(activity, "https://mob.cabline.example/tableau-init.php");
        assertTrue(ShellLauncher.waitFor(() -> dao.readGCMRegistrationId() != null, 10000));
        // A driver landing sends the token to token.php with type android, and the token sent is
        // the one stored locally.
        Map<String, String> registration = records("token.php", "4101").get(0);
        assertEquals("android", registration.get("type"));
        assertEquals(registration.get("token"), dao.readGCMRegistrationId());
        assertEquals(4101, dao.readUserId());
        assertEquals("T41", ShellActivity.taxi_id);
        assertTrue(ShellLauncher.waitFor(() -> dao.readPositionUpdateFrequency() == 1, 5000));

        // Tracking at powerTypeSelected (102: network), then every frequency seconds a report.
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager locations = shadowOf(lm);
        assertTrue(ShellLauncher.waitFor(() -> !locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty(), 2000));
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(2.25);
        locations.simulateLocation(LocationManager.NETWORK_PROVIDER, fix);
        assertTrue(ShellLauncher.waitFor(() -> ShellActivity.userPosition != null && ShellActivity.userPosition.getLatitude() == 48.5, 2000));
        // At the 1 s interval, 15 s is ample for two reports; the first must carry the simulated
        // coordinates.
        assertTrue(ShellLauncher.waitFor(() -> records("update_pos.php", "4101").size() >= 2, 15000));
        Map<String, String> report = records("update_pos.php", "4101").get(0);
        assertEquals("48.5", report.get("lat"));
        assertEquals("2.25", report.get("long"));

        assertTrue(ShellLauncher.waitFor(() -> receiver.received.stream().anyMatch(j -> j.contains("\"T41\"")), 5000));
        JSONObject json = new JSONObject(receiver.received.stream().filter(j -> j.contains("\"T41\"")).findFirst().get());
        assertEquals("48.5", json.getString("lat"));
        // The hash is SHA1 of timestamp, "simplytaxi", taxi id, lat, long, "phone02" and the
        // api_key cookie, joined in that order.
        assertEquals(AeSimpleSHA1.SHA1(json.getString("timestamp") + "simplytaxi" + "T41" + "48.5" + "2.25" + "phone02" + "K41"), json.getString("hash"));

        // Logging in again in the same session keeps one report per interval.
        pageFinished(activity, "https://mob.cabline.example/login.php");
        pageFinished(activity, "https://mob.cabline.example/tableau-init.php");
        // After 1.5 s to settle, a 4 s window at the 1 s interval holds about 4 reports; allowing
        // at most 5 catches a second reporting loop, which would give about 8.
        ShellLauncher.waitFor(() -> false, 1500);
        int before = records("update_pos.php", "4101").size();
        ShellLauncher.waitFor(() -> false, 4000);
        assertTrue(records("update_pos.php", "4101").size() - before <= 5);

        // setPowerTypeGeo restarts tracking with the accuracy the page gives (100: GPS).
        activity.setPowerTypeGeo("100");
        // Checked with no wait, so the GPS request is made within setPowerTypeGeo.
        assertFalse(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // powerTypeSelected is static and outlives this test, so it is set back to 102.
        ShellActivity.powerTypeSelected = 102;
    }

    @Test
    public void customerLandingRegistersAndLoginPageStartsANewSession() throws Exception {
        siteCookies("user_id=4202");
        ShellActivity activity = ShellLauncher.launch(null, true).get();
        pageFinished(activity, "https://mob.cabline.example/home.php");
        assertTrue(ShellLauncher.waitFor(() -> dao.readGCMRegistrationId() != null, 10000));
        // A customer landing registers at token_users.php, never at token.php.
        assertEquals(1, records("token_users.php", "4202").size());
        assertTrue(records("token.php", "4202").isEmpty());

        // Within a session a second landing does not register again; after the login page it does.
        siteCookies("user_id=4203");
        pageFinished(activity, "https://mob.cabline.example/home.php");
        // waitFor returns false on timeout: for 1 s the stored user must stay 4202.
        assertFalse(ShellLauncher.waitFor(() -> dao.readUserId() == 4203, 1000));
        // The login page starts a new session, so the next landing registers 4203.
        pageFinished(activity, "https://mob.cabline.example/login.php");
        pageFinished(activity, "https://mob.cabline.example/home.php");
        assertTrue(ShellLauncher.waitFor(() -> records("token_users.php", "4203").size() == 1, 10000));
    }

    private int registrarAnswer(ShellActivity activity) throws Exception {
        // MIN_VALUE marks no answer yet; it differs from RESULT_OK (-1) and RESULT_CANCELED (0).
        AtomicInteger answer = new AtomicInteger(Integer.MIN_VALUE);
        new UserRegistrar(activity, UserRegistrar.UserType.Driver, (code, data) -> answer.set(code)).start();
        assertTrue(ShellLauncher.waitFor(() -> answer.get() != Integer.MIN_VALUE, 10000));
        return answer.get();
    }

    @Test
    public void registrarErrorPaths() throws Exception {
        ShellActivity activity = ShellLauncher.launch(null, true).get();
        // No user_id cookie: nothing is registered.
        assertEquals(Activity.RESULT_CANCELED, registrarAnswer(activity));
        assertNull(dao.readGCMRegistrationId());

        // A server answer other than OK reaches the callback as an error.
        AtomicReference<Exception> error = new AtomicReference<>();
        // User 4301 with an empty token, run directly; only onError is recorded, and it must fire.
        new RegisterDriverForPushRequest(activity, 4301, "", new BaseRequest.Callback<Void>() {
            @Override
            public void onResponse(Void response) {
            }

            @Override
            public void onError(Context context, Exception e) {
                error.set(e);
            }
        }).run();
        assertTrue(ShellLauncher.waitFor(() -> error.get() != null, 10000));

        // A failed frequency request falls back to 30 s.
        dao.writePositionUpdateFrequency(5);
        // A JSON string instead of a number makes the frequency request fail, so the stored 5 must
        // give way to DEFAULT_FREQUENCY.
        api.frequency = "\"often\"";
        new PositionFrequencyRequest(activity).run();
        assertTrue(ShellLauncher.waitFor(() -> dao.readPositionUpdateFrequency() == PositionFrequencyRequest.DEFAULT_FREQUENCY, 10000));

        // Two users in a row with the same token: both are registered.
        api.frequency = "1";
        // Each id, sent with the same device token, must get RESULT_OK and exactly one token.php
        // record.
        for (String id : new String[]{"4302", "4303"}) {
            siteCookies("user_id=" + id);
            assertEquals(Activity.RESULT_OK, registrarAnswer(activity));
            assertEquals(1, records("token.php", id).size());
        }
    }
}
