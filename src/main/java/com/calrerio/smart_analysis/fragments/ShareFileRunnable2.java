/*
 * Sends a single file by email through a chooser, with the address taken from emailField and the
 * subject from exported_files_title. A FileProvider content URI stands for the file in
 * EXTRA_STREAM. On devices where checkIsROrNewer is true, every package returned by a default-only
 * query for the chooser intent gets read and write permission on that URI. A failure to launch
 * shows the csv_open_fail toast.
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

class ShareFileRunnable2 implements Runnable {
    final HistoryExperimentResultFragment fragment;
    final EditText emailField;
    final File file;

    ShareFileRunnable2(HistoryExperimentResultFragment fragment, EditText emailField, File file) {
        this.fragment = fragment;
        this.emailField = emailField;
        this.file = file;
    }

    @Override
    public void run() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        // Exactly one address is passed, the field text as typed, and it may be empty.
        emailIntent.putExtra(Intent.EXTRA_EMAIL,
                new String[]{emailField.getText().toString()});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                fragment.getString(R.string.exported_files_title));
        // getUriForFile throws IllegalArgumentException when the file lies outside the provider's
        // configured paths or the authority does not match a declared provider; that exception is
        // not caught here.
        Uri fileUri = FileProvider.getUriForFile(
                fragment.context,
                "com.calrerio.smart_analysis.provider",
                file);
        emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        Intent choiceIntent = Intent.createChooser(emailIntent,
                fragment.getString(R.string.pick_email_provider));

        if (ConstantsAndUtils.checkIsROrNewer()) {
            PackageManager resMgr = fragment.context.getPackageManager();
            // The query returns only activities that accept the default category, the same ones a
            // later startActivity could launch.
            List resInfo = resMgr.queryIntentActivities(choiceIntent, PackageManager.MATCH_DEFAULT_ONLY);
            Iterator infoIt = resInfo.iterator();
            while (infoIt.hasNext()) {
                ResolveInfo resInfo2 = (ResolveInfo)infoIt.next();
                String packageName = resInfo2.activityInfo.packageName;
                // Each resolved package receives read and write access on the URI in a single
                // call.
                fragment.context.grantUriPermission(packageName, fileUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        try {
            // An exception from launching, such as a missing handler, is caught and shown as a
            // short toast instead of propagating.
            fragment.startActivity(choiceIntent);
        } catch (Exception e) {
            Toast.makeText(fragment.getActivity(), R.string.csv_open_fail,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
