/*
 * Fetches the position update frequency from the server and stores it through Dao. When the
 * request fails, it stores DEFAULT_FREQUENCY (30) instead, so a value is written either way.
 */
package eu.braralix.simplytaxi.requests;

import android.content.Context;

import eu.braralix.simplytaxi.dao.Dao;
import eu.braralix.simplytaxi.holders.PositionUpdateFrequency;
import eu.braralix.simplytaxi.x_base.BaseRequest;

public class PositionFrequencyRequest extends BaseRequest<PositionUpdateFrequency> {

    public static final int DEFAULT_FREQUENCY = 30;

    public PositionFrequencyRequest(final Context context) {
        super(context, "webservice/update_frequency.json", new Callback<PositionUpdateFrequency>() {
            @Override
            public void onResponse(PositionUpdateFrequency response) {
                new Dao(context).writePositionUpdateFrequency(response.getPosition_update_frequency());
            }

            @Override
            public void onError(Context context, Exception exception) {
                // On any error the stored value is reset to 30, overwriting an earlier server
                // value.
                new Dao(context).writePositionUpdateFrequency(DEFAULT_FREQUENCY);
            }
        });
    }
}
