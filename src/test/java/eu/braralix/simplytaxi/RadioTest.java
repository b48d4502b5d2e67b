/*
 * Drives the app's push-to-talk radio through the object the page calls as jsi, with a relay
 * started per test and RadioMember clients on the other side. setUp clears the activities' static
 * mic and speaker flags, feeds the shadow microphone a fixed sample, collects what the shadow
 * speaker plays, then launches ShellActivity with permissions granted. The page's reactions arrive
 * as javascript: URLs loaded into the WebView: until() runs the main looper one task at a time and
 * timestamps each one, and at() looks up when a call last came. The relay's maps show what the
 * server saw.
 */
package eu.braralix.simplytaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import eu.braralix.simplytaxi.activities.ShellActivity;
import standins.RadioMember;
import standins.RadioRelay;

/** J6: push-to-talk radio, through the bridge as the page calls it, against the stand-in relay. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    /**
     * Loaded before each looper task, so a different last-loaded URL afterwards shows that task
     * made a call; it also blanks the WebView before a direct bridge call.
     */
    private static final String MARK = "about:blank";
    /** The microphone's sample, 1234, 16-bit little-endian. */
    private static final byte[] MIC = {(byte) 0xD2, 0x04};

    /**
     * Page calls in arrival order, with their wall-clock times at the same index in callTimes.
     */
    private final List<String> calls = new ArrayList<>();
    private final List<Long> callTimes = new ArrayList<>();
    /**
     * A copy-on-write list, so bytes() and peak() can iterate it while the audio listener keeps
     * adding to it.
     */
    private final List<byte[]> played = new CopyOnWriteArrayList<>();
    private RadioRelay relay;
    private WebView webView;
    private ShellActivity jsi;

    @Before
    public void setUp() throws Exception {
        relay = RadioRelay.start();
        // Static state of the activities of earlier tests.
        ShellActivity.speakerIsStarted = false;
        ShellActivity.micIsStarted = false;
        // Each read fills the whole request with the MIC bytes in turn, starting at MIC[0], so an
        // even-length read gives only the sample 1234; returning size reports a full read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = MIC[i % 2];
                }
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        webView = ShellLauncher.launch(null, true).get().findViewById(R.id.web_view);
        jsi = (ShellActivity) shadowOf(webView).getJavascriptInterface("jsi");
    }

    @Test
    public void aSecondMemberOfTheGroupIsCountedAndHearsTheAppTalk() throws Exception {
        // Talking before the radio is set up fails, and push-to-talk still works afterwards.
        jsi.startTalking();
        jsi.stopTalking();
        // The stop must still take effect when no group was set.
        assertTrue(until(() -> !ShellActivity.micIsStarted));
        String group = group();
        jsi.setGroupIdInit(group);
        // The relay maps each socket address to its group; the page gets the count once this
        // socket has authenticated.
        assertTrue(until(() -> relay.groups.containsValue(group) && at("connectedUser('1 utilisateur(s) connecté(s)')") > 0));
        RadioMember member = RadioMember.join(group);
        assertTrue(until(() -> member.count == 2 && at("connectedUser('2 utilisateur(s) connecté(s)')") > 0));

        jsi.startTalking();
        assertTrue(until(() -> member.heardBytes.get() >= 3200 && talking(group)));
        // sample() decodes the first two bytes little-endian: 0x04 << 8 | 0xD2 = 1234, the
        // microphone's sample.
        assertEquals(1234, sample(member.lastHeard, 0));
        jsi.stopTalking();
        assertTrue(until(() -> !talking(group)));
        member.leave();
    }

    @Test
    public void incomingAudioLocksTheMicUntil250msAfterAndIsPlayedWithTheSpeakerAtTheVolume() throws Exception {
        RadioMember member = joinWithMember(group());
        // The member talks for 300 ms, and end marks when its thread finished.
        Thread talk = member.talk(300);
        assertTrue(until(() -> !talk.isAlive()));
        long end = System.currentTimeMillis();
        assertTrue(until(() -> at("enableMicro()") > 0));
        // disableMicro must come while audio was still arriving, at least 150 ms before the end.
        assertTrue(at("disableMicro()") > 0 && at("disableMicro()") < end - 150);
        long locked = at("enableMicro()") - end;
        // For example, an end at t and enableMicro at t + 260 gives locked = 260, which passes;
        // under 150 or from 800 up fails.
        assertTrue("mic locked " + locked + " ms after the end", locked >= 150 && locked < 800);
        assertEquals(0, played.size());

        // With the speaker on at volume 50, the second talk must be played in full, and its
        // loudest sample must lie within 2% of AMPLITUDE of half AMPLITUDE.
        jsi.enableSpeaker();
        jsi.adjustVolume(50);
        Thread louder = member.talk(300);
        assertTrue(until(() -> bytes() == 15 * 320));
        assertEquals(RadioMember.AMPLITUDE / 2.0, peak(), RadioMember.AMPLITUDE * 0.02);
        member.leave();
    }

    @Test
    public void theButtonResetsWhenNotTalkingAndAMoveOffItStopsTalking() throws Exception {
        String group = group();
        RadioMember member = joinWithMember(group);
        jsi.checkSendingAudio();
        assertEquals("javascript:resetMicroButton()", shadowOf(webView).getLastLoadedUrl());

        jsi.startTalking();
        assertTrue(until(() -> member.heardBytes.get() > 0 && talking(group)));
        // Blanking first lets the next assertion show that checkSendingAudio loads nothing while
        // talking.
        webView.loadUrl(MARK);
        jsi.checkSendingAudio();
        assertEquals(MARK, shadowOf(webView).getLastLoadedUrl());

        long now = SystemClock.uptimeMillis();
        // A press at y 100, then a move to y 300 on the WebView itself, must stop talking.
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
        assertTrue(until(() -> !talking(group)));
        long heard = member.heardBytes.get();
        // A false condition turns until into a 300 ms pause that still runs the looper; the
        // member's byte count must not grow over it.
        until(() -> false, 300);
        assertEquals(heard, member.heardBytes.get());
        member.leave();
    }

    @Test
    public void offlineDisablesTheControllerAndPlaysTheNoRadioSound() throws Exception {
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Each media source gets a 100 ms duration and no preparation delay, and each created
        // player is kept so its state can be checked.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        jsi.setGroupIdInit(group());
        // With no active network, joining a group must disable the controller, never enable it,
        // and start at least one player.
        assertTrue(until(() -> at("disableController()") > 0));
        assertEquals(-1, at("enableController()"));
        assertTrue(players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
    }

    @Test
    public void resetAppReopensTheSocketAndSetGroupIdAuthenticatesAgain() throws Exception {
        String first = group();
        String second = group();
        jsi.setGroupIdInit(first);
        assertTrue(until(() -> relay.groups.containsValue(first)));
        SocketAddress before = member(first);
        RadioMember other = RadioMember.join(second);
        assertTrue(until(() -> other.count == 1));

        jsi.resetApp(first);
        jsi.setGroupId(second);
        assertTrue(until(() -> other.count == 2 && at("connectedUser('2 utilisateur(s) connecté(s)')") > 0));
        // The old socket stays in the first group at the relay: a new one authenticated in the second.
        assertEquals(first, relay.groups.get(before));
        other.leave();
    }

    private RadioMember joinWithMember(String group) throws Exception {
        jsi.setGroupIdInit(group);
        RadioMember member = RadioMember.join(group);
        assertTrue(until(() -> member.count == 2 && at("connectedUser('2 utilisateur(s) connecté(s)')") > 0));
        return member;
    }

    private static String group() {
        // nanoTime differs between calls, so each test and each call in it gets its own group at
        // the relay.
        return "G" + System.nanoTime();
    }

    private SocketAddress member(String group) {
        // get() throws NoSuchElementException when no socket is mapped to group.
        return relay.groups.entrySet().stream().filter(e -> e.getValue().equals(group)).findFirst().get().getKey();
    }

    private boolean talking(String group) {
        return relay.talking.stream().anyMatch(a -> group.equals(relay.groups.get(a)));
    }

    /** When the page last got the call, -1 if never. */
    private long at(String call) {
        int i = calls.lastIndexOf("javascript:" + call);
        return i < 0 ? -1 : callTimes.get(i);
    }

    private boolean until(BooleanSupplier condition) throws InterruptedException {
        return until(condition, 8000);
    }

    /** Runs the app's threads and its main looper, task by task to keep each call the page gets, until the condition holds. */
    private boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The condition is checked before each round, with 10 ms sleeps between rounds so the
        // app's threads advance; the final check is returned, so the result is false after the
        // timeout.
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            while (!looper.isIdle()) {
                // Only one task runs between the marker load and the check, so a URL is tied to
                // the task that loaded it; if a task loads two, only the last is kept.
                webView.loadUrl(MARK);
                looper.runOneTask();
                if (!MARK.equals(shadowOf(webView).getLastLoadedUrl())) {
                    calls.add(shadowOf(webView).getLastLoadedUrl());
                    callTimes.add(System.currentTimeMillis());
                }
            }
        }
        return condition.getAsBoolean();
    }

    private int bytes() {
        return played.stream().mapToInt(b -> b.length).sum();
    }

    /** The loudest sample played. */
    private int peak() {
        int peak = 0;
        for (byte[] data : played) {
            // The i + 1 < length bound skips an odd trailing byte.
            for (int i = 0; i + 1 < data.length; i += 2) {
                peak = Math.max(peak, Math.abs(sample(data, i)));
            }
        }
        return peak;
    }

    private static int sample(byte[] data, int i) {
        // The high byte keeps its sign through the shift, the low byte is masked to 0 to 255, and
        // the short cast keeps 16 bits, e.g. {0x00, 0xFF} gives -256.
        return (short) ((data[i + 1] << 8) | (data[i] & 0xFF));
    }
}
