/*
 * Drives a stepped LED sweep on the connected board and saves each resulting spectrum to CSV
 * files. A confirmed tap on the start button checks the PWM start, stop and step fields, and the
 * repeat fields when that box is checked. It then resets the counters in startProcess and sends
 * LED-off commands. From then on every step is triggered by a reply broadcast handled in
 * responseReceiver, which turns LED replies into spectrum requests and each spectrum reply into a
 * saved row plus the next LED setting. A sweep records one dark spectrum, then one spectrum per
 * PWM value for LEDs 1 to 11 in turn, and after the last cycle lights all LEDs for one full
 * spectrum saved to a second file. Flags and counters shared between these asynchronous callbacks
 * carry the run state, and per-LED PWM values are handed over through static fields in
 * ConstantsAndUtils.
 */
package com.calrerio.smart_analysis.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class LedsFingerprintFragment extends Fragment {

	private final String logTag = "LedsFingerprintFragment";

	private RelativeLayout containerLayout;

	private ProgressDialog progressDialog;

	/**
	 * Guards onResume and onStop so the receiver is registered at most once and is unregistered
	 * only when it is registered.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Set by the interrupt dialog when no repetition timer is pending; the next reply handled by
	 * responseReceiver clears it instead of sending a further command, and that ends the chain.
	 */
	private boolean interruptRequested = false;
	/**
	 * True from the sending of a command whose reply drives the chain until a reply or error for
	 * it is handled; a new run cannot be started while it is set.
	 */
	private boolean awaitingResponse = false;
	/**
	 * Set by turnOffAllLeds so that the next spectrum reply is saved as the Dark row rather than
	 * as an LED reading; it is cleared once that row is written.
	 */
	private boolean darkPhase = false;
	/**
	 * Set by turnOnAllLeds so that the next spectrum reply goes to the full-spectrum file and ends
	 * the run.
	 */
	private boolean fullSpectrumPhase = false;
	/**
	 * Decides whether a tap on the start button starts a run or offers to interrupt it; it stays
	 * true while the repetition timer is counting down.
	 */
	private boolean processRunning = false;
	/**
	 * Non-null only while waiting between repetitions; the interrupt dialog uses this to choose
	 * between cancelling the timer and setting interruptRequested.
	 */
	private CountDownTimer timer = null;

	private EditText mLed1PwmStart;
	private EditText mLed1PwmStop;
	private EditText mLed1PwmStep;

	private CheckBox repeatCheckBox;
	private EditText repeatPeriodInput;
	private EditText repetitionNumberInput;

	private Button mStartFingerprintButton;

	private TextView mOutputTV;

	private String spectrum_values = "";
	/**
	 * 1-based number of the current repetition, written to every CSV row and log line; it is 0
	 * between runs, so the first cycle++ in startProcess yields 1.
	 */
	private int cycle = 0;
	/**
	 * Number of extra repetitions after the first one, so a repeated run makes repetitionCount + 1
	 * cycles.
	 */
	private int repetitionCount = 0;
	/**
	 * Wait between repetitions, entered in seconds and stored in milliseconds.
	 */
	private int repeatPeriodMillis = 0;
	/**
	 * How many PWM values each LED is stepped through, computed in startProcess.
	 */
	private int iterationsNumber = 0;
	/**
	 * 1-based index of the PWM value for the current LED; the PWM in use is pwmStart + (iterationN
	 * - 1) * pwmStep.
	 */
	private int iterationN = 1;
	/**
	 * LED being swept, from 1 to 11, as handled by setLedPwm.
	 */
	private int ledN = 1;
	private int pwmStart = 0;
	private int pwmStop = 0;
	private int pwmStep = 0;
	/**
	 * Comma-separated interpolated wavelengths taken from the first interpolated spectrum and used
	 * for the CSV header columns; nothing here resets it, so it keeps its first value for the life
	 * of the fragment instance.
	 */
	private String lambdaHeader = "";

	/**
	 * Base name shared by the readings file and the full-spectrum file of one run.
	 */
	private String fileName;

	/**
	 * Requestor tag sent with every command; responseReceiver acts on a reply only when the
	 * reply's requestor extra matches this value.
	 */
	private String mMessageSentToBroker = "LedsFingerprintFragment";

	private GestureDetector gestureDetector;

	/**
	 * Built once in onCreateView and shown when the board reports an error for a command other
	 * than spectrum.
	 */
	private AlertDialog mBoardErrorDialog;

	/**
	 * Builds the views and dialogs and wires the start button. It then asks the board to switch
	 * with parameter_id 0 and covers the screen with a non-cancelable progress dialog until
	 * responseReceiver handles that reply or an error.
	 */
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate( R.layout.fragment_leds_fingerprint, container, false );

		containerLayout = rootView.findViewById( R.id.containerRL );

		// Define the gesture detector
		gestureDetector = new GestureDetector( getActivity(), new SingleTapConfirm() );

		// Not cancelable, so the user cannot act before the board has answered the switch command;
		// responseReceiver dismisses it.
		progressDialog = new ProgressDialog( getActivity(), R.style.Theme_CustomProgressDialog );
		progressDialog.setMessage( getString( R.string.please_wait ) );
		progressDialog.setIndeterminate( true );
		progressDialog.setCancelable( false );

		// Create the alert dialog
		AlertDialog.Builder builder2 = new AlertDialog.Builder( getActivity() );
		builder2.setMessage( R.string.board_error )
				.setPositiveButton( R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int id ) {
						// User clicked OK button
					}
				} );

		// Set the alert dialog in the variable declared
		mBoardErrorDialog = builder2.create();

		mLed1PwmStart = ( EditText ) rootView.findViewById( R.id.led1PwmStart1 );
		mLed1PwmStop = ( EditText ) rootView.findViewById( R.id.led1PwmStop1 );
		mLed1PwmStep = ( EditText ) rootView.findViewById( R.id.led1PwmStep1 );

		// Get the views
		repeatCheckBox = ( CheckBox ) rootView.findViewById( R.id.repeatCB );
		repeatPeriodInput = ( EditText ) rootView.findViewById( R.id.repeatPeriod );
		repetitionNumberInput = ( EditText ) rootView.findViewById( R.id.repetitionNumber );

		// Get the button and set the touchlistener
		mStartFingerprintButton = rootView.findViewById( R.id.startFingerprintButton );
		//noinspection AndroidLintClickableViewAccessibility
		mStartFingerprintButton.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch( View v, MotionEvent event ) {
				// Gives press feedback by tinting the button background while the finger is down
				// and clearing the tint on release or cancel.
				switch ( event.getAction() ) {
					case MotionEvent.ACTION_DOWN:
						Button b = ( Button ) v;
						b.getBackground().setColorFilter( ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP );
						v.invalidate();
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						Button button = ( Button ) v;
						button.getBackground().clearColorFilter();
						button.invalidate();
						break;
				}

				// The start or interrupt logic runs only when the detector reports the event
				// handled by its SingleTapConfirm listener, not on every touch action.
				if ( gestureDetector.onTouchEvent( event ) ) {

					if ( !processRunning ) {

						// A reply from an earlier command, such as one still pending after an
						// interrupt, must be handled first, because its handler would otherwise
						// act on the new run's state.
						if ( !awaitingResponse ) {

							// First, the user has to insert the PWM parameters
							if ( !"".equals( mLed1PwmStart.getText().toString() ) && !"".equals( mLed1PwmStop.getText().toString() ) && !"".equals( mLed1PwmStep.getText().toString() ) && Integer.parseInt( mLed1PwmStep.getText().toString() ) != 0 ) {

								// All three fields must be filled and the step must be non-zero,
								// because startProcess divides by pwmStep. Example: start 0, stop
								// 100 and step 25 give five values: 0, 25, 50, 75 and 100.
								pwmStart = Integer.parseInt( mLed1PwmStart.getText().toString() );
								pwmStop = Integer.parseInt( mLed1PwmStop.getText().toString() );
								pwmStep = Integer.parseInt( mLed1PwmStep.getText().toString() );

								if ( repeatCheckBox.isChecked() ) {

									// Repeat mode needs both the repetition count and the period;
									// if either is empty, nothing starts and only the snackbar is
									// shown.
									if ( !"".equals( repetitionNumberInput.getText().toString() ) &&
											!"".equals( repeatPeriodInput.getText().toString() ) ) {

										repetitionCount = Integer.parseInt( repetitionNumberInput.getText().toString() );
										// Seconds become milliseconds for CountDownTimer, so 90
										// becomes 90000.
										repeatPeriodMillis = Integer.parseInt( repeatPeriodInput.getText().toString() ) * 1000;

										// Start process
										startProcess();

										// Generate the filename
										generateFileNamePrefix();

									} else {
										// The user has to complete the fields
										Snackbar snackBar = Snackbar.make( containerLayout,
												"The repeat checkbox is set. Please fulfill its fields.", 5000 );

										// The snackbar text is forced to white through the
										// standard snackbar_text view.
										View snackBarView = snackBar.getView();
										TextView snackTextView = snackBarView.findViewById( R.id.snackbar_text );
										snackTextView.setTextColor( Color.WHITE );
										snackBar.show();
									}

								} else {

									// Start process
									startProcess();

									// Generate the filename
									generateFileNamePrefix();

								}
							} else {
								// The user has to complete the fields
								Snackbar snackBar = Snackbar.make( containerLayout,
										"Fulfill the 3 fields fields.", 5000 );

								View snackBarView = snackBar.getView();
								TextView snackTextView = snackBarView.findViewById( R.id.snackbar_text );
								snackTextView.setTextColor( Color.WHITE );
								snackBar.show();
							}
						} else {
							// It is awaiting a response, inform the user
							Snackbar snackBar = Snackbar.make( containerLayout,
									"Still waiting for the answer of a previous request. Please wait a few seconds and try again.", 5000 );

							View snackBarView = snackBar.getView();
							TextView snackTextView = snackBarView.findViewById( R.id.snackbar_text );
							snackTextView.setTextColor( Color.WHITE );
							snackBar.show();
						}

					} else {

						// The process is already ongoing. Ask the user if he wants to interrupt it
						AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
						builder.setMessage( "The process is already ongoing. Do you want to interrupt it?" )
								.setPositiveButton( R.string.dialog_yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick( DialogInterface dialog, int id ) {

										// Cancelling the timer stops a pending repetition.
										// Otherwise interruptRequested makes the next handled
										// response end the command chain instead of sending a
										// further command.
										if ( timer != null ) {
											timer.cancel();
											timer = null;
										} else {
											// Request to stop
											interruptRequested = true;
										}

										// Both the timer case and the pending-reply case return
										// the fragment to idle at once. darkPhase, ledN and
										// iterationN are left as they are, because the next
										// startProcess resets them.
										processRunning = false;
										fullSpectrumPhase = false;
										cycle = 0;
										mStartFingerprintButton.setText( getString( R.string.dialog_start ) );
									}
								} ).setNegativeButton( R.string.dialog_no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int id ) {
								// User cancelled the dialog
							}
						} );

						// Create the AlertDialog
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				}

				// Always consuming the touch keeps the button's own click handling from running,
				// so all actions come only from the gesture check above.
				return true;
			}
		} );

		// Get the textfield for the output
		mOutputTV = ( TextView ) rootView.findViewById( R.id.outputTV );
		// Lets the log view scroll, because appendLog keeps adding lines to it.
		mOutputTV.setMovementMethod( new ScrollingMovementMethod() );

		// Set the board to the hamamatsu
		HashMap<String, String> parameters = new HashMap<>();
		// The switch command is sent once per view creation, and its reply dismisses the progress
		// dialog shown just below.
		parameters.put( "parameter_id", "0" );
		NetworkCommunicationUtils.sendCommand( getActivity(), "switch_between_hamamatsu_and_280", parameters, null, mMessageSentToBroker );

		// Any exception from show() is printed and ignored, so the view is still returned.
		try {
			if ( !progressDialog.isShowing() ) {
				progressDialog.show();
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return rootView;
	}

	/**
	 * Starts each sweep: it marks the dark phase and sends one led_management_off per LED index, 0
	 * to LEDS_NUMBER - 1. responseReceiver turns the reply into a spectrum request, and that
	 * spectrum is saved as the Dark row.
	 */
	private void turnOffAllLeds() {
		darkPhase = true;
		HashMap<String, String> parameters;
		for ( int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++ ) {
			parameters = new HashMap<String, String>();
			parameters.put( "parameter_id", "" + i );
			NetworkCommunicationUtils.sendCommand( getActivity(), "led_management_off", parameters, null, mMessageSentToBroker );
		}
	}

	/**
	 * Ends a run: it resets the LED values through ConstantsAndUtils, sends led_management_on for
	 * every index and sets the full-spectrum phase. The replies then run led_management_on, then
	 * spectrum, then saveFullSpectrum and showProcessOver.
	 */
	private void turnOnAllLeds() {
		fullSpectrumPhase = true;
		// Reset the values
		ConstantsAndUtils.resetLedValues( getActivity() );
		// Set all the LEDs to their current values
		HashMap<String, String> parameters;
		for ( int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++ ) {
			parameters = new HashMap<String, String>();
			parameters.put( "parameter_id", "" + i );
			NetworkCommunicationUtils.sendCommand( getActivity(), "led_management_on", parameters, null, mMessageSentToBroker );
		}
		awaitingResponse = true;
	}

	/**
	 * Parses the comma-separated readings into floats and passes them, with the device
	 * wavelengths, to ConstantsAndUtils.getInterpolatedValues, whose result holds wavelengths at
	 * index 0 and values at index 1. It returns the values joined by commas; a non-numeric entry
	 * makes Float.parseFloat throw NumberFormatException.
	 */
	private String interpolateSpectrum( String spectrum_values ) {
		String[] values_array = spectrum_values.split( "," );
		ArrayList<Float> values_arraylist = new ArrayList<>();
		for ( String value : values_array ) {
			values_arraylist.add( Float.parseFloat( value ) );
		}
		ArrayList<Float>[] wavelengths_and_values;
		wavelengths_and_values = ConstantsAndUtils.getInterpolatedValues( ConstantsAndUtils.getLambdas( getActivity() ), values_arraylist );
		ArrayList<Float> values = wavelengths_and_values[ 1 ];
		ArrayList<Float> wavelengths = wavelengths_and_values[ 0 ];
		StringBuilder valuesSB = new StringBuilder();
		for ( Float val : values ) {
			valuesSB.append( val ).append( "," );
		}
		// Drops the trailing comma left by the loop: values 1.0 and 2.5 build "1.0,2.5," and
		// become "1.0,2.5".
		String values_string = valuesSB.substring( 0, valuesSB.length() - 1 );
		StringBuilder wavelengthsSB = new StringBuilder();
		for ( Float wavelength : wavelengths ) {
			wavelengthsSB.append( wavelength ).append( "," );
		}
		String wavelengths_string = wavelengthsSB.substring( 0, wavelengthsSB.length() - 1 );

		// Only the first interpolated spectrum sets the header wavelengths, and later spectra do
		// not change them.
		if ( "".equals( lambdaHeader ) ) {
			lambdaHeader = wavelengths_string;
		}

		return values_string;
	}

	/**
	 * Adds one line prefixed with the time and the current cycle, like "[<date-time>] Cycle 2 -
	 * Spectrum received". The newline goes before the line and only when the view already has
	 * text, so the log never starts with a blank line.
	 */
	private void appendLog( String message ) {
		if ( !"".equals( mOutputTV.getText().toString() ) ) {
			mOutputTV.append( "\n" );
		}
		mOutputTV.append( "[" + ConstantsAndUtils.getDateTime() + "] Cycle " + cycle + " - " + message );
		mOutputTV.scrollTo( 0, 0 );
	}

	/**
	 * Called after the full spectrum is saved: it logs the end, shows a confirmation dialog and
	 * returns the fragment to idle, so the next tap starts a new run.
	 */
	private void showProcessOver() {

		mOutputTV.append( "[" + ConstantsAndUtils.getDateTime() + "] Process is over." );

		// A failure while building or showing the dialog is printed and does not skip the state
		// reset below.
		try {
			AlertDialog.Builder builder2 = new AlertDialog.Builder( getActivity() );
			builder2.setMessage( "The process is over." )
					.setNegativeButton( R.string.dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int id ) {
							// Close the dialog
						}
					} );

			AlertDialog dialog = builder2.create();
			dialog.show();

		} catch ( Exception e ) {
			e.printStackTrace();
		}

		processRunning = false;
		cycle = 0;

		mStartFingerprintButton.setText( getString( R.string.dialog_start ) );

	}

	/**
	 * One spectrum row: the interpolated values plus the temperatures and battery level copied
	 * from ConstantsAndUtils at construction, so they reflect the moment the spectrum reply is
	 * handled. A ledIndex of -1 marks a dark or full-spectrum row.
	 */
	private class SpectrumReading {

		private long timestamp = System.currentTimeMillis();
		private String values;
		private int ledIndex;
		private String temperature1;
		private String temperature2;
		private String battery;
		private int pwm;

		public SpectrumReading(int pwm, String values, int ledIndex) {
			this.values = values;
			this.temperature1 = ConstantsAndUtils.currentTemperatureSensor1;
			this.temperature2 = ConstantsAndUtils.currentTemperatureSensor2;
			this.battery = ConstantsAndUtils.currentBattery;
			this.ledIndex = ledIndex;
			this.pwm = pwm;
		}
	}

	/**
	 * Appends one row to <fileName>.csv under the fingerprints directory, creating the directory
	 * and file as needed, and writes the header first into a new file. After an IOException it
	 * returns false, with stopOnSaveError having already stopped the run, and responseReceiver
	 * then returns without sending the next command.
	 */
	private boolean saveReading( SpectrumReading reading ) {
		SmartLog.d( logTag, "LEDS_FINGERPRINT: Saving results. Please wait..." );
		FileOutputStream fOut = null;
		try {

			File file = new File( ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.LEDS_FINGERPRINTS_PATH );
			if ( !file.exists() ) {
				file.mkdirs();
			}

			boolean headerNeeded = false;
			File scanFile = new File( file, fileName + ".csv" );
			if ( !scanFile.exists() ) {
				scanFile.createNewFile();
				headerNeeded = true;
			}

			// Opened in append mode, so all rows of one run, including every repetition, go into
			// the same file.
			fOut = new FileOutputStream( scanFile, true );
			OutputStreamWriter myOutWriter = new OutputStreamWriter( fOut );

			if ( headerNeeded ) {
				// The replace turns lambdaHeader "400.0,410.0" into the columns
				// lambda_400.0,lambda_410.0, one per interpolated wavelength, matching the values
				// at the end of each row.
				myOutWriter.append(
						"Led," +
								"Pwm," +
								"T1," +
								"T2," +
								"Battery," +
								"Timestamp," +
								"Cycle," +
								"lambda_" + lambdaHeader.replace( ",", ",lambda_" ) +
								"\n"
				);
			}

			// The first column is Dark for ledIndex -1 and Led1 to Led11 otherwise. Timestamp is
			// the time of writing, and Cycle is read from the field at write time.
			String readingString = "" +
					( reading.ledIndex == -1 ? "Dark" : "Led" + reading.ledIndex ) + "," +
					reading.pwm + "," +
					reading.temperature1 + "," +
					reading.temperature2 + "," +
					reading.battery + "," +
					System.currentTimeMillis() + "," +
					cycle + "," +
					reading.values +
					"\n";
			myOutWriter.append( readingString );

			// The writer buffers its output, so it is closed, flushing the row, before the stream.
			myOutWriter.close();

			fOut.close();

			SmartLog.d( logTag, "LEDS_FINGERPRINT: Results saved." );

			return true;

		} catch ( IOException e ) {
			e.printStackTrace();
			stopOnSaveError( fOut );
			return false;
		}
	}

	/**
	 * A reading could not be written: its file is closed, the run stops, as on a board error, and
	 * the user is told.
	 */
	private void stopOnSaveError( FileOutputStream fOut ) {
		// fOut is null when the failure happened before the stream was opened, for example while
		// creating the directory or the file.
		if ( fOut != null ) {
			try {
				fOut.close();
			} catch ( IOException e ) {
				e.printStackTrace();
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		builder.setMessage( "The readings could not be saved. The process is stopped." )
				.setPositiveButton( R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int id ) {
						// Close the dialog
					}
				} );
		builder.create().show();

		// Same reset as for a board error: the run is marked idle and the button offers a new
		// start. The reply chain does not continue, because both callers return right after.
		processRunning = false;
		fullSpectrumPhase = false;
		cycle = 0;
		mStartFingerprintButton.setText( getString( R.string.dialog_start ) );
	}

	/**
	 * Like saveReading, but appends to <fileName>_full_spectrum.csv. Instead of one LED and one
	 * PWM, it records the PWM of all eleven LEDs as read from ConstantsAndUtils at write time.
	 */
	private boolean saveFullSpectrum( SpectrumReading reading ) {
		SmartLog.d( logTag, "LEDS_FINGERPRINT: Saving full spectrum. Please wait..." );
		FileOutputStream fOut = null;
		try {

			File file = new File( ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.LEDS_FINGERPRINTS_PATH );
			if ( !file.exists() ) {
				file.mkdirs();
			}

			boolean headerNeeded = false;
			File scanFile = new File( file, fileName + "_full_spectrum.csv" );
			if ( !scanFile.exists() ) {
				scanFile.createNewFile();
				headerNeeded = true;
			}

			fOut = new FileOutputStream( scanFile, true );
			OutputStreamWriter myOutWriter = new OutputStreamWriter( fOut );

			if ( headerNeeded ) {
				myOutWriter.append(
						"Led," +
								"Pwm_1," +
								"Pwm_2," +
								"Pwm_3," +
								"Pwm_4," +
								"Pwm_5," +
								"Pwm_6," +
								"Pwm_7," +
								"Pwm_8," +
								"Pwm_9," +
								"Pwm_10," +
								"Pwm_11," +
								"T1," +
								"T2," +
								"Battery," +
								"Timestamp," +
								"Cycle," +
								"lambda_" + lambdaHeader.replace( ",", ",lambda_" ) +
								"\n"
				);
			}

			// The row label is always Full, and the eleven PWM columns hold whatever values
			// resetLedValues left in ConstantsAndUtils.
			String readingString = "" +
					"Full," +
					ConstantsAndUtils.led1CurrentValue + "," +
					ConstantsAndUtils.led2CurrentValue + "," +
					ConstantsAndUtils.led3CurrentValue + "," +
					ConstantsAndUtils.led4CurrentValue + "," +
					ConstantsAndUtils.led5CurrentValue + "," +
					ConstantsAndUtils.led6CurrentValue + "," +
					ConstantsAndUtils.led7CurrentValue + "," +
					ConstantsAndUtils.led8CurrentValue + "," +
					ConstantsAndUtils.led9CurrentValue + "," +
					ConstantsAndUtils.led10CurrentValue + "," +
					ConstantsAndUtils.led11CurrentValue + "," +
					reading.temperature1 + "," +
					reading.temperature2 + "," +
					reading.battery + "," +
					System.currentTimeMillis() + "," +
					cycle + "," +
					reading.values +
					"\n";
			myOutWriter.append( readingString );

			myOutWriter.close();

			fOut.close();

			SmartLog.d( logTag, "LEDS_FINGERPRINT: Full spectrum saved." );

			return true;

		} catch ( IOException e ) {
			e.printStackTrace();
			stopOnSaveError( fOut );
			return false;
		}
	}

	/**
	 * Sets LED ledN to pwm and every other LED to 0 in the shared ConstantsAndUtils values and
	 * logs the step. It then sends led_management_on for every LED index and waits for the reply,
	 * which responseReceiver turns into a spectrum request. Example: ledN 3 with pwm 50 sets
	 * led3CurrentValue to 50 and the other ten to 0.
	 */
	private void setLedPwm( int pwm ) {

		if ( ledN == 1 ) {
			SmartLog.d( logTag, "LEDS_FINGERPRINT: LED 1: Setting its PWM to " + pwm + " (the other LEDs PWMs to 0)" );
			appendLog( "LED 1: Setting its PWM to " + pwm );
			ConstantsAndUtils.led1CurrentValue = pwm;
			ConstantsAndUtils.led2CurrentValue = 0;
			ConstantsAndUtils.led3CurrentValue = 0;
			ConstantsAndUtils.led4CurrentValue = 0;
			ConstantsAndUtils.led5CurrentValue = 0;
			ConstantsAndUtils.led6CurrentValue = 0;
			ConstantsAndUtils.led7CurrentValue = 0;
			ConstantsAndUtils.led8CurrentValue = 0;
			ConstantsAndUtils.led9CurrentValue = 0;
			ConstantsAndUtils.led10CurrentValue = 0;
			ConstantsAndUtils.led11CurrentValue = 0;
		} else if ( ledN == 2 ) {
			SmartLog.d( logTag, "LEDS_FINGERPRINT: LED 2: Setting its PWM to " + pwm + " (the other LEDs PWMs to 0)" );
			appendLog( "LED 2: Setting its PWM to " + pwm );
			ConstantsAndUtils.led1CurrentValue = 0;
			ConstantsAndUtils.led2CurrentValue = pwm;
			ConstantsAndUtils.led3CurrentValue = 0;
			ConstantsAndUtils.led4CurrentValue = 0;
			ConstantsAndUtils.led5CurrentValue = 0;
			ConstantsAndUtils.led6CurrentValue = 0;
			ConstantsAndUtils.led7CurrentValue = 0;
			ConstantsAndUtils.led8CurrentValue = 0;
			ConstantsAndUtils.led9CurrentValue = 0;
			ConstantsAndUtils.led10CurrentValue = 0;
			ConstantsAndUtils.led11CurrentValue = 0;
		} else if ( ledN == 3 ) {
			SmartLog.d( logTag, "LEDS_FINGERPRINT: LED 3: Setting its PWM to " + pwm + " (the other LEDs PWMs to 0)" );
			appendLog( "LED 3: Setting its PWM to " + pwm );
			ConstantsAndUtils.led1CurrentValue = 0;
			ConstantsAndUtils.led2CurrentValue = 0;
			ConstantsAndUtils.led3CurrentValue = pwm;
			ConstantsAndUtils.led4CurrentValue = 0;
			ConstantsAndUtils.led5CurrentValue = 0;
			ConstantsAndUtils.led6CurrentValue = 0;
			ConstantsAndUtils.led7CurrentValue = 0;
			ConstantsAndUtils.led8CurrentValue = 0;
			ConstantsAndUtils.led9CurrentValue = 0;
			ConstantsAndUtils.led10CurrentValue = 0;
			ConstantsAndUtils.led11CurrentValue = 0;
		} else if ( ledN == 4 ) {
			SmartLog.d( logTag, "LEDS_FINGERPRINT: LED 4: Setting its PWM to " + pwm + " (the other LEDs PWMs to 0)" );
			appendLog( "LED 4: Setting its PWM to " + pwm );
			ConstantsAndUtils.led1CurrentValue = 0;
			ConstantsAndUtils.led2CurrentValue = 0;
			ConstantsAndUtils.led3CurrentValue = 0;
			ConstantsAndUtils.led4CurrentValue = pwm;
			ConstantsAndUtils.led5CurrentValue = 0;
			ConstantsAndUtils.led6CurrentValue = 0;
			ConstantsAndUtils.led7CurrentValue = 0;
			ConstantsAndUtils.led8CurrentValue = 0;
			ConstantsAndUtils.led9CurrentValue = 0;
			ConstantsAndUtils.led10CurrentValue = 0;
			ConstantsAndUtils.led11CurrentValue = 0;
		} else if ( ledN == 5 ) {
			SmartLog.d( logTag, "LEDS_FINGERPRINT: LED 5: Setting its PWM to " + pwm + " (the other LEDs PWMs to 0)" );
			appendLog( "LED 5: Setting its PWM to " + pwm );
			ConstantsAndUtils.led1CurrentValue = 0;
			ConstantsAndUtils.led2CurrentValue = 0;
			ConstantsAndUtils.led3CurrentValue = 0;
			ConstantsAndUtils.led4CurrentValue = 0;
			ConstantsAndUtils.led5CurrentValue = pwm;
			ConstantsAndUtils.led6CurrentValue = 0;
			ConstantsAndUtils.led7CurrentValue = 0;
			ConstantsAndUtils.led8CurrentValue = 0;
			ConstantsAndUtils.led9CurrentValue = 0;
			ConstantsAndUtils.led10CurrentValue = 0;
			ConstantsAndUtils.led11CurrentValue = 0;
		} else if ( ledN == 6 ) {
			SmartLog.d( logTag, "LEDS_FINGERPRINT: LED 6: Setting its PWM to " + pwm + " (the other LEDs PWMs to 0)" );
			appendLog( "LED 6: Setting its PWM to " + pwm );
			ConstantsAndUtils.led1CurrentValue = 0;
			ConstantsAndUtils.led2CurrentValue = 0;
			ConstantsAndUtils.led3CurrentValue = 0;
			ConstantsAndUtils.led4CurrentValue = 0;
			ConstantsAndUtils.led5CurrentValue = 0;
			ConstantsAndUtils.led6CurrentValue = pwm;
			ConstantsAndUtils.led7CurrentValue = 0;
			ConstantsAndUtils.led8CurrentValue = 0;
			ConstantsAndUtils.led9CurrentValue = 0;
			ConstantsAndUtils.led10CurrentValue = 0;
			ConstantsAndUtils.led11CurrentValue = 0;
		} else if ( ledN == 7 ) {
			SmartLog.d( logTag, "LEDS_FINGERPRINT: LED 7: Setting its PWM to " + pwm + " (the other LEDs PWMs to 0)" );
			appendLog( "LED 7: Setting its PWM to " + pwm );
			ConstantsAndUtils.led1CurrentValue = 0;
			ConstantsAndUtils.led2CurrentValue = 0;
			ConstantsAndUtils.led3CurrentValue = 0;
			ConstantsAndUtils.led4CurrentValue = 0;
			ConstantsAndUtils.led5CurrentValue = 0;
			ConstantsAndUtils.led6CurrentValue = 0;
			ConstantsAndUtils.led7CurrentValue = pwm;
			ConstantsAndUtils.led8CurrentValue = 0;
			ConstantsAndUtils.led9CurrentValue = 0;
			ConstantsAndUtils.led10CurrentValue = 0;
			ConstantsAndUtils.led11CurrentValue = 0;
		} else if ( ledN == 8 ) {
			SmartLog.d( logTag, "LEDS_FINGERPRINT: LED 8: Setting its PWM to " + pwm + " (the other LEDs PWMs to 0)" );
			appendLog( "LED 8: Setting its PWM to " + pwm );
			ConstantsAndUtils.led1CurrentValue = 0;
			ConstantsAndUtils.led2CurrentValue = 0;
			ConstantsAndUtils.led3CurrentValue = 0;
			ConstantsAndUtils.led4CurrentValue = 0;
			ConstantsAndUtils.led5CurrentValue = 0;
			ConstantsAndUtils.led6CurrentValue = 0;
			ConstantsAndUtils.led7CurrentValue = 0;
			ConstantsAndUtils.led8CurrentValue = pwm;
			ConstantsAndUtils.led9CurrentValue = 0;
			ConstantsAndUtils.led10CurrentValue = 0;
			ConstantsAndUtils.led11CurrentValue = 0;
		} else if ( ledN == 9 ) {
			SmartLog.d( logTag, "LEDS_FINGERPRINT: LED 9: Setting its PWM to " + pwm + " (the other LEDs PWMs to 0)" );
			appendLog( "LED 9: Setting its PWM to " + pwm );
			ConstantsAndUtils.led1CurrentValue = 0;
			ConstantsAndUtils.led2CurrentValue = 0;
			ConstantsAndUtils.led3CurrentValue = 0;
			ConstantsAndUtils.led4CurrentValue = 0;
			ConstantsAndUtils.led5CurrentValue = 0;
			ConstantsAndUtils.led6CurrentValue = 0;
			ConstantsAndUtils.led7CurrentValue = 0;
			ConstantsAndUtils.led8CurrentValue = 0;
			ConstantsAndUtils.led9CurrentValue = pwm;
			ConstantsAndUtils.led10CurrentValue = 0;
			ConstantsAndUtils.led11CurrentValue = 0;
		} else if ( ledN == 10 ) {
			SmartLog.d( logTag, "LEDS_FINGERPRINT: LED 10: Setting its PWM to " + pwm + " (the other LEDs PWMs to 0)" );
			appendLog( "LED 10: Setting its PWM to " + pwm );
			ConstantsAndUtils.led1CurrentValue = 0;
			ConstantsAndUtils.led2CurrentValue = 0;
			ConstantsAndUtils.led3CurrentValue = 0;
			ConstantsAndUtils.led4CurrentValue = 0;
			ConstantsAndUtils.led5CurrentValue = 0;
			ConstantsAndUtils.led6CurrentValue = 0;
			ConstantsAndUtils.led7CurrentValue = 0;
			ConstantsAndUtils.led8CurrentValue = 0;
			ConstantsAndUtils.led9CurrentValue = 0;
			ConstantsAndUtils.led10CurrentValue = pwm;
			ConstantsAndUtils.led11CurrentValue = 0;
		} else if ( ledN == 11 ) {
			SmartLog.d( logTag, "LEDS_FINGERPRINT: LED 11: Setting its PWM to " + pwm + " (the other LEDs PWMs to 0)" );
			appendLog( "LED 11:: Setting its PWM to " + pwm );
			ConstantsAndUtils.led1CurrentValue = 0;
			ConstantsAndUtils.led2CurrentValue = 0;
			ConstantsAndUtils.led3CurrentValue = 0;
			ConstantsAndUtils.led4CurrentValue = 0;
			ConstantsAndUtils.led5CurrentValue = 0;
			ConstantsAndUtils.led6CurrentValue = 0;
			ConstantsAndUtils.led7CurrentValue = 0;
			ConstantsAndUtils.led8CurrentValue = 0;
			ConstantsAndUtils.led9CurrentValue = 0;
			ConstantsAndUtils.led10CurrentValue = 0;
			ConstantsAndUtils.led11CurrentValue = pwm;
		} else {
			// When ledN is outside 1 to 11, no value is changed and only the problem is logged;
			// the commands below are still sent.
			SmartLog.d( logTag, "LEDS_FINGERPRINT: Problem: currentLedIteration is not between 1 and 11. currentLedIteration = " + ledN );
		}

		// Set the LEDs
		HashMap<String, String> parameters;
		// The commands carry only the LED index, and the values above are all assigned before any
		// command is sent.
		for ( int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++ ) {
			parameters = new HashMap<String, String>();
			parameters.put( "parameter_id", "" + i );
			NetworkCommunicationUtils.sendCommand( getActivity(), "led_management_on", parameters, null, mMessageSentToBroker );
		}
		// Set after all commands are sent, blocking a new start until a reply is handled.
		awaitingResponse = true;
	}

	/**
	 * Builds the file base name from ConstantsAndUtils.getDateTime() with colons removed and
	 * spaces turned into underscores. It is called on a start tap only, not when the timer starts
	 * a repetition, so every cycle of a repeated run shares one pair of files.
	 */
	private void generateFileNamePrefix() {
		fileName = ConstantsAndUtils.getDateTime().replace( ":", "" ).replace( " ", "_" );
	}

	/**
	 * Resets the per-sweep counters and starts the dark phase; it is called from a start tap and
	 * from the timer for each repetition.
	 */
	private void startProcess() {
		mStartFingerprintButton.setText( "In corso..." );
		processRunning = true;
		iterationN = 1;
		// iterationsNumber below uses integer division: start 0, stop 100 and step 30 give 100 /
		// 30 + 1 = 4 values (0, 30, 60, 90), so stop is reached only when the range divides
		// evenly. A falling range needs a negative step, for example 100, 0 and -25 give 5 values.
		ledN = 1;
		//noinspection ConstantConditions
		iterationsNumber = ( ( pwmStop - pwmStart ) / pwmStep ) + 1;

		// Without repeat, the log is cleared and the cycle is fixed at 1. With repeat, the cycle
		// grows by one per call from 0, so with repetitionCount 2 the second cycle logs 2 / 3.
		if ( !repeatCheckBox.isChecked() ) {
			mOutputTV.setText( "" );
			cycle = 1;
			SmartLog.d( logTag, "LEDS_FINGERPRINT: Starting process (" + iterationsNumber + " iterations per LED)..." );
			appendLog( "Starting process (" + iterationsNumber + " iterations per LED)..." );
		} else {
			cycle++;
			SmartLog.d( logTag, "LEDS_FINGERPRINT: Starting iteration " + cycle + " / " + ( repetitionCount + 1 ) + " (" + iterationsNumber + " iterations per LED)..." );
			appendLog( "Starting iteration " + cycle + " / " + ( repetitionCount + 1 ) + " (" + iterationsNumber + " iterations per LED)..." );
		}

		turnOffAllLeds();
	}

	/**
	 * Waits repeatPeriodMillis between repetitions while showing the remaining time on the start
	 * button, then calls startProcess for the next cycle.
	 */
	private void startTimer() {
		//first of all check whether it is necessary to stop the older timer
		if ( timer != null ) {
			timer.cancel();
		}

		// Ticks once a second; keeping the reference in timer lets the interrupt dialog and
		// onDestroyView cancel it.
		timer = new CountDownTimer( repeatPeriodMillis, 1000 ) {
			@Override
			public void onFinish() {
				// Cleared first so that, once the next sweep is running, the interrupt dialog sets
				// interruptRequested instead of cancelling a timer that has already finished.
				timer = null;
				SmartLog.d( logTag, "LEDS_FINGERPRINT: Timer is over. Starting next repetition." );
				appendLog( "Timer is over. Starting next repetition." );

				mStartFingerprintButton.setText( "In corso..." );

				startProcess();
			}

			@Override
			public void onTick( long millisUntilFinished ) {
				// Shows minutes and seconds within the hour: 125000 ms gives 2 minutes and 125 -
				// 120 = 5 seconds, shown as 02:05.
				mStartFingerprintButton.setText( String.format( "%02d:%02d",
						TimeUnit.MILLISECONDS.toMinutes( millisUntilFinished ) - TimeUnit.HOURS.toMinutes( TimeUnit.MILLISECONDS.toHours( millisUntilFinished ) ),
						TimeUnit.MILLISECONDS.toSeconds( millisUntilFinished ) - TimeUnit.MINUTES.toSeconds( TimeUnit.MILLISECONDS.toMinutes( millisUntilFinished ) ) )
				);
			}
		}.start();
	}

	/**
	 * Registers for MESSAGE_DELIVERED broadcasts, so command replies and errors reach
	 * responseReceiver only between onResume and onStop.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if ( !receiverRegistered ) {
			SmartLog.d( logTag, "SOCKET - mMessageSentToBroker: REGISTERING IN onResume()" );
			LocalBroadcastManager.getInstance( getActivity() ).registerReceiver( responseReceiver, new IntentFilter( "MESSAGE_DELIVERED" ) );
			receiverRegistered = true;
		}
	}

	/**
	 * Unregisters, so broadcasts sent while the fragment is stopped are not handled here; the flag
	 * keeps register and unregister calls paired.
	 */
	@Override
	public void onStop() {
		SmartLog.d( logTag, "TESTING: In onStop" );
		if ( receiverRegistered ) {
			SmartLog.d( logTag, "SOCKET - mMessageSentToBroker: UNREGISTERING IN onStop()" );
			LocalBroadcastManager.getInstance( getActivity() ).unregisterReceiver( responseReceiver );
			receiverRegistered = false;
		}
		super.onStop();
	}

	/**
	 * Cancels a pending repetition so that onFinish cannot call startProcess while the views are
	 * being torn down.
	 */
	@Override
	public void onDestroyView() {
		if ( timer != null ) {
			timer.cancel();
			timer = null;
		}
		super.onDestroyView();
	}

	/**
	 * Advances the run on each reply. LED on and off replies lead to a spectrum request, and a
	 * spectrum reply is saved as a dark, LED or full row before the next LED setting, the timer or
	 * the full-spectrum step. Errors either resend the spectrum or LED commands or stop the run.
	 * Each branch clears awaitingResponse and, when interruptRequested is set, only clears that
	 * flag.
	 */
	private BroadcastReceiver responseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {

			String command = intent.getStringExtra( "MESSAGE_TYPE_DELIVERED" );

			SmartLog.d( logTag, "BLETEST ---- RECEIVED MESSAGE : " + command );

			// Reply to the board switch sent in onCreateView: the only action is dismissing the
			// progress dialog.
			if ( command.equalsIgnoreCase( "switch_between_hamamatsu_and_280" )
					&& intent.getStringExtra( "MESSAGE_TYPE_DELIVERED_REQUESTOR" ).equalsIgnoreCase( mMessageSentToBroker ) ) {

				SmartLog.d( logTag, "TESTING LED MANAGEMENT: Switched to Hamamatsu." );

				try {
					if ( progressDialog.isShowing() ) {
						progressDialog.dismiss();
					}
				} catch ( Exception e ) {
					e.printStackTrace();
				}

			} else if ( command.equalsIgnoreCase( "spectrum" )
					&& intent.getStringExtra( "MESSAGE_TYPE_DELIVERED_REQUESTOR" ).equalsIgnoreCase( mMessageSentToBroker ) ) {

				awaitingResponse = false;

				if ( !interruptRequested ) {
					// Reset the last_answer_to_command extra
					Intent resetIntent = new Intent( "RESET_LAST_ANSWER_TO_COMMAND" );
					LocalBroadcastManager.getInstance( context ).sendBroadcast( resetIntent );

					spectrum_values = intent.getStringExtra( "READ_VALUES" );

					// A single value with a decimal comma: use a dot instead
					String[] spectrum_values_array = spectrum_values.split( "," );
					// Example: "0,52" splits into two parts and becomes "0.52", which
					// interpolateSpectrum then parses as one value; any other count of parts is
					// kept as a list.
					if ( spectrum_values_array.length == 2 ) {
						spectrum_values = spectrum_values.replace( ",", "." );
					}

					SmartLog.d( logTag, "LEDS_FINGERPRINT: Spectrum received." );

					// The full-spectrum reply ends the run, and a failed save returns early
					// because stopOnSaveError has already reset the state.
					if ( fullSpectrumPhase ) {
						fullSpectrumPhase = false;

						SpectrumReading reading = new SpectrumReading( -1, interpolateSpectrum( spectrum_values ), -1 );
						if ( !saveFullSpectrum( reading ) ) {
							return;
						}

						showProcessOver();
					} else {

						// An LED reading: iterationN still points at the PWM just measured, so the
						// row gets pwmStart + (iterationN - 1) * pwmStep before the counter moves
						// on. Example: start 0, step 25 and iterationN 3 give PWM 50.
						if ( !darkPhase ) {

							appendLog( "Spectrum received" );

							//noinspection ConstantConditions
							int currentPwm = pwmStart + ( ( iterationN - 1 ) * pwmStep );
							// Save the data on file
							SpectrumReading reading = new SpectrumReading( currentPwm, interpolateSpectrum( spectrum_values ), ledN );
							if ( !saveReading( reading ) ) {
								return;
							}

							iterationN++;

							SmartLog.d( logTag, "LEDS_FINGERPRINT: New iteration is n. " + iterationN + ", Comparing it to iterationsNumber = " + iterationsNumber );

							// More PWM values remain for this LED: with iterationsNumber 5 the LED
							// is measured at iterationN 1 to 5, and the sixth increment moves on
							// to the next LED.
							if ( iterationN <= iterationsNumber ) {

								//noinspection ConstantConditions
								int pwm = pwmStart + ( ( iterationN - 1 ) * pwmStep );

								setLedPwm( pwm );

							} else { // A single LED is finished

								SmartLog.d( logTag, "LEDS_FINGERPRINT: Current LED finished." );
								appendLog( "Current LED finished." );

								ledN++;

								// The next LED restarts at pwmStart, and no new dark spectrum is
								// taken between LEDs, only at the start of each sweep.
								if ( ledN <= 11 ) {

									iterationN = 1;

									//noinspection ConstantConditions
									int pwm = pwmStart + ( ( iterationN - 1 ) * pwmStep );

									setLedPwm( pwm );

								} else {

									SmartLog.d( logTag, "LEDS_FINGERPRINT: All LEDs managed. Process is over" );

									// All eleven LEDs are done. Without repeat, or after the last
									// repetition, all LEDs are lit for the full spectrum;
									// otherwise the timer waits before the next cycle. With
									// repetitionCount 2, the timer starts after cycles 1 and 2,
									// and cycle 3 ends with the full spectrum.
									if ( !repeatCheckBox.isChecked() ) {

										// Turn on all the LEDs
										turnOnAllLeds();
										appendLog( "Done." );

									} else {

										if ( cycle <= repetitionCount ) {
											appendLog( "Starting timer before the next repetition." );
											startTimer();
										} else {
											// Turn on all the LEDs
											turnOnAllLeds();
											appendLog( "All repetitions done." );
										}

									}
								}
							}

						} else {

							// The dark row is saved with Pwm 0 and the label Dark. The sweep then
							// begins with LED ledN at pwmStart, since startProcess reset
							// iterationN to 1.
							appendLog( "DARK spectrum received" );
							//Dark spectrum has been received, reset
							SpectrumReading reading = new SpectrumReading( 0, interpolateSpectrum( spectrum_values ), -1 );
							if ( !saveReading( reading ) ) {
								return;
							}

							darkPhase = false;

							//noinspection ConstantConditions
							int pwm = pwmStart + ( ( iterationN - 1 ) * pwmStep );

							setLedPwm( pwm );

						}
					}
				} else {
					// The interrupt takes effect here: the flag is consumed and no further command
					// is sent, so the chain stops; the LED branches below do the same.
					interruptRequested = false;
				}

			} else if ( command.equalsIgnoreCase( "led_management_on" )
					&& intent.getStringExtra( "MESSAGE_TYPE_DELIVERED_REQUESTOR" ).equalsIgnoreCase( mMessageSentToBroker ) ) {

				awaitingResponse = false;

				if ( !interruptRequested ) {
					// Reset the last_answer_to_command extra
					Intent resetIntent = new Intent( "RESET_LAST_ANSWER_TO_COMMAND" );
					LocalBroadcastManager.getInstance( context ).sendBroadcast( resetIntent );

					SmartLog.d( logTag, "LEDS_FINGERPRINT: ----- LEDs reset. Getting spectrum..." );

					// The same reply drives both the per-LED steps and the final all-lit step.
					// Only the log text differs, and fullSpectrumPhase is checked again when the
					// spectrum arrives.
					if ( fullSpectrumPhase ) {
						appendLog( "LEDs turned on to get the full spectrum..." );
					} else {
						appendLog( "LEDs set. Getting spectrum..." );
					}

					NetworkCommunicationUtils.sendCommand( getActivity(), "spectrum", null, null, mMessageSentToBroker );
					awaitingResponse = true;

				} else {
					interruptRequested = false;
				}

			} else if ( command.equalsIgnoreCase( "led_management_off" )
					&& intent.getStringExtra( "MESSAGE_TYPE_DELIVERED_REQUESTOR" ).equalsIgnoreCase( mMessageSentToBroker ) ) {

				// Reply to the dark-phase off commands, so the next spectrum is taken with every
				// LED off.
				awaitingResponse = false;

				if ( !interruptRequested ) {
					// Reset the last_answer_to_command extra
					Intent resetIntent = new Intent( "RESET_LAST_ANSWER_TO_COMMAND" );
					LocalBroadcastManager.getInstance( context ).sendBroadcast( resetIntent );

					SmartLog.d( logTag, "LEDS_FINGERPRINT: ----- LEDs reset. Getting spectrum..." );
					appendLog( "LEDs set. Getting spectrum..." );

					NetworkCommunicationUtils.sendCommand( getActivity(), "spectrum", null, null, mMessageSentToBroker );
					awaitingResponse = true;

				} else {
					interruptRequested = false;
				}

			} else if ( command.equalsIgnoreCase( "MESSAGE_TYPE_ERROR" ) ) {

				// awaitingResponse is cleared for any board error, before the requestor is
				// checked.
				awaitingResponse = false;

				if ( !interruptRequested ) {

					String errorCommand = intent.getStringExtra( "MESSAGE_TYPE_ERROR_COMMAND" );
					String error_command_requestor = intent.getStringExtra( "MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR" );

					if ( error_command_requestor.equalsIgnoreCase( mMessageSentToBroker ) ) {

						// A failed spectrum is requested again, which keeps the run in the same
						// phase and counters.
						if ( errorCommand.equalsIgnoreCase( "spectrum" ) ) {

							SmartLog.e( logTag, "The board could not get a spectrum. Sending the message again." );
							NetworkCommunicationUtils.sendCommand( getActivity(), "spectrum", null, null, mMessageSentToBroker );
							awaitingResponse = true;

						} else {

							// Any other failed command ends the run. The progress dialog is
							// dismissed if it is still up from the start, the board error dialog
							// is shown only when not already visible, and the fragment returns to
							// idle.
							try {
								if ( progressDialog.isShowing() ) {
									progressDialog.dismiss();
								}
							} catch ( Exception e ) {
								SmartLog.e( logTag, "An error occurred in dismissing the dialog." );
							}

							if ( mBoardErrorDialog != null ) {
								if ( !mBoardErrorDialog.isShowing() ) {
									mBoardErrorDialog.show();
								}
							}

							processRunning = false;
							fullSpectrumPhase = false;
							cycle = 0;
							mStartFingerprintButton.setText( getString( R.string.dialog_start ) );
						}
					}
				} else {

					interruptRequested = false;
				}


			} else if ( command.equalsIgnoreCase( "COMMUNICATION_ERROR" ) ) {
				// Communication errors are filtered by requestor first, so errors from other
				// requestors leave awaitingResponse untouched.
				if ( intent.getStringExtra( "COMMUNICATION_ERROR_COMMAND_REQUESTOR" ).equalsIgnoreCase( mMessageSentToBroker ) ) {

					awaitingResponse = false;

					if ( !interruptRequested ) {
						String error_command = intent.getStringExtra( "COMMUNICATION_ERROR_COMMAND" );
						// A failed led_management_on resends the command for every LED index with
						// the shared LED values unchanged, so the current step is repeated.
						if ( error_command.equalsIgnoreCase( "led_management_on" ) ) {
							SmartLog.e( logTag, "The board could not turn the LEDs on. Sending the message again." );
							HashMap<String, String> parameters;
							for ( int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++ ) {
								parameters = new HashMap<String, String>();
								parameters.put( "parameter_id", "" + i );
								NetworkCommunicationUtils.sendCommand( getActivity(), "led_management_on", parameters, null, mMessageSentToBroker );
								awaitingResponse = true;
							}
						} else if ( error_command.equalsIgnoreCase( "spectrum" ) ) {
							SmartLog.e( logTag, "The board could get a spectrum. Sending the message again." );
							NetworkCommunicationUtils.sendCommand( getActivity(), "spectrum", null, null, mMessageSentToBroker );
							awaitingResponse = true;
						} else {

							try {
								if ( progressDialog.isShowing() ) {
									progressDialog.dismiss();
								}
							} catch ( Exception e ) {
								SmartLog.e( logTag, "An error occurred in dismissing the dialog." );
							}

							// The static flag in ConstantsAndUtils keeps a single communication
							// error dialog on screen across repeated errors, and its OK button
							// clears the flag.
							if ( !ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed ) {
								// Inform the user about the error
								ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = true;
								AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
								builder.setMessage( R.string.communication_error )
										.setPositiveButton( R.string.dialog_ok, new DialogInterface.OnClickListener() {
											public void onClick( DialogInterface dialog, int which ) {
												ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = false;
											}
										} );
								builder.create().show();

							}
						}

					} else {
						interruptRequested = false;
					}
				}
			}
		}
	};

}
