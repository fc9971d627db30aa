/*
 * Hosts the LedsFingerprintFragment under a toolbar that shows live battery, charging and
 * temperature readings. While the activity is started, a local broadcast receiver handles
 * "MESSAGE_DELIVERED" intents. Each reading is written to static fields in ConstantsAndUtils and
 * pushed into the toolbar views. When diagnostics reporting is on, a background task compares the
 * reading with the last value queued for the diagnostics server and stores a report through
 * MainDbDataSource if it moved far enough. onCreate, onStart and onResume read the same static
 * fields back, so a new instance shows readings received before it existed. The receiver is
 * registered in onStart and unregistered in onStop.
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.fragments.LedsFingerprintFragment;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class LedsFingerprintActivity extends AppCompatActivity {

   private final String tag = "LedsFingerprintActivity";

   /**
    * Set to this in onCreate so the anonymous AsyncTasks can hand the activity to the
    * ConstantsAndUtils report builders as a Context.
    */
   private Context context;

   private SharedPreferences sharedPreferences;
   /**
    * Created in onCreate, which runs before onStart registers the receiver, so it is set before
    * any broadcast reaches the background tasks that use it.
    */
   private MainDbDataSource dataSource;
   /**
    * Looked up once in onCreate so onResume can refresh them directly.
    */
   private TextView batteryTextView, temperatureSensor1TextView, temperatureSensor2TextView;
   private Toolbar toolbar;
   /**
    * Looked up in onCreate; the BATTERY_CHARGE branch and onStart show or hide it from
    * ConstantsAndUtils.isCharging.
    */
   private ImageView chargingImageView;

   /**
    * Dispatches on the MESSAGE_TYPE_DELIVERED extra. LocalBroadcastManager delivers on the main
    * thread, so view updates here are direct, while database writes go to an AsyncTask.
    */
   private BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Get extra data included in the received message
         String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
         if (messageType.equalsIgnoreCase("thermo_monitor")) {

            intent.getStringExtra("content");
            String temperature1 = intent.getStringExtra("temperature1");
            String temperature2 = intent.getStringExtra("temperature2");
            // Kept statically so onCreate, onStart and onResume of a later instance can redisplay
            // the last readings.
            ConstantsAndUtils.currentTemperatureSensor1 = temperature1;
            ConstantsAndUtils.currentTemperatureSensor2 = temperature2;
            TextView temperatureTextView, temperatureTextView2;
            if (toolbar != null) {
               temperatureTextView = toolbar.findViewById(R.id.temperatureSensor1TV);
               temperatureTextView.setText(temperature1);
               temperatureTextView2 = toolbar.findViewById(R.id.temperatureSensor2TV);
               temperatureTextView2.setText(temperature2);
               // The second sensor and its separator are only revealed in debug mode outside demo
               // mode; this branch never hides them again.
               if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE) {
                  toolbar.findViewById(R.id.temperatureSensorSeparatorTV).setVisibility(View.VISIBLE);
                  temperatureTextView2.setVisibility(View.VISIBLE);
               }
            }

            // Both flags must hold; otherwise a reading only updates the toolbar and nothing is
            // queued for upload.
            if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND &&
                    ConstantsAndUtils.DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY) {
               new AsyncTask<Void, Void, Void>() {
                  @Override
                  protected void onPreExecute() {
                  }

                  @Override
                  protected Void doInBackground(Void... params) {
                     try {

                        // Empty and "not available" readings are skipped before parsing. Example:
                        // a reading of 36.5 against a last queued 35.0 gives a difference of 1.5,
                        // which is queued only if it is strictly greater than
                        // minTemperatureDifferenceToUploadToDiagnosticsServer; an equal difference
                        // is not queued.
                        if (!("".equals(temperature1)) && !(getString(R.string.temperature_not_available).equals(temperature1))) {
                           float lastTemp1SentDiff = Math.abs(Float.parseFloat(temperature1) - Float.parseFloat(ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer));
                           if (Float.compare(lastTemp1SentDiff, ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {
                              String diagnosticReportTempBody = ConstantsAndUtils.createDiagnosticsTemperature1Json(LedsFingerprintActivity.this.context);
                              dataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticReportTempBody, ConstantsAndUtils.TEMPERATURE1);
                              // The baseline moves only when a report is stored, so small drifts
                              // add up until they exceed the threshold measured from the last
                              // queued value, not from the previous reading.
                              ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer = temperature1;
                           }
                        }

                        if (!("".equals(temperature2)) && !(getString(R.string.temperature_not_available).equals(temperature2))) {
                           float lastTemp2SentDiff = Math.abs(Float.parseFloat(temperature2) - Float.parseFloat(ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer));
                           if (Float.compare(lastTemp2SentDiff, ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {
                              String diagnosticReportTempBody = ConstantsAndUtils.createDiagnosticsTemperature2Json(LedsFingerprintActivity.this.context);
                              dataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticReportTempBody, ConstantsAndUtils.TEMPERATURE2);
                              ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer = temperature2;
                           }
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

         } else if (messageType.equalsIgnoreCase("BATTERY_CHARGE")) {
            if (toolbar != null) {
               // Only the static charging flag is read; the broadcast itself carries no charge
               // value used here.
               if (ConstantsAndUtils.isCharging) {
                  chargingImageView.setVisibility(View.VISIBLE);
               } else {
                  chargingImageView.setVisibility(View.GONE);
               }
            }
         } else if (messageType.equalsIgnoreCase("device_monitor")) {
            intent.getStringExtra("content");
            String battery = intent.getStringExtra("battery");
            if (battery != null) {
               // previousBattery takes the old current value first, so the low-battery check below
               // can tell a drop from a steady reading. A missing level is recorded as the
               // not-available string.
               ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
               ConstantsAndUtils.currentBattery = battery;
            } else {
               ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
               ConstantsAndUtils.currentBattery = getString(R.string.temperature_not_available);
            }

            TextView batteryTextView;
            if (toolbar != null) {
               batteryTextView = (TextView) toolbar.findViewById(R.id.batteryTV);
               ImageView batteryImageView = (ImageView) toolbar.findViewById(R.id.batteryIV);
               if (battery != null) {
                  // An empty level leaves the text as it was, while a missing level shows the
                  // not-available string.
                  if (!"".equals(battery)) {
                     batteryTextView.setText(battery + "%");
                  }
               } else {
                  batteryTextView.setText(getString(R.string.temperature_not_available));
               }
               // Only a reported level can pick the battery icon
               if (battery != null && !"".equals(battery)) {
                  // Thresholds pick the icon. A level of 75 fails >= 90 and passes >= 60, giving
                  // ic_battery_80; 25 gives ic_battery_20; anything under 20 gives ic_battery_0.
                  // The choice is also saved statically so onCreate of a new instance starts with
                  // the same icon.
                  if (Float.parseFloat(battery) >= 90) {
                     batteryImageView.setImageResource(R.drawable.ic_battery_100);
                     ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
                  } else if (Float.parseFloat(battery) >= 60) {
                     batteryImageView.setImageResource(R.drawable.ic_battery_80);
                     ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
                  } else if (Float.parseFloat(battery) >= 30) {
                     batteryImageView.setImageResource(R.drawable.ic_battery_50);
                     ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
                  } else if (Float.parseFloat(battery) >= 20) {
                     batteryImageView.setImageResource(R.drawable.ic_battery_20);
                     ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
                  } else {
                     batteryImageView.setImageResource(R.drawable.ic_battery_0);
                     ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_0;

                     // Warn only when the level has dropped since the previous reading
                     try {
                        // Example: previous 19 and current 15 shows the toast, but a repeated
                        // reading of 15 does not. The try covers a previousBattery that cannot be
                        // parsed.
                        if (Float.parseFloat(ConstantsAndUtils.currentBattery) < Float.parseFloat(ConstantsAndUtils.previousBattery)) {
                           Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                        }
                     } catch (Exception e1) {
                        SmartLog.e(tag, "An error occurred trying to notify that the battery is low");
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
                  protected Void doInBackground(Void... params) {
                     try {

                        // The report uses the stored currentBattery. If that value is not numeric,
                        // the parse below throws into the catch and nothing is stored.
                        String diagnosticReport = ConstantsAndUtils.createDiagnosticsBatteryJson(LedsFingerprintActivity.this.context, ConstantsAndUtils.currentBattery);
                        float currentBattery = Float.parseFloat(ConstantsAndUtils.currentBattery);
                        float lastBatterySentDiff = Math.abs(Float.parseFloat(ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer) - currentBattery);

                        ConstantsAndUtils.logBatteryForTesting("Comparing current battery = " + currentBattery + " to last sent value = " + ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer);
                        // The comparison is strictly greater. With a last sent value of 80 and a
                        // current value of 74, the difference of 6 is queued only if it exceeds
                        // minBatteryPercentageToUploadToDiagnosticsServer, and the baseline then
                        // becomes 74.
                        if (Float.compare(lastBatterySentDiff, ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer) > 0) {
                           ConstantsAndUtils.logBatteryForTesting("Difference >  " + ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer + " so sending report to diagnostic server: " + diagnosticReport);
                           dataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticReport, ConstantsAndUtils.BATTERY);
                           ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentBattery;
                        } else {
                           ConstantsAndUtils.logBatteryForTesting("Difference <= " + ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer + " so NOT sending report to diagnostic server");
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

         } else if (!messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
            messageType.equalsIgnoreCase("COMMUNICATION_ERROR");
         }

      }
   };

   /**
    * Wrapping the base context in ViewPumpContextWrapper routes this activity's layout inflation
    * through ViewPump.
    */
   @Override
   protected void attachBaseContext(Context newBase) {
      super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
   }

   /**
    * Any view in the window will do, since only its window token is needed to dismiss the
    * keyboard.
    */
   public void hideSoftKeyboard(View view) {
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.general_activity_layout);
      sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);

      context = this;
      dataSource = new MainDbDataSource(this);

      // keep the screen on and show the activity over the lock screen
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

      // On recreation the fragment manager restores the fragment itself, so adding it only on a
      // fresh start keeps a single copy in R.id.container.
      if (savedInstanceState == null) {
         LedsFingerprintFragment ledsFingerprintFragment = new LedsFingerprintFragment();
         getSupportFragmentManager().beginTransaction()
                 .add(R.id.container, ledsFingerprintFragment)
                 .commit();
      }

      Toolbar myAwesomeToolbar = findViewById(R.id.my_awesome_toolbar);
      setSupportActionBar(myAwesomeToolbar);

      toolbar = myAwesomeToolbar;
      if (toolbar != null) {
         ImageView batteryImageView = (ImageView) toolbar.findViewById(R.id.batteryIV);
         // Restores the icon last chosen from a battery reading, because this instance has not
         // received a reading of its own yet.
         batteryImageView.setImageResource(ConstantsAndUtils.previousBatteryImageViewDrawable);
         chargingImageView = (ImageView) toolbar.findViewById(R.id.isChargingIV);
         if (ConstantsAndUtils.isCharging) {
            chargingImageView.setVisibility(View.VISIBLE);
         } else {
            chargingImageView.setVisibility(View.GONE);
         }
      }

      temperatureSensor1TextView = (TextView) toolbar.findViewById(R.id.temperatureSensor1TV);
      temperatureSensor1TextView.setText(ConstantsAndUtils.currentTemperatureSensor1); // Set the current temperature 1

      // The color-only preference, which defaults to ConstantsAndUtils.COLOR_ONLY_APP_MODE when
      // unset, hides the first sensor and the thermometer icon; otherwise both are shown.
      if (sharedPreferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), ConstantsAndUtils.COLOR_ONLY_APP_MODE)) {
         temperatureSensor1TextView.setVisibility(View.GONE);
         View thermometerImageView = toolbar.findViewById(R.id.temperatureIV);
         thermometerImageView.setVisibility(View.GONE);
      } else {
         temperatureSensor1TextView.setVisibility(View.VISIBLE);
         View thermometerImageView = toolbar.findViewById(R.id.temperatureIV);
         thermometerImageView.setVisibility(View.VISIBLE);
      }

      temperatureSensor2TextView = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
      temperatureSensor2TextView.setText(ConstantsAndUtils.currentTemperatureSensor2); // Set the current temperature 2

      if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE) {
         toolbar.findViewById(R.id.temperatureSensorSeparatorTV).setVisibility(View.VISIBLE);
         temperatureSensor2TextView.setVisibility(View.VISIBLE);
      }

      batteryTextView = (TextView) toolbar.findViewById(R.id.batteryTV);
      // With an empty battery value the text is left as laid out rather than showing a bare "%".
      if (!"".equals(ConstantsAndUtils.currentBattery)) {
         batteryTextView.setText(ConstantsAndUtils.currentBattery + "%"); // Set the current battery
      }

      // The title goes into the layout's own toolbarTitle view, and the Up button enabled here is
      // handled in onOptionsItemSelected.
      if (getSupportActionBar() != null) {
         TextView mTitle = (TextView) findViewById(R.id.toolbarTitle);
         mTitle.setText("Fingerprint LEDs");

         getSupportActionBar().setHomeButtonEnabled(true);
         getSupportActionBar().setDisplayHomeAsUpEnabled(true);
         getSupportActionBar().setDisplayShowTitleEnabled(true);
      }



   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Returning true without inflating a menu resource shows an empty options menu.
      return true;
   }


   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {

         // Respond to the action bar's Up/Home button
         case android.R.id.home:
            // Up closes this activity instead of navigating to a declared parent, which returns to
            // whatever screen started it.
            finish();
            return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   protected void onResume() {
      // Runs after onStart each time the screen comes to the front, refreshing the cached toolbar
      // texts from the static readings.
      super.onResume();
      temperatureSensor1TextView.setText(ConstantsAndUtils.currentTemperatureSensor1); // Set the current temperature 1
      temperatureSensor2TextView.setText(ConstantsAndUtils.currentTemperatureSensor2); // Set the current temperature 2
      if (!"".equals(ConstantsAndUtils.currentBattery)) {
         batteryTextView.setText(ConstantsAndUtils.currentBattery + "%"); // Set the current battery
      }
   }

   @Override
   public void onStart() {
      super.onStart();

      // Register to receive messages.
      // We are registering an observer (receiver) to receive Intents with actions named "MESSAGE_DELIVERED".
      LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("MESSAGE_DELIVERED"));

      // The receiver only runs while the activity is started, so readings broadcast while it was
      // stopped reach this screen only through the static fields reapplied below.
      if (!"".equals(ConstantsAndUtils.currentTemperatureSensor1)) {
         TextView temperatureTextView;
         if (toolbar != null) {
            temperatureTextView = (TextView) toolbar.findViewById(R.id.temperatureSensor1TV);
            temperatureTextView.setText(ConstantsAndUtils.currentTemperatureSensor1);
         }
      }

      if (!"".equals(ConstantsAndUtils.currentTemperatureSensor2)) {
         TextView temperatureTextView2;
         if (toolbar != null) {
            temperatureTextView2 = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
            temperatureTextView2.setText(ConstantsAndUtils.currentTemperatureSensor2);
         }
      }

      if (toolbar != null) {
         if (chargingImageView != null) {
            if (ConstantsAndUtils.isCharging) {
               chargingImageView.setVisibility(View.VISIBLE);
            } else {
               chargingImageView.setVisibility(View.GONE);
            }
         }
      }

      // Empty and not-available values are excluded, then the same icon thresholds and low-battery
      // check as the device_monitor branch are applied to the stored level.
      if (!"".equals(ConstantsAndUtils.currentBattery) && !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentBattery)) {
         TextView batteryTextView;
         if (toolbar != null) {
            batteryTextView = (TextView) toolbar.findViewById(R.id.batteryTV);
            ImageView batteryImageView = (ImageView) toolbar.findViewById(R.id.batteryIV);
            batteryTextView.setText(ConstantsAndUtils.currentBattery + "%");
            if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 90) {
               batteryImageView.setImageResource(R.drawable.ic_battery_100);
               ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
            } else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 60) {
               batteryImageView.setImageResource(R.drawable.ic_battery_80);
               ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
            } else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 30) {
               batteryImageView.setImageResource(R.drawable.ic_battery_50);
               ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
            } else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 20) {
               batteryImageView.setImageResource(R.drawable.ic_battery_20);
               ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
            } else {
               batteryImageView.setImageResource(R.drawable.ic_battery_0);
               ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_0;

               // Warn only when the level has dropped since the previous reading
               try {
                  if (Float.parseFloat(ConstantsAndUtils.currentBattery) < Float.parseFloat(ConstantsAndUtils.previousBattery)) {
                     Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
                  }
               } catch (Exception e1) {
                  SmartLog.e(tag, "An error occurred trying to notify that the battery is low");
               }
            }
         }
      }

   }

   @Override
   public void onStop() {
      // Pairs with the registration in onStart, so each start/stop cycle leaves the receiver
      // registered at most once.
      super.onStop();

      // Unregister since the activity is not visible
      LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
   }

}
