package eu.braralix.simplytaxi.x_base;

import android.content.Intent;

/**
 * Delivers a result code and the returned Intent.
 */
public interface OnResultListener {
    void onResult(int resultCode, Intent data);
}
