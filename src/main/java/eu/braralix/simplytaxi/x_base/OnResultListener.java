package eu.braralix.simplytaxi.x_base;

import android.content.Intent;

/**
 * Delivers a result by request code and returned Intent, without a result code.
 */
public interface OnResultListener {
    void onResult(int requestCode, Intent data);
}
