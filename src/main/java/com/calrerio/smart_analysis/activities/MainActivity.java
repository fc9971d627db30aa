/*
 * Splash screen. It shows the splash layout and, outside debug mode, deletes the app's files
 * directory under external storage. It then makes sure a persistent app ID exists in shared
 * preferences and, after two seconds, opens HomeActivity with the launch intent's extras and
 * finishes with a fade-out.
 */
package com.calrerio.smart_analysis.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.RandomAppIdGenerator;
import com.calrerio.smart_analysis.utils.SmartLog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.security.SecureRandom;

public class MainActivity extends AppCompatActivity {
	
	private final String tag = "MainActivity";
	
	private Bundle extras;

	/**
	 * The no-argument Handler binds to the calling thread's looper, so when called from onCreate
	 * the runnable runs on the main thread 2000 ms later.
	 */
	private void scheduleHomeActivity() {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				Intent i = new Intent(MainActivity.this, HomeActivity.class);
				// CLEAR_TOP closes any activities above an existing HomeActivity, so it becomes
				// the top screen.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if (extras != null) {
					i.putExtras(extras);
				}
				startActivity(i);
				finish();
				// Called after finish, so the splash leaves with the fade-out and the incoming
				// screen uses no animation (0).
				overridePendingTransition(0, R.anim.splashscreen_fade_out);
			}
		}, 2000);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen_activity);
        
        // keep the screen on and show the activity over the lock screen
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
    	// Outside debug mode the files directory is removed on every launch; a failure is only
    	// printed and does not stop start-up.
    	if (!ConstantsAndUtils.DEBUG_MODE) {
    		try {
				File file = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH);
				if (file.exists()) {
					ConstantsAndUtils.deleteRecursive(file);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
    	}
    	
        // On app start up, ensure there is an app ID.
		SharedPreferences sharedPreferences = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		String appId = sharedPreferences.getString(getString(R.string.app_that_managed_leds), "");
		// An empty stored value means there is no ID yet. The new one is saved with apply(), so
		// later launches take the else branch.
		if ("".equals(appId)) {
			RandomAppIdGenerator randomAppIdGenerator = new RandomAppIdGenerator(10, new SecureRandom(), "0123456789ACEFGHJKLMNPQRUVWXYabcdefhijkprstuvwx");
			String newAppId = randomAppIdGenerator.nextString();
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			prefsEditor.putString(getString(R.string.app_that_managed_leds), newAppId);
			prefsEditor.apply();
			SmartLog.d(tag, "Created a new App ID: " + newAppId);
		} else {
			SmartLog.d(tag, "The App ID is " + appId);
		}
		
		// The extras are captured now and forwarded to HomeActivity, so the data the app was
		// launched with is passed on.
		extras = getIntent().getExtras();
		scheduleHomeActivity();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
