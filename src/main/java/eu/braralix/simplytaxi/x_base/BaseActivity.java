/*
 * Base screen whose onCreate runs a fixed sequence for every subclass: crash reporting, window
 * flags that keep the screen on and show it over the lock screen, then the layout, then the hooks
 * linkUI, init, setData and setActions in that order. The views holder is rebuilt whenever a View
 * is set as content, so hooks that run later see the current views.
 */
package eu.braralix.simplytaxi.x_base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public abstract class BaseActivity extends FragmentActivity {

	protected ViewHolder views;

	protected FragmentManager fragmentManager;

	/*
	 * Lifecycle
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init fabric
		Fabric.with(this, new Crashlytics());

		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		fragmentManager = getSupportFragmentManager();

		// A subclass returning -1 gets no layout here and can call setContentView(View) itself,
		// for example from init.
		if (getLayoutResId() != -1) {
			setContentView(getLayoutResId());
		}

		linkUI();
		
		init();

		setData();

		setActions();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		
		// The setContentView(int) path is not overridden, so the linkUI call in onCreate covers
		// that case and this one covers content set as a View.
		linkUI();
	}
	
	protected void linkUI() {
		this.views = new ViewHolder(findViewById(android.R.id.content));
	}
	
	/*
	 * Overidables
	 */

	protected abstract int getLayoutResId();

	protected void init() {
	}

	protected void setData() {
	}

	protected void setActions() {
	}

}
