/*
 * Runs one reading step of a multi-sample photometer flow. The read button asks the board for a
 * spectrum through NetworkCommunicationUtils. For ethanol kits, or when
 * TURN_ONLY_SPECIFICS_LEDS_ON is set, it first sends a round of led_management_on commands.
 * Replies and errors come back as local MESSAGE_DELIVERED broadcasts, which mMessageSentToBroker
 * filters by classId before storing the reading and calling displayPutCuvetteInOvenNote. That
 * method, the note's next button and removeContainerRL each mark the oven slot through
 * ExecutorActivity and, while samples remain, move the title and sticker to the next sample. The
 * sample counters live in the root fragment passed to the constructor.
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
 * A page fragment whose decisions read numericalAnalysisRootFragment and the static flags of
 * ConstantsAndUtils each time they run, so changes to those values take effect on the next read or
 * advance.
 */
public class NumericalAnalysisStep5FragmentParallel extends Fragment {

    /**
     * Disabled on every tap. In this class it is re-enabled only when a reading is accepted, by
     * displayPutCuvetteInOvenNote, the note's next button or removeContainerRL, so board and
     * communication errors leave it disabled.
     */
    private Button readButton;
    /**
     * Non-cancelable warning that holds back a read on IS_SMART_V3 boards while
     * ConstantsAndUtils.CUVETTE_IS_PRESENT is false. Its OK button carries the read on.
     */
    private Dialog wrongCuvetteAlert;
    /**
     * Board-error dialog built once in onCreateView. The receiver shows it when a
     * MESSAGE_TYPE_ERROR for this requestor concerns any command other than spectrum.
     */
    private AlertDialog alert1;
    /**
     * Indeterminate, non-cancelable spinner shown while a read is in flight. Only the receiver
     * dismisses it, on success or on a non-retried error.
     */
    private ProgressDialog progressDialog;

    /**
     * Instruction title of the main layout, rewritten whenever the flow advances to another
     * sample.
     */
    private TextView titleTV;

    /**
     * Host for the note layout. The note stays here until its next button or removeContainerRL
     * takes it out.
     */
    private RelativeLayout containerRL;
    /**
     * The note currently added to containerRL, or null when none is shown. removeContainerRL does
     * nothing while this is null.
     */
    private View view;

    private ScrollView content;

    /**
     * Built with SingleTapConfirm in onCreateView. The note's touch listener advances the flow
     * only when this reports a tap; the press highlight runs for every event.
     */
    private GestureDetector gestureDetector;

    /**
     * READ_VALUES of the latest spectrum reply, overwritten by each one and handed to the root
     * fragment when the reading is accepted.
     */
    private String readValues;
    /**
     * Sample-number sticker on the main layout. Images exist for sample numbers 1 to 10 only.
     */
    private ImageView numberSticker1;

    /**
     * Source of the sample counters, kit type and step title. It is assigned only by the
     * one-argument constructor and is read from onCreateView onward.
     */
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;
    /**
     * Log tag only. Commands and replies are matched with classId, not with this value.
     */
    private String TAG = "NumericalAnalysisStep5FragmentParallel";

    /**
     * Keeps onResume and setUserVisibleHint from registering the receiver twice, and lets onStop
     * and the hidden-page path unregister only what was registered.
     */
    private boolean broadcastReceiverIsregistered = false;

    /**
     * True while an LED round still has to be followed by a spectrum request. It is set before
     * each LED round and cleared by the delayed runnable once the spectrum command is sent. While
     * false, an led_management_on acknowledgment finishes the read.
     */
    private boolean getSpectrum = true;

    /**
     * Posts the delayed spectrum request. The no-argument Handler binds to the looper of the
     * thread that constructs the fragment.
     */
    private Handler handler = new Handler();

    /**
     * Requestor id passed with every command sent here and compared, ignoring case, with the
     * requestor of every reply and error, so both uses must keep the same value.
     */
    private String classId = "NumericalAnalysisStep4Fragment";

    public NumericalAnalysisStep5FragmentParallel() {
        // Required empty public constructor
    }

    /**
     * Accepts the spectrum just read and moves the flow on. For the two ethanol kit types with the
     * static QR flag set, it advances at once. Otherwise it adds a note to containerRL titled with
     * the sample number, and the same advance runs only when the note's next button is tapped. The
     * receiver calls it after the last reply of a read.
     */
    public void displayPutCuvetteInOvenNote() {
        // Both parts must hold: the kit type is ETHANOL_PARAM or ETHANOL_LOW_PARAM, and the static
        // QR flag in ConstantsAndUtils is set. Any other kit or flag value takes the note branch.
        if ((ConstantsAndUtils.ETHANOL_PARAM.equals(numericalAnalysisRootFragment.getKitType()) ||
                ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(numericalAnalysisRootFragment.getKitType())) && ConstantsAndUtils.IS_LESAFFRE_QR) {

            // Mark the current oven slot
            ((ExecutorActivity) getActivity()).highlightOvenSlot(numericalAnalysisRootFragment.getAnalyzedSamples(), "A1");
            ((ExecutorActivity) getActivity()).animateSlot(numericalAnalysisRootFragment.getAnalyzedSamples());

            // Hand the reading over to the root fragment
            numericalAnalysisRootFragment.receivedReadValues(readValues);

            // When samples remain, prepare the next slot of the oven
            if (numericalAnalysisRootFragment.getAnalyzedSamples() < numericalAnalysisRootFragment.getSamplesNumber()) {

                // The check above reads the count after receivedReadValues has run, so anything
                // that call changes in the root fragment is already seen. Once the count reaches
                // getSamplesNumber(), the title and sticker stay on the last sample.
                SmartLog.d(TAG, "YEAHYEAH: displayPutCuvetteInOvenNote writing A1 in slot " + (numericalAnalysisRootFragment.getAnalyzedSamples() - 1) + " and only coloring slot " + numericalAnalysisRootFragment.getAnalyzedSamples());
                SmartLog.d(TAG, "YEAHYEAH: in displayPutCuvetteInOvenNote numericalAnalysisRootFragment.getAnalyzedSamples() = " + numericalAnalysisRootFragment.getAnalyzedSamples());

                // Update the count for the next sample analysis
                numericalAnalysisRootFragment.specifySamplesNumber();

                ((ExecutorActivity) getActivity()).highlightOvenSlot(numericalAnalysisRootFragment.getAnalyzedSamples(), "");
                ((ExecutorActivity) getActivity()).animateSlot(numericalAnalysisRootFragment.getAnalyzedSamples());

                // Write the title according to the current sample to be analyzed
                if (!"".equals(numericalAnalysisRootFragment.getStep2Title())) {
                    // Sample numbers shown to the user are one-based. A count of 3 after
                    // specifySamplesNumber() titles the screen for sample 4. A null step title
                    // also takes this branch, because "".equals(null) is false.
                    titleTV.setText(getString(R.string.instruction_3_parallel, numericalAnalysisRootFragment.getAnalyzedSamples() + 1));
                } else {
                    titleTV.setText(getString(R.string.instruction_2_no_reagents));
                }

                // Chooses the sticker for the one-based sample number. Only 1 to 10 have images,
                // so a count of 10 or more (number 11 and up) leaves the previous sticker showing.
                switch (numericalAnalysisRootFragment.getAnalyzedSamples() + 1) {
                    case 1:
                        Drawable scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_1);
                        numberSticker1.setImageDrawable(scaledImage);
                        break;
                    case 2:
                        scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_2);
                        numberSticker1.setImageDrawable(scaledImage);
                        break;
                    case 3:
                        scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_3);
                        numberSticker1.setImageDrawable(scaledImage);
                        break;
                    case 4:
                        scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_4);
                        numberSticker1.setImageDrawable(scaledImage);
                        break;
                    case 5:
                        scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_5);
                        numberSticker1.setImageDrawable(scaledImage);
                        break;
                    case 6:
                        scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_6);
                        numberSticker1.setImageDrawable(scaledImage);
                        break;
                    case 7:
                        scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_7);
                        numberSticker1.setImageDrawable(scaledImage);
                        break;
                    case 8:
                        scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_8);
                        numberSticker1.setImageDrawable(scaledImage);
                        break;
                    case 9:
                        scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_9);
                        numberSticker1.setImageDrawable(scaledImage);
                        break;
                    case 10:
                        scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_10);
                        numberSticker1.setImageDrawable(scaledImage);
                        break;
                }
            }

            // Re-enable the read button
            readButton.setEnabled(true);

        } else {

            // Note branch. The layout is inflated without a parent and added by hand so that it
            // can later be removed from containerRL. The field view keeps it for
            // removeContainerRL.
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View nestedView = inflater.inflate(R.layout.numerical_analysis_step_5_note_parallel_fragment, null, false);

            containerRL.addView(nestedView);
            view = nestedView;

            content.scrollTo(0, 0);

            TextView topTitleTV = (TextView) nestedView.findViewById(R.id.topTitle);
            // Uses the count before any change made in this method. A count of 0 gives sample 1.
            topTitleTV.setText(getString(R.string.step5_parallel_note, numericalAnalysisRootFragment.getAnalyzedSamples() + 1));

            Button nextButton = (Button) nestedView.findViewById(R.id.nextButton);

            SmartLog.d(TAG, "YEAHYEAH: 1 in displayPutCuvetteInOvenNote numericalAnalysisRootFragment.getAnalyzedSamples() = " + numericalAnalysisRootFragment.getAnalyzedSamples());

            // The note has its own numberSticker1 id, distinct from the field of the same name on
            // the main layout. Only the note's copy is set here.
            ImageView numberSticker11 = (ImageView) nestedView.findViewById(R.id.numberSticker1);

            switch (numericalAnalysisRootFragment.getAnalyzedSamples() + 1) {
                case 1:
                    Drawable scaledImage1 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_1);
                    numberSticker11.setImageDrawable(scaledImage1);
                    break;
                case 2:
                    scaledImage1 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_2);
                    numberSticker11.setImageDrawable(scaledImage1);
                    break;
                case 3:
                    scaledImage1 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_3);
                    numberSticker11.setImageDrawable(scaledImage1);
                    break;
                case 4:
                    scaledImage1 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_4);
                    numberSticker11.setImageDrawable(scaledImage1);
                    break;
                case 5:
                    scaledImage1 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_5);
                    numberSticker11.setImageDrawable(scaledImage1);
                    break;
                case 6:
                    scaledImage1 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_6);
                    numberSticker11.setImageDrawable(scaledImage1);
                    break;
                case 7:
                    scaledImage1 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_7);
                    numberSticker11.setImageDrawable(scaledImage1);
                    break;
                case 8:
                    scaledImage1 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_8);
                    numberSticker11.setImageDrawable(scaledImage1);
                    break;
                case 9:
                    scaledImage1 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_9);
                    numberSticker11.setImageDrawable(scaledImage1);
                    break;
                case 10:
                    scaledImage1 = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_10);
                    numberSticker11.setImageDrawable(scaledImage1);
                    break;
            }

            // A touch listener is used so the press highlight can be drawn by hand. Returning true
            // consumes every event, so the button's own click handling never runs and the gesture
            // detector alone decides when a tap counts.
            nextButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            // This local view shadows the note field of the same name. The field
                            // is not touched here.
                            Button view = (Button) v;
                            view.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            Button view = (Button) v;
                            view.getBackground().clearColorFilter();
                            view.invalidate();
                            break;
                        }
                    }

                    // Same advance as the direct branch above, followed by removing the note. A
                    // press that the detector does not confirm as a single tap only changes the
                    // highlight.
                    if (gestureDetector.onTouchEvent(event)) {

                        // Mark the current oven slot
                        ((ExecutorActivity) getActivity()).highlightOvenSlot(numericalAnalysisRootFragment.getAnalyzedSamples(), "A1");
                        ((ExecutorActivity) getActivity()).animateSlot(numericalAnalysisRootFragment.getAnalyzedSamples());

                        // Hand the reading over to the root fragment
                        numericalAnalysisRootFragment.receivedReadValues(readValues);

                        // When samples remain, prepare the next slot of the oven
                        if (numericalAnalysisRootFragment.getAnalyzedSamples() < numericalAnalysisRootFragment.getSamplesNumber()) {

                            SmartLog.d(TAG, "YEAHYEAH: displayPutCuvetteInOvenNote writing A1 in slot " + (numericalAnalysisRootFragment.getAnalyzedSamples() - 1) + " and only coloring slot " + numericalAnalysisRootFragment.getAnalyzedSamples());
                            SmartLog.d(TAG, "YEAHYEAH: in displayPutCuvetteInOvenNote numericalAnalysisRootFragment.getAnalyzedSamples() = " + numericalAnalysisRootFragment.getAnalyzedSamples());

                            // Update the count for the next sample analysis
                            numericalAnalysisRootFragment.specifySamplesNumber();

                            ((ExecutorActivity) getActivity()).highlightOvenSlot(numericalAnalysisRootFragment.getAnalyzedSamples(), "");
                            ((ExecutorActivity) getActivity()).animateSlot(numericalAnalysisRootFragment.getAnalyzedSamples());

                            // Write the title according to the current sample to be analyzed
                            if (!"".equals(numericalAnalysisRootFragment.getStep2Title())) {
                                titleTV.setText(getString(R.string.instruction_3_parallel, numericalAnalysisRootFragment.getAnalyzedSamples() + 1));
                            } else {
                                titleTV.setText(getString(R.string.instruction_2_no_reagents));
                            }

                            switch (numericalAnalysisRootFragment.getAnalyzedSamples() + 1) {
                                case 1:
                                    Drawable scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_1);
                                    numberSticker1.setImageDrawable(scaledImage);
                                    break;
                                case 2:
                                    scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_2);
                                    numberSticker1.setImageDrawable(scaledImage);
                                    break;
                                case 3:
                                    scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_3);
                                    numberSticker1.setImageDrawable(scaledImage);
                                    break;
                                case 4:
                                    scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_4);
                                    numberSticker1.setImageDrawable(scaledImage);
                                    break;
                                case 5:
                                    scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_5);
                                    numberSticker1.setImageDrawable(scaledImage);
                                    break;
                                case 6:
                                    scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_6);
                                    numberSticker1.setImageDrawable(scaledImage);
                                    break;
                                case 7:
                                    scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_7);
                                    numberSticker1.setImageDrawable(scaledImage);
                                    break;
                                case 8:
                                    scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_8);
                                    numberSticker1.setImageDrawable(scaledImage);
                                    break;
                                case 9:
                                    scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_9);
                                    numberSticker1.setImageDrawable(scaledImage);
                                    break;
                                case 10:
                                    scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_10);
                                    numberSticker1.setImageDrawable(scaledImage);
                                    break;
                            }
                        }

                        // Re-enable the read button
                        readButton.setEnabled(true);

                        // Removing the note and clearing the field keeps a later removeContainerRL
                        // call from advancing a second time for the same note.
                        containerRL.removeView(nestedView);
                        view = null;


                    }

                    return true;
                }
            });


        }
    }

    /**
     * Builds the main screen and the dialogs it reuses, sets the sticker and title for the current
     * sample, and wires the read button. numericalAnalysisRootFragment must already be set,
     * because its counters are read here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.numerical_analysis_step_5_fragment_parallel, container, false);

        SmartLog.d(TAG, "I am " + TAG);

        // Detects single taps on the next button of the note
        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());

        content = (ScrollView) rootView.findViewById(R.id.content);

        // Warning shown when no cuvette is inside
        wrongCuvetteAlert = new Dialog(getActivity());
        wrongCuvetteAlert.setContentView(R.layout.wrong_cuvette_presence);
        // With cancel disabled, only its OK button closes it, and that button also starts the
        // read.
        wrongCuvetteAlert.setCancelable(false);

        TextView textAlertDialog = (TextView) wrongCuvetteAlert.findViewById(R.id.wrong_cuvette_presence_text);
        textAlertDialog.setText(R.string.warning_no_cuvette_inside);

        // Dialog shown on board errors
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Created once and reused by the receiver. Its OK button only closes the dialog and
        // changes no state.
        builder.setMessage(R.string.board_error)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Do nothing
                    }
                });
        alert1 = builder.create();

        progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(getString(R.string.please_wait_analysis));
        progressDialog.setIndeterminate(true);
        // The user cannot dismiss it. It stays until the receiver sees the read finish or fail
        // without a retry.
        progressDialog.setCancelable(false);

        containerRL = (RelativeLayout) rootView.findViewById(R.id.containerRL);

        numberSticker1 = (ImageView) rootView.findViewById(R.id.numberSticker1);

        // Initial sticker for the current count; a count of 0 selects parallel_sticker_full_1.
        switch (numericalAnalysisRootFragment.getAnalyzedSamples() + 1) {
            case 1:
                Drawable scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_1);
                numberSticker1.setImageDrawable(scaledImage);
                break;
            case 2:
                scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_2);
                numberSticker1.setImageDrawable(scaledImage);
                break;
            case 3:
                scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_3);
                numberSticker1.setImageDrawable(scaledImage);
                break;
            case 4:
                scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_4);
                numberSticker1.setImageDrawable(scaledImage);
                break;
            case 5:
                scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_5);
                numberSticker1.setImageDrawable(scaledImage);
                break;
            case 6:
                scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_6);
                numberSticker1.setImageDrawable(scaledImage);
                break;
            case 7:
                scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_7);
                numberSticker1.setImageDrawable(scaledImage);
                break;
            case 8:
                scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_8);
                numberSticker1.setImageDrawable(scaledImage);
                break;
            case 9:
                scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_9);
                numberSticker1.setImageDrawable(scaledImage);
                break;
            case 10:
                scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_10);
                numberSticker1.setImageDrawable(scaledImage);
                break;
        }
        titleTV = (TextView) rootView.findViewById(R.id.titleTV);
        // Same title rule as the advance paths, applied to the count as it stands when the view is
        // created.
        if (!"".equals(numericalAnalysisRootFragment.getStep2Title())) {
            titleTV.setText(getString(R.string.instruction_3_parallel, numericalAnalysisRootFragment.getAnalyzedSamples() + 1));
        } else {
            titleTV.setText(getString(R.string.instruction_2_no_reagents));
        }

        readButton = (Button) rootView.findViewById(R.id.readButton);
        // Starts a read. The button is disabled first, so further taps cannot send overlapping
        // commands while the board works.
        readButton.setOnClickListener(v -> {

            readButton.setEnabled(false);

            // On IS_SMART_V3 boards with no cuvette detected, the read waits behind the warning
            // dialog and runs from its OK button. Other boards, or a detected cuvette, go straight
            // to the request.
            if (ConstantsAndUtils.IS_SMART_V3 && !ConstantsAndUtils.CUVETTE_IS_PRESENT) {

                // Get reference to the OK button of the alertDialog
                Button okButton = (Button) wrongCuvetteAlert.findViewById(R.id.okButton);
                // Set again on each tap, replacing the previous listener, so OK always carries out
                // the read that triggered the warning.
                okButton.setOnClickListener(v1 -> {

                    wrongCuvetteAlert.dismiss();

                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }

                    // Direct path: send one spectrum command. LED path, for ethanol kits or when
                    // TURN_ONLY_SPECIFICS_LEDS_ON is set: set the LED values, then send
                    // led_management_on for each LED. The receiver requests the spectrum after an
                    // acknowledgment.
                    if (!ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON && !((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM) && !((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) {

                        NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);

                    } else {

                        // Reset before each LED round, so its acknowledgment schedules a spectrum
                        // instead of finishing the read.
                        getSpectrum = true;

                        ConstantsAndUtils.setLedValuesBasedOnParameterToBeAnalyzed(getActivity());

                        // One command per LED index, with the index as a string in parameter_id.
                        // With LEDS_NUMBER at 3, the ids "0", "1" and "2" are sent.
                        for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("parameter_id", "" + i);
                            NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", params, null, classId);
                        }

                    }
                });

                wrongCuvetteAlert.show();

            } else {

                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }

                // Identical to the request in the warning's OK listener above. A change to either
                // request has to be made in both.
                if (!ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON && !((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM) && !((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) {

                    NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);

                } else {

                    getSpectrum = true;

                    ConstantsAndUtils.setLedValuesBasedOnParameterToBeAnalyzed(getActivity());

                    for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("parameter_id", "" + i);
                        NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", params, null, classId);
                    }

                }
            }
        });

        return rootView;
    }

    /**
     * Registers the receiver if needed, then broadcasts NOTIFY_LAST_ANSWER_TO_COMMAND tagged with
     * classId. The broadcast is sent only on this path, so becoming visible through
     * setUserVisibleHint alone never sends it.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!broadcastReceiverIsregistered) {

            SmartLog.d(TAG, "SOCKET - REGISTERING IN onResume()");
            // A LocalBroadcastManager receiver gets only broadcasts sent through the same manager
            // within this process.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker, new IntentFilter("MESSAGE_DELIVERED"));
            broadcastReceiverIsregistered = true;

            SmartLog.d(TAG, "SOCKET - sending NOTIFY_LAST_ANSWER_TO_COMMAND intent");
            // Sent after registering, so any MESSAGE_DELIVERED broadcast it prompts finds the
            // receiver in place.
            Intent intent = new Intent("NOTIFY_LAST_ANSWER_TO_COMMAND");
            intent.putExtra("LAST_ANSWER_TO_COMMAND_RECEIVED_REQUESTOR", classId);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

        }
    }

    @Override
    public void onStop() {

        // Unregisters before super.onStop() and clears the flag, so the next onResume registers
        // again.
        if (broadcastReceiverIsregistered) {
            SmartLog.d(TAG, "SOCKET - UNREGISTERING IN onStop()");
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
            broadcastReceiverIsregistered = false;
        }

        super.onStop();
    }

    /**
     * Closes the note from outside when one is shown, running the same slot marking and
     * next-sample advance as its next button. Unlike that button, it does not call
     * receivedReadValues. Any exception is caught and printed rather than passed to the caller.
     */
    public void removeContainerRL() {
        try {
            // Does nothing when no note is showing, which is already the case once the next button
            // has removed it.
            if (containerRL != null & view != null) {

                // Mark the current oven slot
                ((ExecutorActivity) getActivity()).highlightOvenSlot(numericalAnalysisRootFragment.getAnalyzedSamples(), "A1");
                ((ExecutorActivity) getActivity()).animateSlot(numericalAnalysisRootFragment.getAnalyzedSamples());

                // When samples remain, prepare the next slot of the oven
                if (numericalAnalysisRootFragment.getAnalyzedSamples() < numericalAnalysisRootFragment.getSamplesNumber()) {

                    SmartLog.d(TAG, "YEAHYEAH: displayPutCuvetteInOvenNote writing A1 in slot " + (numericalAnalysisRootFragment.getAnalyzedSamples() - 1) + " and only coloring slot " + numericalAnalysisRootFragment.getAnalyzedSamples());
                    SmartLog.d(TAG, "YEAHYEAH: in displayPutCuvetteInOvenNote numericalAnalysisRootFragment.getAnalyzedSamples() = " + numericalAnalysisRootFragment.getAnalyzedSamples());

                    // Update the count for the next sample analysis
                    numericalAnalysisRootFragment.specifySamplesNumber();

                    ((ExecutorActivity) getActivity()).highlightOvenSlot(numericalAnalysisRootFragment.getAnalyzedSamples(), "");
                    ((ExecutorActivity) getActivity()).animateSlot(numericalAnalysisRootFragment.getAnalyzedSamples());

                    // Write the title according to the current sample to be analyzed
                    if (!"".equals(numericalAnalysisRootFragment.getStep2Title())) {
                        titleTV.setText(getString(R.string.instruction_3_parallel, numericalAnalysisRootFragment.getAnalyzedSamples() + 1));
                    } else {
                        titleTV.setText(getString(R.string.instruction_2_no_reagents));
                    }

                    switch (numericalAnalysisRootFragment.getAnalyzedSamples() + 1) {
                        case 1:
                            Drawable scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_1);
                            numberSticker1.setImageDrawable(scaledImage);
                            break;
                        case 2:
                            scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_2);
                            numberSticker1.setImageDrawable(scaledImage);
                            break;
                        case 3:
                            scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_3);
                            numberSticker1.setImageDrawable(scaledImage);
                            break;
                        case 4:
                            scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_4);
                            numberSticker1.setImageDrawable(scaledImage);
                            break;
                        case 5:
                            scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_5);
                            numberSticker1.setImageDrawable(scaledImage);
                            break;
                        case 6:
                            scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_6);
                            numberSticker1.setImageDrawable(scaledImage);
                            break;
                        case 7:
                            scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_7);
                            numberSticker1.setImageDrawable(scaledImage);
                            break;
                        case 8:
                            scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_8);
                            numberSticker1.setImageDrawable(scaledImage);
                            break;
                        case 9:
                            scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_9);
                            numberSticker1.setImageDrawable(scaledImage);
                            break;
                        case 10:
                            scaledImage = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_10);
                            numberSticker1.setImageDrawable(scaledImage);
                            break;
                    }
                }

                // Re-enable the read button
                readButton.setEnabled(true);

                // Removing the note and clearing view makes a second call a no-op.
                containerRL.removeView(view);
                view = null;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On a visible hint, while attached, it relabels the executor, updates the sample count,
     * highlights the slot for the new count and registers the receiver. On a hidden hint, it
     * unregisters the receiver.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        SmartLog.d(TAG, "In step5FragmentParallel setUserVisibleHint");

        if (isVisibleToUser) {
            // getString and getActivity need the fragment attached. Before that, the hint does
            // nothing and onResume registers the receiver.
            if (isAdded()) {
                ((ExecutorActivity) getActivity()).replaceTextInLastLeftExecutorLabel(getString(R.string.step_3_7));

                // Update the count for the next sample analysis
                numericalAnalysisRootFragment.specifySamplesNumber();

                SmartLog.d(TAG, "YEAHYEAH: only coloring slot " + numericalAnalysisRootFragment.getAnalyzedSamples());

                ((ExecutorActivity) getActivity()).highlightOvenSlot(numericalAnalysisRootFragment.getAnalyzedSamples(), "");
                ((ExecutorActivity) getActivity()).animateSlot(numericalAnalysisRootFragment.getAnalyzedSamples());
            }

            if (!broadcastReceiverIsregistered && isAdded()) {

                SmartLog.d(TAG, "SOCKET - REGISTERING IN setUserVisibleHint()");
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker, new IntentFilter("MESSAGE_DELIVERED"));
                broadcastReceiverIsregistered = true;
            }
        } else {
            // Once hidden, the page stops receiving replies, so a reply that arrives while hidden
            // is never handled by this fragment.
            if (broadcastReceiverIsregistered) {

                SmartLog.d(TAG, "SOCKET - mMessageSentToBroker: UNREGISTERING IN setUserVisibleHint()");
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
                broadcastReceiverIsregistered = false;
            }
        }
    }

    /**
     * The only place numericalAnalysisRootFragment is assigned. The annotation suppresses the lint
     * check against fragments with non-default constructors.
     */
    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep5FragmentParallel(NumericalAnalysisRootFragment numericalAnalysisRootFragment) {
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }

    /**
     * Handler for received Intents of Action "MESSAGE_DELIVERED".
     */
    private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {
        // Dispatches each MESSAGE_DELIVERED broadcast by its MESSAGE_TYPE_DELIVERED value:
        // spectrum replies, LED acknowledgments, board errors and communication errors. Only
        // messages whose requestor extra equals classId, ignoring case, are acted on; any other
        // message is logged and ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            String message_type = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

            SmartLog.d(TAG, "---- RECEIVED MESSAGE : " + message_type);

            // Spectrum reply for this requestor. In direct mode the read finishes here. In LED
            // mode the LEDs are sent again and the read finishes on their acknowledgment.
            if (message_type.equalsIgnoreCase("spectrum") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {

                // Reset the last answer received
                Intent nestedIntent = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                LocalBroadcastManager.getInstance(context).sendBroadcast(nestedIntent);

                // The read is done; keep the values
                readValues = intent.getStringExtra("READ_VALUES");

                // LED values are reset after every spectrum, in both modes.
                ConstantsAndUtils.resetLedValues(getActivity());

                // The read button's mode test, inverted: ethanol kits or
                // TURN_ONLY_SPECIFICS_LEDS_ON. Once getSpectrum has been cleared, the
                // acknowledgment of these commands takes the finishing branch below.
                if (ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON || ((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM) || ((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) {

                    for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("parameter_id", "" + i);
                        NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", params, null, classId);
                    }

                } else {

                    // Direct mode finishes as soon as the spectrum arrives.
                    displayPutCuvetteInOvenNote();

                    // Close the spinner
                    try {
                        // A failure while dismissing is logged rather than rethrown, so the
                        // receiver still returns normally.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                    }

                }

            } else if (message_type.equalsIgnoreCase("led_management_on") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {

                // True means an LED round was just started by a read, so the spectrum request is
                // scheduled after WAITING_TIME_AFTER_LEDS_HAVE_BEEN_MANAGED_TO_GET_A_SPECTRUM.
                // False means the spectrum has already been requested, so the acknowledgment
                // finishes the read.
                if (getSpectrum) {

                    Runnable sendSpectrumRunnable = new Runnable() {

                        public void run() {

                            NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);

                            // Cleared only after the command is sent, so acknowledgments that
                            // arrive afterwards finish the read instead of scheduling another
                            // spectrum.
                            getSpectrum = false;
                        }
                    };

                    SmartLog.d(TAG, "TESTING LED MANAGEMENT: waiting " + ConstantsAndUtils.WAITING_TIME_AFTER_LEDS_HAVE_BEEN_MANAGED_TO_GET_A_SPECTRUM + " ms before requesting the spectrum...");

                    // The delay is in milliseconds, as postDelayed expects.
                    handler.postDelayed(sendSpectrumRunnable, ConstantsAndUtils.WAITING_TIME_AFTER_LEDS_HAVE_BEEN_MANAGED_TO_GET_A_SPECTRUM);
                } else {
                    // LED-mode finish, with the same close-out as the direct spectrum branch.
                    displayPutCuvetteInOvenNote();

                    // Close the spinner
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                    }

                }

            } else {

                // Handling board communication errors.
                if (message_type.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {

                    // Incoming error message relative to the command.
                    String errorCommandId = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");

                    // Board errors are acted on only for this requestor. A failed spectrum is sent
                    // again on every such error. Any other failed command ends the read with the
                    // board-error dialog.
                    if (intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {

                        if (errorCommandId.equalsIgnoreCase("spectrum")) {

                            // The board could not get the spectrum: send the same command again
                            SmartLog.e(TAG, "The board could not get a spectrum. Sending the message again.");
                            NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);

                        } else {

                            // Close the spinner
                            try {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            } catch (Exception e) {
                                SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                            }

                            // Shown only if not already on screen, so repeated errors do not stack
                            // dialogs.
                            if (alert1 != null && !alert1.isShowing()) {
                                alert1.show();
                            }

                        }

                    }
                } else if (message_type.equalsIgnoreCase("COMMUNICATION_ERROR") && intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {

                    // Dealing with possible socket communication errors
                    String errorCommandId = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");

                    // The board could not turn the LEDs on or get the spectrum: send the same command again
                    if (errorCommandId.equalsIgnoreCase("led_management_on")) {

                        // LED failure: the whole round is sent again, one command per LED index,
                        // because the error names only the command and no index.
                        SmartLog.e(TAG, "The board could not turn the LEDs on. Sending the message again.");

                        for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("parameter_id", "" + i);
                            NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", params, null, classId);
                        }

                    } else if (errorCommandId.equalsIgnoreCase("spectrum")) {

                        SmartLog.e(TAG, "The board could not turn the LEDs on. Sending the message again.");
                        // Spectrum failure: resent unchanged. getSpectrum is not touched, so the
                        // LED-mode bookkeeping continues as before.
                        NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);

                    } else {
                        // Close the spinner
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                        }

                        // The static flag in ConstantsAndUtils allows one communication-error
                        // dialog while it is set. The OK button below clears it.
                        if (!ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed) {

                            ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = true;

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(R.string.communication_error).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = false;
                                }
                            });
                            // Create and show the AlertDialog.
                            builder.create().show();
                        }

                    }
                }
            }

        }
    };
}
