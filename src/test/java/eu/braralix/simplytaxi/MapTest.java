/*
 * Drives the map screen against MapServer: each test registers a group's JSON, opens MapActivity
 * for it, waits on real threads until the progress dialog closes, then inspects the map's circles,
 * markers, camera and buttons. Images are told apart by colour, since the group's images entry
 * gives each image name its own colour and the helpers read bitmap pixels back. The map field is
 * only filled by the getMapAsync callback, so each test requests it before reading markers. The
 * last test checks the spherical interpolator on its own.
 */
package eu.braralix.simplytaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import eu.braralix.simplytaxi.activities.MapActivity;
import eu.braralix.simplytaxi.activities.ShellActivity;
import eu.braralix.simplytaxi.controllers.InfoWindowData;
import eu.braralix.simplytaxi.controllers.LatLngInterpolator;
import eu.braralix.simplytaxi.dao.Dao;
import standins.MapServer;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    private static final String IMG = "https://api.fleet-tracker.example/img/";
    /**
     * One colour per image of the group JSON, so a pixel read back names the image drawn; they
     * only need to differ from one another.
     */
    private static final int LOCATE = 0x1E88E5, RESET = 0x757575, STATION = 0xFDD835, DEFAULT = 0xBDBDBD,
            FREE = 0x43A047, BUSY = 0xE53935, OTHER = 0x8E24AA, PHOTO5 = 0x6D4C41;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the getMapAsync callback and read by marker(), so it stays null until a test has
     * asked for the map.
     */
    private GoogleMap map;

    /** A group whose settings are those of every test group, with these stations and drivers. */
    private static String group(String id, String stations, String drivers) {
        // Arguments 1 and 2 build the per-group prefix for photos and status markers, 3 and 4 are
        // inserted raw into the JSON arrays, so they must be comma-separated objects or empty, and
        // 5 to 12 become six-digit hex colours. The status with id autre is the one an unknown
        // status falls back to in the second test.
        return String.format("""
                {"settings": {"DriverImgPrefix": "%1$s%2$s/", "LocateMeIcon": "l.png", "ResetImg": "r.png", "StationMarker": "s.png",
                  "DefaultDriverImg": "d.png", "DriversRefresh": 1, "status": [
                  {"id": "1", "label": "Libre", "marker": "%1$s%2$s/m1.png"}, {"id": "2", "label": "En course", "marker": "%1$s%2$s/m2.png"},
                  {"id": "autre", "label": "Autre", "marker": "%1$s%2$s/ma.png"}]},
                 "stations": [%3$s], "drivers": [%4$s],
                 "images": {"l.png": "%5$06X", "r.png": "%6$06X", "s.png": "%7$06X", "d.png": "%8$06X", "m1.png": "%9$06X",
                  "m2.png": "%10$06X", "ma.png": "%11$06X", "p5.png": "%12$06X"}}""",
                IMG, id, stations, drivers, LOCATE, RESET, STATION, DEFAULT, FREE, BUSY, OTHER, PHOTO5);
    }

    private static String driver(int id, String name, String status, double lat, double lon, String photo) {
        // The id is reused through %1$d as the minute of the timestamp and the last character of
        // phone, plate and user, so driver 5 gets plate AA-005-AA; an id above 9 would give a
        // three-digit minute.
        return String.format("{\"driver_id\": \"%d\", \"firstname\": \"%s\", \"lastname\": \"Roy\", \"status\": \"%s\", \"latitude\": \"%s\","
                        + " \"longitude\": \"%s\", \"timestamp\": \"2024-05-14 09:0%1$d:00\", \"photo\": \"%s\", \"phone\": \"060000000%1$d\","
                        + " \"car\": \"Clio\", \"reg\": \"AA-00%1$d-AA\", \"user\": \"T%1$d\"}", id, name, status, lat, lon, photo);
    }

    @Test
    public void showMapDrawsGroupAndFollowsMoves() throws Exception {
        MapServer server = MapServer.start();
        server.putGroup("42", group("42", "{\"name\": \"Gare\", \"latitude\": \"45.76\", \"longitude\": \"4.86\", \"station_radius\": \"300\"}",
                driver(5, "Ana", "1", 45.70, 4.80, "p5.png") + "," + driver(6, "Bea", "2", 45.80, 4.90, "")));
        // Storing user id 6 makes the second driver the one the locate button centres on further
        // down.
        new Dao(app).writeUserId(6);
        ShellLauncher.bindPositionService();
        ShellActivity shell = Robolectric.buildActivity(ShellActivity.class).create().get();
        shell.showMap("42");
        // The activity is built from the intent the shell started, so the group id reaches it
        // exactly as in the app.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, shadowOf(shell).getNextStartedActivity()).create();
        MapActivity activity = controller.get();
        // The dialog already shows after create, before any data arrives; keeping the reference
        // matters because a later dialog would become the latest one.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        controller.start().resume().visible();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapId)).getMapAsync(m -> map = m);
        // Loading runs on real threads, so waitFor polls in real time until the dialog is
        // dismissed.
        waitFor(() -> !progress.isShowing());

        CircleOptions circle = map.getCircles().get(0);
        assertEquals(List.of(new LatLng(45.76, 4.86), 300.0), List.of(circle.getCenter(), circle.getRadius()));
        Marker station = marker("Gare"), ana = marker("Ana Roy"), bea = marker("Bea Roy");
        assertEquals(List.of(circle.getCenter(), STATION), List.of(station.getPosition(), color(station.getIcon().getBitmap())));
        assertEquals(List.of("Libre", "En course"), List.of(ana.getSnippet(), bea.getSnippet()));
        // The icon is map_pin: the "user" text above the status marker image.
        Bitmap pin = ana.getIcon().getBitmap();
        // Width exactly 32 with a greater height fits the extra row above the marker image;
        // finding FREE anywhere proves the status 1 marker was used.
        assertTrue(pin.getWidth() == 32 && pin.getHeight() > 32 && has(pin, FREE));
        assertEquals(List.of(LOCATE, RESET), List.of(shown(activity.findViewById(R.id.button1)), shown(activity.findViewById(R.id.button2))));

        // The info window shows the default image until the photo is loaded.
        View window = map.getInfoWindowAdapter().getInfoContents(ana);
        assertEquals("Ana Roy|Libre|2024-05-14 09:05:00|0600000005|Clio|AA-005-AA", texts(window, R.id.info_title, R.id.info_snippet,
                R.id.info_time, R.id.info_phone, R.id.info_car, R.id.info_plate));
        assertEquals(DEFAULT, shown(window.findViewById(R.id.info_photo)));
        // The next check reuses the view obtained before loading, so it passes only if that same
        // view is updated once the tag reports the photo loaded.
        waitFor(() -> ((InfoWindowData) ana.getTag()).isImageLoaded());
        assertEquals(PHOTO5, shown(window.findViewById(R.id.info_photo)));

        activity.findViewById(R.id.button1).performClick();
        // Zoom 10 around driver 6, the user id stored earlier.
        assertEquals(List.of(bea.getPosition(), 10.0f), List.of(map.getCameraPosition().target, map.getCameraPosition().zoom));
        activity.findViewById(R.id.button2).performClick();
        // The bounds run from one driver to the other; the station lies inside them.
        LatLngBounds bounds = map.getLastCameraUpdate().getBounds();
        assertEquals(List.of(new LatLng(45.70, 4.80), new LatLng(45.80, 4.90)), List.of(bounds.southwest, bounds.northeast));

        map.getOnInfoWindowClickListener().onInfoWindowClick(ana);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(List.of(Intent.ACTION_DIAL, "tel:0600000005"), List.of(dial.getAction(), dial.getDataString()));

        // After a refresh the moved driver glides there: it is seen on the way, then at the end.
        LatLng target = new LatLng(45.75, 4.85);
        assertTrue(server.moveDriver("42", "5", target.latitude, target.longitude));
        waitFor(() -> !ana.getPosition().equals(new LatLng(45.70, 4.80)));
        // Waiting only until the marker leaves its start and then finding it short of the target
        // shows the move is animated rather than a jump.
        assertNotEquals(target, ana.getPosition());
        waitFor(() -> ana.getPosition().equals(target));
        assertNotEquals("2024-05-14 09:05:00", ((InfoWindowData) ana.getTag()).getActualisation());

        // Closing the map ends the refresh once its current cycle is over.
        controller.pause().stop().destroy();
        // The first pass lets a cycle already underway finish and be counted; during the second,
        // longer pass the count must not grow.
        pass(1500);
        long requests = server.requests.stream().filter("drivers 42"::equals).count();
        pass(2500);
        assertEquals(requests, server.requests.stream().filter("drivers 42"::equals).count());
    }

    @Test
    public void unknownStatusFallsBackMalformedStationSkippedNoPhotoKeepsDefault() throws Exception {
        // The first station's latitude is not a number, and driver 7's status 9 has no entry in
        // the status list.
        MapServer.start().putGroup("43", group("43", "{\"name\": \"Bad\", \"latitude\": \"north\", \"longitude\": \"4.9\", \"station_radius\": \"100\"},"
                        + "{\"name\": \"Port\", \"latitude\": \"45.74\", \"longitude\": \"4.82\", \"station_radius\": \"200\"}",
                driver(7, "Cem", "9", 45.72, 4.81, "")));
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class,
                new Intent(app, MapActivity.class).putExtra("groupId", "43")).setup();
        ((SupportMapFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.mapId)).getMapAsync(m -> map = m);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // Only the well-formed station yields a circle, radius 200; the malformed one is dropped
        // without stopping the load.
        assertEquals(1, map.getCircles().size());
        assertEquals(200.0, map.getCircles().get(0).getRadius(), 0);
        assertNull(marker("Bad"));
        Marker cem = marker("Cem Roy");
        assertEquals("Autre", cem.getSnippet());
        assertTrue(has(cem.getIcon().getBitmap(), OTHER));
        InfoWindowData info = (InfoWindowData) cem.getTag();
        // An empty photo leaves an empty image URL, and the info image stays the default driver
        // image.
        assertEquals("", info.getImageUrl());
        assertEquals(DEFAULT, color(info.getImage()));
        controller.pause().stop().destroy();
    }

    @Test
    public void theDialogGoesWithNoDriverAFailedLoadOrAnEarlyClose() throws Exception {
        MapServer.start().putGroup("44", group("44", "", ""));
        // Group 44 has neither stations nor drivers and group none is never registered, so its
        // load fails; either way the dialog must close and the reset button must still work with
        // nothing to fit.
        for (String group : new String[]{"44", "none"}) {
            ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class,
                    new Intent(app, MapActivity.class).putExtra("groupId", group)).setup();
            Dialog progress = ShadowDialog.getLatestDialog();
            waitFor(() -> !progress.isShowing());
            controller.get().findViewById(R.id.button2).performClick();
            controller.pause().stop().destroy();
        }
        // Destroyed before its load can finish, this activity must not leave its dialog showing.
        Robolectric.buildActivity(MapActivity.class, new Intent(app, MapActivity.class).putExtra("groupId", "44")).setup().pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sphericalInterpolationFollowsTheGreatCircle() {
        LatLngInterpolator spherical = new LatLngInterpolator.Spherical();
        LatLng a = new LatLng(45, 0), b = new LatLng(45, 90);
        assertEquals(a, spherical.interpolate(0, a, b));
        LatLng end = spherical.interpolate(1, a, b);
        assertEquals(45, end.latitude, 1e-9);
        assertEquals(90, end.longitude, 1e-9);
        // Halfway the great circle is nearer the pole than the parallel: atan(sqrt 2) degrees.
        LatLng middle = spherical.interpolate(0.5f, a, b);
        // Worked: the unit vectors of (45, 0) and (45, 90) are (0.707, 0, 0.707) and (0, 0.707,
        // 0.707); their midpoint (0.354, 0.354, 0.707) has horizontal length 0.5, so its latitude
        // is atan(0.707 / 0.5) = atan(sqrt 2), about 54.74 degrees.
        assertEquals(Math.toDegrees(Math.atan(Math.sqrt(2))), middle.latitude, 1e-6);
        // Longitude 45 follows from the symmetry of the two points; the next check takes abs
        // because the midpoint of 170 and -170 may come out as 180 or -180, the same meridian.
        assertEquals(45, middle.longitude, 1e-6);
        // Across the 180th meridian it takes the short way.
        assertEquals(180, Math.abs(spherical.interpolate(0.5f, new LatLng(0, 170), new LatLng(0, -170)).longitude), 1e-6);
    }

    /**
     * Returns the first marker with that exact title, or null, which the malformed-station test
     * relies on.
     */
    private Marker marker(String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    private static int color(Bitmap bitmap) {
        // Reads only the centre pixel with alpha masked off, so it suits solid images; a 32 by 32
        // bitmap is read at (16, 16).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xFFFFFF;
    }

    /** The colour of an ImageView's bitmap. */
    private static int shown(View image) {
        return color(((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap());
    }

    /**
     * Scans every pixel and stops at the first match; used for pins, whose centre may not be the
     * marker image.
     */
    private static boolean has(Bitmap bitmap, int color) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if ((bitmap.getPixel(x, y) & 0xFFFFFF) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String texts(View view, int... ids) {
        // No separator goes before the first text, so three ids give a|b|c.
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            s.append(s.length() > 0 ? "|" : "").append(((TextView) view.findViewById(id)).getText());
        }
        return s.toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails with timed out once 10 real seconds pass without the condition; each pass(10)
        // between checks advances the main looper so posted work and animations progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertFalse("timed out", System.currentTimeMillis() > deadline);
            pass(10);
        }
    }

    /** Lets the app's threads run for real time, the main looper's clock going 5 times faster. */
    private static void pass(long millis) throws InterruptedException {
        // The do-while runs at least once, so even pass(10) advances the looper by a full 50 ms.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }
}
