/*
 * Hosts the orders fragment and keeps a toolbar status strip (two temperature readings, battery
 * percentage and icon, charging icon) in step with shared static fields in ConstantsAndUtils.
 * onCreate builds the strip from the cached values, and onResume and onStart refresh it. While the
 * activity is started, a local broadcast receiver handles "MESSAGE_DELIVERED" intents. It writes
 * the new readings into those static fields and the views. When both diagnostics flags are set, it
 * also queues a diagnostics report in the database on a background AsyncTask if a reading has
 * moved more than a minimum from the value last queued. Registration in onStart and unregistration
 * in onStop must stay paired.
 */
package com.calrerio.smart_analysis.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.fragments.OrdersFragment;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class OrdersActivity extends AppCompatActivity {
	private final String logTag = "OrdersActivity";
	
	/**
	 * Private preference file opened in onCreate; read only for the color-only mode toggle.
	 */
	private SharedPreferences sharedPreferences;
	
	private OrdersFragment ordersFragment;
	
	private Toolbar toolbar;
	
	/**
	 * Kept so the background diagnostics tasks can build their JSON with the activity as context.
	 */
	private Context activityContext;
	
	/**
	 * Used from the AsyncTasks to store diagnostics reports that have not yet been uploaded.
	 */
	private MainDbDataSource dbDataSource;
	
	private ImageView chargingIconView;
	
	/**
	 * Toolbar text views found once in onCreate and refreshed in onResume; the receiver looks the
	 * same views up again by id.
	 */
	private TextView temperatureSensor1View, temperatureSensor2View, batteryView;
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context routes view inflation for this activity through ViewPump's
		// interceptors.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}
	
	/**
	 * Uses the window token of the given view to close the soft keyboard; flag 0 requests no extra
	 * hide conditions.
	 */
	public void hideSoftKeyboard(View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.general_activity_layout);
		
		sharedPreferences = this.getSharedPreferences(
			getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		
		activityContext = this;
		dbDataSource = new MainDbDataSource(this);
		
		Window window = getWindow();
		// Keeps the screen on and lets this screen show and wake the display over the lock screen.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
			| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
			| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
			| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		
		ordersFragment = new OrdersFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.container, ordersFragment).commit();
		
		toolbar = findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		
		if (toolbar != null) {
			ImageView batteryImageView = toolbar.findViewById(R.id.batteryIV);
			// Restores the last battery drawable chosen by any battery update, so the icon is
			// right before the first new reading arrives.
			batteryImageView.setImageResource(ConstantsAndUtils.previousBatteryImageViewDrawable);
			chargingIconView = toolbar.findViewById(R.id.isChargingIV);
			if (ConstantsAndUtils.isCharging) {
				chargingIconView.setVisibility(View.VISIBLE);
			} else {
				chargingIconView.setVisibility(View.GONE);
			}
		}
		
		temperatureSensor1View = toolbar.findViewById(R.id.temperatureSensor1TV);
		temperatureSensor1View.setText(ConstantsAndUtils.currentTemperatureSensor1);
		
		// Falls back to ConstantsAndUtils.COLOR_ONLY_APP_MODE when the preference has never been
		// written.
		boolean colorOnlyModeEnabled = sharedPreferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), ConstantsAndUtils.COLOR_ONLY_APP_MODE);
		
		if (colorOnlyModeEnabled) {
			//we hide it
			temperatureSensor1View.setVisibility(View.GONE);
			toolbar.findViewById(R.id.temperatureIV).setVisibility(View.GONE);
			//color mode only enabled, hide temperature
		} else {
			//always show temperature in toolbar!
			temperatureSensor1View.setVisibility(View.VISIBLE);
			toolbar.findViewById(R.id.temperatureIV).setVisibility(View.VISIBLE);
			
		}
		
		temperatureSensor2View = toolbar.findViewById(R.id.temperatureSensor2TV);
		temperatureSensor2View.setText(ConstantsAndUtils.currentTemperatureSensor2);
		
		// The second sensor and its separator are made visible only in debug builds outside demo
		// mode; otherwise they keep their layout visibility.
		if ((ConstantsAndUtils.DEBUG_MODE) && !(ConstantsAndUtils.DEMO_MODE)) {
			//we show the second temperature sensor
			((TextView) toolbar.findViewById(R.id.temperatureSensorSeparatorTV)).setVisibility(View.VISIBLE);
			temperatureSensor2View.setVisibility(View.VISIBLE);
		}
		
		batteryView = toolbar.findViewById(R.id.batteryTV);
		// An empty string means no battery reading yet, so the layout's default text is left in
		// place.
		if (!"".equals(ConstantsAndUtils.currentBattery)) {
			batteryView.setText(ConstantsAndUtils.currentBattery + "%");
		}
		
		// The title goes into the custom toolbarTitle view, and the home button is enabled so the
		// up arrow reaches onOptionsItemSelected.
		if (getSupportActionBar() != null) {
			((TextView) findViewById(R.id.toolbarTitle)).setText(getResources().getString(R.string.orders_section_title));
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes the activity and consumes the event; every other item goes to the
		// superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true so the menu is shown, but no items are added to it here.
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Picks up readings that changed in the static fields while the receiver was unregistered.
		temperatureSensor1View.setText(ConstantsAndUtils.currentTemperatureSensor1);
		temperatureSensor2View.setText(ConstantsAndUtils.currentTemperatureSensor2);
		if (!"".equals(ConstantsAndUtils.currentBattery)) {
			batteryView.setText(ConstantsAndUtils.currentBattery + "%");
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Updates are received only between onStart and onStop; this must match the unregister
		// call in onStop.
		LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("MESSAGE_DELIVERED"));
		
		if (!"".equals(ConstantsAndUtils.currentTemperatureSensor1)) {
			if (toolbar != null) {
				((TextView) toolbar.findViewById(R.id.temperatureSensor1TV)).setText(ConstantsAndUtils.currentTemperatureSensor1);
			}
		}
		
		if (!"".equals(ConstantsAndUtils.currentTemperatureSensor2)) {
			if (toolbar != null) {
				((TextView) toolbar.findViewById(R.id.temperatureSensor2TV)).setText(ConstantsAndUtils.currentTemperatureSensor2);
			}
		}
		
		
		if ((toolbar != null) && (chargingIconView != null)) {
			if (ConstantsAndUtils.isCharging) {
				chargingIconView.setVisibility(View.VISIBLE);
			} else {
				chargingIconView.setVisibility(View.GONE);
			}
		}
		
		// Both the empty string and the not-available text are excluded so that parseFloat below
		// only sees a reading.
		if (!"".equals(ConstantsAndUtils.currentBattery) &&
			!getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentBattery)) {
			if (toolbar != null) {
				TextView batteryTV = toolbar.findViewById(R.id.batteryTV);
				ImageView batteryIV = toolbar.findViewById(R.id.batteryIV);
				batteryTV.setText(ConstantsAndUtils.currentBattery + "%");
				
				// Icon buckets by percentage, e.g. "75" fails >= 90 but passes >= 60, giving
				// ic_battery_80; "15" falls through to ic_battery_0. Each choice is also saved in
				// previousBatteryImageViewDrawable for the next onCreate.
				if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 90f) {
					batteryIV.setImageResource(R.drawable.ic_battery_100);
					ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
				} else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 60f) {
					batteryIV.setImageResource(R.drawable.ic_battery_80);
					ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
				} else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 30f) {
					batteryIV.setImageResource(R.drawable.ic_battery_50);
					ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
				} else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 20f) {
					batteryIV.setImageResource(R.drawable.ic_battery_20);
					ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
				} else {
					batteryIV.setImageResource(R.drawable.ic_battery_0);
					ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_0;
					//we notify user if battery is low, only in case battery stat went down
					try {
						// The toast fires only when the level dropped, e.g. previous "18" and
						// current "15". A non-numeric previous value, such as empty or
						// not-available, makes parseFloat throw, and the catch only logs.
						if (Float.parseFloat(ConstantsAndUtils.currentBattery) < Float.parseFloat(ConstantsAndUtils.previousBattery)) {
							Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						SmartLog.e(logTag, "An error occurred trying to notify that the battery is low");
					}
				}
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Stops broadcasts while not visible; readings missed here are recovered from the static
		// fields in onStart and onResume.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
	}
	
	/**
	 * Dispatches on the MESSAGE_TYPE_DELIVERED extra, compared ignoring case; the error message
	 * types have empty branches.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String dataType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
			if (dataType.equalsIgnoreCase("thermo_monitor")) {
				String content = intent.getStringExtra("content");
				String currentTemperature1 = intent.getStringExtra("temperature1");
				String currentTemperature2 = intent.getStringExtra("temperature2");
				// Saved in the shared statics so onStart, onResume and the diagnostics task below
				// read the same values.
				ConstantsAndUtils.currentTemperatureSensor1 = currentTemperature1;
				ConstantsAndUtils.currentTemperatureSensor2 = currentTemperature2;
				
				if (toolbar != null) {
					((TextView) toolbar.findViewById(R.id.temperatureSensor1TV)).setText(currentTemperature1);
					TextView temperatureSensor2TV = toolbar.findViewById(R.id.temperatureSensor2TV);
					temperatureSensor2TV.setText(currentTemperature2);
					if (ConstantsAndUtils.DEBUG_MODE && !(ConstantsAndUtils.DEMO_MODE)) {
						((TextView) toolbar.findViewById(R.id.temperatureSensorSeparatorTV)).setVisibility(View.VISIBLE);
						temperatureSensor2TV.setVisibility(View.VISIBLE);
					}
				}
				
				// Diagnostics are queued only when sending reports is enabled and the diagnostics
				// for the last connected board ended successfully.
				if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND &&
					ConstantsAndUtils.DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY) {
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected void onPreExecute() {
						}
						
						@Override
						protected Void doInBackground(Void... voids) {
							// Runs off the main thread because it writes to the database; any
							// exception, including a NumberFormatException from a non-numeric
							// stored value, is printed and ends the task without storing.
							try {
								//update temperature1 value if big enough difference
								if ((!"".equals(ConstantsAndUtils.currentTemperatureSensor1)) &&
									(!getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor1))) {
									//compare current temperature with last sent value
									float currentTemperature1Value = Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor1);
									float lastNotifiedTemperature1Value = Float.parseFloat(ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer);
									
									float diff = Math.abs(currentTemperature1Value - lastNotifiedTemperature1Value);
									// A report is stored only when the change strictly exceeds the
									// minimum. For example, last "25.0" and current "27.5" give a
									// diff of 2.5, which must be greater than
									// minTemperatureDifferenceToUploadToDiagnosticsServer; an
									// equal diff is not enough.
									if (Float.compare(diff, ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {
										String diagnosticsJson = ConstantsAndUtils.createDiagnosticsTemperature1Json(activityContext);
										
										dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticsJson, ConstantsAndUtils.TEMPERATURE1);
										//we update last sent temperature value 1
										ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor1;
										
									}
								}
								
								// Sensor 2 follows the same rule independently, with its own
								// baseline and report type.
								if ((!"".equals(ConstantsAndUtils.currentTemperatureSensor2)) &&
									(!getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor2))) {
									float currentTemperature2Value = Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor2);
									float lastNotifiedTemperature2Value = Float.parseFloat(ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer);
									float diff = Math.abs(currentTemperature2Value - lastNotifiedTemperature2Value);
									if (Float.compare(diff, ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {
										String diagnosticsJson = ConstantsAndUtils.createDiagnosticsTemperature2Json(activityContext);
										
										dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticsJson, ConstantsAndUtils.TEMPERATURE2);
										//we update last sent temperature value 2
										ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor2;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							return null;
						}
						
						@Override
						protected void onPostExecute(Void aVoid) {
						}
					}.execute();
				}//send diagnostics
			} else if (dataType.equalsIgnoreCase("BATTERY_CHARGE")) {
				// The charging state is read from ConstantsAndUtils.isCharging, not from this
				// intent's extras.
				if (toolbar != null) {
					if (ConstantsAndUtils.isCharging) {
						chargingIconView.setVisibility(View.VISIBLE);
					} else {
						chargingIconView.setVisibility(View.GONE);
					}
				}
			} else if (dataType.equalsIgnoreCase("device_monitor")) {
				String content = intent.getStringExtra("content");
				String currentBattery = intent.getStringExtra("battery");
				
				if (currentBattery != null) {
					// The old value is kept in previousBattery before overwriting, so the
					// low-battery toast can tell whether the level went down.
					ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
					ConstantsAndUtils.currentBattery = currentBattery;
				} else {
					ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
					// A missing battery extra is stored as the not-available text, which later
					// makes the diagnostics task's parseFloat throw and store nothing.
					ConstantsAndUtils.currentBattery = getString(R.string.temperature_not_available);
				}
				
				if (toolbar != null) {
					TextView batteryTV = toolbar.findViewById(R.id.batteryTV);
					ImageView batteryIV = toolbar.findViewById(R.id.batteryIV);
					if (currentBattery != null) {
						// An empty reading leaves the label unchanged; a missing one shows the
						// not-available text.
						if (!"".equals(currentBattery)) {
							batteryTV.setText(currentBattery + "%");
						}
					} else {
						batteryTV.setText(getString(R.string.temperature_not_available));
					}
					
					//we update battery icon based on current value
					if (currentBattery != null && !"".equals(currentBattery)) {
						if (Float.parseFloat(currentBattery) >= 90f) {
							batteryIV.setImageResource(R.drawable.ic_battery_100);
							ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
						} else if (Float.parseFloat(currentBattery) >= 60f) {
							batteryIV.setImageResource(R.drawable.ic_battery_80);
							ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
						} else if (Float.parseFloat(currentBattery) >= 30f) {
							batteryIV.setImageResource(R.drawable.ic_battery_50);
							ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
						} else if (Float.parseFloat(currentBattery) >= 20f) {
							batteryIV.setImageResource(R.drawable.ic_battery_20);
							ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
						} else {
							batteryIV.setImageResource(R.drawable.ic_battery_0);
							ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_0;
							//we notify user if battery is low, only in case battery stat went down
							try {
								// Compares the static values just rotated above, so this update's
								// previous reading is the baseline.
								if (Float.parseFloat(ConstantsAndUtils.currentBattery) < Float.parseFloat(ConstantsAndUtils.previousBattery)) {
									Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
								}
							} catch (Exception e) {
								SmartLog.e(logTag, "An error occurred trying to notify that the battery is low");
							}
						}
					}
				}
				
				if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND &&
					ConstantsAndUtils.DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY) {
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected void onPreExecute() {
						}
						
						@Override
						protected Void doInBackground(Void... voids) {
							try {
								//store a diagnostics report, but only if the difference is greater than the value in the constant
								final String batteryReading = ConstantsAndUtils.currentBattery;
								// The JSON is built before the threshold check, so it is also
								// built when nothing ends up stored.
								String diagnosticsJson = ConstantsAndUtils.createDiagnosticsBatteryJson(activityContext, batteryReading);
								
								float currentBatteryValue = Float.parseFloat(batteryReading);
								float lastNotifiedBatteryValue = Float.parseFloat(ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer);
								
								float diff = Math.abs(lastNotifiedBatteryValue - currentBatteryValue);
								ConstantsAndUtils.logBatteryForTesting("Comparing current battery = " + currentBatteryValue + " to last sent value = " + ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer);
								// Stored only when the change strictly exceeds
								// minBatteryPercentageToUploadToDiagnosticsServer. For example,
								// last "80" and current "74" give a diff of 6, which must be
								// greater than that minimum.
								if (Float.compare(diff, ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer) > 0) {
									ConstantsAndUtils.logBatteryForTesting("Difference >  " + ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer + " so sending report to diagnostic server: " + diagnosticsJson);
									dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticsJson, ConstantsAndUtils.BATTERY);
									// The baseline moves to the snapshot only after a report is
									// stored.
									ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer = batteryReading;
								} else {
									ConstantsAndUtils.logBatteryForTesting("Difference <= " + ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer +
										" so NOT sending report to diagnostic server");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							return null;
						}
						
						@Override
						protected void onPostExecute(Void aVoid) {
						}
					}.execute();
				}//send diagnostics
				
				
			} else if (dataType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
			} else if (dataType.equalsIgnoreCase("COMMUNICATION_ERROR")) {
			}
		}//onReceive
	};//broadcastreceiver
	
}
