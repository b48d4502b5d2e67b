/*
 * Runs a short usage example of BaseRequest and BaseAdapter end to end under Robolectric. A list
 * shows two fixed rows, a GET request fetches an update frequency from ApiServer, and its callback
 * appends a third row built from the parsed value. The test idles the main looper until the
 * adapter has three rows, then renders each row and compares their titles.
 */
package eu.braralix.simplytaxi.x_base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import eu.braralix.simplytaxi.R;
import standins.ApiServer;

/** The README's example of the library, as written there, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExampleTest {

    // ---- README example
    /** The answer of update_frequency.json, parsed by Gson. */
    public static class Frequency {
        /**
         * Gson fills this by field name, so it must match the JSON key.
         */
        int position_update_frequency;
    }

    /** GET https://api.service.example/webservice/update_frequency.json */
    public static class FrequencyRequest extends BaseRequest<Frequency> {
        public FrequencyRequest(Context context, Callback<Frequency> callback) {
            super(context, "webservice/update_frequency.json", callback);
        }
    }

    /** One row of R.layout.info_window per driver, filled through its ViewHolder. */
    public static class DriverAdapter extends BaseAdapter<String> {
        public DriverAdapter(Context context, ArrayList<String> drivers) {
            super(context, R.layout.info_window, drivers);
        }

        @Override
        protected void setData(ViewHolder viewHolder, String driver, int position) {
            // Called for each row with its item; the holder returns the row's views by id.
            viewHolder.getTextView(R.id.info_title).setText(driver);
        }
    }

    static void showDrivers(Activity activity, ListView listView) {
        // Copied into an ArrayList because the callback later adds to the adapter, and
        // Arrays.asList alone is fixed-size.
        final DriverAdapter adapter = new DriverAdapter(activity, new ArrayList<>(Arrays.asList("Ann", "Bob")));
        listView.setAdapter(adapter);
        new FrequencyRequest(activity, new BaseRequest.Callback<Frequency>() {
            @Override
            public void onResponse(Frequency frequency) {
                // Runs once the request answers; adding to the adapter gives the list its third
                // row.
                adapter.add("Positions every " + frequency.position_update_frequency + " s");
            }
        }).run();
    }
    // ---- end of the README example

    @Test
    public void readmeExampleRuns() throws Exception {
        // The server answers the frequency request with 15, which the last row must show.
        ApiServer.start().frequency = "15";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView listView = new ListView(activity);
        activity.setContentView(listView);
        showDrivers(activity, listView);
        // Waits up to 5 s, idling the main looper so that work posted to it, such as the callback,
        // can run.
        long deadline = System.currentTimeMillis() + 5000;
        while (listView.getAdapter().getCount() < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        StringBuilder rows = new StringBuilder();
        // A null convertView makes getView build a fresh row, filled by setData.
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            rows.append(((TextView) listView.getAdapter().getView(i, null, listView).findViewById(R.id.info_title)).getText()).append('|');
        }
        // The two fixed rows come first, then the row added by the callback.
        assertEquals("Ann|Bob|Positions every 15 s|", rows.toString());
    }
}
