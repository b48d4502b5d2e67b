/*
 * Persists per-install values in SharedPreferences through BaseDao's generic read and write: the
 * user id, the GCM sender and registration ids, the position update frequency and a one-shot
 * new-session flag. Every accessor uses SharedPreferences storage with a fixed key. Reads of
 * missing values fall back to a default. sessionEnd and isNewSession work as a pair: ending a
 * session arms the flag, and the next isNewSession call consumes it.
 */
package eu.braralix.simplytaxi.dao;

import android.content.Context;

import eu.braralix.simplytaxi.requests.PositionFrequencyRequest;
import eu.braralix.simplytaxi.x_base.BaseDao;

public class Dao extends BaseDao {

    /**
     * Returned by readUserId when no id is stored.
     */
    public static final int NO_USER_ID = -1;

    private static final String USER_ID_KEY = "user_id";

    private static final String POSITION_UPDATE_FREQUENCY = "pos_update_freq";

    private static final String GCM_SENDER_ID_KEY = "gcm_sender_id";
    private static final String GCM_REGISTRATION_ID_KEY = "gcm_registration_id";

    private static final String IS_NEW_SESSION = "is_new_sessionn";

    public Dao(Context applicationContext) {
        super(applicationContext);
    }

    public int readUserId() {
        // A missing key yields null here, which is mapped to NO_USER_ID (-1) below instead of
        // being unboxed.
        Integer id = read(StorageMethod.SharedPreferences, USER_ID_KEY);
        return id != null ? id : NO_USER_ID;
    }

    public void writeUserId(int id) {
        write(StorageMethod.SharedPreferences, id, USER_ID_KEY);
    }

    public String readGCMSenderId() {
        return read(StorageMethod.SharedPreferences, GCM_SENDER_ID_KEY);
    }

    public void writeGCMSenderId(String id) {
        write(StorageMethod.SharedPreferences, id, GCM_SENDER_ID_KEY);
    }

    public String readGCMRegistrationId() {
        return read(StorageMethod.SharedPreferences, GCM_REGISTRATION_ID_KEY);
    }

    public void writeGCMRegistrationId(String id) {
        write(StorageMethod.SharedPreferences, id, GCM_REGISTRATION_ID_KEY);
    }

    public boolean isNewSession() {
        Boolean isNewSession = read(StorageMethod.SharedPreferences, IS_NEW_SESSION);
        // The flag is reset to false right after it is read. After sessionEnd, the first call
        // returns true and every later call returns false until the next sessionEnd. A flag that
        // was never written also gives false.
        write(StorageMethod.SharedPreferences, false, IS_NEW_SESSION);
        return isNewSession != null ? isNewSession : false;
    }

    public void sessionEnd() {
        write(StorageMethod.SharedPreferences, true, IS_NEW_SESSION);
        // Ending a session also writes null over the stored registration id.
        write(StorageMethod.SharedPreferences, null, GCM_REGISTRATION_ID_KEY);
    }

    public void writePositionUpdateFrequency(int freq) {
        write(StorageMethod.SharedPreferences, freq, POSITION_UPDATE_FREQUENCY);
    }

    public int readPositionUpdateFrequency() {
        // Uses the read overload that takes a fallback value,
        // PositionFrequencyRequest.DEFAULT_FREQUENCY (30).
        return read(StorageMethod.SharedPreferences, PositionFrequencyRequest.DEFAULT_FREQUENCY, POSITION_UPDATE_FREQUENCY);
    }

}
