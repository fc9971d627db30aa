/*
 * Shares one file by email through a chooser, taking the recipient from emailField and the subject
 * from a string resource. The file is attached as a content URI made by FileProvider. When
 * checkIsROrNewer returns true, read and write access on that URI is granted to each package that
 * the chooser intent resolves to. If the chooser cannot start, a toast is shown instead of the
 * exception propagating.
 */
package com.calrerio.smart_analysis.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;

class ShareFileRunnable implements Runnable {
    final HistoryExperimentResultFragment fragment;
    final EditText emailField;
    final File file;

    ShareFileRunnable(HistoryExperimentResultFragment fragment, EditText emailField, File file) {
        this.fragment = fragment;
        this.emailField = emailField;
        this.file = file;
    }

    @Override
    public void run() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        // The recipient array always has exactly one entry, the raw field text, even when the
        // field is empty.
        emailIntent.putExtra(Intent.EXTRA_EMAIL,
                new String[]{emailField.getText().toString()});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                fragment.getString(R.string.exported_files_title));
        // The authority must match a provider declared by the app, and the file must sit under one
        // of that provider's configured paths; otherwise getUriForFile throws
        // IllegalArgumentException, and that call is outside the try below.
        Uri fileUri = FileProvider.getUriForFile(
                fragment.context,
                "com.calrerio.smart_analysis.provider",
                file);
        emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        Intent choiceIntent = Intent.createChooser(emailIntent,
                fragment.getString(R.string.pick_email_provider));

        if (ConstantsAndUtils.checkIsROrNewer()) {
            PackageManager resMgr = fragment.context.getPackageManager();
            // MATCH_DEFAULT_ONLY limits the result to activities that accept the default category,
            // which are the ones startActivity can launch for this intent.
            List resInfo = resMgr.queryIntentActivities(choiceIntent, PackageManager.MATCH_DEFAULT_ONLY);
            Iterator infoIt = resInfo.iterator();
            while (infoIt.hasNext()) {
                ResolveInfo resInfo2 = (ResolveInfo)infoIt.next();
                String packageName = resInfo2.activityInfo.packageName;
                // Both grant flags are combined in one call per package; packages missing from the
                // query receive no grant.
                fragment.context.grantUriPermission(packageName, fileUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        try {
            // Any exception here, for example when no activity can handle the intent, becomes a
            // short toast.
            fragment.startActivity(choiceIntent);
        } catch (Exception e) {
            Toast.makeText(fragment.getActivity(), R.string.csv_open_fail,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
