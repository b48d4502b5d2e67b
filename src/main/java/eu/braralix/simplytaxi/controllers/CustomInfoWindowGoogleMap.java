package eu.braralix.simplytaxi.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import eu.braralix.simplytaxi.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Info window of the map's markers: title and snippet, and for a driver (an InfoWindowData tag)
 * the photo, last update time, phone, car and plate. It fills the default frame.
 */
public class CustomInfoWindowGoogleMap implements GoogleMap.InfoWindowAdapter {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CustomInfoWindowGoogleMap(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // null keeps the default frame around getInfoContents.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View view = LayoutInflater.from(context).inflate(R.layout.info_window, null);
        ((TextView) view.findViewById(R.id.info_title)).setText(marker.getTitle());
        ((TextView) view.findViewById(R.id.info_snippet)).setText(marker.getSnippet());

        ImageView photo = (ImageView) view.findViewById(R.id.info_photo);
        TextView time = (TextView) view.findViewById(R.id.info_time);
        TextView phone = (TextView) view.findViewById(R.id.info_phone);
        TextView car = (TextView) view.findViewById(R.id.info_car);
        TextView plate = (TextView) view.findViewById(R.id.info_plate);

        if (!(marker.getTag() instanceof InfoWindowData)) {
            // Station markers have no tag: title and snippet only.
            photo.setVisibility(View.GONE);
            time.setVisibility(View.GONE);
            phone.setVisibility(View.GONE);
            car.setVisibility(View.GONE);
            plate.setVisibility(View.GONE);
            return view;
        }
        InfoWindowData data = (InfoWindowData) marker.getTag();
        time.setText(data.getActualisation());
        phone.setText(data.getCall());
        car.setText(data.getTransport());
        plate.setText(data.getImmat());

        // The default image (or the photo once loaded); the photo is loaded only once.
        photo.setImageBitmap(data.getImage());
        if (data.getImageUrl() != null && !data.getImageUrl().equals("") && !data.isImageLoaded()) {
            loadPhoto(data, photo);
        }
        return view;
    }

    // Loads the photo on a worker thread, then shows it and keeps it in data on the UI thread.
    // A failed load keeps the default image and is tried again at the next showing.
    private void loadPhoto(final InfoWindowData data, final ImageView photo) {
        final String url = data.getImageUrl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    InputStream inputStream = connection.getInputStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    if (bitmap == null) return;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The URL may have changed meanwhile; this photo is then stale.
                            if (!url.equals(data.getImageUrl())) return;
                            data.setImage(bitmap);
                            data.setImageLoaded(true);
                            photo.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    Log.e("CustomInfoWindow", "photo " + url, e);
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
        }).start();
    }
}
