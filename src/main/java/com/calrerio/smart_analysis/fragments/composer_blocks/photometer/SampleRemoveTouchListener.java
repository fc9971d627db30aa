/*
 * Handles touches on a sample's remove button: it tints the button while pressed and, when the
 * parent fragment's gesture detector accepts the event, asks for confirmation before clearing that
 * sample's id. On confirmation it removes the id from the fragment's samplesIds map, clears it in
 * ExecutorActivity, saves the fragment state and refreshes the sample list. When the new color
 * analysis flag is on, it also blanks the stored delta E reference id, then hides the keyboard and
 * closes the enclosing dialog.
 */
package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.RefForDeltaE;
import com.calrerio.smart_analysis.utils.SmartLog;

/**
 * Class to handle listener of the remove sample id button
 */
class SampleRemoveTouchListener implements View.OnTouchListener {

    /**
     * Parent fragment whose samplesIds map, gesture detector, data source and list fragment are
     * read and changed here.
     */
    final ReadSampleRootFragment fragment;
    final String sampleName;
    final Button removeButton;
    /**
     * The enclosing dialog that holds the button; it is the one dismissed after a confirmed
     * removal, not the confirmation dialog built in onTouch.
     */
    final Dialog alertDialog;

    SampleRemoveTouchListener(ReadSampleRootFragment fragment, String sampleName,
                              Button removeButton,  Dialog alertDialog) {
        this.fragment = fragment;
        this.sampleName = sampleName;
        this.removeButton = removeButton;
        this.alertDialog = alertDialog;
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        // The cast assumes the listener is attached only to Button views; any other view type
        // throws ClassCastException.
        Button view = (Button) v;
        int action = motionEvent.getAction();

        // The highlight filter is applied on ACTION_DOWN and cleared on both ACTION_UP and
        // ACTION_CANCEL, so a cancelled gesture does not leave the button tinted.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                view.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER,
                        PorterDuff.Mode.SRC_ATOP);
                v.invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.getBackground().clearColorFilter();
                view.invalidate();
                break;
        }

        // Every event is also fed to the fragment's gesture detector; the remove flow runs only
        // for events it reports as handled.
        if (fragment.gestureDetector.onTouchEvent(motionEvent)) {

            // A missing or empty id leaves nothing to remove, so only a short toast is shown.
            if (fragment.samplesIds.get(sampleName) == null ||
                    "".equals(fragment.samplesIds.get(sampleName))) {
                Toast.makeText(fragment.getActivity(), fragment.getResources().
                                getString(R.string.no_sample_id),
                        Toast.LENGTH_SHORT).show();
            } else {

                new AlertDialog.Builder(fragment.getActivity())
                        .setTitle(fragment.getActivity().getResources().
                                getString(R.string.analysis_back_title))
                        .setMessage(fragment.getActivity().getResources().
                                getString(R.string.delete_sample_id))

                        .setPositiveButton(fragment.getActivity().getResources().
                                        getString(R.string.dialog_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {


                                        // The id is dropped from the map and from the activity
                                        // first, so saveState and the list refresh both see the
                                        // cleared value.
                                        fragment.samplesIds.remove(sampleName);
                                        ((ExecutorActivity) fragment.getActivity()).
                                                updateColorSampleId(sampleName, "");
                                        fragment.saveState();
                                        fragment.readSampleSampleListFragment.updateDataSetAfterSampleIdSet();

                                        if (ConstantsAndUtils.NEW_COLOR_ANALYSIS) {
                                            // Only the experiment record id and the sample name
                                            // matter here; the other fields are blank or -1
                                            // because the object serves as a lookup key.
                                            RefForDeltaE refForDeltaE = new RefForDeltaE(-1, ConstantsAndUtils.experimentResultRecordIdInDatabase, "",
                                                    "", sampleName, "", "", "",
                                                    "", "", -1, -1, -1, -1, -1, "", "");

                                            int sampleIdInDb =
                                                    fragment.mDataSource.checkIfSampleHasAlreadyBeenSetAsDeltaERefAndGetItsId(refForDeltaE);

                                            // A returned id of 0 is taken to mean no matching
                                            // delta E reference row, which is logged instead of
                                            // updated.
                                            if (sampleIdInDb != 0) {
                                                refForDeltaE.setSampleIdInDb(sampleIdInDb);
                                                fragment.mDataSource.updateDeltaERefIdProvidedByUserInDb(refForDeltaE, "");
                                            } else {
                                                SmartLog.e("ReadSampleRootFragment",
                                                        "Id of sample in DeltaE ref table is not available");
                                            }
                                        }

                                        // Hide the soft keyboard
                                        ((ExecutorActivity) fragment.getActivity()).
                                                hideSoftKeyboard(removeButton);

                                        // The isShowing check and try block keep an already closed
                                        // dialog, or one whose window is gone, from crashing the
                                        // click handler.
                                        if (alertDialog.isShowing()) {
                                            try {
                                                alertDialog.dismiss();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                SmartLog.e("ReadSampleRootFragment",
                                                        "Error showing Dialog");
                                            }
                                        }
                                    }
                                })
                        .setNegativeButton(fragment.getActivity().getResources().
                                getString(R.string.dialog_cancel), null)
                        .create().show();

            }
        }

        // Returning true consumes every touch, including ones the gesture detector ignored, so no
        // other touch handling on the button runs.
        return true;

    }
}
