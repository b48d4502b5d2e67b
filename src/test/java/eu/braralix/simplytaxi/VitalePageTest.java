/*
 * Calls readVitaleCard three times through the page's jsi object and checks how the page learns
 * the outcome. With Bluetooth off, and with it on but no bonded device, the page gets
 * cancelVitaleCard() and an alert says why. With a bonded reader, the page gets setVitaleCard with
 * an HTML-encoded error, and no cache file is written. Before each later call the WebView is set
 * to about:blank, so the last loaded URL shows only what that call loaded.
 */
package eu.braralix.simplytaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;

import eu.braralix.simplytaxi.activities.ShellActivity;

@RunWith(RobolectricTestRunner.class)
public class VitalePageTest {

    @Test
    public void readVitaleCardEndsInCancelOrInTheRefusedReaderList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before launch, so any player created gets a 100 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShellActivity shell = ShellLauncher.launch(null, true).get();
        WebView web = shell.findViewById(R.id.web_view);
        ShellActivity bridge = (ShellActivity) shadowOf(web).getJavascriptInterface("jsi");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        shadowOf(adapter).setEnabled(false);
        // No looper idle comes between the call and the assertions, so this outcome is complete
        // when the call returns.
        bridge.readVitaleCard();
        assertEquals("javascript:cancelVitaleCard()", shadowOf(web).getLastLoadedUrl());
        assertEquals("Vous devez activer votre Bluetooth.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        web.loadUrl("about:blank");
        shadowOf(adapter).setEnabled(true);
        bridge.readVitaleCard();
        assertEquals("javascript:cancelVitaleCard()", shadowOf(web).getLastLoadedUrl());
        assertEquals("Vous devez associer le lecteur de carte vitale \u00e0 votre t\u00e9l\u00e9phone.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // A paired reader: the reader list is asked of the licence server, which does not answer here
        web.loadUrl("about:blank");
        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(reader).setName("READER-0042");
        // The answer for a bonded reader comes later, so the loop below idles the looper for up to
        // 10 s until a URL other than about:blank arrives.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(reader)));
        bridge.readVitaleCard();
        for (long end = System.currentTimeMillis() + 10000; shadowOf(web).getLastLoadedUrl().equals("about:blank")
                && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        String error = "<CardData><error code='1001'>Aucun lecteur n'a pu etre r\u00e9cup\u00e9r\u00e9</error></CardData>";
        // The error XML is expected escaped by htmlEncode, so its quotes and angle brackets cannot
        // break the single-quoted JavaScript argument.
        assertEquals("javascript:setVitaleCard('" + TextUtils.htmlEncode(error) + "')", shadowOf(web).getLastLoadedUrl());
        // No reader list was obtained, so no cache file may exist.
        assertFalse(new File(app.getFilesDir(), "smartvitale.cache").exists());
    }
}
