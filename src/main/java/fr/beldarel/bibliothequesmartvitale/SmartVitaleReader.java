/*
 * Drives a card read: it fetches the readers allowed for an account, matches them with paired
 * Bluetooth devices, starts a BeldarelReader on the chosen one and polls the card.xml file the
 * reader fills until complete card XML appears. Control goes from Launch to a background task
 * (encrypted local cache first, HTTP POST otherwise), back to the UI thread for reader selection,
 * then to a polling thread. Results, success or coded error, reach the caller as one CardData XML
 * string through SmartVitaleCallBack, after StopService has released the reader and the polling
 * thread.
 */
package fr.beldarel.bibliothequesmartvitale;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import fr.beldarel.service_smartvitale.BeldarelReader;
import fr.beldarel.service_smartvitale.Tools;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class SmartVitaleReader {

    /**
     * When false, Log does nothing, so none of the messages below are written.
     */
    private static final boolean DEBUG = false;
    private static String websiteUrl = "https://app.cardreader.example";
    /**
     * Minutes a cached reader list stays valid. It also enters the cache hash, so changing it
     * makes existing cache files fail the hash check.
     */
    private static int cacheMinuteValidity;

    private Activity m_activity;

    private String m_usermail;
    private String m_password;
    private List<String> m_itemsList;
    private String m_readerList;
    private BeldarelReader m_beldarelReader;
    private Thread m_checkCardThread;
    private SmartVitaleCallBack m_callback;
    /**
     * The poller skips card.xml while the file's length equals this value, and it is only ever set
     * to 0.
     */
    private int m_previousFileSize;
    private AlertDialog m_levelDialog;
    /**
     * Set by StopService and read by the polling thread, both to end its loop and to suppress the
     * timeout error.
     */
    private boolean m_stopped;

    /**
     * Resets per-run state and starts the asynchronous reader-list fetch. The outcome arrives
     * later through the callback.
     */
    public void Launch(Activity activity, String usermail, String password, SmartVitaleCallBack callback){
        Log("Launch");
        m_activity = activity;
        m_usermail = usermail;
        m_password = password;
        m_callback = callback;
        m_readerList = "";
        m_beldarelReader = null;
        m_checkCardThread = null;
        m_previousFileSize = 0;
        GetReaderList();
    }

    /**
     * The host calls this when the activity goes away, so the reader process and the polling
     * thread stop.
     */
    public void onDestroy() {
        StopService();
    }

    private void GetReaderList() {
        Log("GetReaderListFromInternet");
        String[] params = {m_usermail, m_password};
        // The task runs off the UI thread, and its onPostExecute continues with SetReaderList or
        // an error.
        new GetReaderListTask(this).execute(params);
    }

    private Timestamp GetActualTimestamp() {
        Calendar calendar = Calendar.getInstance();
        Date now = calendar.getTime();
        return new Timestamp(now.getTime());
    }

    private static void Log(String message) {
        if(DEBUG) {
            Log.e("SmartVitaleReader", message);
        }
    }

    /**
     * Returns length characters picked with Random from the charset. A zero or negative length
     * gives an empty string.
     */
    private static String GenerateRandomChar(int length) {
        String charset = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        String result = "";
        if (length <= 0) {
            return result;
        }
        Random random = new Random();
        for (int num = 0; num < length; num++) {
            result += charset.charAt(random.nextInt(26));
        }
        return result;
    }

    private class GetReaderListTask extends AsyncTask<String, Void, String> {
        private Exception exception;
        private String m_readerListInTask;
        private SmartVitaleReader m_caller;

        public GetReaderListTask(SmartVitaleReader caller) {
            m_caller = caller;
            m_readerListInTask = "";
        }

        /**
         * Reads the reader list from the encrypted cache file. Only when the file is intact and
         * fresh does it store the list in m_readerListInTask and return true. Any read, parse or
         * decrypt failure returns false, so the caller falls back to the network.
         */
        private boolean GetFromCache() {
            Log("GetFromCache");
            boolean isValid = false;
            try {
                File cacheFile = new File(m_activity.getFilesDir(), "smartvitale.cache");
                // A file shorter than the 74 characters of timestamp plus hash cannot be a valid
                // cache. A missing file reports length 0 and also returns here.
                if(cacheFile.length() < 74) {
                    Log("Pas de fichier");
                    return false;
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(cacheFile), "UTF8"));
                String cacheEncrypted = "";
                String line;
                // CreateCache writes the hex text with no newline, so joining the lines rebuilds
                // it.
                while ((line = in.readLine()) != null) {
                    cacheEncrypted += line;
                }
                in.close();
                Log(cacheEncrypted);

                String cache = Encrypt.decrypt("allContentPass", cacheEncrypted);
                Log(cache);
                // The layout mirrors CreateCache: characters 0-9 hold the timestamp in seconds,
                // 10-73 the hash, and the rest the separately encrypted list.
                String timeStampFile = cache.substring(0, 10);
                String fileHash = cache.substring(10, 74);
                String readerListFromFile = Encrypt.decrypt("AllListPass",
                        cache.substring(74, cache.length()));

                // Recomputing the hash from the stored timestamp catches a timestamp that was
                // altered or written under another validity setting.
                String realHash = Tools.ToSHA256(timeStampFile + "+beldarel_smartvitale+" + cacheMinuteValidity);
                Log("filehash : " + fileHash);
                Log("realHash : " + realHash);
                if(fileHash.equals(realHash)) {
                    Calendar calendar = Calendar.getInstance();
                    // The accepted window is [now minus validity minutes, now], so a future
                    // timestamp is rejected as well as an expired one. Stored seconds are
                    // multiplied by 1000 for Timestamp's milliseconds.
                    calendar.add(Calendar.MINUTE, -cacheMinuteValidity);
                    Date compareDate = calendar.getTime();
                    Timestamp minimumFileCreationTimestamp = new Timestamp(compareDate.getTime());
                    Timestamp fileTimestamp = new Timestamp(Long.parseLong(timeStampFile) * 1000);
                    Timestamp actualTimestamp = GetActualTimestamp();
                    Log("string timestamp : " + timeStampFile);
                    Log("long timestamp : " + Long.parseLong(timeStampFile));
                    Log("minimumFileCreationTimestamp : " + minimumFileCreationTimestamp);
                    Log("fileTimestamp : " + fileTimestamp);
                    Log("actualTimestamp : " + actualTimestamp);
                    if(!fileTimestamp.before(minimumFileCreationTimestamp) && !fileTimestamp.after(actualTimestamp)) {
                        Log("Cache OK");
                        m_readerListInTask = readerListFromFile;
                        isValid = true;
                    }
                }
                return isValid;
            }
            catch (FileNotFoundException e) {
                Log("Cache error 1");
                return false;
            } catch (UnsupportedEncodingException e) {
                Log("Cache error 2");
                return false;
            } catch (IOException e) {
                Log("Cache error 3");
                return false;
            } catch (NumberFormatException e) {
                Log("Cache error 4");
                return false;
            } catch(Exception e) {
                Log("Impossible de décrypter le cache. Exception de type " +
                        e.getClass() + " : " + e.getMessage());
            }
            return false;
        }

        /**
         * Posts the usermail and password as a form body, stores the reply and writes the cache.
         * An exception is kept in exception, so onPostExecute reports error 1000. excutePost
         * itself returns null instead of throwing, and that null reaches SetReaderList as error
         * 1001.
         */
        private void GetFromInternet(String... params) {
            try {
                String usermail = params[0];
                String password = params[1];
                String link = websiteUrl + "/admin/lecteurs/get_list";
                String data  = URLEncoder.encode("usermail", "UTF-8") + "=" +
                        URLEncoder.encode(usermail, "UTF-8");
                data += "&" + URLEncoder.encode("password", "UTF-8") + "=" +
                        URLEncoder.encode(GenerateRandomChar(2) + password, "UTF-8");

                Log("demande de la liste des lecteurs");
                m_readerListInTask = excutePost(link, data);
                Log("envoi de la demande");
                CreateCache();
            } catch (Exception e) {
                Log("Exception de type " +
                        e.getClass() + " : " + e.getMessage());
                this.exception = e;
            }
        }

        /**
         * Returns the response body with a '\r' after each line, so body "a\nb" becomes "a\rb\r".
         * Any failure returns null, and the connection is disconnected in finally in every case.
         */
        private String excutePost(String targetURL, String urlParameters)
        {
            URL url;
            HttpURLConnection connection = null;
            try {
                url = new URL(targetURL);
                connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");

                // Content-Length counts default-charset bytes, while writeBytes sends the low byte
                // of each char. The two agree because URL-encoded data is ASCII.
                connection.setRequestProperty("Content-Length",
                        "" +
                                Integer.toString(urlParameters.getBytes().length));
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                //Send request
                DataOutputStream wr = new DataOutputStream(
                        connection.getOutputStream ());
                wr.writeBytes (urlParameters);
                wr.flush ();
                wr.close ();

                //Get Response
                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer response = new StringBuffer();
                while((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();
                return response.toString();

            } catch (Exception e) {

                e.printStackTrace();
                return null;

            } finally {
                if(connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Writes the timestamp in seconds, the hash of timestamp and validity, and the list
         * encrypted with one seed, then encrypts the whole string with another seed. GetFromCache
         * undoes these steps in reverse order. The old file is deleted first, and failures are
         * only logged.
         */
        private void CreateCache() {
            try {
                Log("CreateCache");
                final File cacheFile = new File(m_activity.getFilesDir(), "smartvitale.cache");
                cacheFile.delete();
                Date date = Calendar.getInstance().getTime();
                // GetFromCache reads exactly 10 characters back, so this relies on the seconds
                // count having ten digits.
                String timestamp = "" + date.getTime() / 1000;
                String finalCache = timestamp +
                        Tools.ToSHA256(timestamp + "+beldarel_smartvitale+" + cacheMinuteValidity) +
                        Encrypt.encrypt("AllListPass", m_readerListInTask);
                finalCache = Encrypt.encrypt("allContentPass", finalCache);
                Log("CreateCache : " + finalCache);
                FileOutputStream fcons = new FileOutputStream(cacheFile);
                OutputStreamWriter writer = new OutputStreamWriter(fcons);
                writer.write(finalCache);
                writer.flush();
                writer.close();
            } catch (IOException e) {
                Log("Exception de type " +
                        e.getClass() + " : " + e.getMessage());
            } catch(Exception e) {
                Log("Impossible de Crypter le cache. Exception de type " +
                        e.getClass() + " : " + e.getMessage());
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // The network is used only when the cache is missing, stale or unreadable.
            if(!GetFromCache()) {
                GetFromInternet(params);
            }
            return m_readerListInTask;
        }

        @Override
        protected void onPostExecute(String result) {
            if(this.exception != null) {
                m_caller.SendError("1000", "Erreur lors de la récupération des lecteurs");
            } else {
                Log(result);
                m_caller.SetReaderList(result);
            }
        }
    }

    private void SetReaderList(String readerList) {
        Log("SetReaderList : " + readerList);

        m_readerList = readerList;
        // A null list from a failed POST, or an empty one, ends the run with error 1001.
        if(m_readerList == null || m_readerList.length() == 0) {
            SendError("1001", "Aucun lecteur n'a pu etre récupéré");
        } else {
            SelectReaderFromList();
        }
    }

    private boolean CheckIfBluetoothActivate(BluetoothAdapter adapter)
    {
        // A null default adapter means the device has no Bluetooth.
        if(adapter == null) {
            return false;
        }
        // Ensures Bluetooth is enabled on the device
        if (!adapter.isEnabled()) {
            if (m_beldarelReader != null) {
                m_beldarelReader.ExtractionFinished("Merci d'activer votre Bluetooth.");
            }
            return false;
        }
        return true;
    }

    /**
     * Keeps list entries (split on '|', fields on ';', at least three fields) whose first field
     * equals the name of a paired device, with the second field taken as the reader key. For
     * example, "R1;K1;a|R2;K2;b" with only R2 paired gives items [R2] and StartExtraction("R2",
     * "K2"). Several matches open a dialog instead.
     */
    private void SelectReaderFromList() {
        //il y a qu'un lecteur, je demande au service de le mettre en lecture
        //s'il y a plus d'un lecteur configuré, j'affiche une liste (dialog) de lecteurs bluetooth activé
        //puis je demande la lecture, avec le lecteur selectionné en paramètre
        m_itemsList = new ArrayList<>();
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(!CheckIfBluetoothActivate(mBluetoothAdapter)) {
            SendError("2000", "Le Bluetooth de votre téléphone n'est pas activé");
            return;
        }
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if(pairedDevices.isEmpty()) {
            SendError("2001", "Merci de connecter votre lecteur à votre téléphone");
            return;
        }
        // An extraction is already running, so a second one is not started.
        if(m_beldarelReader != null) {
            return;
        }
        String[] devicesString = m_readerList.split("\\|");
        String readerNumber = null;
        String readerKey = null;
        for (int i = 0; i < devicesString.length; i++) {
            String[] deviceInfo = devicesString[i].split(";");
            if(deviceInfo.length < 3) {
                continue;
            }
            String deviceNumber = deviceInfo[0];
            boolean bluetoothConnected = false;
            for (BluetoothDevice device : pairedDevices)
            {
                if(deviceNumber.equals(device.getName())) {
                    bluetoothConnected = true;
                    break;
                }
            }
            if(bluetoothConnected)
            {
                m_itemsList.add(deviceNumber);
                // The single-match branch below uses these values after the loop.
                readerNumber = deviceNumber;
                readerKey = deviceInfo[1];
            }
        }
        if(m_itemsList.isEmpty()) {
            SendError("2002", "Merci de connecter votre lecteur à votre téléphone");
            return;
        }
        if(m_itemsList.size() > 1) {
            Object object[] = m_itemsList.toArray();
            String [] items=Arrays.copyOf(object, object.length, String[].class);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(m_activity);
            dialogBuilder.setTitle("Sélectionnez votre Lecteur");
            // The list is parsed again because m_itemsList holds only reader numbers, and the
            // chosen number must be mapped back to its key.
            dialogBuilder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    String[] devicesString = m_readerList.split("\\|");
                    String readerNumberTmp = "";
                    String readerKeyTmp = "";
                    for (int i = 0; i < devicesString.length; i++) {
                        String[] deviceInfo = devicesString[i].split(";");
                        if(deviceInfo.length < 3) {
                            continue;
                        }
                        String deviceNumber = deviceInfo[0];
                        // If a number appears in several entries, the last entry's key is used.
                        if(m_itemsList.get(item).equals(deviceNumber)) {
                            readerNumberTmp = deviceInfo[0];
                            readerKeyTmp = deviceInfo[1];
                        }
                    }
                    StartExtraction(readerNumberTmp, readerKeyTmp);
                    m_levelDialog.dismiss();
                }
            });
            m_levelDialog = dialogBuilder.create();
            m_levelDialog.show();
        }
        else {
            if(readerNumber == null) {
                SendError("2002", "Merci de connecter votre lecteur à votre téléphone");
                return;
            }
            StartExtraction(readerNumber, readerKey);
        }
    }

    private void DeletePreviousFileIfAny() {
        File file = new File(m_activity.getFilesDir(), "card.xml");
        file.delete();
    }

    private void StartExtraction(String reader, String key) {
        Log("Extraction débutée avec " + reader);
        // Removes card.xml left by an earlier read, so the poller cannot report stale card data.
        DeletePreviousFileIfAny();
        try {
            m_beldarelReader = new BeldarelReader(m_activity);
            // Reader number and key are hashed with fixed suffixes before going to the service.
            m_beldarelReader.StartReaderProcess(Tools.ToSHA256(reader + "_so@ra_ya"),
                    Tools.ToSHA256(key + "_sor|aya"));
        } catch (Exception e) {
            // Any failure while starting the reader ends the run with code 3001.
            SendError("3001", "Carte Invalide");
            return;
        }
        CheckFileCreated();
    }

    /**
     * Starts a thread that polls card.xml once per second until complete CardData XML appears, the
     * run is stopped, or the time budget runs out.
     */
    private void CheckFileCreated() {
        m_stopped = false;
        m_checkCardThread = new Thread() {
            @Override
            public void run(){
                int timer = 20000;
                int timerDecrement = 1000;
                boolean found = false;
                while(!m_stopped)
                {
                    WaitMilliseconds(timerDecrement);
                    // Timer trace: 20000 ms drops by 1000 per round, so 20 checks run and the 21st
                    // wake-up breaks with timer at 0, about 21 seconds in all.
                    if(timerDecrement > timer)
                        break;

                    timer -= timerDecrement;

                    try {
                        String cardXml = "";
                        File file = new File(m_activity.getFilesDir(), "card.xml");
                        // Since m_previousFileSize is only ever 0, this skips a missing or empty
                        // file for this round.
                        if(file.length() == m_previousFileSize)
                            continue;

                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(new FileInputStream(file), "UTF8"));

                        int c;
                        while ((c = reader.read()) != -1)   {
                            cardXml += (char)c;
                        }
                        reader.close();

                        // Only the closing tag shows that the service finished writing, so a
                        // partial file keeps the poll going.
                        if(cardXml.contains("</CardData>")) {
                            found = true;
                            // A finished file containing "error" becomes code 3001, and found is
                            // set so no timeout error follows.
                            if(cardXml.contains("error")) {
                                Log(cardXml);
                                SendError("3001", "Carte Invalide");
                            } else {
                                // The callback runs on this polling thread, not on the UI thread.
                                SendCallBack(cardXml);
                                return;
                            }
                        } else {
                            continue;
                        }
                        break;
                    } catch (FileNotFoundException e) {
                        // A file deleted between checks resets the size marker.
                        m_previousFileSize = 0;
                    } catch (IOException e) { }
                }

                // A timeout without a result reports 3000, unless StopService ended the loop.
                if(!found && !m_stopped) {
                    SendError("3000", "Impossible de récupérer les données");
                }
            }

            // An interrupt from StopService only shortens the sleep, and the loop exits at its
            // next check of m_stopped.
            public void WaitMilliseconds(int milliseconds) {
                try {
                    Thread.sleep(milliseconds);
                }
                catch (InterruptedException ignored) { }
            }
        };
        m_checkCardThread.start();
    }

    /**
     * Errors use the same CardData wrapper as card data, with the code as an attribute, so the
     * caller parses one format.
     */
    private void SendError(String code, String message) {
        SendCallBack("<CardData><error code='"+ code +"'>" + message + "</error></CardData>");
    }

    private void SendCallBack(String cardXml) {
        // Stopping first releases the reader and the poller before the caller sees the result.
        StopService();
        m_callback.OnExtractionFinished(cardXml);
    }

    /**
     * Can run more than once, since the fields are nulled after stopping and a later call finds
     * nothing to stop. m_stopped is set first so the poller does not report a timeout.
     */
    private void StopService() {
        m_stopped = true;
        if(m_beldarelReader != null) {
            m_beldarelReader.StopReaderProcess(true);
        }
        if(m_checkCardThread != null) {
            m_checkCardThread.interrupt();
        }
        m_beldarelReader = null;
        m_checkCardThread = null;
    }
}
