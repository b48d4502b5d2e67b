/*
 * Hosts the app's web interface in a WebView and backs it with native features that page scripts
 * call through a bridge named jsi: push-to-talk group radio over UDP, card reading over Bluetooth,
 * a map screen and location tracking through a bound PositionService. Setup runs in order: init
 * binds the service and checks permissions, initAfterPermission configures the WebView, setData
 * loads the start page and setActions installs the client whose onPageFinished reads session
 * cookies and detects logins. The radio starts when the page calls setGroupIdInit, which opens the
 * socket, starts the receive thread and, on the first call, starts the loops that poll
 * connectivity, resend authentication and re-enable the micro button. Flags, the socket and the
 * playback track are shared between the UI thread, the bridge thread and these background threads.
 * The native side reports back to the page by loading javascript: URLs.
 */
package eu.braralix.simplytaxi.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;

import eu.braralix.simplytaxi.R;
import eu.braralix.simplytaxi.controllers.PositionService;
import eu.braralix.simplytaxi.controllers.UserRegistrar;
import eu.braralix.simplytaxi.customviews.GifMovieView;
import eu.braralix.simplytaxi.dao.Dao;
import eu.braralix.simplytaxi.requests.UpdatePositionRequest;
import eu.braralix.simplytaxi.x_base.BaseActivity;
import eu.braralix.simplytaxi.x_base.OnResultListener;

import fr.beldarel.bibliothequesmartvitale.SmartVitaleCallBack;
import fr.beldarel.bibliothequesmartvitale.SmartVitaleReader;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class ShellActivity extends BaseActivity {
    /**
     * UDP socket used for both sending and receiving radio traffic; setGroupIdInit and resetApp
     * replace it, and each thread reads the field afresh on every send or receive, so it moves to
     * the new socket on its next call.
     */
    DatagramSocket socket;
    /**
     * Request code of the single permission request made by init and made again from the dialog in
     * onRequestPermissionsResult.
     */
    private static final int INITIAL_REQUEST = 1337;
    private static final int CAMERA_REQUEST = 1338;
    private static final int CONTACTS_REQUEST = 1339;
    private static final int LOCATION_REQUEST = 1340;
    /**
     * Intent extra naming the start URL; init ignores it when it is missing, equal to "0" or not
     * on the app host.
     */
    public static final String HOME_URL_KEY = "home_url";


    private static final int SAMPLE_RATE = 8000; // Hertz
    private static final int SAMPLE_INTERVAL = 20; // Milliseconds
    private static final int SAMPLE_SIZE = 2; // Bytes
    /**
     * 20 × 20 × 2 × 2 gives 1600 bytes; this sizes the playback AudioTrack, the receive buffer and
     * the microphone ring buffer, which holds five 320-byte chunks.
     */
    private static final int BUF_SIZE = SAMPLE_INTERVAL * SAMPLE_INTERVAL
            * SAMPLE_SIZE * 2; // Bytes
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final String LOG_TAG = "AudioCall";
    private static String TAG = "AudioClient";

    /**
     * Its host also defines which URLs count as the app's own in isAppUrl, and a finished load of
     * this exact URL marks the next landing page as a new session.
     */
    private static final String LOG_IN_PAGE = "https://mob.cabline.example/login.php";
    private static final String LOGGED_IN_CUSTOMER_LANDING_PAGE = "https://mob.cabline.example/home.php";
    /**
     * The two landing pages are matched differently in onPageFinished: the driver page must equal
     * the loaded URL exactly, while the customer page only needs to occur within it, so a query
     * string still matches.
     */
    private static final String LOGGED_IN_DRIVER_LANDING_PAGE = "https://mob.cabline.example/tableau-init.php";


    private Dao dao;

    /**
     * Obtained in setData; abandonAudioFocus uses it, so it must run after setData.
     */
    private AudioManager am;
    // Used when the radio host does not resolve; the setting simplytaxi.radio.host replaces it.
    private String server = System.getProperty("simplytaxi.radio.host", "203.0.113.10");
    private GifMovieView gmv_shell_activity;

    /**
     * Group id sent in every authentication packet; written by setGroupIdInit, setGroupId and
     * resetApp, and read by the authentication loop on each round.
     */
    private String idGroup;

    /**
     * Latest device position, read by the driver position thread; while it is null, no position is
     * sent.
     */
    public static Location userPosition;

    /**
     * True while push-to-talk is held; the microphone thread loops on it, and touch handling,
     * stopTalking and onPause clear it to end a transmission.
     */
    private boolean currentlySendingAudio = false;
    /**
     * Gates the authentication, micro-reset and receive loops.
     */
    private boolean canReceive = true;
    /**
     * Playback gain in percent, set from the page through adjustVolume; 100 plays samples
     * unchanged.
     */
    private int gain = 100;
    private boolean reset = false;

    /**
     * Static guard so startSpeakers starts one receive thread even across repeated calls.
     */
    public static boolean speakerIsStarted = false;

    private int port = 5240;
    /**
     * Milliseconds left before the micro button is re-enabled, or -1 when idle; each audio packet
     * sets it to 250 and the watcher thread counts it down in 50 ms steps.
     */
    private int timeMicroReset = -1;
    private int timeNotReceiveReset = -1;


    /**
     * Static guard so startMic runs one recording thread at a time; that thread clears it when it
     * finishes.
     */
    public static boolean micIsStarted = false;
    private boolean privateSoundPlayed = false;

    /**
     * Makes the background loops in setGroupIdInit start only on the first call.
     */
    private boolean groupIsInitialized = false;

    /**
     * When false, audio packets are still received and still drive the micro button, but are not
     * played.
     */
    private boolean speakerEnabled;

    private Thread receiveThread;


    private int volumeIndex = 0;
    /**
     * Lets onPageFinished call the page's initVolume once, after the first completed load.
     */
    private boolean firstLoad = true;
    private Thread auth;

    private int sessionID = -1;
    /**
     * True until a landing page is seen after login; finishing the login page sets it back to
     * true.
     */
    private boolean isNewSession = true;
    /** Counts the driver logins; a position thread ends once a newer login has started its own. */
    private volatile int positionSession;


    @Override
    protected int getLayoutResId() {
        return R.layout.shell_activity;
    }

    private boolean started = false;

    /**
     * Set at the end of initAfterPermission so a later permission result does not configure the
     * WebView twice.
     */
    private boolean initialized = false;

    private boolean speakForNotification = false;
    /**
     * Point where the finger touched the WebView, or -1 when no gesture is being tracked.
     */
    private float originX = -1;
    private float originY = -1;

    /**
     * Playback track shared by the receive thread, resetApp and the focus listener; the receive
     * thread and resetApp may both replace it.
     */
    private AudioTrack track = null;

    /**
     * Ends the outer receive loop; startSpeakers sets it false on each start.
     */
    private boolean stopSpeaker = false;


    /**
     * Start page chosen in init and loaded by setData.
     */
    private String homeUrl;

    /**
     * Permet d'etre notifie lors de modification audio focus
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        // Pauses playback on every kind of focus loss, including the duckable one, and resumes
        // only on a full gain; transient gains fall through to the error log.
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.d(LOG_TAG, "AudioFocus: received AUDIOFOCUS_GAIN");
                    if (track != null)
                        track.play();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (track != null)
                        track.pause();
                    Log.d(LOG_TAG, "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (track != null)
                        track.pause();
                    Log.d(LOG_TAG, "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (track != null)
                        track.pause();
                    Log.d(LOG_TAG, "AudioFocus: received AUDIOFOCUS_LOSS");
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                default:
                    Log.e(LOG_TAG, "Unknown audio focus change code");
            }
        }
    };

    /**
     * Host name that ResolveDomainTask resolves to fill server.
     */
    private static String domain = "radio.cabline.example";

    /**
     * Resolved radio server address, set in setGroupIdInit and used as the destination of every
     * packet.
     */
    private InetAddress address;


    /**
     * Session values copied from cookies in onPageFinished; being static, they are held by the
     * class rather than by one activity instance.
     */
    public static String taxi_id = "";
    public static String api_url = "";
    public static String api_key = "";
    private WebView webview;

    /**
     * Display metrics used to turn the 50 dp drag threshold into pixels.
     */
    private DisplayMetrics metrics;

    /**
     * First setup step: starts PositionService and binds it so serviceConnection can fill
     * gpsService, enables cookie syncing, picks the start URL, then either requests the six
     * permissions or continues straight to initAfterPermission. On Android 6 and later the WebView
     * is configured only once all six are granted, which may happen later in
     * onRequestPermissionsResult.
     */
    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void init() {

        Intent locationInt = new Intent(getApplication(), PositionService.class);

        // Starting the service keeps it running on its own terms, while binding hands back the
        // binder that serviceConnection turns into gpsService.
        getApplication().startService(locationInt);
        getApplication().bindService(locationInt, serviceConnection, Context.BIND_AUTO_CREATE);

        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().setAcceptCookie(true);

        homeUrl = getIntent().getStringExtra(HOME_URL_KEY);
        // A URL on another host fails isAppUrl and is replaced by the default start page, as are a
        // missing extra and "0".
        if (homeUrl == null || homeUrl.equals("0") || !isAppUrl(homeUrl))
            homeUrl = "https://mob.cabline.example/";


        // Below Android 6 permissions are granted at install time, so the check is skipped and
        // setup continues at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
               )) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION},
                    INITIAL_REQUEST);
        } else {
            initAfterPermission();
        }
    }

    /**
     * Ignores requestCode and the result arrays and reads the actual permission state again. While
     * any of the six is missing it shows a dialog whose OK button issues the request again, so the
     * user is asked until all are granted; once they are, setup continues, guarded by initialized
     * so it runs once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                )) {
            new AlertDialog.Builder(this).setTitle("Cab Line")
                    .setMessage("Vous devez accepter toutes les demandes d'autorisation, si aucune demande ne s'affiche, merci de les accepter dans les paramètres du téléphone (Paramètres > Applications).")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(ShellActivity.this, new String[]{Manifest.permission.MODIFY_AUDIO_SETTINGS,
                                            Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION},
                                    INITIAL_REQUEST);

                        }
                    }).create().show();
        } else {
            if (!initialized)
                initAfterPermission();
        }
    }


    /**
     * Runs the lookup off the UI thread; until it completes, server keeps its default value.
     */
    private void resolveDomain() {

        new ResolveDomainTask().execute(domain);
    }

    /**
     * Accepts only http or https URLs whose host equals the login page host, ignoring case. A URL
     * with no host, or a tel: or mailto: link, gives false, and plain http on the app host is
     * accepted.
     */
    private boolean isAppUrl(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && Uri.parse(LOG_IN_PAGE).getHost().equalsIgnoreCase(uri.getHost());
    }


    /**
     * Second half of setup: configures the WebView, its touch handling, dialogs and the jsi
     * bridge, creates the Dao, marks setup as done and maybe shows the rating prompt.
     */
    private void initAfterPermission() {
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Allows network work on the UI thread, where setGroupIdInit resolves the server address
        // and resetApp opens sockets through runOnUiThread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        webview = views.getWebView(R.id.web_view);
        webview.getSettings().setDefaultTextEncodingName("utf-8");
        webview.getSettings().setJavaScriptEnabled(true);

        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setGeolocationEnabled(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setSupportMultipleWindows(true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
            webview.getSettings().setDisplayZoomControls(false);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of page content is on only for debuggable builds.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        // Watches the push-to-talk gesture: a finger that drifts 50 dp or more from where it
        // landed, or that lifts, cancels or leaves, ends the transmission. Returning false lets
        // the WebView still handle every touch, so the page's own button receives it.
        webview.setOnTouchListener(new View.OnTouchListener() {

            final static int FINGER_RELEASED = 0;
            final static int FINGER_TOUCHED = 1;
            final static int FINGER_DRAGGING = 2;
            final static int FINGER_UNDEFINED = 3;

            private int fingerState = FINGER_RELEASED;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int x = (int) event.getX();
                int y = (int) event.getY();

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        Log.i("touch", "ACTION_DOWN AT COORDS "
                                + "X: " + x + "" + " Y: " + y);

                        originX = x;
                        originY = y;

                        break;

                    case MotionEvent.ACTION_MOVE:

                        // A move with no recorded touch-down, such as after a reset, starts
                        // tracking from the current point.
                        if ((originX == -1) && (originY == -1)) {
                            originX = x;
                            originY = y;
                            Log.i("touch", "INIT MOVE "
                                    + "X: " + x + "" + " Y: " + y);
                        }

                        // The threshold in pixels is 50 × density; at density 2.0 a move of 100 px
                        // on either axis stops sending, and the origin resets so the next move
                        // starts a new measurement.
                        if (Math.abs(Math.abs(originX) - Math.abs(x)) >= (50 * metrics.density) || (Math.abs(Math.abs(originY) - Math.abs(y)) >= (50 * metrics.density))) {
                            originX = -1;
                            originY = -1;
                            Log.i(TAG, "OUT OF RECORD BUTTON ! scale:" + metrics.density);
                            currentlySendingAudio = false;
                        }

                        break;

                    case MotionEvent.ACTION_OUTSIDE:

                        Log.d("touch", "ACTION_OUTSIDE");
                        originX = -1;
                        originY = -1;

                        currentlySendingAudio = false;

                        break;
                    case MotionEvent.ACTION_CANCEL:

                        Log.d("touch", "ACTION_CANCEL");
                        originX = -1;
                        originY = -1;

                        currentlySendingAudio = false;

                        break;
                    case MotionEvent.ACTION_UP:

                        Log.i("touch", "ACTION_UP "
                                + "X: " + x + "" + " Y: " + y);

                        originX = -1;
                        originY = -1;

                        currentlySendingAudio = false;

                        break;
                }

                return false;
            }
        });


        // Drops cached pages so each setup fetches the current web interface.
        webview.clearCache(true);
        // Replaces the page's alert and confirm boxes with native dialogs; returning true tells
        // the WebView the JsResult will be completed by a dialog button, and the page's script
        // waits until then.
        views.getWebView(R.id.web_view).setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                new AlertDialog.Builder(ShellActivity.this)
                        .setTitle("Cab Line")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                }).create().show();
                return true;
            }

            // OK maps to confirm and Annuler to cancel, which the page's confirm call sees as true
            // or false.
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

                new AlertDialog.Builder(ShellActivity.this)
                        .setTitle("Confirmation")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton("Annuler",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .create()
                        .show();
                return true;

            }


            // Forwards to the three-argument callback so both paths log the same way; returning
            // true marks the message as handled.
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                onConsoleMessage(consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
                return true;

            }

            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                // Show console messages, Used for debugging.
                Log.d("androidruntime", "Show console messages, Used for debugging: " + message);
            }


            // Grants location to every origin that asks without remembering the grant, so each
            // later request reaches this callback again.
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                callback.invoke(origin, true, false);
            }

        });

        // Exposes this activity to page scripts as window.jsi; only methods marked
        // @JavascriptInterface are callable, and they run on a WebView background thread, which is
        // why they post UI work through runOnUiThread.
        webview.addJavascriptInterface(this, "jsi");


        // Gives the WebView a directory under app storage for its geolocation state.
        webview.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());
        dao = new Dao(this);
        gmv_shell_activity = (GifMovieView) views.get(R.id.gmv_shell_activity);


        initialized = true;

        // countRate counts completed setups; after 20 of them without a decision the rating prompt
        // appears.
        SharedPreferences sharedPref = getSharedPreferences("SimplyTaxi", MODE_PRIVATE);
        final int count = sharedPref.getInt("countRate", 0);

        final boolean rated = sharedPref.getBoolean("rated", false);

        // Oui and Non merci both set rated, so the prompt does not come back; Plus tard resets the
        // count so it reappears after 20 more setups.
        if(count >= 20 && !rated) {

            AlertDialog alertDialog = new AlertDialog.Builder(ShellActivity.this).create();
            alertDialog.setTitle("Evaluer CabLine");
            alertDialog.setMessage("Souhaitez-vous évaluer CabLine ?");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Oui", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences sharedPref = getSharedPreferences(
                            "SimplyTaxi", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("rated", true);
                    editor.apply();


                    // The market: scheme opens the store app; when no activity handles it, the web
                    // store page opens instead.
                    Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // To count with Play market backstack, After pressing back button,
                    // to taken back to our application, we need to add following flags to intent.
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                    }


                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Plus tard", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences sharedPref = getSharedPreferences(
                            "SimplyTaxi", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("countRate", 0);
                    editor.apply();

                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Non merci", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences sharedPref = getSharedPreferences(
                            "SimplyTaxi", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("rated", true);
                    editor.apply();

                }
            });
            alertDialog.show();

        }


        // Runs before any dialog button is tapped, so this setup is counted even when the prompt
        // shows; a later Plus tard overwrites it with 0.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("countRate", count+1);
        editor.apply();
   }

    /**
     * Obtenir les cookies de navigation
     *
     * @param url
     * @param StringToSearch
     * @return String
     */
    public String getCookie(String url, String StringToSearch) {

        // Returns the value of the last cookie pair whose text contains StringToSearch, or an
        // empty string when there is no cookie or no match. Matching is on substring, so searching
        // taxi_id also hits a pair named old_taxi_id. Example: "a=1; taxi_id=42" splits into "a=1"
        // and " taxi_id=42", and the second gives "42"; only the text between the first and second
        // '=' is returned.
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie(url);

        String result = "";

        if (cookie != null) {
            String[] pairs = cookie.split(";");
            for (String pair : pairs) {

                if (pair.contains(StringToSearch)) {

                    String[] nameAndValue = pair.split("=");
                    result = nameAndValue[1];
                }
            }
        }
        return result;
    }


    /**
     * Loads the start page, or the intent's data URL when it is a valid app URL, with a charset
     * header, then starts resolving the radio host and fetches the AudioManager.
     */
    @Override
    protected void setData() {

        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("charset", "utf-8");
        String url = homeUrl;
        if (getIntent().getData() != null) {

            Uri uri = getIntent().getData();
            if (URLUtil.isValidUrl(uri.toString()) && isAppUrl(uri.toString())) {
                url = uri.toString();
                am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            }
        }


        views.getWebView(R.id.web_view).loadUrl(url, extraHeaders);
        resolveDomain();
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

    }

    /**
     * Installs the WebViewClient that keeps app pages inside the WebView, hands other links to the
     * system, reloads after errors and updates the session state on each finished page.
     */
    @Override
    protected void setActions() {
        views.getWebView(R.id.web_view).setWebViewClient(new WebViewClient() {


            // Shows the loader first. App URLs return false so the WebView loads them itself and
            // onPageFinished hides the loader; any other URL goes to whatever app handles it and
            // true cancels the load here. For schemes other than http, https, tel and mailto the
            // loader stays visible.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                views.getLoader(R.id.gmv_shell_activity).setVisibility(View.VISIBLE);
                if (isAppUrl(url)) {
                    return false;
                } else if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("tel:") || url.startsWith("mailto:")) {
                    views.getLoader(R.id.gmv_shell_activity).setVisibility(View.INVISIBLE);
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.e(LOG_TAG, "Exception: " + e.toString());
                }
                return true;
            }

            // Reloading on every error retries the page, with the loader shown, until a load
            // succeeds.
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                views.getLoader(R.id.gmv_shell_activity).setVisibility(View.VISIBLE);
                webview.reload();
                super.onReceivedError(view, errorCode, description, failingUrl);

            }

            // Runs after each page load: copies session cookies into the static fields and detects
            // logins. The first finished load of the driver landing page registers a driver and,
            // on success, starts GPS tracking and a position upload thread; a customer landing
            // page registers a customer. Finishing the login page again makes the next landing
            // page count as a new login.
            public void onPageFinished(WebView view, String url) {


                System.out.println(url);
                // The page's initVolume runs once per activity instance, after the first completed
                // load.
                if (firstLoad){
                    firstLoad=false;
                    try {
                        webview.loadUrl("javascript:initVolume()");
                    } catch (Exception e) { Log.e(LOG_TAG, "Exception: "+e.toString()); }
                }


                Log.d("COOKIES", getCookie(url, "taxi_id"));
                Log.d("COOKIES", getCookie(url, "api_url"));


                // The fields are replaced only when all three cookies are present and non-empty;
                // otherwise the previous values stay.
                if (getCookie(url, "taxi_id").equals("") || getCookie(url, "taxi_id") == null || getCookie(url, "api_url").equals("") || getCookie(url, "api_url") == null || getCookie(url, "api_key").equals("") || getCookie(url, "api_key") == null) {
                } else {
                    Log.d("COOKIES", getCookie(url, "taxi_id"));
                    taxi_id = getCookie(url, "taxi_id");
                    api_url = getCookie(url, "api_url");
                    api_key = getCookie(url, "api_key");

                }


                if (isNewSession) {
                    if (url.equals(LOGGED_IN_DRIVER_LANDING_PAGE)) {
                        // is driver
                        new UserRegistrar(ShellActivity.this, UserRegistrar.UserType.Driver, new OnResultListener() {
                            @Override
                            public void onResult(int resultCode, Intent intent) {
                                // On RESULT_OK, tracking starts with the selected power type if
                                // the service is already bound, and the upload loop starts either
                                // way.
                                if (resultCode == RESULT_OK) {

                                    if (gpsService != null) {

                                        gpsService.startTracking(powerTypeSelected);

                                    }

                                    int userId = new Dao(getApplicationContext()).readUserId();
                                    // Each driver login takes a new session number; an older
                                    // upload thread sees the counter change and leaves its loop
                                    // after its current sleep, so only the newest loop keeps
                                    // sending.
                                    final int session = ++positionSession;

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            while (session == positionSession) {
                                                try {
                                                    // The frequency is read each round in seconds, so 30
                                                    // gives a 30000 ms sleep. Any exception, such as an
                                                    // interrupted sleep, is dropped and the loop goes
                                                    // on.
                                                    final int interval = new Dao(getApplicationContext()).readPositionUpdateFrequency() * 1000;

                                                    if (null != userPosition) {
                                                        // The request runs on the UI thread, and
                                                        // userPosition is read again there, at send time.
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {

                                                                Log.d("POSITION UPDATE FREQ: " + interval, "Send position to server: " + userPosition.toString());
                                                                new UpdatePositionRequest(getApplicationContext(), userId, userPosition.getLatitude(), userPosition.getLongitude(), null).run();
                                                            }
                                                        });
                                                    }
                                                    Thread.sleep(interval);
                                                } catch (Exception ex) {
                                                }

                                            }
                                        }
                                    }).start();
                                }
                            }
                        }).start();
                        // Set right away, before registration finishes, so later page loads do not
                        // start a second registration.
                        isNewSession = false;
                    } else if (url.contains(LOGGED_IN_CUSTOMER_LANDING_PAGE)) {
                        // is customer
                        new UserRegistrar(ShellActivity.this, UserRegistrar.UserType.Customer, null).start();
                        isNewSession = false;
                    }
                } else {
                    if (url.equals(LOG_IN_PAGE)) isNewSession = true;
                }


                views.getLoader(R.id.gmv_shell_activity).setVisibility(View.INVISIBLE);

            }
        });
    }


    /**
     * Reports whether the active network is connected or connecting; with no active network
     * getActiveNetworkInfo returns null, and the resulting exception, like any other, yields
     * false.
     */
    private boolean isOnline() {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // test for connection
            if (cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }

    }


    @Override
    public void onBackPressed() {
        // Goes back in the page history first; only when there is no history does the activity
        // handle Back itself.
        if (views.getWebView(R.id.web_view).canGoBack()) {
            views.getWebView(R.id.web_view).goBack();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Ends the stored session, then kills the whole process, so the radio threads, sockets and
     * position loop stop with it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dao != null) dao.sessionEnd();
        killApp();
    }

    /**
     * False when the device has no Bluetooth adapter or it is switched off.
     */
    private boolean CheckIfBluetoothActivate(BluetoothAdapter bluetoothAdapter) {
        if (bluetoothAdapter == null) return false;

        if (!bluetoothAdapter.isEnabled())
            return false;

        return true;
    }


    /**
     * Called from the page; opens MapActivity with the group id in the groupId extra.
     */
    @JavascriptInterface
    public void showMap(String groupId) {


        Intent intent = new Intent(ShellActivity.this, MapActivity.class);
        intent.putExtra("groupId", groupId);
        startActivity(intent);
    }


    /**
     * Called from the page. When the adapter is missing or off, or no device is paired, it tells
     * the page to cancel through cancelVitaleCard and shows an error dialog. Otherwise it starts
     * SmartVitaleReader with fixed credential strings and passes the extracted data to the page's
     * setVitaleCard.
     */
    @JavascriptInterface
    public void readVitaleCard() {


        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();


        if (!CheckIfBluetoothActivate(bluetoothAdapter)) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        webview.loadUrl("javascript:cancelVitaleCard()");
                    } catch (Exception e) { Log.e(LOG_TAG, "Exception: "+e.toString()); }
                }
            });

            AlertDialog alertDialog = new AlertDialog.Builder(ShellActivity.this).create();
            alertDialog.setTitle("Erreur");
            alertDialog.setMessage("Vous devez activer votre Bluetooth.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();

        } else if (bluetoothAdapter.getBondedDevices().isEmpty()) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // call javascript function with default value
                        webview.loadUrl("javascript:cancelVitaleCard()");
                    } catch (Exception e) { Log.e(LOG_TAG, "Exception: "+e.toString()); }
                }
            });


            AlertDialog alertDialog = new AlertDialog.Builder(ShellActivity.this).create();
            alertDialog.setTitle("Erreur");
            alertDialog.setMessage("Vous devez associer le lecteur de carte vitale à votre téléphone.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();


        } else {

            new SmartVitaleReader().Launch(this, "bGVjdHVyZUBzdHQuZnI=", "OWNhcWpxNzM0TQ==", new SmartVitaleCallBack() {

                @Override
                public void OnExtractionFinished(final String vitaleDataFetched) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // htmlEncode turns quotes into entities, so the card data cannot end
                            // the JavaScript string literal early; the page receives the encoded
                            // text.
                            try {
                                // call javascript function with the data from the vitale card reader
                                webview.loadUrl("javascript:setVitaleCard('" + TextUtils.htmlEncode(vitaleDataFetched) + "')");
                            } catch (Exception e) { Log.e(LOG_TAG, "Exception: "+e.toString()); }
                        }
                    });
                }
            });
        }
    }


    /**
     * Push-to-talk start: the flag must be set before startMic, whose thread loops only while it
     * is true.
     */
    @JavascriptInterface
    public void startTalking() {
        // Push to talk
        Log.d("talk", "start");
        currentlySendingAudio = true;
        startMic();
    }

    /**
     * The microphone thread sees the cleared flag after its current 20 ms chunk, stops recording
     * and sends the stop packet.
     */
    @JavascriptInterface
    public void stopTalking() {
        // Push to talk
        Log.d("talk", "stop");
        currentlySendingAudio = false;
    }

    /**
     * Lets the page resynchronise its button: when no transmission is active, the page's
     * resetMicroButton is called.
     */
    @JavascriptInterface
    public void checkSendingAudio() {
        // Reset on error
        if (!currentlySendingAudio)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d(TAG, "reset micro button");

                        webview.loadUrl("javascript:resetMicroButton()");

                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Exception: " + e.toString());
                        Crashlytics.logException(e);
                    }
                }
            });
    }

    /**
     * Stores the page's chosen power type in the static field and restarts tracking with it when
     * the service is bound. A non-numeric string throws NumberFormatException back to the bridge
     * call.
     */
    @JavascriptInterface
    public void setPowerTypeGeo(String data) {
        powerTypeSelected = Integer.parseInt(data);
        if (gpsService != null) {
            gpsService.stopTracking();
            gpsService.startTracking(ShellActivity.powerTypeSelected);
        }

    }


    /**
     * Ends the whole process at once; onDestroy calls it too, and the page may call it directly.
     */
    @JavascriptInterface
    public void killApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @JavascriptInterface
    public void disableSpeakNotification() {
        speakForNotification = false;
    }

    @JavascriptInterface
    public void enableSpeakNotification() {
        speakForNotification = true;
    }

    /**
     * Controls whether received audio is written to the track; see startSpeakers.
     */
    @JavascriptInterface
    public void enableSpeaker() {
        speakerEnabled = true;
    }


    @JavascriptInterface
    public void disableSpeaker() {
        speakerEnabled = false;
    }


    /**
     * Entry point of the radio. Each call replaces the socket with one whose receive timeout is 10
     * s, resolves the server and starts the receive thread if none runs. The first call also
     * stores the group id and starts three loops: a connectivity poll every 5 s that enables or
     * disables the page's controller, the authentication sender, and the micro-button watcher.
     */
    @JavascriptInterface
    public void setGroupIdInit(final String id) {


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (socket != null) socket.close();
                    socket = new DatagramSocket();
                    socket.setSoTimeout(10000);
                    // Resolved on the UI thread, which the StrictMode policy set in
                    // initAfterPermission allows; server holds either the address from
                    // ResolveDomainTask or the default.
                    address = InetAddress.getByName(server);
                    startSpeakers();

                } catch (SocketException e) {
                    Log.e(TAG, "Exception: " + e);
                    Crashlytics.logException(e);

                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e);
                    Crashlytics.logException(e);

                }



                // Later calls get a new socket but keep the first group id and the threads already
                // running; setGroupId is what changes the id afterwards.
                if (groupIsInitialized) return;
                groupIsInitialized= true;

                        idGroup = id;

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                while (true) {
                                    try {

                                        // When offline, the no-radio sound plays and the page's
                                        // controls are disabled, repeating every 5 s while the
                                        // device stays offline.
                                        if (!isOnline()) {

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        playNoRadio();
                                                        webview.loadUrl("javascript:disableController()");
                                                    } catch (Exception e) {
                                                        Log.e(LOG_TAG, "Exception: " + e.toString());
                                                    }
                                                }
                                            });
                                        } else {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        webview.loadUrl("javascript:enableController()");
                                                    } catch (Exception e) {
                                                        Log.e(LOG_TAG, "Exception: " + e.toString());
                                                    }
                                                }
                                            });

                                        }


                                        Thread.sleep(5000);
                                    } catch (Exception e) {
                                        Crashlytics.logException(e);
                                    }
                                }


                            }
                        }).start();


                        // Sends the group authentication packet, "00Auth00[gid=<id>]", every 5 s.
                        // A SocketException, such as from a closed socket, triggers resetApp to
                        // rebuild the socket and track, then a 1 s pause before the next try.
                        auth = new Thread(new Runnable() {
                            public void run() {
                                while (canReceive) {
                                    try {

                                        String str = "00Auth00[gid=" + idGroup + "]";
                                        DatagramPacket packet = new DatagramPacket(str.getBytes(), str.getBytes().length, address, port);

                                        socket.send(packet);

                                        Log.i(LOG_TAG, "Send authentification packet: " + str);

                                        Thread.sleep(5000);
                                    } catch (SocketException e) {
                                        Log.e(LOG_TAG, "Exception: " + e.toString());
                                        Crashlytics.logException(e);

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                resetApp(idGroup);
                                            }
                                        });
                                        try {
                                            Thread.sleep(1000);
                                        } catch (Exception ex) {
                                            Crashlytics.logException(ex);

                                        }
                                    } catch (Exception e) {
                                        Log.e(LOG_TAG, "Exception: " + e.toString());
                                        Crashlytics.logException(e);
                                    }
                                }
                            }
                        });
                        auth.start();

                        // wait 250 ms before reset micro button
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Watcher for the micro button, running as long as canReceive
                                // holds.
                                while (canReceive) {

                                    try {
                                        Thread.sleep(50); // else this loop spins while no audio comes
                                        // Counts timeMicroReset down in 50 ms steps; while packets
                                        // keep arriving the receive thread sets it back to 250, so
                                        // it reaches 0 only about 250 ms after the last audio
                                        // packet. It is then set to -1, audio focus is given up
                                        // and the page's enableMicro runs.
                                        while (timeMicroReset > 0) {
                                            Thread.sleep(50);
                                            timeMicroReset = timeMicroReset - 50;
                                        }
                                        if (timeMicroReset == 0) {
                                            timeMicroReset = -1;
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Sound stop
                                                    abandonAudioFocus();
                                                    try {
                                                        webview.loadUrl("javascript:enableMicro()");
                                                    } catch (Exception e) {
                                                        Log.e(LOG_TAG, "Exception: " + e.toString());
                                                        Crashlytics.logException(e);
                                                    }


                                                }
                                            });

                                        }

                                    } catch (Exception e) {
                                        Log.e(LOG_TAG, "Exception: " + e.toString());
                                        Crashlytics.logException(e);

                                    }
                                }
                            }
                        }).start();


                    }

        });

    }





    /**
     * Switches the group: stores the id, which the authentication loop reads on its next round,
     * and sends one authentication packet at once. Before setGroupIdInit has created the socket
     * and address, the send fails and is only logged.
     */
    @JavascriptInterface
    public void setGroupId(String idGroup) {

        this.idGroup = idGroup;

        // Send login message
        try {
            String str = "00Auth00[gid=" + this.idGroup + "]";
            DatagramPacket packet = new DatagramPacket(str.getBytes(), str.getBytes().length, address, port);

            socket.send(packet);

            Log.d(LOG_TAG, "Send authentification packet: " + str);

        } catch (SocketException e) {
            Crashlytics.logException(e);

        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception: " + e.toString());
            Crashlytics.logException(e);

        }

    }

    /**
     * Rebuilds the radio link on the UI thread. Closing the socket makes a blocked receive in
     * startSpeakers fail, which retries on the new socket after 1 s; the new socket gets a 10 s
     * timeout and the playback track is replaced with a fresh 1600-byte one. Called by the
     * authentication loop on socket errors and by the page.
     */
    @JavascriptInterface
    public void resetApp(final String idGroup) {


        Log.e(TAG, "Reset app audio");

        this.idGroup = idGroup;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {


                try {
                    socket.close();

                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e);
                    Crashlytics.logException(e);

                }

                socket = null;
                try {
                    socket = new DatagramSocket();
                    socket.setSoTimeout(10000);
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e);
                    Crashlytics.logException(e);

                }

                timeNotReceiveReset = 10000;

                try {

                    if (track != null) {
                        track.stop();
                        track.flush();
                        track.release();
                    }



                    track = new AudioTrack(AudioManager.STREAM_MUSIC,
                            SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                            BUF_SIZE, AudioTrack.MODE_STREAM);

                    track.play();

                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e);
                    Crashlytics.logException(e);
                }

            }
        });


    }


    /**
     * Gain in percent; startSpeakers divides it by 100, so 150 plays samples at 1.5 times their
     * level.
     */
    @JavascriptInterface
    public void adjustVolume(int value) {
        gain = value;
        Log.e(TAG, "Volume: " + gain);

    }

    /**
     * Play the no-radio sound
     */
    public void playNoRadio() {
        // Plays the bundled sound once on the system stream; the completion listener releases the
        // player, so each call frees its own instance.
        MediaPlayer mp = MediaPlayer.create(this, R.raw.noradio);

        mp.setAudioStreamType(AudioManager.STREAM_SYSTEM);

        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mp.start();
    }


    /**
     * Send audio from the microphone
     */
    public void startMic() {

        // One recording thread at a time: a call while one runs returns at once, and the running
        // thread keeps sending while currentlySendingAudio is true.
        if (micIsStarted)
            return;

        micIsStarted = true;

        Log.i(TAG, "Starting the background thread to stream the audio data");

        Thread streamThread = new Thread(new Runnable() {

            @Override
            public void run() {

                Log.i(LOG_TAG, "Send thread started. Thread id: " + Thread.currentThread().getId());

                // Records 16-bit mono at 8000 Hz with the smallest buffer the device reports.
                AudioRecord audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL,
                        FORMAT, AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, FORMAT));

                int bytes_sent = 0;


                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                byte[] buffer = new byte[BUF_SIZE];


                while (currentlySendingAudio) {

                    try {

                        Log.i(LOG_TAG, "Packet destination: " + address.toString());

                        // send start send request
                        String begin_send = "00StartCom00";
                        // Each transmission is framed by "00StartCom00" before the audio and
                        // "00StopCom00" after it.
                        DatagramPacket packet = new DatagramPacket(begin_send.getBytes(), begin_send.getBytes().length, address, port);
                        socket.send(packet);
                        Log.d(LOG_TAG, "Start communication packet");

                        audioRecorder.startRecording();

                        while (currentlySendingAudio) {
                            try {

                                // running push
                                int packetMax = 160 * SAMPLE_SIZE;

                                // 160 samples × 2 bytes = 320 bytes, which is 20 ms of audio at
                                // 8000 Hz and matches the 20 ms sleep below.
                                byte[] chunk = new byte[packetMax];
                                // Reads into the 1600-byte ring buffer at the current offset and
                                // copies that slice into the packet; offsets run 0, 320, 640, 960,
                                // 1280, then 1600 wraps back to 0.
                                audioRecorder.read(buffer, bytes_sent, chunk.length);

                                System.arraycopy(buffer, bytes_sent, chunk, 0, chunk.length);
                                DatagramPacket chunkPacket = new DatagramPacket(chunk, chunk.length, address, port);

                                socket.send(chunkPacket);
                                bytes_sent = bytes_sent + packetMax;
                                if (bytes_sent >= BUF_SIZE) bytes_sent = 0;

                                // wait 20ms
                                Thread.sleep(SAMPLE_INTERVAL, 0);

                                Log.i(LOG_TAG, "In communication, packet size: " + chunkPacket.getLength());

                            } catch (Exception e) {
                                Log.e(LOG_TAG, "SocketException: " + e.toString());

                                // A failed chunk pauses the loop for 1 s, and sending goes on
                                // while the flag stays set.
                                Thread.sleep(1000);
                            }

                        }
                        // After the button is released the recorder is stopped and released, and
                        // the stop packet ends the transmission.
                        audioRecorder.stop();
                        audioRecorder.release();


                        // send end send request
                        String end_send = "00StopCom00";
                        DatagramPacket packet_end = new DatagramPacket(end_send.getBytes(), end_send.getBytes().length, address, port);
                        socket.send(packet_end);

                        Log.d(LOG_TAG, "Stop communication packet");

                        micIsStarted = false;
                    } catch (SocketException ex) {

                        Log.e(LOG_TAG, "SocketException: " + ex.toString());
                        Crashlytics.logException(ex);

                    } catch (UnknownHostException ex) {

                        Log.e(LOG_TAG, "UnknownHostException: " + ex.toString());
                        Crashlytics.logException(ex);

                    } catch (Exception ex) {


                        Log.e(LOG_TAG, "IOException: " + ex.toString());
                        Crashlytics.logException(ex);

                    }
                }
                audioRecorder.release();
                micIsStarted = false;
            }
        });

        // start streaming
        streamThread.start();

    }


    /**
     * Scale the 16-bit samples of the buffer by the given gain
     *
     * @param data  raw samples, signed 16-bit little-endian
     * @param gain  scale factor
     * @return scaled samples
     */
    private byte[] increaseGain(byte[] data, double gain) {
        // Processes every byte pair in data; the caller then writes only packet.getLength() bytes
        // of the result.
        final byte[] output = new byte[data.length];

        final int ratio = 8; // bits of the low byte

        int newValue = 0;
        for (int i = 0; i < output.length; i += 2) {
            // Builds each sample from the high byte, sign kept, and the low byte masked to
            // unsigned, scales it, and stores its low 16 bits back. Example: bytes 0x10, 0x01 give
            // 0x0110 = 272; gain 0.5 gives 136, stored as 0x88, 0x00. Scaled values beyond the
            // 16-bit range keep only their low 16 bits.
            newValue = (int) ((data[i + 1] << ratio | (data[i] & 0xFF)) * gain);
            output[i] = (byte) newValue;
            output[i + 1] = (byte) (newValue >> ratio);
        }

        return output;
    }


    /**
     * Start incoming sound
     */
    public void startSpeakers() {


        // Static guard so one receive thread runs; the thread clears it when its inner loop ends.
        if (speakerIsStarted)
            return;
        speakerIsStarted = true;

        Log.e(TAG, "Start speaker");

        stopSpeaker = false;


        // The outer loop rebuilds the track and receive state after any error until stopSpeaker is
        // set; the inner loop receives while canReceive holds.
        receiveThread = new Thread(new Runnable() {
            @Override
            public void run() {

                while (!stopSpeaker) {

                    try {


                        if (track != null) {
                            track.stop();
                            track.flush();
                            track.release();
                        }


                        track = new AudioTrack(AudioManager.STREAM_MUSIC,
                                SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                                BUF_SIZE, AudioTrack.MODE_STREAM);

                        track.play();

                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                        // Buffer size the track was last built with; it starts at BUF_SIZE and
                        // follows the size of incoming packets.
                        int bytes_read = BUF_SIZE;

                        byte[] buffer = new byte[BUF_SIZE];

                        while (canReceive) {

                            if (stopSpeaker)
                                break;

                            try {

                                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                                // Blocks for up to the socket's 10 s timeout; a timeout throws, is
                                // logged and is followed by a 1 s pause.
                                socket.receive(packet);

                                Log.i(LOG_TAG, "Packet received: " + packet.getLength());

                                final String strpacket = new String(packet.getData(), 0, packet.getLength());


                                // Packets containing nbrUser carry the connected-user count after
                                // '='; every other packet is treated as audio. Example:
                                // "nbrUser=3" shows "3 utilisateur(s) connecté(s)".
                                if (strpacket.contains("nbrUser")) {

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            timeNotReceiveReset = 10000;


                                            String[] split = strpacket.split("=");
                                            try {

                                                webview.loadUrl("javascript:connectedUser('" + TextUtils.htmlEncode(split[1]) + " utilisateur(s) connecté(s)')");


                                            } catch (Exception e) {
                                                Log.e(LOG_TAG, "Exception: " + e.toString());
                                                Crashlytics.logException(e);

                                            }
                                        }
                                    });
                                } else {

                                    // Only the first packet of a burst disables the micro button;
                                    // while timeMicroReset is positive the page's button is
                                    // already disabled.
                                    if (timeMicroReset == -1) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {

                                                    webview.loadUrl("javascript:disableMicro()");

                                                } catch (Exception e) {
                                                    Log.e(LOG_TAG, "Exception: " + e.toString());
                                                    Crashlytics.logException(e);

                                                }
                                            }
                                        });
                                    }

                                    // Restarts the 250 ms countdown the watcher thread uses to
                                    // re-enable the micro button.
                                    timeMicroReset = 250;

                                    if (speakerEnabled) {

                                        // Rebuilds the track when the packet size differs by more
                                        // than 2 bytes from the size it was built with. Example:
                                        // with bytes_read at 1600, a 320-byte packet rebuilds it
                                        // with a 320-byte buffer, and later 320-byte packets leave
                                        // it as is.
                                        if ((packet.getLength() < bytes_read - 2) || (packet.getLength() > bytes_read + 2)) {
                                            bytes_read = packet.getLength();
                                            track.stop();
                                            track.flush();
                                            track.release();

                                            track = new AudioTrack(AudioManager.STREAM_MUSIC,
                                                    SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                                                    bytes_read, AudioTrack.MODE_STREAM);

                                            track.play();

                                        }

                                        track.write(increaseGain(packet.getData(), gain / 100.0), 0, packet.getLength());
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "Exception: " + e.toString());
                                Crashlytics.logException(e);


                                Thread.sleep(1000);
                            }


                        }


                        track.stop();
                        track.flush();
                        track.release();

                        track = null;


                        speakerIsStarted = false;

                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Exception: " + e.toString());
                        Crashlytics.logException(e);

                    }
                }
            }
        });
        receiveThread.start();

    }


    /**
     * Gives up the audio focus held under mAudioFocusListener; the watcher calls it after incoming
     * audio stops, and it needs am from setData.
     */
    public void abandonAudioFocus() {


        // when speaker no longer needed
        int res = am.abandonAudioFocus(mAudioFocusListener);
        if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d(LOG_TAG, "Audio focus abandoned");
        } else {
            Log.e(LOG_TAG, "Audio focus failed to abandon");
        }
    }


    /**
     * Resolves domain on a background thread and stores the numeric address in server; a failure
     * leaves server unchanged and keeps the exception in the field without reporting it.
     */
    class ResolveDomainTask extends AsyncTask<String, Void, Void> {

        private Exception exception;

        @Override
        protected Void doInBackground(String... params) {
            try {
                InetAddress inetAddress = InetAddress.getByName(domain);
                server = inetAddress.getHostAddress();
            } catch (Exception e) {
                exception = e;
            }

            return null;
        }

    }

    /**
     * Restarts cookie syncing and marks the activity as in front through the static foreground
     * flag.
     */
    @Override
    protected void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
        foreground = true;
    }

    /**
     * Ends any transmission, since the microphone loop stops on the cleared flag, and writes
     * cookies to storage.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "OnPAUSE");
        currentlySendingAudio = false;

        CookieSyncManager.getInstance().sync();
        foreground = false;

    }

    /**
     * Loads a deep link into the existing page when it is a valid app URL; other data is ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        if (intent.getData() != null) {
            Uri uri = intent.getData();
            if (URLUtil.isValidUrl(uri.toString()) && isAppUrl(uri.toString())) {
                webview.loadUrl(uri.toString());
            }
        }

    }

    /**
     * Static flag kept up to date by onResume and onPause.
     */
    public static boolean foreground = false;

    /**
     * Asks the system for this process's importance; true when it is foreground or visible,
     * independently of the foreground flag.
     */
    public static boolean foregrounded() {
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
    }


    /**
     * Receives only touches that no view consumed; any move, lift, cancel or outside touch ends a
     * transmission, and returning true consumes the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN:

                Log.d("touch", "ACTION_DOWN AT COORDS "
                        + "X: " + x + "" + " Y: " + y);

                break;

            case MotionEvent.ACTION_MOVE:

                Log.d("touch", "MOVE X: " + x + " Y: " + y);
                currentlySendingAudio = false;

                break;

            case MotionEvent.ACTION_OUTSIDE:
                Log.d("touch", "ACTION_OUTSIDE");
                currentlySendingAudio = false;

                break;
            case MotionEvent.ACTION_CANCEL:
                Log.d("touch", "ACTION_CANCEL");
                currentlySendingAudio = false;

                break;
            case MotionEvent.ACTION_UP:

                Log.d("touch", "ACTION_UP "
                        + "X: " + x + "" + " Y: " + y);
                currentlySendingAudio = false;

                break;
        }
        return true;
    }


    /**
     * Power type for location tracking, set by setPowerTypeGeo and passed to startTracking; being
     * static, it is shared by every instance.
     */
    public static int  powerTypeSelected = 102;



    //SERVICE LOCATION
    public PositionService gpsService;


    /**
     * Fills gpsService once the bound PositionService connects and clears it on disconnect;
     * callers check it for null because binding completes later than init.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Only a component whose class name ends with PositionService is cast to its binder
            // type.
            if (className.getClassName().endsWith("PositionService")) {
                gpsService = ((PositionService.LocationServiceBinder) service).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (className.getClassName().endsWith("PositionService")) {
                gpsService = null;
            }
        }
    };


}
