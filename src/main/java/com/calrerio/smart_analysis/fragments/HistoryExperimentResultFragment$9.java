/*
 * Touch listener for a dialog button that tints the button while it is pressed and closes the
 * dialog once the fragment's gestureDetector accepts the gesture, with no further action.
 */
package com.calrerio.smart_analysis.fragments;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.calrerio.smart_analysis.utils.ConstantsAndUtils;

class HistoryExperimentResultFragment$9 implements View.OnTouchListener {
    final HistoryExperimentResultFragment this$0;
    final Dialog val$dialog;

    HistoryExperimentResultFragment$9(HistoryExperimentResultFragment fragment, Dialog dialog) {
        this.this$0 = fragment;
        this.val$dialog = dialog;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Tint the button while it is pressed
        switch (event.getAction()) {
            // Action 0 is ACTION_DOWN: apply the highlight filter and redraw so the tint appears
            // at once.
            case 0:
                ((Button)view).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                view.invalidate();
                break;
            // Actions 1 (ACTION_UP) and 3 (ACTION_CANCEL) both clear the tint, so a cancelled
            // touch does not leave the button highlighted.
            case 1:
            case 3:
                ((Button)view).getBackground().clearColorFilter();
                view.invalidate();
        }

        // Every event is passed to the detector, and the dialog closes only when the detector
        // reports a handled gesture.
        if (this.this$0.gestureDetector.onTouchEvent(event)) {
            this.val$dialog.dismiss();
        }

        // Returning true consumes all events, so the button's own click listener is never
        // triggered.
        return true;
    }
}
