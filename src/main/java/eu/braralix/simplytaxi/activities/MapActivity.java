/*
 * Shows a group's stations and drivers on a map and keeps driver positions current. onCreate reads
 * the group id, shows a progress dialog that cannot be cancelled, and asks for the map. onMapReady
 * then starts a background thread that fetches settings, stations and drivers as JSON through
 * getJsonFromUrl and downloads the icons, posting every map change to the UI thread. Driver
 * markers are kept in listMarker with their driver ids; the locate button and a polling thread
 * both read it. The polling thread moves matching markers once per refresh period until onDestroy
 * clears reloadThread.
 */
package eu.braralix.simplytaxi.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import eu.braralix.simplytaxi.R;
import eu.braralix.simplytaxi.controllers.CustomInfoWindowGoogleMap;
import eu.braralix.simplytaxi.controllers.InfoWindowData;
import eu.braralix.simplytaxi.controllers.LatLngInterpolator;
import eu.braralix.simplytaxi.controllers.MarkerAnimation;
import eu.braralix.simplytaxi.dao.Dao;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MapActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Assigned only in onMapReady. drawCircle and the posted runnables use it, so they must not
     * run before the map is ready.
     */
    private GoogleMap mMap;
    private ProgressDialog progress;

    //Value from previous activity with id of group
    private String groupid = "";

    /**
     * Links each driver marker to its numeric driver_id. Entries are added on the UI thread while
     * the first load runs. Afterwards the locate button and the refresh thread only read it, and
     * both stop at the first matching entry in iteration order.
     */
    private HashMap<Marker,Integer> listMarker;

    /**
     * Volatile so that the refresh thread sees the false written by onDestroy on the main thread.
     */
    private volatile boolean reloadThread = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the map loads, so the refresh loop started later begins in its running state.
        reloadThread = true;
        setContentView(R.layout.activity_map);

        // If the extra is absent, groupid is null and every request URL carries the text null as
        // the group.
        groupid = getIntent().getStringExtra("groupId");

        listMarker = new HashMap<Marker, Integer>();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapId);
        // onMapReady runs later. The dialog shown below stays up until the first load has set up
        // the buttons, or has failed.
        mapFragment.getMapAsync(this);

        progress = new ProgressDialog(this);
        progress.setTitle("Chargement");
        progress.setMessage("Veuillez patienter...");
        progress.setCancelable(false);
        progress.show();

    }
    // les informations (de la station, chauffeur, ...) sont recuperer en JSON depuis une URL
    private Object getJsonFromUrl(String url){
        // Reads the whole response body, then parses it with JSONTokener.nextValue, so the result
        // may be a JSONObject, a JSONArray or a plain value, and callers cast it. Every exception
        // is printed and ends in null. The finally block disconnects and closes the reader on both
        // paths.
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try{
            URL jsonUrl = new URL(url);
            connection = (HttpURLConnection) jsonUrl.openConnection();
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer buffer = new StringBuffer();
            String line = "";
            // readLine drops line terminators. A newline is appended back so that tokens split
            // across lines stay separate for the parser.
            while ((line = reader.readLine()) != null) {
                buffer.append(line + "\n");
                Log.d("Response: ", "> " + line);

            }
            // nextValue parses only the first JSON value in the buffer.
            return new JSONTokener(buffer.toString()).nextValue();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            if(connection != null) connection.disconnect();
            try{
                if(reader!=null){
                    reader.close();
                }
            }catch (IOException e) {e.printStackTrace();}
        }

        // Reached only after one of the catches above.
        return null;
    }
    // rechereche le status du chauffeur, sinon le status "autre"
    private JSONObject getStatut(JSONArray jsonArray,String statusID){
        // Makes two passes: first it looks for an exact id match, then it falls back to the entry
        // whose id is "autre". For example, status "3" against entries "1" and "autre" returns the
        // "autre" entry. The result is null when neither is found, or when any entry lacks an id,
        // because that exception is swallowed.
        try{
            for (int i = 0 ; i < jsonArray.length() ; i++){
                JSONObject json = jsonArray.getJSONObject(i);
                if(json.getString("id").equals(statusID))
                    return json;
            }
            for (int i = 0 ; i < jsonArray.length() ; i++){
                JSONObject json = jsonArray.getJSONObject(i);
                if(json.getString("id").equals("autre")){
                    return json;
                }
            }
        }catch (Exception e){}
        return null;
    }
    // dessine les cercles des stations
    private void drawCircle(final LatLng position, int radius,final String title,final Bitmap stationMarker){
        // Runs on the loading thread. Only the options are built here; the calls that change the
        // map are posted to the UI thread, since map objects must be changed there. The radius is
        // in meters.
        final CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(position);
        circleOptions.radius(radius);
        circleOptions.strokeColor(0x30fff146);
        circleOptions.fillColor(0x30fff146);
        circleOptions.strokeWidth(2);


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMap.addCircle(circleOptions);
            }
        });


        final MarkerOptions markerOptions = new MarkerOptions();

        markerOptions.position(position);
        markerOptions.title(title);

        // Without a station bitmap the marker keeps the default map icon.
        if(stationMarker != null)
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(stationMarker));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMap.addMarker(markerOptions);
            }
        });


    }
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mMap = googleMap;
        // The map is usable only from this point, so all loading starts here.
        mMap.setTrafficEnabled(true);

        // code principal qui produire la map
        // les JSON : sont recuperer les parametres de la carte (images, default image, ...), les stations (position + nom) et les chauffeurs(position + nom + immatriculation + ...)
        // locateMe : image du bouton localisation
        // resetImg : image du bouton de recentrage
        // stationMarker : image des stations
        // defaultDriver : image par défaut d'un chauffeur

      new Thread(new Runnable() {
          @Override
          public void run() {
              // Only stationMarker needs an initial value. locateMe and resetImg are always
              // assigned before they are used.
              Bitmap locateMe,resetImg,stationMarker = null;
              JSONObject settings;
              JSONArray stations,drivers;
              try {
                 // A failed request gives null, and a value of the wrong JSON type fails the cast.
                 // Either way the first later use throws, and the outer catch dismisses the
                 // dialog.
                 settings = (JSONObject) getJsonFromUrl("https://api.fleet-tracker.example/webservice/api/driversmap.php?search=settings&groupID="+groupid);
                 stations = (JSONArray) getJsonFromUrl("https://api.fleet-tracker.example/webservice/api/driversmap.php?search=stations&groupID="+groupid);
                 drivers = (JSONArray) getJsonFromUrl("https://api.fleet-tracker.example/webservice/api/driversmap.php?search=drivers&groupID="+groupid);

                  Bitmap driverIcon;
                  // These two downloads have no try of their own. If either fails, the whole load
                  // stops there, the buttons are never set up and the dialog is dismissed.
                  locateMe = BitmapFactory
                          .decodeStream(new URL(settings.getString("DriverImgPrefix")+settings.getString("LocateMeIcon")).openConnection().getInputStream());
                  resetImg = BitmapFactory
                          .decodeStream(new URL(settings.getString("DriverImgPrefix")+settings.getString("ResetImg")).openConnection().getInputStream());
                  // The station icon is optional. If its download fails, stationMarker stays null
                  // and stations get the default marker.
                  if(!settings.getString("StationMarker").equals("") && !settings.getString("DriverImgPrefix").equals("") ){
                      try {
                          stationMarker = BitmapFactory
                                  .decodeStream(new URL(settings.getString("DriverImgPrefix")+settings.getString("StationMarker")).openConnection().getInputStream());

                      }catch (Exception e){e.printStackTrace();}
                  }


                  // Each station has its own try, so a station with a missing field or an
                  // unparseable number is skipped and the rest are still drawn.
                  for (int i = 0 ; i < stations.length() ; i++ ){
                      JSONObject station = stations.getJSONObject(i);
                      try {
                          drawCircle(new LatLng(Double.parseDouble(station.getString("latitude")),
                                  Double.parseDouble(station.getString("longitude"))),
                                  Integer.parseInt(station.getString("station_radius")),
                                  station.getString("name"),
                                  stationMarker);
                      }catch (Exception e){e.printStackTrace();}
                  }
                  // Collects the driver positions on the UI thread as markers are added. The
                  // recenter button and the first fit read it, so both use the positions from the
                  // first load, never the refreshed ones.
                  final LatLngBounds.Builder builder = new LatLngBounds.Builder();

                  Bitmap defaultDriver = null;

                  if(!settings.getString("DefaultDriverImg").equals("") && !settings.getString("DriverImgPrefix").equals("")){
                      try{
                          defaultDriver = BitmapFactory
                                  .decodeStream(new URL(settings.getString("DriverImgPrefix")+settings.getString("DefaultDriverImg")).openConnection().getInputStream());
                      }

                      catch (Exception e){
                          e.printStackTrace();
                      }
                  }

                  // Position and status fields are read outside any per-driver try. A driver
                  // without a parseable latitude or longitude, or without a status field, ends the
                  // whole load through the outer catch.
                  for (int i = 0 ; i < drivers.length() ; i++){

                      JSONObject driver = drivers.getJSONObject(i);
                      // The status can be null here. The later reads of its label and marker then
                      // throw inside their own try blocks, leaving no snippet and the default
                      // icon.
                      final JSONObject status = getStatut(settings.getJSONArray("status"),driver.getString("status"));

                    final  MarkerOptions markerOptions = new MarkerOptions();
                      markerOptions.position((new LatLng(Double.parseDouble(driver.getString("latitude")),
                          Double.parseDouble(driver.getString("longitude")))));
                        try {
                            markerOptions.title(driver.getString("firstname")+" "+driver.getString("lastname"));
                        }catch (Exception e){e.printStackTrace();}
                      try {
                          markerOptions.snippet(status.getString("label"));
                      }catch (Exception e){e.printStackTrace();}
                      // Builds the icon by downloading the status marker image, placing it in the
                      // map_pin layout with the driver's user text, and turning that view into a
                      // bitmap. If any step fails, the marker keeps the default icon. If there is
                      // no user field, only the text is hidden.
                      try {
                          driverIcon = BitmapFactory
                                  .decodeStream(new URL(status.getString("marker")).openConnection().getInputStream());
                          LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                          View markerView = inflater.inflate(R.layout.map_pin, null);
                          ImageView drivericonPin = (ImageView) markerView.findViewById(R.id.ivMarker);
                          drivericonPin.setImageBitmap(driverIcon);
                          TextView vehicule = (TextView) markerView.findViewById(R.id.user);
                          try {
                              vehicule.setText(driver.getString("user"));
                          }catch (Exception e){
                              vehicule.setVisibility(View.GONE);
                              e.printStackTrace();
                          }
                          markerOptions.icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(MapActivity.this, markerView)));
                      }catch (Exception e){e.printStackTrace();}

                      // Stored as the marker's tag. The info-window click listener reads the phone
                      // number from it, and the refresh thread updates its timestamp.
                      final InfoWindowData info = new InfoWindowData();
                        try {
                            info.setActualisation(driver.getString("timestamp"));
                            info.setImageUrl("");
                            // A non-empty photo sets the image URL, with the default image as a
                            // placeholder. Otherwise the default image is used only if
                            // DefaultDriverImg is set. defaultDriver can still be null if its
                            // download failed.
                            if(driver.has("photo")){
                                if(!driver.getString("photo").equals("")){
                                    info.setImageUrl(settings.getString("DriverImgPrefix")+driver.getString("photo"));
                                    info.setImage(defaultDriver);
                                }
                                else{
                                    if(!settings.getString("DefaultDriverImg").equals("")){
                                        info.setImage(defaultDriver);
                                    }
                                }
                            }else{
                                if(!settings.getString("DefaultDriverImg").equals(""))
                                    info.setImage(defaultDriver);

                            }
                            info.setCall(driver.getString("phone"));
                            info.setTransport(driver.getString("car"));
                            info.setImmat(driver.getString("reg"));
                        }catch (Exception e){e.printStackTrace();}

                          // genere le marker du chauffeur
                          runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                try {
                                  // These runnables run in posting order on the UI thread, one per
                                  // driver.
                                  Marker marker = mMap.addMarker(markerOptions);
                                  marker.setTag(info);
                                  builder.include(marker.getPosition());
                                  // If driver_id does not parse, the marker stays on the map and
                                  // in the bounds but is not in listMarker. Refreshes and the
                                  // locate button then ignore it.
                                  listMarker.put(marker,Integer.parseInt(driver.getString("driver_id")));
                                }catch (Exception e){e.printStackTrace();}
                              }
                          });
                  }
                  // genere tous les boutons et parametres de la map
                  runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          // Posted after every driver runnable, so it runs once all markers are
                          // added and builder holds every position that was added successfully.
                          ImageView button1View = (ImageView) findViewById(R.id.button1);
                          button1View.setOnClickListener(new View.OnClickListener() {
                              @Override
                              public void onClick(View v) {
                                  // Reads the stored user id and centers the map at zoom 10 on the
                                  // first marker with that driver id. If no marker matches,
                                  // nothing happens. The Integer value is unboxed, so the
                                  // comparison is numeric.
                                  Dao dao = new Dao(getApplicationContext());
                                  int userId = dao.readUserId();
                                  for (Map.Entry<Marker, Integer> m : listMarker.entrySet()) {
                                      if (m.getValue() == userId) {
                                          googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(m.getKey().getPosition(), 10.0f));
                                          break;
                                      }
                                  }
                              }
                          });
                          button1View.setImageBitmap(locateMe);
                          ImageView button2View = (ImageView) findViewById(R.id.button2);
                          button2View.setOnClickListener(new View.OnClickListener() {
                              @Override
                              public void onClick(View v) {
                                  // Fits the camera to the first-load positions kept in builder.
                                  fitDrivers(googleMap, builder);
                              }
                          });
                          button2View.setImageBitmap(resetImg);
                          CustomInfoWindowGoogleMap customInfoWindow = new CustomInfoWindowGoogleMap(MapActivity.this);
                          mMap.setInfoWindowAdapter(customInfoWindow);

                          // Tapping an info window opens the dialer with the stored number already
                          // entered. The call itself is not placed. A marker without an
                          // InfoWindowData tag fails inside the try.
                          mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                              @Override
                              public void onInfoWindowClick(Marker marker) {
                                  try {

                                      InfoWindowData info = (InfoWindowData) marker.getTag();
                                      Intent intentCall = new Intent(Intent.ACTION_DIAL);
                                      intentCall.setData(Uri.parse("tel:" + info.getCall()));
                                      startActivity(intentCall);
                                  }catch(Exception e){
                                      e.printStackTrace();
                                  }
                              }
                          });

                          // Fits the camera once so that all initial drivers are in view.
                          fitDrivers(googleMap, builder);

                          // The dialog is dismissed here, when the first load fails and when the screen closes.
                          progress.dismiss();


                          // code qui permet de reactualiser le map toutes les "DriversRefresh" secondes

                          new Thread(new Runnable() {
                              @Override
                              public void run() {
                                  // Sleeps before each fetch, so the first update comes one full
                                  // period after the buttons appear. For example, DriversRefresh
                                  // 30 gives a sleep of 30000 ms. Any exception ends only that
                                  // pass, and the loop runs again.
                                  while (reloadThread) {
                                      try {
                                          Thread.sleep(settings.getInt("DriversRefresh")*1000);
                                          // Shadows the outer drivers array with the latest fetch.
                                          JSONArray drivers = (JSONArray) getJsonFromUrl("https://api.fleet-tracker.example/webservice/api/driversmap.php?search=drivers&groupID="+groupid);
                                          for (int i = 0 ;i < drivers.length() ; i++){
                                              JSONObject driver = drivers.getJSONObject(i);

                                              // Started from the UI runnable that runs after every
                                              // marker was added, so listMarker no longer changes
                                              // while this thread iterates it. Fetched drivers
                                              // that got no marker in the first load are not
                                              // added.
                                              for (Map.Entry<Marker, Integer> m : listMarker.entrySet()) {
                                                  if (m.getValue() == Integer.parseInt(driver.getString("driver_id"))) {
                                                      final LatLng position = new LatLng(Double.parseDouble(driver.getString("latitude")),Double.parseDouble(driver.getString("longitude")));
                                                      // If the status is null, setSnippet throws inside
                                                      // the UI runnable. The timestamp is then not
                                                      // updated, but the marker is still moved.
                                                      final JSONObject status = getStatut(settings.getJSONArray("status"),driver.getString("status"));
                                                      runOnUiThread(new Runnable() {
                                                          @Override
                                                          public void run() {
                                                              InfoWindowData info = (InfoWindowData) m.getKey().getTag();
                                                              try{
                                                              m.getKey().setSnippet(status.getString("label"));
                                                                  info.setActualisation(driver.getString("timestamp"));
                                                              }catch (Exception e){e.printStackTrace();}
                                                              MarkerAnimation.animateMarkerToGB(m.getKey(), position , new LatLngInterpolator.Spherical());
                                                          }
                                                      });
                                                      // Only the first marker with this driver id is
                                                      // updated.
                                                      break;
                                                  }
                                              }


                                          }
                                      } catch (Exception e) {
                                          e.printStackTrace();
                                      }

                                  }

                              }
                          }).start();
                      }
                  });
              }catch (Exception e){
                  // Any failure of the first load ends here. The dialog is dismissed, the buttons
                  // keep no listeners and no refresh thread is started.
                  e.printStackTrace();
                  runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          progress.dismiss();
                      }
                  });
              }
          }
      }).start();

    }

    // Moves the camera onto every driver of builder. Zero padding lets the driver bounds reach
    // the edges of the map view.
    private static void fitDrivers(GoogleMap googleMap, LatLngBounds.Builder builder) {
        try {
            // builder.build throws IllegalStateException when no position was included, and that
            // is caught below.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 0);
            googleMap.animateCamera(cu);
        }catch (Exception e){e.printStackTrace();} // no driver on the map
    }

    // a la sortie de l'interface la boucle de lactualisation est arreter
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loop sees this only at its next check. A pass already running finishes its sleep,
        // its fetch and its posted updates first.
        reloadThread = false;
        progress.dismiss();
    }

    // Convertit une vue en bitmap (utilise pour l'icone des markers)
    public static Bitmap createDrawableFromView(Context context, View view) {
        // The context must be an Activity because of the cast below. The screen sizes passed to
        // measure carry no mode bits, so they count as UNSPECIFIED and the view takes its
        // wrap-content size. The bitmap is then made exactly that size.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        // ARGB_8888 keeps an alpha channel, so the pin's transparent parts stay transparent on the
        // map.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }




}
