/*
 * Holds the position update frequency parsed from the server response.
 */
package eu.braralix.simplytaxi.holders;

public class PositionUpdateFrequency {

    private int position_update_frequency;

    public int getPosition_update_frequency() {
        return position_update_frequency;
    }
}
