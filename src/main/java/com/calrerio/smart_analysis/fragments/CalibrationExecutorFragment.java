/*
 * Runs a calibration as a fixed sequence of block fragments, shown one at a time in a ViewPager
 * that the code moves forward itself. onCreateView loads preferences, builds the disconnection
 * dialog, starts the warmup countdown, builds the blocks by reflection and attaches them to the
 * pager. Each block reports back through onCurrentStepCompleted, which files its result into
 * stepResults, republishes the results metadata to the hosting CalibrationExecutorActivity, and
 * then either shows the next block or broadcasts "finishActivityIntent" after the last one. The
 * first two entries of stepResults are kept apart from the samples (the log messages call them
 * dark and ref), so every sample-indexed method adds 2 to its index.
 */
package com.calrerio.smart_analysis.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.CalibrationExecutorActivity;
import com.calrerio.smart_analysis.fragments.calibration_blocks.photometer.CalibrationInitializationFragment;
import com.calrerio.smart_analysis.interfaces.AnalysisData;
import com.calrerio.smart_analysis.interfaces.OnExperimentStepCompletedListener;
import com.calrerio.smart_analysis.model.AnalysisAdditionalInfo;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.AnalysisSectionsPagerAdapter;
import com.calrerio.smart_analysis.utils.CalibrationSample;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.ExperimentDescriptor;
import com.calrerio.smart_analysis.utils.ExperimentNoteData;
import com.calrerio.smart_analysis.utils.ExperimentResultsMetaData;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.Gson;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every getActivity() cast assumes the host is a CalibrationExecutorActivity; any other host
 * throws ClassCastException.
 */
public class CalibrationExecutorFragment  extends Fragment implements OnExperimentStepCompletedListener {
	
	public static String TAG = "CalibrationExecutorFragment";
	
	//pager adapter for the ViewPager
	private AnalysisSectionsPagerAdapter pagerAdapter = null;
	
	//the ViewPager showing the calibration blocks
	private ViewPager viewPager = null;
	
	//the calibration type
	private int experimentType = 0;

	//calibration step results
	private ArrayList stepResults = null;
	/**
	 * Holds CalibrationSample objects saved by saveCalibrationSample; callers index it directly,
	 * without the +2 offset used for stepResults.
	 */
	private ArrayList calibrationSamples = null;
	/**
	 * Set to true either when the last block completes or when the user confirms the
	 * missing-results dialog.
	 */
	private boolean analysisTerminated = false;
	
	//calibration name
	private String experimentName;
	
	//analysis fragments
	private ArrayList analysisFragments;

	//dialog for bluetooth disconnection event
	private ProgressDialog bleDisconnectedDialog;
	
	//time counter for waiting the reagents to warm up
	private CountDownTimer warmupTimer;
	/**
	 * Stays -1 until the countdown's first tick, then holds the remaining milliseconds, and
	 * becomes 0 when the countdown finishes.
	 */
	private long millisUntilReagentsWarmUpFinished = -1;
	
	//the index in samples of the blank sample (used for calibration)
	private int blankIndex = -1;
	
	//directory in which saving log files during the experiment execution
	private String logDirectory = "";

	//create the Gson object to convert the sensor results list into a Json string
	private Gson gson;
	
	//sharedpreferences object for the warmup value
	private SharedPreferences sharedPreferences;

	/**
	 * Passed as the request tag to NetworkCommunicationUtils.sendCommand when the LEDs are
	 * switched off.
	 */
	private final String tag = "CalibrationExecutorFragment";

	private boolean previousDarkAndRef = false;

	/**
	 * Makes sure the calibration title is added to the left section only once, however many
	 * non-initialization blocks are shown.
	 */
	private boolean calibrationTitleShown = false;
	
	/**
	 * The initialization block adds its title every time it is shown; any other block adds the
	 * calibration title only the first time.
	 */
	private void updateLeftSectionTitle(ExperimentBlockFragment currentBlock) {
		if(currentBlock instanceof CalibrationInitializationFragment) {
    		((CalibrationExecutorActivity) getActivity()).addTitleLabelToLeftSection(getString(R.string.initialization_block_description));
        } else {
    		if(!calibrationTitleShown) {
    			((CalibrationExecutorActivity) getActivity()).addTitleLabelToLeftSection(getString(R.string.calibration_process_description));
    			calibrationTitleShown = true;
    		}
        }
	}

	/**
	 * Builds the descriptor with one block per map entry, in insertion order, and that order
	 * becomes the page order in the pager. It also creates the shared gson field, which
	 * updateExperimentResultsMetaData needs, so it must run before any result is recorded.
	 */
	private ExperimentDescriptor createExperimentDescriptor(AnalysisAdditionalInfo analysisAdditionalInfo) {
		
		ExperimentDescriptor experimentDescriptor = new ExperimentDescriptor(analysisAdditionalInfo);
		
		gson = new Gson();
		// load all fragments and build the ExperimentDescriptor for this experiment
		
		LinkedHashMap<String, String[]> layoutToFragmentMap = new LinkedHashMap<String, String[]>();
		// Each key is the block id. The value array holds, in order, the class simple name, the
		// step id JSON, the graphical params and the background image params, which map onto the
		// constructor arguments below.
		layoutToFragmentMap.put("0df59c54-964a-4209-a853-3e820a9d7536", new String[] {"CalibrationInitializationFragment","[{\"stepId\":1473342254643}]","",""});
		layoutToFragmentMap.put("0a9461fb-1abd-475b-b0a1-81c7fd53ee67", new String[] {"CalibrationRootFragment","[,{\"stepId\":1473342257932}]","",""});
		
		for(Map.Entry<String, String[]> entry : layoutToFragmentMap.entrySet()) {
			
				String blockId = entry.getKey();
				String fragmentClassName = entry.getValue()[0];
				String stepId = entry.getValue()[1];
				String graphicalParams = entry.getValue()[2];
				String bgImageParams = entry.getValue()[3];
			
				// Block classes are looked up only in the photometer package, so a name from
				// another package fails to load.
				String fullyQualifiedClassName = "com.calrerio.smart_analysis.fragments.calibration_blocks.photometer." + fragmentClassName;
				
				try {
					Class<?> clazz = getActivity().getClassLoader().loadClass(fullyQualifiedClassName);
					// The constructor signature must match exactly: listener, four Strings, then
					// AnalysisAdditionalInfo. `this` is passed as the listener, so every block
					// reports its steps back to onCurrentStepCompleted.
					Constructor<?> ctor = clazz.getConstructor(new Class[] {OnExperimentStepCompletedListener.class, String.class, String.class, String.class, String.class, AnalysisAdditionalInfo.class});
					Object object = ctor.newInstance(new Object[] {this, stepId, graphicalParams, bgImageParams, blockId, analysisAdditionalInfo});
				
					experimentDescriptor.addAnalysisFragment((ExperimentBlockFragment) object);

				} catch (Exception e) {
					// A block that fails to load or construct is only printed and then skipped, so
					// the descriptor can hold fewer blocks than the map.
					e.printStackTrace();
				}
			
		}

		return experimentDescriptor;

	}
	
	/**
	 * Serializes the whole stepResults list on each call and replaces the activity's metadata, so
	 * the activity always sees the latest list after any insert, replace or remove.
	 */
	private void updateExperimentResultsMetaData() {
		
		String stepResultsJString = gson.toJson(stepResults);
		
		ExperimentResultsMetaData calibrationResultsMetaData = new ExperimentResultsMetaData(stepResultsJString, "", experimentName, "", "", "", -1, experimentType, "", -1, "");
		((CalibrationExecutorActivity) getActivity()).setExperimentResultsMetaData(calibrationResultsMetaData);

	}
	
	/**
	 * Reads the warmup duration in seconds (default 900) and raises any value below 2 to 2. For
	 * example, a stored 1 becomes 2 and then 2000 ms, ticking every 1000 ms.
	 */
	private void startWarmupCountdown() {
		
		int warmup = sharedPreferences.getInt(getResources().getString(R.string.warmup_shared_pref), 900);
		if(warmup < 2) {
			warmup = 2;
		}
		warmup *= 1000;
		
		// Cancelling the old timer keeps two countdowns from writing
		// millisUntilReagentsWarmUpFinished at once.
		if(warmupTimer != null) {
			warmupTimer.cancel();
		}
		
		warmupTimer = new CountDownTimer(warmup, 1000) {

		     public void onTick(long millisUntilFinished) {
		    	 millisUntilReagentsWarmUpFinished = millisUntilFinished;
		     }

		     public void onFinish() {
		    	 millisUntilReagentsWarmUpFinished = 0;
		     }
		  };
		  
		  warmupTimer.start();
	}
	
	/**
	 * Removes index 2 over and over until only the first two entries remain. A list of 5 loses 3
	 * entries; a list of 2 or fewer is left unchanged.
	 */
	public void clearStepResults() {
		SmartLog.d(TAG, "Removing all elements but the dark and ref from stepResults");
		while(stepResults.size() > 2) {
			stepResults.remove(2);
		}
	}
	
	public void dismissDisconnectedFromBLEDialog() {
		// The dialog is created in onCreateView; calling this earlier hits a null dialog, and the
		// catch only logs that.
		try {
		     if(bleDisconnectedDialog.isShowing()) {
		    	 bleDisconnectedDialog.dismiss();
		     }
		  } catch (Exception e) { 
			  e.printStackTrace();
			  SmartLog.e(TAG, "An error occurred in showing the dialog.");
		  }

	}
	
	public void displayDisconnectedFromBLEDialog () {
		try {
		     if(!bleDisconnectedDialog.isShowing()){
		    	 bleDisconnectedDialog.show();
		     }
		  } catch (Exception e) { 
			  e.printStackTrace();
			  SmartLog.e(TAG, "An error occurred in showing the dialog.");
		  }
	}
	
    public ArrayList<ExperimentBlockFragment> getAnalysisFragmentList() {
    	return analysisFragments;
    }
    
    public boolean getAnalysisTerminated() {
    	return analysisTerminated;
    }

	public int getBlankIndex() {
		return blankIndex;
	}
	
	public ArrayList<CalibrationSample> getCalibrationSamples() {
		return calibrationSamples;
	}
	
	public String getExperimentName() {
		return experimentName;
	}
	
	/**
	 * Builds the same metadata as updateExperimentResultsMetaData, but returns it instead of
	 * pushing it to the activity. It uses a local Gson, so it works even before the gson field
	 * exists.
	 */
	public ExperimentResultsMetaData getExperimentResultsMetaData() {
		
		Gson gson = new Gson();
		String stepResultsJString = gson.toJson(stepResults);
		
		return new ExperimentResultsMetaData(stepResultsJString, "", experimentName, "", "", "", -1, experimentType, "", -1, "");
		
	}
	
	public long getMillisUntilReagentsWarmUpFinished() {
		return millisUntilReagentsWarmUpFinished;
	}
	
	public ArrayList<ExperimentAnalysisData> getStepResults() {
		return stepResults;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	}
	
	@Override
	public void onDestroyView() {
		// Stops the countdown so its callbacks do not keep running after the view is gone.
		if(warmupTimer != null) {
			warmupTimer.cancel();
		}
		super.onDestroyView();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_executor, container, false);
		
		// Preferences must be loaded before startWarmupCountdown, which reads the warmup value
		// from them.
		sharedPreferences = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		
		 //dialog to be displayed in case of a disconnection event
	     bleDisconnectedDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
	     bleDisconnectedDialog.setMessage(getString(R.string.disconnection_event_occurred));
	     bleDisconnectedDialog.setIndeterminate(true);
	     // The dialog cannot be cancelled by the user, so only dismissDisconnectedFromBLEDialog
	     // hides it.
	     bleDisconnectedDialog.setCancelable(false);
	     
	     startWarmupCountdown();

		((CalibrationExecutorActivity) getActivity()).addSectionTitle(getString(R.string.calibration));
		((CalibrationExecutorActivity) getActivity()).setSectionImageBackground(R.drawable.grapes);
		experimentName = getString(R.string.calibration_running);

		// The user id of the current database session goes into the additional info that each
		// block receives.
		long currentUserId = new MainDbDataSource(getActivity().getApplicationContext()).getCurrentSessionFromDb().getmUserId();
		//create experiment descriptor
		ExperimentDescriptor experimentDescriptor = createExperimentDescriptor(new AnalysisAdditionalInfo(experimentType, ConstantsAndUtils.getDateTime(), currentUserId, 44.21212, 10.321321, experimentName));
		
		if(experimentDescriptor!=null) {
			
			analysisFragments = experimentDescriptor.getAnalysisFragmentList();
			
			// The log directory name is the current date-time with colons removed. It is stored
			// globally and cleared again when the analysis ends.
			logDirectory = ConstantsAndUtils.getDateTime();
			logDirectory = logDirectory.replace(":", "");
			ConstantsAndUtils.directoryForLogFiles = logDirectory;

			// Both lists are created fresh each time the view is built, so results from an earlier
			// view are discarded.
			stepResults = new ArrayList();
			calibrationSamples = new ArrayList<CalibrationSample>();

			// Create the adapter that will return a fragment for each block of the calibration.
			pagerAdapter = new AnalysisSectionsPagerAdapter(getActivity().getSupportFragmentManager(), experimentDescriptor);

			// get(0) requires that at least one block was constructed; an empty list throws here.
			updateLeftSectionTitle((ExperimentBlockFragment) analysisFragments.get(0));
			
			// Set up the ViewPager with the sections adapter.
			viewPager = (ViewPager) rootView.findViewById(R.id.pager);
			viewPager.setOffscreenPageLimit(1);
			viewPager.setAdapter(pagerAdapter);
			//disable swipe in order to start the experiment at the correct position (the pager adapter saves references to the fragments in the order they have to be actually swipped)
			viewPager.setEnabled(false);
			
			// The listener only logs page changes; moving between blocks is driven entirely by
			// onCurrentStepCompleted.
			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
		        @Override
		        public void onPageScrollStateChanged(int state) {
		        	
		        }

		        @Override
		        public void onPageScrolled(int position, float positionOffset,
		                int positionOffsetPixels) {
		        }

		        @Override
		        public void onPageSelected(int position) {
		        	SmartLog.d(TAG, "ViewPager Page Selected: "+position);
		        }
		    });
			
		} else {
			SmartLog.e(TAG, "Error creating the experiment list");
		}
		
		return rootView;
	}
	
	/**
	 * Each time a step is completed, save the step data in stepResults and move to the next block
	 * @param stepResult
	 * @param blockCompleted
	 */
	@Override
	public void onCurrentStepCompleted(AnalysisData stepResult, boolean blockCompleted) {
		
		// Only ExperimentAnalysisData is stored. Notes and null results only log, but the block
		// can still advance below.
		if(stepResult!=null && stepResult instanceof ExperimentAnalysisData) {
			ExperimentAnalysisData exeAnalysisData = (ExperimentAnalysisData) stepResult;
			
			//determine the position in which adding data
			boolean targetFound = false;
			int currentTargetIndex = -1;
			// Finds the last entry of the first run of entries that share the new result's block
			// id, stopping at the first mismatch after a match. With block ids [A,A,B,B,C] and a
			// new B, matches at 2 and 3 break at 4, so the target index is 3+1=4. With no match,
			// the result is appended.
			for(int i=0; i<stepResults.size(); i++) {
				if(((ExperimentAnalysisData) stepResults.get(i)).getBlockId().equals(exeAnalysisData.getBlockId())) {
					targetFound = true;
					currentTargetIndex = i;
				} else {
					if(targetFound == true) {
						break;
					}
				}
			}
			
			if(currentTargetIndex == -1){
				currentTargetIndex = stepResults.size();
			} else {
				currentTargetIndex++;
			}
			
			if(ConstantsAndUtils.IS_SMART_V3) {
				exeAnalysisData.setCuvetteWasInHolderDuringReading(ConstantsAndUtils.CUVETTE_IS_PRESENT);
			}
			
			// Inserting right after its own block's entries keeps each block's results together,
			// and the metadata is republished immediately.
			stepResults.add(currentTargetIndex, exeAnalysisData);
			updateExperimentResultsMetaData();
			SmartLog.d(TAG, "Step completed - step results list size is " + stepResults.size());
			
		} else if(stepResult!=null && stepResult instanceof ExperimentNoteData) {
			SmartLog.d(TAG, "Step completed for a new note)");
		} else {
			SmartLog.d(TAG, "Step completed, but no result has been received (a block like the timer has been executed)");
		}

        int currentItem = viewPager.getCurrentItem();
        int nextItem = currentItem+1;
        

        // The analysis is over when the completed block is the last page. For example, with 2
        // blocks that is currentItem 1, since 1+1==2.
        if(blockCompleted == true && currentItem + 1 == analysisFragments.size()) {
        	
			SmartLog.d(TAG, "Analysis is over");
			analysisTerminated = true;
			
			ConstantsAndUtils.directoryForLogFiles = "";
			
			//turn leds off (if configured to do so)
			if(ConstantsAndUtils.TURN_LEDS_OFF) {
				
				// Sends one "led_management_off" command for each LED index from 0 to
				// LEDS_NUMBER-1 before the finish broadcast.
				for(int i = 0; i<ConstantsAndUtils.LEDS_NUMBER; i++) {
					HashMap<String, String> parametersMap = new HashMap<String, String>();
					parametersMap.put("parameter_id", i+"");
					NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_off", parametersMap, null, tag);
				}
				
				// Both branches send the same finish broadcast; the flag only decides whether the
				// LED commands go out first.
				final Intent intent = new Intent("finishActivityIntent");
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			} else {
				final Intent intent = new Intent("finishActivityIntent");
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			}
			
		} else if(blockCompleted) {
			
			SmartLog.d(TAG, (analysisFragments.size() - currentItem - 1) + " blocks more");
			
			// If the adapter's list has no entry at nextItem, the user is told results are
			// missing, and confirming ends the analysis the same way as normal completion.
			if(pagerAdapter.getTargetAnalysis().getAnalysisFragmentList().size() == nextItem) {
				
				new AlertDialog.Builder(getActivity())
	    	    .setMessage(R.string.dialog_missing_results_computer)
	    	    .setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
	    	        public void onClick(DialogInterface dialog, int id) {
	    	            
	    	        	analysisTerminated = true;
	    	        	final Intent intent = new Intent("finishActivityIntent");
	    	        	LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent); 
	    	        	
	    	        }
	    	    }).create().show();
				
			}
			else {
			
				SmartLog.d(TAG, "Starting next block...");
				//tell the next fragment what is the stepId which has to precede it
				pagerAdapter.getTargetAnalysis().getAnalysisFragmentList().get(nextItem).setData(stepResult);
				
				//move the ViewPager to the next block
				viewPager.setCurrentItem(nextItem);
				// Running pending transactions makes sure the fragment at nextItem is attached
				// before the visibility calls below.
				getActivity().getSupportFragmentManager().executePendingTransactions();
				
				//notify currentFragment that it just got not visible
				pagerAdapter.getTargetAnalysis().getAnalysisFragmentList().get(currentItem).notifyVisibility(false);
				pagerAdapter.getTargetAnalysis().getAnalysisFragmentList().get(nextItem).notifyVisibility(true);
				updateLeftSectionTitle(pagerAdapter.getTargetAnalysis().getAnalysisFragmentList().get(nextItem));
	
			}
		}
	}
	
	/**
	 * samplePosition counts samples from 0 and is stored at samplePosition+2, so sample 0 replaces
	 * entry 2. The entry before and after is logged, then the metadata is republished.
	 */
	public void reReadSampleUpdate(int samplePosition, ExperimentAnalysisData result) {
		SmartLog.d(TAG, "Updating sample at position " + (samplePosition + 2) + "...\n" + "Before:");
		ExperimentAnalysisData current = (ExperimentAnalysisData) stepResults.get(samplePosition + 2);
		SmartLog.d(TAG, current.getSampleName() + " ; " + current.getReadValues() + "\n..........................................\n");
		stepResults.set(samplePosition + 2, result);
		SmartLog.d(TAG, "Updating sample at position " + (samplePosition + 2) + "...\n" + "After:");
		ExperimentAnalysisData updated = (ExperimentAnalysisData) stepResults.get(samplePosition + 2);
		SmartLog.d(TAG, updated.getSampleName() + " ; " + updated.getReadValues() + "\n..........................................\n");
		updateExperimentResultsMetaData();
	}
	
	public void removeCalibrationSampleFromList(int index) {
		// The index is used as is, with no +2 offset.
		calibrationSamples.remove(index);
	}
	
	/**
	 * Removes sample resultPosition from stepResults at resultPosition+2, logs every entry's x
	 * value and sample name before and after, then republishes the metadata.
	 */
	public void removeElementFromStepResults(int resultPosition) {
		SmartLog.d(TAG, "Removing element " + (resultPosition + 2) + " from stepResults");
		SmartLog.d(TAG, "Before, stepResults includes:\n");
		for(ExperimentAnalysisData result: (ArrayList<ExperimentAnalysisData>)stepResults) {
			SmartLog.d(TAG, "--- " + result.getX() + " : " + result.getSampleName());
		}
		stepResults.remove(resultPosition + 2);
		SmartLog.d(TAG, "\nAfter, stepResults includes:\n");
		for(ExperimentAnalysisData result: (ArrayList<ExperimentAnalysisData>)stepResults) {
			SmartLog.d(TAG, "--- " + result.getX() + " : " + result.getSampleName());
		}
		updateExperimentResultsMetaData();
	}
	
	public void saveCalibrationSample(CalibrationSample currentSample) {
		// Both means are computed before the sample is added, so the list holds only samples with
		// means already computed.
		currentSample.computeAMean();
		currentSample.computeAMean_370();
		calibrationSamples.add(currentSample);
	}

	/**
	 * Stores the blank index already shifted by 2 into stepResults. The previous blank is first
	 * reset to the sample type if it still exists. For example, index 1 sets blankIndex to 3 and
	 * marks entry 3 as blank if the list is long enough; -1 clears the blank without marking
	 * anything.
	 */
	public void setBlankIndex(int index) {
		
		if(blankIndex != -1) {
			//undo previous blankIndex
			if(stepResults.size() > blankIndex) {
				((ExperimentAnalysisData)stepResults.get(blankIndex)).setX(NetworkCommunicationUtils.SPECTRUM_TYPE_SAMPLE);
			}
		}
		
		if(index == -1) {
			blankIndex = index;
			SmartLog.d(TAG, "The blank index is " + blankIndex + " (no blank has to be used)");
		} else {
			blankIndex = index + 2;
			
			// If the list is still shorter than blankIndex, the index is kept but no entry is
			// marked.
			if(stepResults.size() > blankIndex) {
				((ExperimentAnalysisData)stepResults.get(blankIndex)).setX(NetworkCommunicationUtils.SPECTRUM_TYPE_BLANK);
			}
			
			SmartLog.d(TAG, "The blank index is element " + blankIndex + " in stepResults");
		}
		
		updateExperimentResultsMetaData();
	}
	
	public void setExperimentName(String experimentName) {
		// Changing the name republishes the metadata at once, so the activity shows the new name.
		this.experimentName = experimentName;
		updateExperimentResultsMetaData();
	}

	public void updateCalibrationSample(int index, CalibrationSample sample) {
		// Replaces the sample in place at an unshifted index; an index outside the list throws.
		calibrationSamples.set(index, sample);
	}

	public boolean usePreviousDarkAndRef() {
		return this.previousDarkAndRef;
	}
	
}
