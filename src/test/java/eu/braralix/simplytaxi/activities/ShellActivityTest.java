/*
 * Robolectric tests that build ShellActivity through ShellLauncher and then check its WebView
 * shadow, the activities, services and dialogs it starts, and the "SimplyTaxi" shared preferences.
 * Passing true to ShellLauncher.launch brings the shell up with the "jsi" bridge attached. Passing
 * false makes it ask for six permissions instead. Each test covers one path: loading and the
 * loader view, a refused permission, which URLs are accepted as home or deep link, links handed to
 * other apps, back navigation, and the rating prompt. The rating prompt is driven by a launch
 * counter seeded in preferences before each launch.
 */
package eu.braralix.simplytaxi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import eu.braralix.simplytaxi.R;
import eu.braralix.simplytaxi.ShellLauncher;
import eu.braralix.simplytaxi.controllers.PositionService;

@RunWith(RobolectricTestRunner.class)
public class ShellActivityTest {

    /**
     * The page the shell loads when it gets no home URL or one it rejects; the foreign-host and
     * ftp cases compare against it.
     */
    private static final String HOME = "https://mob.cabline.example/";

    private static WebView webView(ShellActivity activity) {
        return activity.findViewById(R.id.web_view);
    }

    /**
     * Launches with the given URL under HOME_URL_KEY and returns what the WebView actually loaded.
     * An accepted URL comes back unchanged, and a rejected one comes back as HOME.
     */
    private static String homeUrlLoaded(String homeUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShellActivity.class).putExtra(ShellActivity.HOME_URL_KEY, homeUrl);
        return shadowOf(webView(ShellLauncher.launch(intent, true).get())).getLastLoadedUrl();
    }

    @Test
    public void grantedShellLoadsTheSiteWithTheBridgeAndStartsPositionService() throws Exception {
        // A null intent carries no home URL, so the shell falls back to HOME.
        ShellActivity activity = ShellLauncher.launch(null, true).get();
        WebView webView = webView(activity);
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        assertSame(activity, shadowOf(webView).getJavascriptInterface("jsi"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // getNextStartedService takes the service off Robolectric's queue, so it only sees the
        // first service started since launch.
        assertEquals(PositionService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // gpsService is only set some time after the service starts, so this polls for up to 2000
        // ms instead of asserting at once.
        assertTrue(ShellLauncher.waitFor(() -> activity.gpsService != null, 2000));

        // The loader shows while the page loads and hides when it ends.
        View loader = activity.findViewById(R.id.gmv_shell_activity);
        // Right after launch no onPageFinished has arrived yet, so the loader still shows.
        assertEquals(View.VISIBLE, loader.getVisibility());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, HOME);
        assertEquals(View.INVISIBLE, loader.getVisibility());
        // A URL on the app's own host is not overridden; the WebView loads it itself and the
        // loader shows again.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://mob.cabline.example/courses.php"));
        assertEquals(View.VISIBLE, loader.getVisibility());
        // A failed load reloads.
        client.onPageFinished(webView, HOME);
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", HOME);
        // Exactly one reload per received error.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(View.VISIBLE, loader.getVisibility());
    }

    @Test
    public void refusedPermissionsAreExplainedAndAskedAgain() {
        // Leaving before the permissions are granted ends cleanly.
        ShellLauncher.launch(null, false).pause().stop().destroy();

        ShellActivity activity = ShellLauncher.launch(null, false).get();
        ShadowActivity shadow = shadowOf(activity);
        // Six permissions are requested at once, matching the six-entry results array passed back
        // below.
        assertEquals(6, shadow.getLastRequestedPermission().requestedPermissions.length);
        assertNull(shadowOf(webView(activity)).getJavascriptInterface("jsi"));

        // The same all-zero results array is passed here and after the grant below. Only the
        // application's real permission state changes between the two calls, and it alone decides
        // whether the dialog or the bridge follows.
        activity.onRequestPermissionsResult(1337, ShellLauncher.PERMISSIONS, new int[6]);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's work runs as posted main-looper tasks, so the looper is drained before
        // checking for a new request.
        shadowOf(Looper.getMainLooper()).idle();
        // A new request object with the same code 1337 shows the permissions were asked again
        // instead of an old request being reused.
        assertNotSame(first, shadow.getLastRequestedPermission());
        assertEquals(1337, shadow.getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ShellLauncher.PERMISSIONS);
        activity.onRequestPermissionsResult(1337, ShellLauncher.PERMISSIONS, new int[6]);
        assertSame(activity, shadowOf(webView(activity)).getJavascriptInterface("jsi"));
    }

    @Test
    public void onlyAppUrlsAreLoadedFromHomeUrlAndDeepLinks() {
        assertEquals("https://mob.cabline.example/course.php?id=3", homeUrlLoaded("https://mob.cabline.example/course.php?id=3"));
        // Both http and https are accepted, and the host matches without regard to case.
        assertEquals("http://MOB.cabline.example/a", homeUrlLoaded("http://MOB.cabline.example/a"));
        assertEquals(HOME, homeUrlLoaded("https://evil.example/"));
        // The right host with a scheme other than http or https still falls back to HOME.
        assertEquals(HOME, homeUrlLoaded("ftp://mob.cabline.example/"));

        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mob.cabline.example/deep.php"));
        ActivityController<ShellActivity> controller = ShellLauncher.launch(deepLink.setClass(RuntimeEnvironment.getApplication(), ShellActivity.class), true);
        WebView webView = webView(controller.get());
        // The deep link's page is the one loaded.
        assertEquals("https://mob.cabline.example/deep.php", shadowOf(webView).getLastLoadedUrl());
        // newIntent reloads the same WebView with the new deep link instead of creating a new
        // activity.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://mob.cabline.example/new.php")));
        assertEquals("https://mob.cabline.example/new.php", shadowOf(webView).getLastLoadedUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/new.php")));
        // A deep link to a foreign host is ignored, so the last loaded page stays new.php.
        assertEquals("https://mob.cabline.example/new.php", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linksAndBack() {
        ShellActivity activity = ShellLauncher.launch(null, true).get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // geo and tel schemes and an https link to another host are all taken out of the WebView.
        // Each becomes an ACTION_VIEW intent whose data is the unchanged URL.
        for (String url : new String[]{"geo:0,0", "tel:0102030405", "https://other.example/a"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(url, opened.getDataString());
        }
        // After handing these links out the loader is invisible, even though no page finished in
        // this test.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gmv_shell_activity).getVisibility());
        // A scheme that nothing on the phone opens is dropped.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent:nothing"));

        shadowOf(webView).setCanGoBack(true);
        // When the WebView has history, back goes back in the page and the activity keeps running.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        // With no page history left, back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    private static SharedPreferences prefs() {
        // The private preference file read back for countRate and rated after each launch.
        return RuntimeEnvironment.getApplication().getSharedPreferences("SimplyTaxi", Context.MODE_PRIVATE);
    }

    private static AlertDialog ratingDialogAfterLaunches(int count, boolean rated) {
        // commit writes synchronously, so the seeded values are in place before the activity reads
        // them at launch.
        prefs().edit().putInt("countRate", count).putBoolean("rated", rated).commit();
        // Clearing the shadow's dialogs first means a null result can only mean this launch showed
        // no prompt.
        ShadowAlertDialog.reset();
        ShellLauncher.launch(null, true);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void ratingPromptFromTwentyLaunchesUntilRated() {
        assertNull(ratingDialogAfterLaunches(0, false));
        // A stored 0 becomes 1, so each launch adds one to countRate.
        assertEquals(1, prefs().getInt("countRate", -1));
        // A stored count of 19 gives no prompt, while 20 and 30 do. Once rated is true, even 25
        // gives none.
        assertNull(ratingDialogAfterLaunches(19, false));
        assertNull(ratingDialogAfterLaunches(25, true));

        ratingDialogAfterLaunches(20, false).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button restarts the count from 0 without marking the app rated, so the
        // prompt can come back later.
        assertEquals(0, prefs().getInt("countRate", -1));
        assertFalse(prefs().getBoolean("rated", false));

        ratingDialogAfterLaunches(20, false).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean("rated", false));

        AlertDialog dialog = ratingDialogAfterLaunches(30, false);
        // The positive button marks the app rated and opens the market: URI for this package.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean("rated", false));
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=eu.braralix.simplytaxi", store.getDataString());
    }

    @Test
    public void ratingFallsBackToTheWebStorePage() {
        // With checkActivities on and a resolver registered only for the play.google.com web URL,
        // the market: intent cannot start. Only the web page can open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=eu.braralix.simplytaxi"));
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser.example";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);

        ratingDialogAfterLaunches(20, false).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(web.getDataString(), opened.getDataString());
    }
}
