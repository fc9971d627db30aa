/*
 * Hosts the spectrum analyzer screen: it adds or restores a SpectrumAnalyzerFragment in the
 * container and fills the toolbar with temperature, battery and charging readouts kept in static
 * fields of ConstantsAndUtils. Three local broadcast receivers, registered in onStart and
 * unregistered in onStop, keep that state current. messageReceiver updates the toolbar and the
 * shared fields, then on an AsyncTask stores a diagnostics row in MainDbDataSource when a reading
 * has moved past a threshold since the last stored one. The BLE receivers show or dismiss the
 * fragment's disconnected dialog, and the settings menu swaps a settings fragment in, stopping
 * monitoring until it is removed again.
 */
package com.calrerio.smart_analysis.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.fragments.SettingsFragmentForSpectrumAnalyzer;
import com.calrerio.smart_analysis.fragments.SpectrumAnalyzerFragment;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

@SuppressWarnings("WeakerAccess")
public class SpectrumAnalyzerActivity extends AppCompatActivity {

	/**
	 * Found in onCreate; the receivers check it for null before reaching its child views.
	 */
	private Toolbar toolbar;
	private TextView temperatureSensor1View;
	private TextView temperatureSensor2View;
	private TextView batteryView;
	private ImageView chargingIconView;

	/**
	 * Opened in onCreate and read there only, for the color-only display toggle.
	 */
	private SharedPreferences sharedPreferences;
	/**
	 * Set to this activity in onCreate so anonymous receivers and tasks can pass the activity
	 * where their own this would be the wrong object.
	 */
	private AppCompatActivity hostActivity;
	/**
	 * Created in onCreate; the background diagnostics tasks write their rows through it.
	 */
	private MainDbDataSource dbDataSource;
	private Context activityContext;

	/**
	 * Set in onCreate, either newly created or picked from the restored fragments; receivers and
	 * menu handlers call it directly, so they rely on onCreate having assigned it.
	 */
	SpectrumAnalyzerFragment spectrumFragment = null;
	/**
	 * A fresh instance is made each time settings open; hideSettings and the menu remove whichever
	 * instance is current.
	 */
	SettingsFragmentForSpectrumAnalyzer settingsFragment = null;
	/**
	 * True while the settings fragment sits in the container; flipped both by the menu handler and
	 * by hideSettings.
	 */
	private Boolean settingsShown = false;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with ViewPump before anything is inflated, so later layout
		// inflation passes through its interceptors.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	private final String logTag = "SpectrumAnalyzerActivity";
	/**
	 * Keeps the two BLE receivers from being registered twice; onStop clears it after
	 * unregistering them.
	 */
	private boolean receiversRegistered = false;

	/**
	 * Reacts to the "BLE_INTENT_FILTER" broadcast by the string in its "BLE_INTENT_FILTER_ACTION"
	 * extra; comparisons put the literal first, so a missing extra or any other value simply
	 * matches no branch.
	 */
	private BroadcastReceiver bleStatusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String connectionInfo = intent.getStringExtra("BLE_INTENT_FILTER_ACTION");
			if("BLE_DISCONNECTED_FROM_DEVICE_INTENT_FILTER".equals(connectionInfo)){
				SmartLog.e(logTag, "Disconnected from the device");
			} else if("BLE_CONNECTED_TO_DEVICE_INTENT_FILTER".equals(connectionInfo)){
				SmartLog.e(logTag, "Connected to the device");
				// On reconnection the fragment's disconnected dialog is closed.
				spectrumFragment.dismissDisconnectedFromBLEDialog();
			} else if("ENABLE_BLE".equals(connectionInfo)){
				SmartLog.e(logTag, "BLE is disabled. Asking to enable it...");
				// The host activity is passed so the enable-Bluetooth request is started from this
				// screen.
				ConstantsAndUtils.enableBluetooth(hostActivity);
			} else if("BLE_INTENT_FILTER_DEVICE_NOT_FOUND".equals(connectionInfo)){
				// The dialog is shown through runOnUiThread so it runs on the UI thread whatever
				// thread delivered the broadcast.
				runOnUiThread(new Runnable() {
					public void run() {
						spectrumFragment.displayDisconnectedFromBLEDialog();
					}
				});
			}
		}
	};
	/**
	 * On "START_USING_BLE" the disconnected dialog is closed; any exception, such as the fragment
	 * field still being null, is caught and logged instead of ending the app.
	 */
	private BroadcastReceiver bleStartReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				spectrumFragment.dismissDisconnectedFromBLEDialog();
			} catch (Exception e) {
				SmartLog.e(logTag, "An error occurred in showing the dialog.");
			}
		}
	};

	/**
	 * Handles "MESSAGE_DELIVERED" broadcasts, choosing a branch by the "MESSAGE_TYPE_DELIVERED"
	 * extra compared case-insensitively, so that extra must be present.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Get extra data included in the Intent
			String type = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

			if (type.equalsIgnoreCase("thermo_monitor")) {
				String batteryTemperatureSensor  = intent.getStringExtra("content");

				String temperature1 = intent.getStringExtra("temperature1");
				String temperature2 = intent.getStringExtra("temperature2");

				// Both readings go into shared static fields first, so onStart, onResume and
				// onCreate can redraw them later without a new broadcast.
				ConstantsAndUtils.currentTemperatureSensor1 = temperature1;
				ConstantsAndUtils.currentTemperatureSensor2 = temperature2;

				if (toolbar != null) {
					TextView tv1 = (toolbar.findViewById(R.id.temperatureSensor1TV));
					tv1.setText(temperature1);
					TextView tv2 = (toolbar.findViewById(R.id.temperatureSensor2TV));
					tv2.setText(temperature2);

					// The second sensor and its separator appear only in debug builds outside demo
					// mode, the same rule onCreate applies.
					if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE) {
						TextView tvSeparator =
								toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
						tvSeparator.setVisibility(View.VISIBLE);
						tv2.setVisibility(View.VISIBLE);
					}
				}

				// Check if we should store this temperature for the diagnostics server
				if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {
					// Runs off the UI thread; for each sensor it stores a row only when the
					// absolute change from the last stored value is strictly greater than the
					// threshold. With a threshold of 1.0, last 20.0 and current 21.5 give 1.5, so
					// a row is stored and 21.5 becomes the new baseline.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected void onPreExecute(){

						}

						@Override
						protected Void doInBackground(Void... params) {
							// A value that is not a number makes parseFloat throw; the single
							// catch then skips the rest of this block, including the second
							// sensor.
							try {
								// If the difference is greater than minTemperatureDifferenceToUploadToDiagnosticsServer
								// then store current temperature data for the server
								if(!"".equals(ConstantsAndUtils.currentTemperatureSensor1) && !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor1) &&
										Float.compare(
												Math.abs(Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor1) - Float.parseFloat(ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer)),
												ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {
									// After storing under TEMPERATURE1, the baseline moves to the
									// current reading so the next comparison measures from it.
									String diagnosticsJson = ConstantsAndUtils.createDiagnosticsTemperature1Json(hostActivity);
									dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticsJson, ConstantsAndUtils.TEMPERATURE1);
									ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor1;
								}

								// Same test for the second sensor, with its own baseline and
								// TEMPERATURE2 tag.
								if(!"".equals(ConstantsAndUtils.currentTemperatureSensor2) && !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor2) &&
										Float.compare(
												Math.abs(Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor2) - Float.parseFloat(ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer)),
												ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {
									String diagnosticsJson = ConstantsAndUtils.createDiagnosticsTemperature2Json(hostActivity);
									dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticsJson, ConstantsAndUtils.TEMPERATURE2);
									ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor2;
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {}
					}.execute();
				}

			} else if (type.equalsIgnoreCase("BATTERY_CHARGE")){
				if (toolbar != null){
					// The icon follows the shared isCharging flag, not anything carried in this
					// intent.
					if (ConstantsAndUtils.isCharging){
						chargingIconView.setVisibility(View.VISIBLE);
					} else {
						chargingIconView.setVisibility(View.GONE);
					}
				}
			} else if (type.equalsIgnoreCase("device_monitor")) {
				String batteryTemperatureSensor = intent.getStringExtra("content");
				String battery = intent.getStringExtra("battery");

				if (toolbar != null) {
					TextView tv = toolbar.findViewById(R.id.batteryTV);
					ImageView imageView = toolbar.findViewById(R.id.batteryIV);
					// Current shifts into previous before the new value is stored; a missing value
					// is recorded as the not-available string, which later parses fail on and
					// their catches skip.
					if (battery != null) {
						ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
						ConstantsAndUtils.currentBattery = battery;
					} else {
						ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
						ConstantsAndUtils.currentBattery =
								getString(R.string.temperature_not_available);
					}

					// An empty battery string leaves the text view as it was.
					String batteryToDisplay = battery;

					if (battery != null) {
						if (!"".equals(battery)) {
							batteryToDisplay = battery + "%";
							tv.setText(batteryToDisplay);
						}
					} else {
						tv.setText(getString(R.string.temperature_not_available));
					}

					// Get the battery percentage and update the battery icon accordingly
					if (battery == null || "".equals(battery)) {
						// No percentage to show an icon for
					} else if (Float.parseFloat(battery) >= 90.0f) {
						// Icon bands: 90 and up full, 60 up to 90 the 80 icon, 30 up to 60 the 50
						// icon, 20 up to 30 the 20 icon, below 20 empty; for 45 the 50 icon is
						// used. The chosen drawable is saved so onCreate can restore it.
						imageView.setImageResource(R.drawable.ic_battery_100);
						ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
					} else if (Float.parseFloat(battery) >= 60.0f) {
						imageView.setImageResource(R.drawable.ic_battery_80);
						ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
					} else if (Float.parseFloat(battery) >= 30.0f) {
						imageView.setImageResource(R.drawable.ic_battery_50);
						ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
					} else if (Float.parseFloat(battery) >= 20.0f) {
						imageView.setImageResource(R.drawable.ic_battery_20);
						ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
					} else {
						imageView.setImageResource(R.drawable.ic_battery_0);
						ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_0;
						// The low-battery toast fires only when the level dropped since the last
						// reading; 19 after 21 shows it, 19 after 19 does not. A previous value
						// that does not parse is caught and logged.
						try {
							if (Float.parseFloat(ConstantsAndUtils.currentBattery) <
									Float.parseFloat(ConstantsAndUtils.
											previousBattery)) {
								Toast.makeText(getApplicationContext(),
										R.string.battery_low, Toast
												.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							SmartLog.e("SpectrumAnalyzerActivity", "An error occurred " +
									"trying to notify that the battery is low");
						}
					}
				}

				// Check if we should store this battery data for the diagnostics server
				if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {

					// Builds the battery JSON, then stores it only if the change from the last
					// stored level strictly exceeds the threshold. With threshold 5, last 80 and
					// current 74 give 6, so it is stored and 74 becomes the baseline; a following
					// 71 differs by 3 and is not stored.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected void onPreExecute(){
						}

						@Override
						protected Void doInBackground(Void... params) {
							try {
								// If the difference is greater than minBatteryPercentageToUploadToDiagnosticsServer
								// then store current battery data for the server
								String diagnosticsJson =
										ConstantsAndUtils.createDiagnosticsBatteryJson(
												hostActivity,
												ConstantsAndUtils.currentBattery);
								// If currentBattery holds the not-available string this parse
								// throws and the catch skips the whole comparison.
								float currentBatteryAsFloat = Float.parseFloat(ConstantsAndUtils
										.currentBattery);
								float lastValuePercentageDifference = Math.abs(
										Float.parseFloat(ConstantsAndUtils
												.lastBatteryValueUploadedToDiagnosticsServer) -
												currentBatteryAsFloat);
								ConstantsAndUtils.logBatteryForTesting("Comparing current battery = " + currentBatteryAsFloat + " to last sent value = " + ConstantsAndUtils
												.lastBatteryValueUploadedToDiagnosticsServer);
								if (Float.compare(lastValuePercentageDifference,
										ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer) > 0) {
									ConstantsAndUtils.logBatteryForTesting("Difference >  "
											+ ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer + " so sending report to diagnostic server: " + diagnosticsJson);
									dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticsJson,
											ConstantsAndUtils.BATTERY);
									ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentBattery;
								} else {
									ConstantsAndUtils.logBatteryForTesting("Difference <= "
											+ ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer + " so NOT sending report to diagnostic server");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
						}
					}.execute();
				}

			} else if (type.equalsIgnoreCase("MESSAGE_TYPE_ERROR")){
			} else if (type.equalsIgnoreCase("COMMUNICATION_ERROR")){
			}
		}
	};

	/**
	 * Removes the current settings fragment, restarts monitoring and flips the flag, so it fits
	 * only while settings are shown; calling it otherwise would leave settingsShown inverted.
	 */
	public void hideSettings(){
		getSupportFragmentManager().beginTransaction()
				.remove(settingsFragment).commit();
		spectrumFragment.restartMonitoring();
		settingsShown = !settingsShown;
	}

	/**
	 * Replaces the default back handling with a confirmation dialog; only OK ends monitoring
	 * through the fragment with true, and Cancel does nothing. The toolbar home button routes here
	 * too.
	 */
	@Override
	public void onBackPressed() {
		AlertDialog dialog = new AlertDialog.Builder(activityContext)
						.setTitle(
								getResources().getString(R.string.analysis_back_title))
						.setMessage(
								getResources().getString(R.string.stop_spectrum_analysis))
						.setPositiveButton(getResources().getString(R.string.dialog_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										if (spectrumFragment != null){
											spectrumFragment.monitoringIsOver(
													activityContext, true);
										}
									}
								})
						.setNegativeButton(getResources().getString(R.string.dialog_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								}).create();
		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.general_activity_layout);

		sharedPreferences = getSharedPreferences(
				getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		activityContext = SpectrumAnalyzerActivity.this;
		hostActivity = SpectrumAnalyzerActivity.this;
		dbDataSource = new MainDbDataSource(activityContext);

		// Keeps the screen on and lets the activity wake the device and appear over the lock
		// screen while it runs.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
						WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
						WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// Only a first launch adds a new fragment; after recreation the fragment manager has
		// already restored it, so adding another would stack a duplicate, and the loop just finds
		// the restored one.
		if (savedInstanceState == null) {
			spectrumFragment = new SpectrumAnalyzerFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, spectrumFragment).commit();
		} else {
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				if (fragment instanceof SpectrumAnalyzerFragment) {
					spectrumFragment = (SpectrumAnalyzerFragment) fragment;
				}
			}
		}

		toolbar = findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		if (toolbar != null) {
			ImageView imageView = toolbar.findViewById(R.id.batteryIV);
			// Restores the battery icon last chosen by the receivers, since no reading may arrive
			// right away.
			imageView.setImageResource(ConstantsAndUtils.previousBatteryImageViewDrawable);
			chargingIconView = toolbar.findViewById(R.id.isChargingIV);
			if (ConstantsAndUtils.isCharging) {
				chargingIconView.setVisibility(View.VISIBLE);
			} else {
				chargingIconView.setVisibility(View.GONE);
			}
		}

		temperatureSensor1View = (toolbar.findViewById(R.id.temperatureSensor1TV));
		temperatureSensor1View.setText(ConstantsAndUtils.currentTemperatureSensor1);
		// When the color-only preference is on (default COLOR_ONLY_APP_MODE), the first
		// temperature and its icon are hidden.
		if (sharedPreferences.getBoolean(getString(
				R.string.color_mode_only_toggle_shared_pref), ConstantsAndUtils
							  .COLOR_ONLY_APP_MODE)){
			temperatureSensor1View.setVisibility(View.GONE);
			toolbar.findViewById(R.id.temperatureIV).setVisibility(View.GONE);
		} else {
			temperatureSensor1View.setVisibility(View.VISIBLE);
			toolbar.findViewById(R.id.temperatureIV).setVisibility(View.VISIBLE);
		}
		temperatureSensor2View = (toolbar.findViewById(R.id.temperatureSensor2TV));
		temperatureSensor2View.setText(ConstantsAndUtils.currentTemperatureSensor2);

		if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE) {
			TextView tvSeparator =
					toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
			tvSeparator.setVisibility(View.VISIBLE);
			temperatureSensor2View.setVisibility(View.VISIBLE);
		}

		batteryView = (toolbar.findViewById(R.id.batteryTV));

		// The percent sign is added only when a battery value is known; an empty value leaves the
		// layout's default text.
		if (!"".equals(ConstantsAndUtils.currentBattery)) {
			batteryView.setText(ConstantsAndUtils.currentBattery + "%");
		}

		// The visible title goes into a custom TextView in the toolbar; home-as-up is enabled so
		// the arrow reaches onOptionsItemSelected and then onBackPressed.
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			TextView title = findViewById(R.id.toolbarTitle);
			title.setText(getResources().getString(R.string.title_oscilloscope_activity));
			ab.setHomeButtonEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowTitleEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings_activities_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		switch (item.getItemId()) {

			// Toggles settings: opening stops monitoring with false and adds the settings fragment
			// over the analyzer in the same container; closing removes it and restarts monitoring.
			case R.id.show_settings:
				if (settingsShown) {
					getSupportFragmentManager().beginTransaction()
							.remove(settingsFragment).commit();
					spectrumFragment.restartMonitoring();
				} else {
					settingsFragment = new SettingsFragmentForSpectrumAnalyzer();
					spectrumFragment.monitoringIsOver(this, false);
					getSupportFragmentManager().beginTransaction()
							.add(R.id.container, settingsFragment).commit();
				}
				settingsShown = !settingsShown;
				return true;

			case android.R.id.home:
				//This is where the "Back button" in the "Top bar" is clicked.
				onBackPressed();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume(){
		super.onResume();

		// Redraws the readouts from the shared fields, which the receivers may have changed while
		// the screen was away.
		temperatureSensor1View.setText(ConstantsAndUtils.currentTemperatureSensor1);
		temperatureSensor2View.setText(ConstantsAndUtils.currentTemperatureSensor2);
		if (!"".equals(ConstantsAndUtils.currentBattery)) {
			batteryView.setText(ConstantsAndUtils.currentBattery + "%");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The message receiver is registered on every start, while the BLE receivers depend on the
		// flag; onStop undoes both so start and stop stay paired.
		LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new
				IntentFilter("MESSAGE_DELIVERED"));

		if (!receiversRegistered) {
			LocalBroadcastManager.getInstance(this).registerReceiver(bleStatusReceiver, new
					IntentFilter("BLE_INTENT_FILTER"));

			LocalBroadcastManager.getInstance(this).registerReceiver(bleStartReceiver, new
					IntentFilter("START_USING_BLE"));

			receiversRegistered = true;
		}

		if (!"".equals(ConstantsAndUtils.currentTemperatureSensor1)) {
			if (toolbar != null) {
				TextView tv = (toolbar.findViewById(R.id.temperatureSensor1TV));
				tv.setText(ConstantsAndUtils.currentTemperatureSensor1);
			}
		}

		if (!"".equals(ConstantsAndUtils.currentTemperatureSensor2)) {
			if (toolbar != null) {
				TextView tv = (toolbar.findViewById(R.id.temperatureSensor2TV));
				tv.setText(ConstantsAndUtils.currentTemperatureSensor2);
			}
		}

		if (toolbar != null && chargingIconView != null){
			if (ConstantsAndUtils.isCharging){
				chargingIconView.setVisibility(View.VISIBLE);
			} else {
				chargingIconView.setVisibility(View.GONE);
			}
		}

		// Empty and not-available values are skipped because the icon bands below parse the stored
		// string as a number.
		if (!"".equals(ConstantsAndUtils.currentBattery)
				&& !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentBattery)) {
			if (toolbar != null) {
				TextView tv = (toolbar.findViewById(R.id.batteryTV));
				ImageView imageView = toolbar.findViewById(R.id.batteryIV);
				String batteryToDisplay = ConstantsAndUtils.currentBattery + "%";
				tv.setText(batteryToDisplay);

				// Get the battery percentage and update the battery icon accordingly
				if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 90.0f){
					imageView.setImageResource(R.drawable.ic_battery_100);
					ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
				} else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 60.0f){
					imageView.setImageResource(R.drawable.ic_battery_80);
					ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
				} else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 30.0f){
					imageView.setImageResource(R.drawable.ic_battery_50);
					ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
				} else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 20.0f){
					imageView.setImageResource(R.drawable.ic_battery_20);
					ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
				} else {
					imageView.setImageResource(R.drawable.ic_battery_0);
					ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_0;
					// Toasts only if the stored level is below the previous one; parse failures
					// are caught and logged.
					try {
						if (Float.parseFloat(ConstantsAndUtils.currentBattery) <
								Float.parseFloat(ConstantsAndUtils.
										previousBattery)) {
							Toast.makeText(getApplicationContext(), R.string.battery_low, Toast
									.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						SmartLog.e("SpectrumAnalyzerActivity", "An error occurred " +
								"trying to notify that the battery is low");
					}
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unregisters in the same way onStart registered, so no broadcasts reach the views while
		// the activity is stopped.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
		if(receiversRegistered) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(bleStatusReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(bleStartReceiver);
			receiversRegistered = false;
		}
	}

}
