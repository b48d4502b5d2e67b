package eu.braralix.simplytaxi.x_base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps values under a key in the chosen storage. Subclasses give each value its key.
 */
public class BaseDao {

    public enum StorageMethod {
        SharedPreferences
    }

    private static final String PREFERENCES_NAME = "BaseDao";

    protected Context context;

    public BaseDao(Context context) {
        this.context = context;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    @SuppressWarnings("unchecked")
    protected <T> T read(StorageMethod storageMethod, String key) {
        return (T) getPreferences().getAll().get(key);
    }

    protected <T> T read(StorageMethod storageMethod, T defaultValue, String key) {
        T value = read(storageMethod, key);
        return value != null ? value : defaultValue;
    }

    /**
     * An Integer or Boolean is kept as such, anything else as its String; null removes the key.
     */
    protected void write(StorageMethod storageMethod, Object value, String key) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, value.toString());
        }
        editor.commit();
    }
}
