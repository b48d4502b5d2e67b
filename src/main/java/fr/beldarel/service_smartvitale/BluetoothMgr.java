/*
 * Finds a paired Bluetooth device whose name, with a fixed suffix and hashed by Tools.ToSHA256,
 * equals the hash given at construction. It then connects an RFCOMM socket to that device on a
 * background thread and hands an ft_reader over the socket streams to BeldarelReader.Connected. A
 * disabled adapter, an unmatched device and a failed connect are reported as French messages
 * through BeldarelReader.ExtractionFinished. DoBluetoothConnection starts the sequence and
 * onDestroy stops it; the caller, the connection thread and the disconnect receiver share the
 * flags m_stopped, m_connected and m_disconnected.
 */
package fr.beldarel.service_smartvitale;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class BluetoothMgr
{
    private final static String TAG = "ClassBluetoothMgr";
    private BluetoothAdapter m_bluetoothAdapter;
    private BluetoothSocket m_socket;

    private final static UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private boolean m_connected;
    /**
     * Set only by onDestroy; it ends the retry loop and keeps the thread from reporting a
     * connection error after a deliberate stop.
     */
    private boolean m_stopped;
    /**
     * Set by onDestroy or by the first disconnect broadcast; once true the receiver ignores
     * further broadcasts, so the unplugged message is sent at most once and never after onDestroy
     * closes the socket.
     */
    private boolean m_disconnected;
    private Set<BluetoothDevice> devices;
    /**
     * Compared with the SHA-256 of each bonded device name plus a fixed suffix, so only the hash
     * of the expected name is held here.
     */
    private String m_deviceNameHash;
    private BeldarelReader m_beldarelReader;
    private Thread m_ConnexionThread;

    public BluetoothMgr(BeldarelReader beldarelReader, String deviceNameHash)
    {
        m_beldarelReader = beldarelReader;
        m_deviceNameHash = deviceNameHash;
        m_bluetoothAdapter = null;
        m_socket = null;
        m_stopped = false;
        m_connected = false;
        m_disconnected = false;
    }

    public void DoBluetoothConnection()
    {
        m_connected = false;
        m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!CheckIfBluetoothActivate()) {
            m_beldarelReader.ExtractionFinished("Le Bluetooth de votre t\u00e9l\u00e9phone n'est pas activ\u00e9");
            return;
        }
        devices = m_bluetoothAdapter.getBondedDevices();
        // Only already paired devices are searched; the first one whose hash matches is used and
        // the rest are skipped.
        for (BluetoothDevice bt : devices)
        {
            String name = bt.getName();

            // A null device name is concatenated as the text "null", so this line cannot throw on
            // it.
            if (Tools.ToSHA256(name + "_so@ra_ya").equals(m_deviceNameHash))
            {
                BeldarelReader.Log(TAG, bt.getAddress());
                BeginConnectionWith(bt);
                return ;
            }
        }
        m_beldarelReader.ExtractionFinished("Le lecteur associ\u00e9 \u00e0 votre identifiant n'est pas associ\u00e9 \u00e0 votre t\u00e9l\u00e9phone.");
    }

    /**
     * Returns false when the sleep is interrupted, which is how onDestroy's interrupt cuts the
     * final one-second wait short; catching the exception also clears the thread's interrupted
     * flag.
     */
    private boolean waitMilliseconds(int ms)
    {
        try {
            Thread.sleep(ms);
            return true;
        }
        catch (InterruptedException e) {}
        return false;
    }

    private void BeginConnectionWith(final BluetoothDevice bt)
    {
        BeldarelReader.Log(TAG, "En cours de connexion");
        try {
            // This only creates the socket; the blocking connect runs on the thread below so the
            // caller is not held.
            m_socket = bt.createRfcommSocketToServiceRecord(MY_UUID);
        } catch (IOException e) {
            m_beldarelReader.ExtractionFinished("Erreur de connexion Bluetooth avec le lecteur.");
            return;
        }
        m_ConnexionThread = new Thread() {
            @Override
            public void run() {
                BeldarelReader.Log(TAG, "Run");

                if (m_socket == null)
                    BeldarelReader.Log(TAG, "m_socket == null");
                boolean isConnected = false;
                // The budget counts only the 250 ms pauses, so there are at most 40 attempts; time
                // spent inside each failed connect is not subtracted.
                int totalTimeConnection = 10000;
                // Retry every 250 ms until connected, stopped or 10 s have elapsed
                while (isConnected == false && !m_stopped && totalTimeConnection > 0) {
                    BeldarelReader.Log(TAG, "Tentative de Connexion");
                    try {
                        m_socket.connect();
                        isConnected = true;
                    }
                    catch (IOException connectException) {
                        BeldarelReader.Log(TAG, connectException.getMessage());
                        waitMilliseconds(250);
                        totalTimeConnection -= 250;
                    }
                }

                if (isConnected == false) {
                    try {
                        if (!m_stopped) {
                            m_beldarelReader.ExtractionFinished("Erreur de connexion Bluetooth avec le lecteur.");
                        }
                        m_socket.close();
                    }
                    catch (IOException closeException) { }
                    return;
                }

                BeldarelReader.Log(TAG, "Connexion reussie");
                try {
                    mReceiver.clearAbortBroadcast();
                    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                    // Registered only once connected, so a disconnect before this point is not
                    // seen; onDestroy's unregister tolerates the never-registered case.
                    m_beldarelReader.m_context.registerReceiver(mReceiver, filter);

                    InputStream inputStream = m_socket.getInputStream();
                    OutputStream outputStream = m_socket.getOutputStream();
                    ft_reader reader = new ft_reader(inputStream, outputStream);

                    // IsConnected turns true a full second before Connected hands the reader over.
                    // A stop (onDestroy) during that second ends the thread instead.
                    m_connected = true;
                    if (!waitMilliseconds(1000))
                        return;
                    m_beldarelReader.Connected(reader);
                }
                catch (IOException e) {
                    BeldarelReader.Log(TAG, "Catch testFunction");
                }
            }
        };
        m_ConnexionThread.start();
    }

    private boolean CheckIfBluetoothActivate()
    {
        if (m_bluetoothAdapter == null)
            return false;
        // Returns false when the device has no adapter, and when it is disabled, which is
        // reported first.
        if (!m_bluetoothAdapter.isEnabled())
        {
            m_beldarelReader.ExtractionFinished("Merci d'activer votre Bluetooth.");
            return false;
        }
        return true;
    }

    public boolean IsConnected()
    {
        return m_connected;
    }

    /**
     * Both flags are set before the socket is closed, so a connect that fails because of the close
     * ends the retry loop silently and the resulting disconnect broadcast is ignored; the
     * interrupt wakes the thread from any sleep.
     */
    public void onDestroy()
    {
        BeldarelReader.Log(TAG, "onDestroy");
        m_stopped = true;
        m_disconnected = true;
        if (m_bluetoothAdapter != null)
            m_bluetoothAdapter.cancelDiscovery();
        if (m_ConnexionThread != null)
            m_ConnexionThread.interrupt();
        try {
            if (m_socket != null)
                m_socket.close();
        }
        catch (IOException e) {}
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, as when no connection was made or onDestroy runs twice; that exception
            // is swallowed.
            m_beldarelReader.m_context.unregisterReceiver(mReceiver);
        }
        catch (IllegalArgumentException e) {}
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            if (m_disconnected)
                return;
            BeldarelReader.Log(TAG, "onReceive");

            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BeldarelReader.Log(TAG, "onReceive ACTION_ACL_DISCONNECTED");
                m_disconnected = true;
                m_beldarelReader.ExtractionFinished("Le lecteur est d\u00e9branch\u00e9");
            }
        }
    };
}
