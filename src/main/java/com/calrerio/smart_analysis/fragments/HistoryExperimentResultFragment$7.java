/*
 * Touch listener for a dialog button that tints the button while it is pressed. Once the
 * fragment's gestureDetector accepts the gesture, it closes the dialog and opens the file at the
 * fragment's notes path as a PDF through an app chooser. It reads gestureDetector, notes and
 * context from the enclosing fragment, so these must be set before the dialog is shown.
 */
package com.calrerio.smart_analysis.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;

import java.io.File;
import java.util.Iterator;

class HistoryExperimentResultFragment$7 implements View.OnTouchListener {
    final HistoryExperimentResultFragment this$0;
    final Dialog val$dialog;

    HistoryExperimentResultFragment$7(HistoryExperimentResultFragment fragment, Dialog dialog) {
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

        // Every event, including down and move, is passed to the detector, and the PDF opens only
        // when the detector reports a handled gesture.
        if (this.this$0.gestureDetector.onTouchEvent(event)) {
            this.val$dialog.dismiss();
            File file = new File(this.this$0.notes);
            // If the path lies outside what the provider with this authority exposes,
            // getUriForFile throws, and nothing here catches it.
            Uri uri = FileProvider.getUriForFile(this.this$0.context, "com.calrerio.smart_analysis.provider", file);
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(uri, "application/pdf");
            // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, so the chosen viewer can read the content
            // URI.
            intent.addFlags(1);
            intent = Intent.createChooser(intent, this.this$0.getString(R.string.view_pdf));
            if (ConstantsAndUtils.checkIsROrNewer()) {
                // 65536 is MATCH_DEFAULT_ONLY, and each matching package is granted mode 3, read
                // and write, on the URI.
                Iterator iterator = this.this$0.context.getPackageManager().queryIntentActivities(intent, 65536).iterator();

                while(iterator.hasNext()) {
                    ResolveInfo info = (ResolveInfo)iterator.next();
                    String packageName = info.activityInfo.packageName;
                    this.this$0.context.grantUriPermission(packageName, uri, 3);
                }
            }

            try {
                // If the chooser cannot start, a short toast is shown instead of a crash.
                this.this$0.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this.this$0.getActivity(), R.string.pdf_open_fail, 0).show();
            }
        }

        // Returning true consumes every event, so the button's own click handling never receives
        // them.
        return true;
    }
}
