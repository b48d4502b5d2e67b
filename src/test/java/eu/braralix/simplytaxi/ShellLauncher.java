/*
 * Launches ShellActivity under Robolectric: a newly created PositionService is registered as the
 * answer to bindService for its component, the six permissions in PERMISSIONS are all granted or
 * all denied, and the activity goes through setup() before the main looper is drained. waitFor()
 * polls a condition while idling the main looper, for tests that wait on the app's background
 * work.
 */
package eu.braralix.simplytaxi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import eu.braralix.simplytaxi.activities.ShellActivity;
import eu.braralix.simplytaxi.controllers.PositionService;

/**
 * Opens ShellActivity as the system would: PositionService bound to whoever asks, the six
 * permissions granted or not.
 */
public final class ShellLauncher {

    public static final String[] PERMISSIONS = {Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION};

    private ShellLauncher() {
    }

    /**
     * Each call creates a new service and registers its binder, so a later bind receives that
     * instance; onBind gets no intent.
     */
    public static PositionService bindPositionService() {
        Application app = RuntimeEnvironment.getApplication();
        PositionService service = Robolectric.buildService(PositionService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PositionService.class), service.onBind(null));
        return service;
    }

    public static ActivityController<ShellActivity> launch(Intent intent, boolean granted) {
        // Registered before the activity is built, so a bind made while it starts finds the
        // service.
        bindPositionService();
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        }
        // Without an intent, an explicit one for ShellActivity is used; setup() creates, starts
        // and resumes the activity and makes it visible.
        ActivityController<ShellActivity> controller = Robolectric.buildActivity(ShellActivity.class,
                intent != null ? intent : new Intent(RuntimeEnvironment.getApplication(), ShellActivity.class)).setup();
        // Runs what setup posted to the main looper before the controller is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The whole queue is idled before each check, with 10 ms sleeps between checks; after the
        // deadline the condition is checked once more.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }
}
