/*
 * Lists the stored composer experiments of one category inside a ComposerExperimentsListFragment
 * and routes the fragment and adapter callbacks to create, edit, delete or run an experiment.
 * Editing and creating open ComposerActivity. Running first validates the block graph, then starts
 * ExecutorActivity with the ordered blocks as JSON. The toolbar shows temperature, battery and
 * charging state, which are read from static fields in ConstantsAndUtils and refreshed by a local
 * broadcast receiver that is registered in onStart and unregistered in onStop. The same receiver
 * queues diagnostics reports in the database when a reading moves past a threshold. The list
 * itself is reached through the static ComposerExperimentsAdapter instance and the fragment's
 * offset, both of which are shared with the fragment.
 */
package com.calrerio.smart_analysis.activities;

import android.app.ProgressDialog;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.fragments.ComposerExperimentsListFragment;
import com.calrerio.smart_analysis.model.ComposerExperiment;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ComposerExperimentsAdapter;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.Gson;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONException;

/**
 * This activity lists all experiments of the selected category, allows to edit,
 * modify and execute them
 */
public class ExperimentsListActivity extends AppCompatActivity implements ComposerExperimentsListFragment.IExperimentsListEvents, ComposerExperimentsAdapter.IOnExecuteButtonClickedListener {
	/**
	 * Tag passed to every SmartLog call in this activity, including the calls made from background
	 * tasks and from the broadcast receiver.
	 */
	private final String logTag = "ExperimentsListActivity";
	
	/**
	 * Created and added to R.id.container in onCreate; the back and home handlers use it to
	 * unregister the fragment's receivers before the activity closes, and the null check covers
	 * calls made before onCreate.
	 */
	ComposerExperimentsListFragment experimentsListFragment = null;
	
	// Toolbar
	private Toolbar             toolbar;
	/**
	 * Toolbar readouts that are filled from ConstantsAndUtils in onCreate and again in onResume;
	 * the receiver updates the same views by looking them up on the toolbar.
	 */
	private TextView temperatureSensor1View;
	private TextView temperatureSensor2View;
	private TextView batteryView;
	private ImageView chargingIndicatorView;
	
	/**
	 * Private preference file, read once in onCreate to decide whether the color-only mode hides
	 * the first temperature readout.
	 */
	private SharedPreferences preferences;
	
	/**
	 * Holds this activity, so that anonymous listeners, Runnables and AsyncTasks can reach the
	 * activity context where their own this would mean the inner object.
	 */
	private Context activityContext;
	
	/**
	 * Created in onCreate and shared by the diagnostics AsyncTasks in the receiver, which store
	 * reports that have not yet been uploaded.
	 */
	private MainDbDataSource dbDataSource; // used to store diagnostics reports
	
	/**
	 * Built in onCreate as indeterminate and not cancelable; executeExperiment shows it, and
	 * onResume and onStop dismiss it, so it does not stay on screen after the executor has been
	 * opened.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Static, so the value read from the intent in onCreate is shared by every instance of this
	 * activity; it stays -1 until the first onCreate runs. Execute, create, edit, delete and
	 * predefined loading all read it.
	 */
	private static int categoryId = -1;
	
	
	/**
	 * Runs in three stages: the flow check rejects unconnected blocks or a missing minimum flow
	 * with a dialog; the parse turns the JSON into an ordered map, where null gives an error toast
	 * and an empty map gives the empty-graph toast; only a non-empty map reaches the AsyncTask
	 * that builds the extras and opens ExecutorActivity.
	 */
	private void executeExperiment(String jsonExperimentList, long id, String subCategoryNames, String experimentName, String experimentMethodId) {
		// Check if flow is correct or not
		String flowType = ConstantsAndUtils.parseJsonExperimentBlocksListToCheckIfThereAreUnconnectedBlocks(jsonExperimentList);
		if (!flowType.equals(ConstantsAndUtils.FLOW_IS_FINE)) {
			// If flowType holds any value other than the two known errors, the message stays empty
			// but the dialog is still shown.
			String message = "";
			if (flowType.equals(ConstantsAndUtils.ERROR_SOME_BLOCKS_ARE_NOT_CONNECTED))
				message = getResources().getString(R.string.some_experiment_method_blocks_are_not_connected);
			else if (flowType.equals(ConstantsAndUtils.ERROR_MINIMUM_FLOW_NOT_RESPECTED))
				message = getResources().getString(R.string.experiment_method_minimum_flow_error);
			
			// The dialog has only a negative button with a null listener, so pressing it just
			// dismisses the dialog, and no execution happens on this path.
			new AlertDialog.Builder(activityContext)
					.setTitle(activityContext.getResources().getString(R.string.analysis_back_title))
					.setMessage(message)
					.setNegativeButton(activityContext.getResources().getString(R.string.dialog_ok), null).create().show();
			
		} else {
			// try to parse JSON structure to LinkedHashMap
			LinkedHashMap result = ConstantsAndUtils.parseJsonExperimentBlocksList(jsonExperimentList);
			// if print out error if construction failed; otherwise execute
			if (result == null)
				Toast.makeText(activityContext, getString(R.string.experiment_json_error), Toast.LENGTH_SHORT).show();
			else if (result.size() > 0) {
				// execute composed graph
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected void onPreExecute() {
						// onPreExecute runs on the UI thread before doInBackground; the isShowing
						// check avoids calling show twice when a previous run has left the dialog
						// open.
						if (!progressDialog.isShowing())
							progressDialog.show();
					}
					
					@Override
					protected Void doInBackground(Void... params) {
						SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
						Date date = new Date();
						String analysisTitle = dateFormat.format(date);
						
						// Get username
						MainDbDataSource dbSrc = new MainDbDataSource(activityContext);
						String currentUsername = dbSrc.getSignedInUser().getmUsername();
						
						
						Gson gson = new Gson();
						// Gson writes map entries in iteration order, and a LinkedHashMap iterates
						// in insertion order, so orderedBlocksAndParams keeps the block order
						// produced by parseJsonExperimentBlocksList.
						String json = gson.toJson(result);
						Intent intent = new Intent(activityContext, ExecutorActivity.class);
						Bundle extras = new Bundle();
						
						MainDbDataSource dbS = new MainDbDataSource(getApplicationContext());
						// The user id is taken from the current session row through a second data
						// source built on the application context.
						extras.putLong("userId", dbS.getCurrentSessionFromDb().getmUserId());
						extras.putDouble("lat", 44.21212);
						
						extras.putDouble("lgt", 10.321321);
						
						extras.putString("subCategoryName", "TEST");
						extras.putString("orderedBlocksAndParams", json);
						// The executor receives both the raw composer JSON and the ordered map
						// built from it in the previous line.
						extras.putString("experimentJson", jsonExperimentList);
						// This is the static category id set in onCreate, not a value taken from
						// the clicked list item.
						extras.putInt("categoryId", categoryId);
						extras.putString("experimentName", experimentName);
						// The database id of the experiment being run, as passed in by the
						// adapter's execute button.
						extras.putLong("composerExperimentId", id);
						extras.putString("currentAnalysisTypes", subCategoryNames);
						extras.putString("experimentMethodId", experimentMethodId);
						// The QR, best-before, batch, ref and box fields are sent as empty
						// strings, and the numerical analysis as an empty JSON object, instead of
						// being left out of the bundle.
						extras.putString("qrCodeContent", "");
						extras.putString("bestBefore", "");
						extras.putString("batch", "");
						extras.putString("ref", "");
						extras.putString("box", "");
						extras.putString("numericalAnalysisJson", "{}");
						extras.putString("analysisTitle", experimentName);
						// Sent as false on this path, because every run started from the list is a
						// fresh execution.
						extras.putBoolean("isRecovering", false);
						extras.putString("smartRingTestQR", "");
						
						SmartLog.d(logTag, "experimentName = " + experimentName);
						SmartLog.d(logTag, "experimentMethodId = " + experimentMethodId);
						
						intent.putExtras(extras);
						// The progress dialog shown in onPreExecute stays visible after the
						// executor starts, until onResume or onStop dismisses it.
						startActivity(intent);
						
						return null;
					}
					
					@Override
					protected void onPostExecute(Void aVoid) {
					}
				}.execute();
			} else {
				Toast.makeText(activityContext, getResources().getString(R.string.empty_graph), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Callback from ComposerExperimentsAdapter for an execute button; it forwards the row's values
	 * unchanged to executeExperiment.
	 */
	@Override
	public void OnExecuteButtonClicked(String jsonExperimentList, long id, String subCategoryNames, String experimentName, String experimentMethodId) {
		executeExperiment( jsonExperimentList,  id,  subCategoryNames,  experimentName,  experimentMethodId);
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context routes the layout inflation of this activity through
		// ViewPump's interceptors.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}
	
	/**
	 * Does the same cleanup as the home button in onOptionsItemSelected: it unregisters the
	 * fragment's receivers and clears the static adapter before the default back handling finishes
	 * the activity.
	 */
	@Override
	public void onBackPressed() {
		if (experimentsListFragment != null)
			experimentsListFragment.unregisterReceivers();
		
		// Clears the adapter held statically by ComposerExperimentsAdapter, which the delete and
		// predefined-load paths reach through getInstance().
		ComposerExperimentsAdapter.setInstance(null);
		super.onBackPressed();
	}
	
	
	/**
	 * Runs in this order: layout, preferences, window flags, toolbar readouts, category from the
	 * intent, title, list fragment and finally the progress dialog. The fragment needs categoryId,
	 * so the category must be read before the fragment is built.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.general_activity_layout);
		
		preferences = getSharedPreferences(getString(R.string.preference_file_key),MODE_PRIVATE);
		
		// Lets the screen show over the lock screen, dismisses the keyguard, turns the display on
		// and keeps it on while this activity is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
			WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		activityContext = this;
		dbDataSource = new MainDbDataSource(this);

		//----------------------------------------------------
		// ---------- START ---- TOOLBAR ----------------------
		//----------------------------------------------------
		
		//Find our toolbar
		toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		//then you should call this
		setSupportActionBar(toolbar);
		
		//----------------------------------------------------
		// Set Previous Temperature and Battery Percentage ---
		//----------------------------------------------------
		if (toolbar != null)
		{
			// set previous battery level (if present)
			((ImageView) toolbar.findViewById(R.id.batteryIV)).setImageResource(ConstantsAndUtils.previousBatteryImageViewDrawable);
			
			// retrieve charging indicator
			chargingIndicatorView = (ImageView) toolbar.findViewById(R.id.isChargingIV);
			// The charging icon follows the static isCharging flag; onStart and the BATTERY_CHARGE
			// broadcast apply the same rule again later.
			if (ConstantsAndUtils.isCharging)
				chargingIndicatorView.setVisibility(View.VISIBLE);
			else
				chargingIndicatorView.setVisibility(View.GONE);
			
		}
		
		// This lookup runs outside the toolbar null check above, so the layout must provide the
		// toolbar with this view.
		temperatureSensor1View = (TextView) toolbar.findViewById(R.id.temperatureSensor1TV);
		temperatureSensor1View.setText(ConstantsAndUtils.currentTemperatureSensor1);
		
		// The default comes from ConstantsAndUtils.COLOR_ONLY_APP_MODE; when color-only mode is
		// on, the first temperature text and its icon are hidden, and otherwise both are shown.
		Boolean isColorOnlyMode = preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), ConstantsAndUtils.COLOR_ONLY_APP_MODE);
		
		if (isColorOnlyMode)
		{
			temperatureSensor1View.setVisibility(View.GONE);
			toolbar.findViewById(R.id.temperatureIV).setVisibility(View.GONE);
		}
		else
		{
			temperatureSensor1View.setVisibility(View.VISIBLE);
			toolbar.findViewById(R.id.temperatureIV).setVisibility(View.VISIBLE);
		}
		
		// The text of sensor 2 is set here, but its visibility is left to the layout except in the
		// debug branch below.
		temperatureSensor2View = (TextView) toolbar.findViewById(R.id.temperatureSensor2TV);
		temperatureSensor2View.setText(ConstantsAndUtils.currentTemperatureSensor2);
		
		// keep second sensor always shown for testing
        if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE) {
            // With debug on and demo off, the separator and the second sensor are forced visible;
            // the receiver repeats this after each temperature update.
            TextView temperatureSensorSeparatorView = (TextView) toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
            temperatureSensorSeparatorView.setVisibility(View.VISIBLE);
            temperatureSensor2View.setVisibility(View.VISIBLE);
        }
		
		// The percent text is set only for a non-empty battery value, so an empty value keeps
		// whatever text the layout defines.
		batteryView = (TextView) toolbar.findViewById(R.id.batteryTV);
		
		// Show battery in percentage
		if (!"".equals(ConstantsAndUtils.currentBattery))
			batteryView.setText(ConstantsAndUtils.currentBattery + "%");
		//----------------------------------------------------
		// ---------- END ---- TOOLBAR ------------------------
		//----------------------------------------------------
		
		if (getSupportActionBar() != null) {
			// The up arrow arrives as android.R.id.home in onOptionsItemSelected, which runs the
			// cleanup and then calls finish.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
		}
		
		
		// retrieve sub-category from intent extras
		Intent intent = getIntent();
		// The intent must carry extras, or getExtras() returns null and this call throws; a
		// missing categoryInternalId key reads as 0, which selects the calibration title below.
		categoryId = intent.getExtras().getInt("categoryInternalId");
		
		// Change toolbar text based on selected analysis mode
		TextView titleView = (TextView) findViewById(R.id.toolbarTitle);
		// Each if compares against a different id, so at most one of them sets a title; any id
		// outside 0 to 5 leaves the title defined in the layout.
		if (categoryId == 1)
            titleView.setText(getResources().getString(R.string.general_methods_management));
        if (categoryId == 0)
            titleView.setText(getResources().getString(R.string.calibration_methods_management));
        if (categoryId == 2)
            titleView.setText(getResources().getString(R.string.wine_methods_management));
        if (categoryId == 3)
            titleView.setText(getResources().getString(R.string.oil_methods_management));
        if (categoryId == 4)
            titleView.setText(getResources().getString(R.string.beer_methods_management));
        if (categoryId == 5)
            titleView.setText(getResources().getString(R.string.cows_methods_management));
		
		// pass category to the ComposerExperimentsListFragment fragment
		// -------- DYNAMIC COMPOSITION OF FRAGMENTS ----------------------------------------
		Bundle arguments = new Bundle();
		// The fragment reads the category from this argument key, using the same static value
		// stored above.
		arguments.putInt("selectedExperimentCategoryId", categoryId);
		experimentsListFragment = new ComposerExperimentsListFragment();
		// The listener is registered before the fragment is added, so the list's create, edit and
		// delete events reach this activity's IExperimentsListEvents methods.
		experimentsListFragment.addListener(this);
		experimentsListFragment.setArguments(arguments);
		// The fragment is added, not replaced, which makes it the first fragment in the manager;
		// onDeleteExperimentMethodButtonPressed relies on that when it takes index 0.
		getSupportFragmentManager().beginTransaction().add(R.id.container, experimentsListFragment).commit();
		//-----------------------------------------------------------------------------------
		
		// Show progress dialog only when necessary
		progressDialog = new ProgressDialog(activityContext, R.style.Theme_CustomProgressDialog);
		// Indeterminate and not cancelable, so the user cannot dismiss it with back while an
		// execution is being prepared.
		progressDialog.setMessage(getString(R.string.please_wait));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
	}
	
	
	/**
	 * Together with the next field, stores the name and method id of the last experiment sent to
	 * the composer by onEditExperimentMethodButtonPressed.
	 */
	private String editedExperimentName = "";
	private String editedExperimentMethodId = "";
	/**
	 * Static, so the id of the last edited experiment is shared across instances; -1 means no
	 * experiment has been edited yet.
	 */
	private static long editedExperimentId = -1;
	
	/**
	 * Opens ComposerActivity with experimentToBeEditId -1 and an empty jsonStructure, whereas the
	 * edit path passes the stored id and JSON.
	 */
	@Override
	public void onCreateNewExperimentButtonPressed() {
		// Create new empty experiment
		// Open composer activity
		Bundle bundle = new Bundle();
		bundle.putInt("categoryInternalId", categoryId);
		
		bundle.putLong("experimentToBeEditId", -1);
		bundle.putString("jsonStructure", "");
		
		Intent launchIntent = new Intent(this, ComposerActivity.class);
		launchIntent.putExtras(bundle);
		startActivity(launchIntent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.experiments_methods_activities_menu, menu);
		// Returns super's result after inflating, which leaves the menu shown by the default
		// handling.
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Takes the first fragment in the manager as the list fragment and reads its offset before the
	 * delete. A delete result of 0 is treated as failure and only shows a toast. On success the
	 * row is removed from the adapter, rows are reloaded with limit offset - 1 and appended, and
	 * the offset grows by 11, capped at the record count. For example, offset 10 with 15 remaining
	 * rows gives limit 9 and then offset 21, which is capped to 15.
	 */
	@Override
	public void onDeleteExperimentMethodButtonPressed(long composerExperimentId, final int position) {
		MainDbDataSource dataSrc = new MainDbDataSource(this);
		// The cast throws ClassCastException if index 0 is not a ComposerExperimentsListFragment.
		ComposerExperimentsListFragment cFrag = (ComposerExperimentsListFragment) getSupportFragmentManager().getFragments().get(0);
		int offset = cFrag.getOffset();
		
		if (dataSrc.deleteExperimentMethod(composerExperimentId) != 0) {
			// position must be a valid index in the adapter's list, because remove(int) throws
			// otherwise.
			ComposerExperimentsAdapter.getInstance().getComposerExperiments().remove(position);
			
			// get experiments from database and display them in the adapter again, keeping consistency
			
			int limit = offset - 1;
			// The rows read back with this limit are appended through addExperimentsToAdapter,
			// while the removal above has already shrunk the list by one.
			java.util.List<ComposerExperiment> addedExperiments = dataSrc.getSignedInUserComposerExperimentsFromDb(categoryId, limit);
			
			
			ComposerExperimentsAdapter instance = ComposerExperimentsAdapter.getInstance();
            instance.addExperimentsToAdapter(addedExperiments);
			
			offset += 11;
			
			// The count is taken after the delete, so the cap below uses the number of rows that
			// remain.
			int recordsNumber = dataSrc.getCountSignedInUserComposerExperimentsFromDb(categoryId);
			SmartLog.d(logTag, "------- The list contains " + instance.getItemCount() + " elements ; offset = " + offset + " ; recordsNumber = " + recordsNumber);
			
			if (offset > recordsNumber) {
				SmartLog.d(logTag, "------------- Updated offset = " + recordsNumber + " to be equal to recordsNumber = " + recordsNumber);
				offset = recordsNumber;
			}
			
			SmartLog.d(logTag, "onDeleteExperimentMethodButtonPressed: updated offset = " + offset);
			
			// Writes the adjusted offset back, so the fragment's next page load starts from it.
			cFrag.setOffset(offset);
			
			// runOnUiThread runs the Runnable at once when it is already on the UI thread, and
			// otherwise posts it to that thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ComposerExperimentsAdapter.getInstance().notifyDataSetChanged();
				}
			});
			
		} else
			Toast.makeText(this, getString(R.string.experiment_delete_error), Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onEditExperimentMethodButtonPressed(String experimentName, String jsonExperimentList, long id, String currentAnalysisTypes, String experimentMethodId) {
		// open composer activity, passing jsonExperimentList as extra
		editedExperimentId = id;
		// editedExperimentName and editedExperimentMethodId are kept in fields here, but only the
		// id, the JSON and the analysis types travel to the composer through the bundle below.
		editedExperimentName = experimentName;
		editedExperimentMethodId = experimentMethodId;
		
		SmartLog.d(logTag, "experimentMethodId (as found in the qr code) = " + experimentMethodId);
		
		// Open composer activity
		Bundle bundle = new Bundle();
		bundle.putInt("categoryInternalId", categoryId);
		bundle.putLong("experimentToBeEditId", editedExperimentId);
		bundle.putString("experimentName", experimentName);
		bundle.putString("jsonStructure", jsonExperimentList);
		bundle.putString("currentAnalysisTypes", currentAnalysisTypes);
		bundle.putString("experimentMethodId", experimentMethodId);
		
		Intent launchIntent = new Intent(this, ComposerActivity.class);
		launchIntent.putExtras(bundle);
		startActivity(launchIntent);
	}
	
	
	/**
	 * Handles two items: loading the predefined experiments after a confirmation dialog, and the
	 * home arrow. Any other item goes to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId();
		if (itemId == R.id.action_load_predefined_experiments) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.load_default_experiments);
			builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// This runs inside the dialog's click listener, so the database load happens
					// on the UI thread.
					final MainDbDataSource mainDbDataSource = new MainDbDataSource(activityContext);
					
					try {
						// Can throw JSONException, which is caught below; in that case only an
						// error is logged and the list stays as it was.
						final ArrayList<ComposerExperiment> addedExperiments = mainDbDataSource.loadPredefinedExperiments(categoryId);
						
						if (addedExperiments != null) {
							
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Each experiment is inserted at index 0, so the last one
									// loaded ends up on top; for example, loading A, B, C puts C,
									// B, A above the existing rows. Every insertion also sends one
									// INCREMENT_OFFSET broadcast, so three experiments produce
									// three broadcasts.
									for (int i = 0; i < addedExperiments.size(); i++) {
										SmartLog.d(logTag, "run: in addedExperiments.");
										ComposerExperimentsAdapter.getInstance().getComposerExperiments().add(0, addedExperiments.get(i));
										ComposerExperimentsAdapter.getInstance().notifyDataSetChanged();
										
										Intent intent = new Intent("INCREMENT_OFFSET");
										LocalBroadcastManager.getInstance(activityContext).sendBroadcast(intent);
									}
								}
							});
							
						} else if (addedExperiments == null) {
							// A null result is only logged; no message is shown to the user.
							SmartLog.d(logTag, "onClick: addedExperiments is NULL");
						}
					} catch (JSONException ex) {
						SmartLog.e(logTag, "JSON error occurred");
						ex.printStackTrace();
					}
				}
			});
			
			builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// do nothing
				}
			});
			
			// Returning true marks the item as handled, and the load runs only if the user
			// confirms with OK.
			builder.show();
			return true;
		} else if (itemId == android.R.id.home) {
			// Free up some resources
			if (experimentsListFragment != null)
				experimentsListFragment.unregisterReceivers();
			
			// Same cleanup as onBackPressed, done before finish closes the activity.
			ComposerExperimentsAdapter.setInstance(null);
			
			finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The receiver is unregistered in onStop, so readings broadcast while the activity was stopped
	 * never reach its views; this step rewrites the toolbar texts from the static values. It also
	 * dismisses a progress dialog still open from executeExperiment.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (progressDialog != null)
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			
			temperatureSensor1View.setText(ConstantsAndUtils.currentTemperatureSensor1);
			temperatureSensor2View.setText(ConstantsAndUtils.currentTemperatureSensor2);
			
			// Show battery in percentage
			if (!"".equals(ConstantsAndUtils.currentBattery))
				batteryView.setText(ConstantsAndUtils.currentBattery + "%");
	}
	
	
	/**
	 * Registered in onStart for the MESSAGE_DELIVERED action. It handles thermo_monitor,
	 * BATTERY_CHARGE and device_monitor messages and ignores MESSAGE_TYPE_ERROR and
	 * COMMUNICATION_ERROR.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Matching is case-insensitive, and the MESSAGE_TYPE_DELIVERED extra must be present,
			// because equalsIgnoreCase is called on it.
			String type = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
			
			if (type.equalsIgnoreCase("thermo_monitor")) {
				final String content = intent.getStringExtra("content");
				
				final String temperatureSensor1StringValue = intent.getStringExtra("temperature1");
				final String temperatureSensor2StringValue = intent.getStringExtra("temperature2");

				//----------------------------------------------------------
				// SET CURRENT TEMPERATURES
				//----------------------------------------------------------
				ConstantsAndUtils.currentTemperatureSensor1 = temperatureSensor1StringValue;
				// The static values are written before the views, so onResume, onStart and other
				// screens show the latest temperatures.
				ConstantsAndUtils.currentTemperatureSensor2 = temperatureSensor2StringValue;
				
				//----------------------------------------------------------
				// -------- UPDATE TEMPERATURES IN TOOLBAR -----------------
				//----------------------------------------------------------
				if (toolbar != null) {
					TextView tempV1View = ((TextView) toolbar.findViewById(R.id.temperatureSensor1TV));
					tempV1View.setText(temperatureSensor1StringValue);
					TextView tempV2View = ((TextView) toolbar.findViewById(R.id.temperatureSensor2TV));
					tempV2View.setText(temperatureSensor2StringValue);
					
					// keep second sensor always visible for testing
					if (ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.DEMO_MODE) {
						TextView temperatureSensorSeparatorView = (TextView) toolbar.findViewById(R.id.temperatureSensorSeparatorTV);
						temperatureSensorSeparatorView.setVisibility(View.VISIBLE);
						tempV2View.setVisibility(View.VISIBLE);
					}
				}
				//----------------------------------------------------------
				// ------ END ---- UPDATE TEMPERATURES IN TOOLBAR -----------------
				//----------------------------------------------------------
				
				
				// Store diagnostic report for temperature if temperature value changed more than the minimum difference
				if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {
					// Runs off the UI thread and stores a report for a sensor only when its
					// reading is neither empty nor the not-available text, and only when it has
					// moved more than the minimum difference from the value last stored.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected void onPreExecute() {
						
						}
						
						@Override
						protected Void doInBackground(Void... params) {
							
							String diagnosticsTemperature1Json = "";
							String diagnosticsTemperature2Json = "";
							try {
								
								// Sensor 1
								if (!"".equals(ConstantsAndUtils.currentTemperatureSensor1) &&
										!getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor1)
								) {
									
									// For example, current "25.5" and last stored "24.0" give a
									// difference of 1.5; a report is stored only if 1.5 is
									// strictly greater than the minimum. A parse failure jumps to
									// the catch block and leaves the last stored value unchanged.
									if (Float.compare(Math.abs(Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor1) - Float.parseFloat(ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer)), ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {
										
										diagnosticsTemperature1Json = ConstantsAndUtils.createDiagnosticsTemperature1Json(activityContext);
										dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticsTemperature1Json, ConstantsAndUtils.TEMPERATURE1);
										
										// update last log
										ConstantsAndUtils.lastTemperature1ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor1;
										
									}
									
								}
								
								// Sensor 2
								if (!"".equals(ConstantsAndUtils.currentTemperatureSensor2) &&
										!getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor2)
								) {
									
									if (Float.compare(Math.abs(Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor2) - Float.parseFloat(ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer)), ConstantsAndUtils.minTemperatureDifferenceToUploadToDiagnosticsServer) > 0) {
										
										// Sensor 2 follows the same rule, compared against its own
										// last stored value.
										diagnosticsTemperature2Json = ConstantsAndUtils.createDiagnosticsTemperature2Json(activityContext);
										dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticsTemperature2Json, ConstantsAndUtils.TEMPERATURE1);
										
										// update last log
										ConstantsAndUtils.lastTemperature2ValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentTemperatureSensor2;
									}
									
								}
								
							} catch (Exception diagnosticsE) {
								// do nothing, do not update last temperature value saved
								diagnosticsE.printStackTrace();
							}
							
							return null;
						}
						
						@Override
						protected void onPostExecute(Void aVoid) {
						
						}
					}.execute();
				}
			} else if (type.equalsIgnoreCase("BATTERY_CHARGE")) {
				// The message carries no data here; the icon follows the static isCharging flag,
				// which is set elsewhere.
				if (toolbar != null) {
					if (ConstantsAndUtils.isCharging)
						chargingIndicatorView.setVisibility(View.VISIBLE);
					else
						chargingIndicatorView.setVisibility(View.GONE);
				}
			} else if (type.equalsIgnoreCase("device_monitor")) {
				String content = intent.getStringExtra("content");
				// A null battery extra is stored as the not-available text, while an empty string
				// is stored as it is.
				String battery = intent.getStringExtra("battery");
				
				//--------------------------------------------------------------------------------
				//------------- SET CURRENT BATTERY LEVEL  ---------------------------------------
				//--------------------------------------------------------------------------------
				if (battery != null) {
					// set previous value for next time
					ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
					// The old value is moved to previousBattery first, so the low-battery check
					// can tell whether the level is falling.
					ConstantsAndUtils.currentBattery = battery;
				} else { // set to not available otherwise
					ConstantsAndUtils.previousBattery = ConstantsAndUtils.currentBattery;
					ConstantsAndUtils.currentBattery = getString(R.string.temperature_not_available);
				}
				
				//--------------------------------------------------------------------------------
				//------------- UPDATE BATTERY LEVEL IN TOOLBAR ----------------------------------
				//--------------------------------------------------------------------------------
				if (toolbar != null) {
					// retrieve battery image view and text view
					TextView batteryTextView = (TextView) toolbar.findViewById(R.id.batteryTV);
					ImageView batteryImageView = (ImageView) toolbar.findViewById(R.id.batteryIV);
					
					// Show battery in percentage
					if (battery != null) {
						// An empty string leaves the percent text unchanged.
						if (!"".equals(battery)) {
							batteryTextView.setText(battery + "%");
						}
					} else {
						batteryTextView.setText(getString(R.string.temperature_not_available));
					}
					
					// change image level based on current battery level
					if (battery == null || "".equals(battery)) {
						// no level to show, keep the current icon
					}
					else if (Float.parseFloat(battery) >= 90) {
						// The icon is chosen by threshold: 90 and above shows 100, 60 and above
						// shows 80, 30 and above shows 50, 20 and above shows 20, and anything
						// lower shows 0. For example, "75" selects ic_battery_80. The drawable is
						// also saved statically so that onCreate can show it right away.
						batteryImageView.setImageResource(R.drawable.ic_battery_100);
						ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
					}
					else if (Float.parseFloat(battery) >= 60) {
						batteryImageView.setImageResource(R.drawable.ic_battery_80);
						ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
					}
					else if (Float.parseFloat(battery) >= 30) {
						batteryImageView.setImageResource(R.drawable.ic_battery_50);
						ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
					}
					else if (Float.parseFloat(battery) >= 20) {
						batteryImageView.setImageResource(R.drawable.ic_battery_20);
						ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
					}
					else {
						batteryImageView.setImageResource(R.drawable.ic_battery_0);
						ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_0;
						
						try {
							// The toast appears only when the level is dropping: "15" after "18"
							// shows it, but "15" after "12" does not. A value that cannot be
							// parsed ends in the catch block, which only logs.
							if (Float.parseFloat(ConstantsAndUtils.currentBattery) < Float.parseFloat(ConstantsAndUtils.previousBattery)) {
								// Show toast to make sure that the user notices it
								Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							SmartLog.e(logTag, "An error occurred trying to notify that the battery is low");
						}
					}
				}
				
				//---------------------------------------------------------------------------------
				//----------- Store diagnostic report for battery level, if battery level changed significantly -
				//---------------------------------------------------------------------------------
				if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {
					// The battery report JSON is built before the comparison, but it is stored
					// only when the absolute change since the last stored value is strictly
					// greater than the minimum percentage; any exception skips storing and leaves
					// the last stored value unchanged.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected void onPreExecute() {
						
						}
						
						@Override
						protected Void doInBackground(Void... params) {
							
							String diagnosticsBatteryJson = "";
							
							try {
								// Save last logged battery value only if the change is above a certain threshold
								diagnosticsBatteryJson = ConstantsAndUtils.createDiagnosticsBatteryJson(activityContext, ConstantsAndUtils.currentBattery);
								
								float batteryValueFloat = Float.parseFloat(ConstantsAndUtils.currentBattery);
								float lastBatteryValueUploadedToDiagnosticsServerFloat = Float.parseFloat(ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer);
								// For example, last stored "80" and current "74" give a difference
								// of 6.
								float absoluteDiff = Math.abs(lastBatteryValueUploadedToDiagnosticsServerFloat - batteryValueFloat);
								
								ConstantsAndUtils.logBatteryForTesting("Comparing current battery = " + batteryValueFloat + " to last sent value = " + ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer);
								
								// if there is a big change in battery level, store the battery report for the diagnostic servers
								if (Float.compare(
										absoluteDiff,
										ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer
								) > 0) {
									ConstantsAndUtils.logBatteryForTesting("Difference >  " + ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer + " so sending report to diagnostic server: " + diagnosticsBatteryJson);
									// Only after a successful store does the last stored value
									// move to the current reading, so smaller changes keep being
									// measured against the older baseline.
									dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticsBatteryJson, ConstantsAndUtils.BATTERY);
									// update last log
									ConstantsAndUtils.lastBatteryValueUploadedToDiagnosticsServer = ConstantsAndUtils.currentBattery;
									
								} else {
									ConstantsAndUtils.logBatteryForTesting("Difference <= " + ConstantsAndUtils.minBatteryPercentageToUploadToDiagnosticsServer + " so NOT sending report to diagnostic server");
								}
								
							} catch (Exception diagnosticsE) {
								// do nothing, do not update last battery value saved
								diagnosticsE.printStackTrace();
							}
							
							return null;
						}
						
						@Override
						protected void onPostExecute(Void aVoid) {
						}
					}.execute();
				}
				
			} else if (type.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
			}
			else if (type.equalsIgnoreCase("COMMUNICATION_ERROR")) {
			}
		}
	};
	
	
	
	/**
	 * Registers the receiver and then re-applies the static temperature, charging and battery
	 * values, because nothing arrives while the activity is stopped.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// register for broadcasted messages
		LocalBroadcastManager.getInstance(this).registerReceiver((messageReceiver), new IntentFilter("MESSAGE_DELIVERED"));
		
		
		//------------------------------------------------------------
		//----------- UPDATE TEMPERATURE (if present) ----------------
		//------------------------------------------------------------
		if (!"".equals(ConstantsAndUtils.currentTemperatureSensor1)) {
			
			// Empty temperature values are skipped, so the views keep their current text.
			if (toolbar != null) {
				((TextView) toolbar.findViewById(R.id.temperatureSensor1TV)).setText(ConstantsAndUtils.currentTemperatureSensor1);
			}
		}
		if (!"".equals(ConstantsAndUtils.currentTemperatureSensor2)) {
			
			if (toolbar != null) {
				((TextView) toolbar.findViewById(R.id.temperatureSensor2TV)).setText(ConstantsAndUtils.currentTemperatureSensor2);
			}
		}
		
		
		//------------------------------------------------------------
		//----------- UPDATE CHARGING INDICATOR (if present) ---------
		//------------------------------------------------------------
		if (toolbar != null && chargingIndicatorView != null) {
			// Also checks chargingIndicatorView, which stays null when onCreate found no toolbar.
			if (ConstantsAndUtils.isCharging)
				chargingIndicatorView.setVisibility(View.VISIBLE);
			else
				chargingIndicatorView.setVisibility(View.GONE);
		}
		
		//------------------------------------------------------------
		//----------- UPDATE BATTERY IMAGE (if present) --------------
		//------------------------------------------------------------
		if (!"".equals(ConstantsAndUtils.currentBattery)) {
			
			// Uses the same thresholds as the receiver, but reads the static currentBattery and
			// skips the icon change when that value is the not-available text; the percent sign is
			// appended in either case.
			if (toolbar != null) {
				// retrieve battery image view and text view
				TextView batteryTextView = (TextView) toolbar.findViewById(R.id.batteryTV);
				ImageView batteryImageView = (ImageView) toolbar.findViewById(R.id.batteryIV);
				
				//Show battery in percentage
				batteryTextView.setText(ConstantsAndUtils.currentBattery + "%");
				
				
				// change image level based on current battery level
				if (getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentBattery)) {
					// no level to show, keep the current icon
				}
				else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 90) {
					batteryImageView.setImageResource(R.drawable.ic_battery_100);
					ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
				}
				else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 60) {
					batteryImageView.setImageResource(R.drawable.ic_battery_80);
					ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_80;
				}
				else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 30) {
					batteryImageView.setImageResource(R.drawable.ic_battery_50);
					ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_50;
				}
				else if (Float.parseFloat(ConstantsAndUtils.currentBattery) >= 20) {
					batteryImageView.setImageResource(R.drawable.ic_battery_20);
					ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_20;
				}
				else {
					batteryImageView.setImageResource(R.drawable.ic_battery_0);
					ConstantsAndUtils.previousBatteryImageViewDrawable = R.drawable.ic_battery_0;
					try {
						// The same falling-level rule as in the receiver: the toast shows only
						// when current is below previous, and a parse failure is only logged.
						if (Float.parseFloat(ConstantsAndUtils.currentBattery) < Float.parseFloat(ConstantsAndUtils.previousBattery)) {
							// Show toast to make sure that the user notices it
							Toast.makeText(getApplicationContext(), R.string.battery_low, Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						SmartLog.e(logTag, "An error occurred trying to notify that the battery is low");
					}
				}
			}
		}
	}
	
	/**
	 * The receiver is unregistered before super.onStop, and a progress dialog still showing is
	 * dismissed so it does not stay open after the activity is stopped.
	 */
	@Override
	public void onStop() {
		// Unregister receiver when in background
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
		
		if (progressDialog != null)
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		
		super.onStop();
	}
}
