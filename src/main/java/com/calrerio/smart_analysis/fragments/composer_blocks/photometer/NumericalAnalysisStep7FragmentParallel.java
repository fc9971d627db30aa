/*
 * Drives the read step of a parallel numerical analysis. The user presses Read, the fragment sends
 * board commands through NetworkCommunicationUtils, and the replies come back as MESSAGE_DELIVERED
 * local broadcasts handled by mMessageSentToBroker. Depending on TURN_ONLY_SPECIFICS_LEDS_ON and
 * the kit type, a read is either one spectrum request, or a sequence of LED-on commands, a delayed
 * spectrum request and LED commands again, with getSpectrum telling which LED reply is which. Each
 * finished read is passed to the shared NumericalAnalysisRootFragment, which holds the sample
 * counts that move the oven animation, title and numbered sticker on to the next sample. For the
 * IPT kit an overlay explaining how to take the wine sample is added over the layout, and the
 * receiver is registered and unregistered with the fragment's lifecycle and visibility, guarded by
 * one flag.
 */
package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import com.calrerio.smart_analysis.utils.SmartLog;

import java.util.HashMap;

/**
 * Sample progress (how many samples are analyzed and how many exist) is always read from the root
 * fragment; this class keeps only the per-read state of which board reply it is waiting for.
 */
public class NumericalAnalysisStep7FragmentParallel extends Fragment
{
    /**
     * Holds the IPT sample overlay while it is displayed and is set back to null when that
     * overlay's next button removes it.
     */
    private View view;

    private String TAG = "NumericalAnalysisStep7FragmentParallel";

    //this is the board response read_values
    private String readValues;

    /**
     * Board error dialog built in onCreateView, shown when the board reports an error for any
     * command other than spectrum.
     */
    private AlertDialog alert1;
    /**
     * Non-cancelable warning shown on a V3 board when no cuvette is detected; its OK listener is
     * reassigned on each Read press.
     */
    private Dialog alert4;
    /**
     * Parent layout into which the IPT overlay is added and from which it is removed.
     */
    private RelativeLayout containerRL;

    /**
     * Shared with the other steps and set only by the one-argument constructor; it owns
     * analyzedSamples, samplesNumber, the sample batch and the recovery state.
     */
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;

    /**
     * Shown while a read is running and dismissed by the receiver when the read is handled or an
     * error is not retried.
     */
    private ProgressDialog progressDialog;

    //need this when getting the board response spectrum
    private boolean getSpectrum = true;

    /**
     * Requestor tag attached to every command sent here and compared case-insensitively with the
     * requestor extra of each reply; replies carrying any other tag are ignored.
     */
    private String classId = "NumericalAnalysisStep7Fragment";

    private TextView titleTV;
    private ImageView numberSticker1;

    private Button readButton;

    /**
     * Keeps registration and unregistration paired across onResume, onStop and setUserVisibleHint,
     * so the receiver holds at most one registration at a time.
     */
    private boolean broadcastReceiverIsregistered = false;

    /**
     * Created with the looper of the thread that builds the fragment, so the delayed spectrum
     * request runs on that same thread.
     */
    private Handler handler = new Handler();

    /**
     * We get here the result of each command sent to the board. The broadcast is sent by the service which
     * communicates with the board.
     */
    private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver()
    {
        // LocalBroadcastManager delivers on the main thread. Spectrum and led_management_on
        // replies drive the read, while the two error types either resend the failed command or
        // show a dialog.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every MESSAGE_DELIVERED broadcast must carry this extra, since it is dereferenced
            // below without a null check; the requestor extras are used the same way.
            String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

            SmartLog.d(TAG, "---- RECEIVED MESSAGE : " + messageType);

            if(messageType.equalsIgnoreCase("spectrum"))
            {
                // A reply addressed to another requestor is skipped entirely, so commands sent
                // from elsewhere leave this fragment untouched.
                boolean receivedAnswerForThisClass = intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId);

                if(receivedAnswerForThisClass)
                {
                    // Clears the service's stored last answer before the reply is acted on; this
                    // is the same answer onResume asks to have replayed through
                    // NOTIFY_LAST_ANSWER_TO_COMMAND.
                    Intent intentResetReplyLog = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intentResetReplyLog);

                    // Kept in a field because, in the LED path, the values reach the root fragment
                    // only later, when the following led_management_on reply arrives.
                    readValues = intent.getStringExtra("READ_VALUES");

                    //we set back all the leds to the off state
                    ConstantsAndUtils.resetLedValues(getActivity());

                    //if there is no specific led to turn on...
                    if(!ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON && !((ExecutorActivity)getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM) && !((ExecutorActivity)getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM))
                    {
                        //we inform the numerical analysis root fragment that we have received the read values
                        numericalAnalysisRootFragment.receivedReadValues(readValues);

                        //we specify how much samples are remaining to be analyzed
                        numericalAnalysisRootFragment.specifySamplesNumber();

                        ((ExecutorActivity)getActivity()).highlightOvenSlot(numericalAnalysisRootFragment.getAnalyzedSamples() - 1, "A2");

                        // Example: if getAnalyzedSamples() returns 1 and getSamplesNumber()
                        // returns 3, the oven moves to slot 1 and the title and sticker show
                        // sample 2. Once the two counts are equal, the else branch returns the
                        // oven with animateSlot(-1).
                        if(numericalAnalysisRootFragment.getAnalyzedSamples() < numericalAnalysisRootFragment.getSamplesNumber())
                        {
                            //we animate the correct slot in the oven
                            ((ExecutorActivity) getActivity()).animateSlot(numericalAnalysisRootFragment.getAnalyzedSamples());

                            //we specify how much samples are remaining to be analyzed
                            numericalAnalysisRootFragment.specifySamplesNumber();

                            //we highlight the correct slot in the last sub-fragment
                            titleTV.setText(getString(R.string.instruction_3_parallel, numericalAnalysisRootFragment.getAnalyzedSamples() + 1));

                            // The sticker shows the 1-based number of the next sample. Values
                            // outside 1 to 10 match no case and leave the previous drawable in
                            // place.
                            switch(numericalAnalysisRootFragment.getAnalyzedSamples() + 1)
                            {

                                case 1:
                                    Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_1);
                                    numberSticker1.setImageDrawable(drawable);
                                    break;

                                case 2:
                                    Drawable drawable2 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_2);
                                    numberSticker1.setImageDrawable(drawable2);
                                    break;

                                case 3:
                                    Drawable drawable3 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_3);
                                    numberSticker1.setImageDrawable(drawable3);
                                    break;

                                case 4:
                                    Drawable drawable4 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_4);
                                    numberSticker1.setImageDrawable(drawable4);
                                    break;

                                case 5:
                                    Drawable drawable5 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_5);
                                    numberSticker1.setImageDrawable(drawable5);
                                    break;

                                case 6:
                                    Drawable drawable6 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_6);
                                    numberSticker1.setImageDrawable(drawable6);
                                    break;

                                case 7:
                                    Drawable drawable7 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_7);
                                    numberSticker1.setImageDrawable(drawable7);
                                    break;

                                case 8:
                                    Drawable drawable8 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_8);
                                    numberSticker1.setImageDrawable(drawable8);
                                    break;

                                case 9:
                                    Drawable drawable9 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_9);
                                    numberSticker1.setImageDrawable(drawable9);
                                    break;

                                case 10:
                                    Drawable drawable10 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_10);
                                    numberSticker1.setImageDrawable(drawable10);
                                    break;
                            }
                        }
                        else
                        {
                            //we set back the oven to its initial position
                            ((ExecutorActivity) getActivity()).animateSlot(-1);
                        }

                        //we display the popup showing how to get the wine sample
						if(ConstantsAndUtils.IPT_PARAM.equals(((ExecutorActivity) getActivity()).getKitType()))
						{
							//we show the instruction to get the wine sample
							displayGetWineSampleBasedOnColorNote();
						}

                        // Any exception from dismissing is only logged, so it cannot stop the
                        // reply from counting as handled.
                        try
                        {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();

                        } catch (Exception e)
                        {
                            SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                        }
                    }
                    else
                    {
                        //we set the specific leds
                        for(int i = 0 ; i < ConstantsAndUtils.LEDS_NUMBER ; i++)
                        {
                            // One command per LED index from 0 to LEDS_NUMBER - 1, sent after
                            // resetLedValues so the LEDs take their off values. getSpectrum was
                            // cleared when the spectrum was requested, so the replies to these
                            // commands run the read-values branch below.
                            HashMap<String, String> extraParameters = new HashMap<String, String>();
                            extraParameters.put("parameter_id", ""+i);
                            NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", extraParameters, null, classId);
                        }
                    }
                }
            }
            else if(messageType.equalsIgnoreCase("led_management_on"))
            {
                boolean receivedAnswerForThisClass = intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId);

                if(receivedAnswerForThisClass)
                {
                    Intent intentResetReplyLog = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intentResetReplyLog);

                    //the first answer after turning the leds on requests the spectrum, the next one handles the read values
                    if(getSpectrum)
                    {
                        // getSpectrum is cleared inside the runnable, not when it is posted, so
                        // any further LED replies that arrive during the wait still take this
                        // branch.
                        Runnable runnable = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                                getSpectrum = false;
                            }
                        };

                        //let some time after the leds have been turned on to get the spectrum
                        SmartLog.d(TAG, "TESTING LED MANAGEMENT: waiting " + ConstantsAndUtils.WAITING_TIME_AFTER_LEDS_HAVE_BEEN_MANAGED_TO_GET_A_SPECTRUM + " ms before requesting the spectrum...");
                        // The delay is in milliseconds, as postDelayed takes it. The spectrum
                        // reply is handled by the spectrum branch above, which then sets the LEDs
                        // back.
                        handler.postDelayed(runnable, ConstantsAndUtils.WAITING_TIME_AFTER_LEDS_HAVE_BEEN_MANAGED_TO_GET_A_SPECTRUM);
                    }
                    else
                    {
                        //we inform the numerical analysis root fragment that we have received the read values
                        numericalAnalysisRootFragment.receivedReadValues(readValues);

                        //we specify how much samples are remaining to be analyzed
                        numericalAnalysisRootFragment.specifySamplesNumber();

						((ExecutorActivity)getActivity()).highlightOvenSlot(numericalAnalysisRootFragment.getAnalyzedSamples() - 1, "A2");

                        // Same advance logic as the spectrum branch, reached only in the LED path
                        // after the LEDs have been set back, using the readValues stored when the
                        // spectrum reply came in.
                        if(numericalAnalysisRootFragment.getAnalyzedSamples() < numericalAnalysisRootFragment.getSamplesNumber())
                        {
                            //we animate the correct slot in the oven
                            ((ExecutorActivity) getActivity()).animateSlot(numericalAnalysisRootFragment.getAnalyzedSamples());

                            //we specify how much samples are remaining to be analyzed
                            numericalAnalysisRootFragment.specifySamplesNumber();

                            //we highlight the correct slot in the last sub-fragment
                            titleTV.setText(getString(R.string.instruction_3_parallel, numericalAnalysisRootFragment.getAnalyzedSamples() + 1));

                            switch(numericalAnalysisRootFragment.getAnalyzedSamples() + 1)
                            {

                                case 1:
                                    Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_1);
                                    numberSticker1.setImageDrawable(drawable);
                                    break;

                                case 2:
                                    Drawable drawable2 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_2);
                                    numberSticker1.setImageDrawable(drawable2);
                                    break;

                                case 3:
                                    Drawable drawable3 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_3);
                                    numberSticker1.setImageDrawable(drawable3);
                                    break;

                                case 4:
                                    Drawable drawable4 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_4);
                                    numberSticker1.setImageDrawable(drawable4);
                                    break;

                                case 5:
                                    Drawable drawable5 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_5);
                                    numberSticker1.setImageDrawable(drawable5);
                                    break;

                                case 6:
                                    Drawable drawable6 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_6);
                                    numberSticker1.setImageDrawable(drawable6);
                                    break;

                                case 7:
                                    Drawable drawable7 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_7);
                                    numberSticker1.setImageDrawable(drawable7);
                                    break;

                                case 8:
                                    Drawable drawable8 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_8);
                                    numberSticker1.setImageDrawable(drawable8);
                                    break;

                                case 9:
                                    Drawable drawable9 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_9);
                                    numberSticker1.setImageDrawable(drawable9);
                                    break;

                                case 10:
                                    Drawable drawable10 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_10);
                                    numberSticker1.setImageDrawable(drawable10);
                                    break;                            }
                        }
                        else
                        {
                            //we set back the oven to its initial position
                            ((ExecutorActivity) getActivity()).animateSlot(-1);
                        }

                        //we display the popup showing how to get the wine sample
						if(ConstantsAndUtils.IPT_PARAM.equals(((ExecutorActivity) getActivity()).getKitType()))
						{
							//we show the instruction to get the wine sample
							displayGetWineSampleBasedOnColorNote();
						}

                        try
                        {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();

                        } catch (Exception e)
                        {
                            SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                        }

                    }
                }
            }
            else if(messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR"))
            {
                // MESSAGE_TYPE_ERROR names the command the board rejected. A spectrum failure is
                // sent again at once and the progress dialog stays up; any other failure ends the
                // read with alert1.
                String errorCommand = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");
                boolean receivedAnswerForThisClass = (intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId));

                if(receivedAnswerForThisClass)
                {
                    if(errorCommand.equalsIgnoreCase("spectrum"))
                    {
                        SmartLog.e(TAG, "The board could not get a spectrum. Sending the message again.");
                        NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);

                    }
                    else
                    {
                        try
                        {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();

                        } catch (Exception e)
                        {
                            SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                        }

                        // alert1 is null only before onCreateView has built it; the isShowing
                        // check prevents showing it again while it is already open.
                        if(alert1 != null && !alert1.isShowing())
                            alert1.show();
                    }
                }
            }
            else if(messageType.equalsIgnoreCase("COMMUNICATION_ERROR"))
            {
                // COMMUNICATION_ERROR carries its own extras for the requestor and command,
                // separate from the MESSAGE_TYPE_ERROR ones.
                boolean receivedStateAnswerForThisClass = (intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId));

                if(receivedStateAnswerForThisClass)
                {
                    String errorCommand = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");

                    // A failed LED command resends the command for every LED index, not only the
                    // one that failed.
                    if(errorCommand.equalsIgnoreCase("led_management_on"))
                    {
                        SmartLog.e(TAG, "The board could not turn the LEDs on. Sending the message again.");

                        //we set the specific leds
                        for(int i = 0 ; i < ConstantsAndUtils.LEDS_NUMBER ; i++)
                        {
                            HashMap<String, String> extraParameters = new HashMap<String, String>();
                            extraParameters.put("parameter_id", ""+i);
                            NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", extraParameters, null, classId);
                        }
                    }
                    else if(errorCommand.equalsIgnoreCase("spectrum"))
                    {
                        SmartLog.e(TAG, "The board could not turn the LEDs on. Sending the message again.");
                        NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);

                    }
                    else
                    {
                        try
                        {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();

                        } catch (Exception e)
                        {
                            SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                        }

                        // The flag is a static field of ConstantsAndUtils, so at most one
                        // communication error dialog is opened by code that checks it; here only
                        // the OK button resets it.
                        if(!ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed)
                        {
                            ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = true;

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(R.string.communication_error)
                                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = false;

                                        }
                                    });

                            AlertDialog alert2 = builder.create();
                            alert2.show();
                        }
                    }
                }
            }
        }
    };

    /**
     * Suppresses the lint warning for a fragment constructor with arguments. When the framework
     * recreates a fragment it uses the no-argument constructor, which does not supply the root
     * fragment.
     */
    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep7FragmentParallel(NumericalAnalysisRootFragment numericalAnalysisRootFragment)
    {
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }

    /**
     * Leaves numericalAnalysisRootFragment null, while onCreateView, setUI and the receiver call
     * it directly.
     */
    public NumericalAnalysisStep7FragmentParallel()
    {

    }

    /**
     * Refreshes the screen for the sample about to be read: step label, 1-based title, oven slot
     * and sticker, all taken from getAnalyzedSamples(). Example: with 2 samples analyzed, slot 2
     * is animated and the title and sticker show sample 3. Called on recovery from onCreateView
     * and whenever the page becomes visible.
     */
    private void setUI()
    {
        ((ExecutorActivity) getActivity()).replaceTextInLastLeftExecutorLabel(getString(R.string.step_3_7));
        titleTV.setText(getString(R.string.instruction_3_parallel, numericalAnalysisRootFragment.getAnalyzedSamples() + 1));

        //we specify how much samples are remaining to be analyzed
        numericalAnalysisRootFragment.specifySamplesNumber();

        SmartLog.d(TAG, "numericalAnalysisRootFragment.getAnalyzedSamples() = " + numericalAnalysisRootFragment.getAnalyzedSamples());

        ((ExecutorActivity) getActivity()).animateSlot(numericalAnalysisRootFragment.getAnalyzedSamples());

        // Same 1 to 10 sticker mapping as in the receiver; any other value keeps the current
        // image.
        switch(numericalAnalysisRootFragment.getAnalyzedSamples() + 1)
        {

            case 1:
                Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_1);
                numberSticker1.setImageDrawable(drawable);
                break;

            case 2:
                Drawable drawable2 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_2);
                numberSticker1.setImageDrawable(drawable2);
                break;

            case 3:
                Drawable drawable3 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_3);
                numberSticker1.setImageDrawable(drawable3);
                break;

            case 4:
                Drawable drawable4 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_4);
                numberSticker1.setImageDrawable(drawable4);
                break;

            case 5:
                Drawable drawable5 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_5);
                numberSticker1.setImageDrawable(drawable5);
                break;

            case 6:
                Drawable drawable6 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_6);
                numberSticker1.setImageDrawable(drawable6);
                break;

            case 7:
                Drawable drawable7 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_7);
                numberSticker1.setImageDrawable(drawable7);
                break;

            case 8:
                Drawable drawable8 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_8);
                numberSticker1.setImageDrawable(drawable8);
                break;

            case 9:
                Drawable drawable9 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_9);
                numberSticker1.setImageDrawable(drawable9);
                break;

            case 10:
                Drawable drawable10 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_10);
                numberSticker1.setImageDrawable(drawable10);
                break;
        }
    }

	/**
	 * Page scroll view, moved to the top whenever the IPT overlay is shown so the overlay is seen
	 * from its start.
	 */
	private ScrollView content;
	/**
	 * Built once in onCreateView with SingleTapConfirm; its verdict decides when a touch on the
	 * overlay's next button removes the overlay.
	 */
	private GestureDetector gestureDetector;
	/**
	 * Title of the current IPT overlay, reassigned each time an overlay is inflated and written by
	 * updateIptTitleAndImages.
	 */
	private TextView iptTitle;

    /**
     * Inflates the IPT instruction overlay into containerRL, fills its title and pictures for the
     * current batch, and removes it when its next button is tapped. Each call adds a new overlay
     * view. It uses content and gestureDetector from onCreateView, so it can only run after the
     * view has been created.
     */
    public void displayGetWineSampleBasedOnColorNote()
    {
        View getSampleView = LayoutInflater.from(getActivity()).inflate(R.layout.numerical_analysis_step_7_ipt_note_fragment, null, false);
        containerRL.addView(getSampleView);
        view = getSampleView;
		content.scrollTo(0,0);

		// These fields are what updateIptTitleAndImages writes to, so they must be assigned before
		// that call.
		iptTitle = (TextView) getSampleView.findViewById(R.id.title);
        material1 = (ImageView) getSampleView.findViewById(R.id.material1);
        material2 = (ImageView) getSampleView.findViewById(R.id.material2);

        //we update batch color in "iptTitle"
        updateIptTitleAndImages();

        Button nextButton = (Button) getSampleView.findViewById(R.id.nextButton);
        nextButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Only the button tint is handled per action; removal is decided separately by the
                // gesture detector below.
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        //change the color of the button
                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        //replace the old button image
                        ((Button) v).getBackground().clearColorFilter();
                        ((Button) v).invalidate();
                        break;
                }

                // Every event is passed to the detector, and the overlay goes only when it reports
                // the event as handled. getSampleView is captured per call, so each next button
                // removes only its own overlay.
                if (gestureDetector.onTouchEvent(event))
                {
                    containerRL.removeView(getSampleView);
                    view = null;
                }

                // Returning true consumes every event, so View.onTouchEvent is never reached; the
                // button's normal click handling does not run and removal depends on the detector
                // alone.
                return true;
            }
        });
    }

    /**
     * Pictures of the current IPT overlay, set by updateIptTitleAndImages according to the sample
     * batch.
     */
    private ImageView material1, material2;

	/**
	 * Builds the dialogs and views before any reply can use them and wires the Read button. It
	 * then restores the screen when a previous analysis is being recovered and adds the IPT
	 * overlay for that kit. The receiver is not registered here; that happens in onResume or
	 * setUserVisibleHint.
	 */
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
	{
		final View rootView = (ViewGroup) layoutInflater.inflate(R.layout.numerical_analysis_step_7_fragment_parallel, viewGroup, false);

		SmartLog.d(TAG, "I am " + TAG);

        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());

		content = (ScrollView) rootView.findViewById(R.id.content);

        //alert dialog to be displayed if the board reports an error
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The OK listener is empty because an AlertDialog button dismisses the dialog by default.
        builder.setMessage(R.string.board_error)
               .setPositiveButton(R.string.dialog_ok,new DialogInterface.OnClickListener()
               {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });

        alert1 = builder.create();

        alert4 = new Dialog(getActivity());
        alert4.setContentView(R.layout.wrong_cuvette_presence);
        alert4.setCancelable(false);
        TextView message = (TextView) (alert4.findViewById(R.id.wrong_cuvette_presence_text));

        message.setText(R.string.warning_no_cuvette_inside);

        //progress dialog to be displayed while the board executes instructions
        progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);

        progressDialog.setMessage(getString(R.string.please_wait_analysis));
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the user cannot close it; only the receiver's handling of a reply or
        // error dismisses it.
        progressDialog.setCancelable(false);

        containerRL = (RelativeLayout) rootView.findViewById(R.id.containerRL);

        numberSticker1 = (ImageView) rootView.findViewById(R.id.numberSticker1);
        titleTV = (TextView) rootView.findViewById(R.id.titleTV);
        readButton = (Button) rootView.findViewById(R.id.readButton);

        // Starts one read. On a V3 board without a detected cuvette the warning dialog comes
        // first, and pressing its OK still goes on with the same read.
        readButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //if no cuvette is inside, we warn the user before reading
                if(ConstantsAndUtils.IS_SMART_V3 && !ConstantsAndUtils.CUVETTE_IS_PRESENT)
                {
                    // The OK listener is attached on every press, replacing the one set by the
                    // previous press.
                    Button okButton = (Button) alert4.findViewById(R.id.okButton);
                    okButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View okView)
                        {
                            alert4.dismiss();

                            if(!progressDialog.isShowing())
                                progressDialog.show();

                            //we request the spectrum directly, unless specific leds must be turned on first
                            if(!ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON && !((ExecutorActivity)getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM) && !((ExecutorActivity)getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM))
                            {
                                NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                            }
                            else
                            {
                                //we store in the phone memory which leds to turn on, based on the current parameter to be analyzed
                                getSpectrum = true;
                                // Chooses the LED values before the loop sends them. getSpectrum
                                // was set true just above, so the replies to these commands
                                // schedule the spectrum request instead of consuming readValues.
                                ConstantsAndUtils.setLedValuesBasedOnParameterToBeAnalyzed(getActivity());

                                //we set all the leds (or the led)
                                for(int i = 0 ; i < ConstantsAndUtils.LEDS_NUMBER ; i++)
                                {
                                    HashMap<String, String> extraParameters = new HashMap<String, String>();
                                    extraParameters.put("parameter_id", ""+i);
                                    NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", extraParameters, null, classId);
                                }
                            }
                        }
                    });

                    alert4.show();
                }
                else
                {
                    if(!progressDialog.isShowing())
                        progressDialog.show();

                    //we request the spectrum directly, unless specific leds must be turned on first
                    if(!ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON && !((ExecutorActivity)getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM) && !((ExecutorActivity)getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM))
                    {
                        // Direct path: a single spectrum command, whose reply carries the read
                        // values and is finished entirely in the receiver's spectrum branch.
                        NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                    }
                    else
                    {
                        //we store in the phone memory which leds to turn on, based on the current parameter to be analyzed
                        getSpectrum = true;
                        // Same two-phase LED sequence as the OK handler of the cuvette warning
                        // above.
                        ConstantsAndUtils.setLedValuesBasedOnParameterToBeAnalyzed(getActivity());

                        //we set all the leds (or the led)
                        for(int i = 0 ; i < ConstantsAndUtils.LEDS_NUMBER ; i++)
                        {
                            HashMap<String, String> extraParameters = new HashMap<String, String>();
                            extraParameters.put("parameter_id", ""+i);
                            NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", extraParameters, null, classId);
                        }
                    }
                }
            }
        });

		//if we are recovering this fragment after having resumed a previous analysis, we load the correct UI
		if(numericalAnalysisRootFragment.isRecoveringAnalysis())
		{
			// Recovery shows the resumed sample right away; the root's recovery state is reset
			// afterwards, so the restore runs once per recovery.
			setUI();

			//we reset the recovering state
			numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
		}

		// For the IPT kit the overlay is added on every view creation, as well as after each
		// finished read in the receiver.
		if(ConstantsAndUtils.IPT_PARAM.equals(((ExecutorActivity) getActivity()).getKitType()))
		{
			//we show the instruction to get the wine sample
			displayGetWineSampleBasedOnColorNote();
		}

		return rootView;
	}

    @Override
    public void onResume()
    {
        super.onResume();

        // Registration and the replay request happen together only here. If setUserVisibleHint has
        // already registered the receiver, no replay is requested.
        if(!broadcastReceiverIsregistered)
        {
            SmartLog.d(TAG, "SOCKET - REGISTERING IN onResume()");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver((mMessageSentToBroker),
                    new IntentFilter("MESSAGE_DELIVERED")
            );

            broadcastReceiverIsregistered = true;

            //we ask the service to send again the last answer to this class
            SmartLog.d(TAG, "SOCKET - sending NOTIFY_LAST_ANSWER_TO_COMMAND intent");

            // No replay is requested once the activity reports the analysis as over.
            if(!((ExecutorActivity)getActivity()).getAnalysisIsOver())
            {
                // Asks, by broadcast, for the last answer addressed to classId to be sent again,
                // covering a reply delivered while the receiver was unregistered.
                Intent intent = new Intent("NOTIFY_LAST_ANSWER_TO_COMMAND");
                intent.putExtra("LAST_ANSWER_TO_COMMAND_RECEIVED_REQUESTOR", classId);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onStop()
    {
        // Unregisters before super.onStop and clears the flag, so the next onResume registers
        // again and requests a replay.
        if(broadcastReceiverIsregistered)
        {
            SmartLog.d(TAG, "SOCKET - mMessageSentToBroker: UNREGISTERING IN onStop()");
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);

            broadcastReceiverIsregistered = false;
        }

        super.onStop();
    }

    /**
     * Called with true when the page becomes visible and false when it is hidden. Becoming visible
     * refreshes the UI and registers the receiver; being hidden unregisters it, so replies are
     * handled only while the page is visible or resumed.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser)
        {
            //to be sure that setUI() is not called when this method is called from the system before onCreate() is called
            if (isAdded())
            {
                setUI();

            }

            // Unlike onResume, no replay of the last answer is requested here.
            if(!broadcastReceiverIsregistered)
            {
                SmartLog.d(TAG, "SOCKET - REGISTERING IN setUserVisibleHint()");
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver((mMessageSentToBroker),
                        new IntentFilter("MESSAGE_DELIVERED")
                );

                broadcastReceiverIsregistered = true;
            }

        }
        else
        {
            if(broadcastReceiverIsregistered)
            {
                SmartLog.d(TAG, "SOCKET - mMessageSentToBroker: UNREGISTERING IN setUserVisibleHint()");
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);

                broadcastReceiverIsregistered = false;
            }
        }
    }

	/**
	 * Picks the overlay text and pictures from the root's sample batch. RED uses the 20
	 * instruction and pictures; ROSE and WHITE share the 40 instruction with their own pictures;
	 * any other value changes nothing. Drawables are looked up by name at runtime with
	 * getIdentifier, so a missing name gives id 0 rather than a build error. Any exception,
	 * including a null batch, is printed and ends the update.
	 */
	public void updateIptTitleAndImages()
    {
        try {

            String currentSampleBatch = numericalAnalysisRootFragment.getCurrentSampleBatch();

            if(currentSampleBatch.equals("RED"))
            {
                // Example: with 2 samples already analyzed, the title names sample 3.
                iptTitle.setText(getString(R.string.instruction_20_ipt, numericalAnalysisRootFragment.getAnalyzedSamples() + 1));

                int resourceId1 = getResources().getIdentifier("l_wine_glass_20", "drawable", getActivity().getPackageName());
                material1.setImageResource(resourceId1);

                int resourceId2 = getResources().getIdentifier("l_20_pip_cuv", "drawable", getActivity().getPackageName());
                material2.setImageResource(resourceId2);
            }

            else if(currentSampleBatch.equals("ROSE"))
            {
                iptTitle.setText(getString(R.string.instruction_40_ipt, numericalAnalysisRootFragment.getAnalyzedSamples() + 1));

                int resourceId1 = getResources().getIdentifier("l_wine_glass_40_rose", "drawable", getActivity().getPackageName());
                material1.setImageResource(resourceId1);

                int resourceId2 = getResources().getIdentifier("l_40_pip_cuv_rose", "drawable", getActivity().getPackageName());
                material2.setImageResource(resourceId2);
            }

            else if(currentSampleBatch.equals("WHITE"))
            {
                iptTitle.setText(getString(R.string.instruction_40_ipt, numericalAnalysisRootFragment.getAnalyzedSamples() + 1));

                int resourceId1 = getResources().getIdentifier("l_wine_glass_40_white", "drawable", getActivity().getPackageName());
                material1.setImageResource(resourceId1);

                int resourceId2 = getResources().getIdentifier("l_40_pip_cuv_white", "drawable", getActivity().getPackageName());
                material2.setImageResource(resourceId2);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
