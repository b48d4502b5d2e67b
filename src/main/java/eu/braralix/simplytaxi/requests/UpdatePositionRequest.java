/*
 * Reports a taxi's position in two ways. The constructor first builds an HTTP request that posts
 * the id, latitude and longitude, then sends a JSON datagram over UDP with the same coordinates
 * and a hash from AeSimpleSHA1.SHA1. The UDP step reads the static fields ShellActivity.taxi_id,
 * api_key and api_url, and it is skipped if any of them is empty. The HTTP reply maps to success
 * only when it is exactly "OK".
 */
package eu.braralix.simplytaxi.requests;

import android.content.Context;
import android.util.Log;

import eu.braralix.simplytaxi.activities.ShellActivity;
import eu.braralix.simplytaxi.x_base.AeSimpleSHA1;
import eu.braralix.simplytaxi.x_base.BaseRequest;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UpdatePositionRequest extends BaseRequest<String> {

    public UpdatePositionRequest(final Context context, int taxiId, double latitude, double longitude, final Callback<Void> callback) {
        // Coordinates are sent in Java's default double-to-string form, e.g. 48.85 becomes
        // "48.85".
        super(context, "webservice/update_pos.php", new String[]{"id", "lat", "long"}, new String[]{taxiId + "", latitude + "", longitude + ""},
                new Callback<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("UPR", "onResponse() returned: " + response);
                        // A null callback drops the result, and any body other than "OK" becomes
                        // an error.
                        if (callback != null)
                            if ("OK".equals(response))
                                callback.onResponse(null);
                            else
                                callback.onError(context, new Exception());
                    }

                    @Override
                    public void onError(Context context, Exception exception) {
                        if (callback != null)
                            callback.onError(context, exception);
                    }
                });
        Log.e("UPR", "UpdatePositionRequest() called with: " + "context = [" + context + "], userId = [" + taxiId + "], latitude = [" + latitude + "], longitude = [" + longitude + "], callback = [" + callback + "]");
        // Also report the position over UDP as a signed JSON payload
        if(!"".equals(ShellActivity.taxi_id) && !"".equals(ShellActivity.api_key) && !"".equals(ShellActivity.api_url)) {
            // Reached only when all three ShellActivity fields are non-empty. Try-with-resources
            // closes the socket whether or not the send succeeds.
            try (DatagramSocket clientSocket = new DatagramSocket()) {
                // Seconds, not milliseconds: 12345678 ms divided by 1000L truncates to "12345".
                String timestamp = System.currentTimeMillis() / 1000L + "";
                // The hash input concatenates the timestamp, "simplytaxi", the taxi id, latitude,
                // longitude and "phone02", then api_key. "phone02" is the JSON's device "phone",
                // status "0" and version "2" run together, so these fields repeat the same pieces.
                String json = "{ \"timestamp\":\"" + timestamp + "\", \"operator\":\"simplytaxi\", \"taxi\":\"" + ShellActivity.taxi_id + "\", \"lat\":\"" + latitude + "\", \"lon\":\"" + longitude + "\", \"device\":\"phone\", \"status\":\"0\", \"version\":\"2\", \"hash\": \"" + AeSimpleSHA1.SHA1(timestamp + "simplytaxi" + ShellActivity.taxi_id + latitude + longitude + "phone02" + ShellActivity.api_key) + "\" }";
                // The setting simplytaxi.position.host replaces the given address.
                InetAddress address = InetAddress.getByName(System.getProperty("simplytaxi.position.host", "203.0.113.15"));
                Log.d("LE.TAXI UDP", "inet ok");
                // getBytes() encodes with the platform default charset.
                byte[] sendData = json.getBytes();
                // Sent to port 80 on the resolved host. UDP gives no delivery confirmation, so
                // success here only means the packet left the socket.
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, address, 80);
                clientSocket.send(sendPacket);
                Log.d("LE.TAXI UDP", "packet envoye");
            } catch (Exception e) {
                Log.d("LE.TAXI UDP", "impossible d'envoyer le packet: ", e);
            }
        }
    }
}
