/*
 * Implements the splash's init step. It posts a delayed runnable that opens the next activity and
 * finishes this one, and subclasses give the target class and the delay in milliseconds.
 */
package eu.braralix.simplytaxi.x_base;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

/**
 * Shows getLayoutResId for getTimeOut milliseconds, then opens getNextActivity and finishes.
 */
public abstract class BaseActivitySplash extends BaseActivity {

    @Override
    protected void init() {
        // new Handler() uses the calling thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(BaseActivitySplash.this, getNextActivity()));
                finish();
            }
        }, getTimeOut());
    }

    protected abstract Class<? extends Activity> getNextActivity();

    protected abstract int getTimeOut();
}
