/*
 * Defines the splash screen for BaseActivitySplash: its layout, a timeout value of 1000, and
 * ShellActivity as the activity that comes next.
 */
package eu.braralix.simplytaxi.activities;

import android.app.Activity;

import eu.braralix.simplytaxi.R;
import eu.braralix.simplytaxi.x_base.BaseActivitySplash;

public class SplashActivity extends BaseActivitySplash {

    @Override
    protected Class<? extends Activity> getNextActivity() {
        return ShellActivity.class;
    }
    @Override
    protected int getLayoutResId() {
        return R.layout.splash_activity;
    }

    @Override
    protected int getTimeOut() {
        return 1000;
    }
}
