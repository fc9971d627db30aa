/*
 * Switches the account screen into its offline state: the offline notice and the
 * licenses-not-retrieved text are shown, while both license tables and the cloud expiration,
 * backup and delete-all-data views are hidden. It reaches every view through the parent
 * RefreshAccountRunnable's fragment, then closes the wait dialog and shows a long offline toast.
 */
package com.calrerio.smart_analysis.fragments;

import android.view.View;
import android.widget.Toast;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.SmartLog;

class OfflineUiRunnable implements Runnable {
    private final RefreshAccountRunnable parent;
    OfflineUiRunnable(RefreshAccountRunnable parent) {
        this.parent = parent;
    }
    @Override
    public void run() {
        parent.accountFragment.offlineContainer.setVisibility(View.VISIBLE);
        parent.accountFragment.licensesTable.setVisibility(View.GONE);
        parent.accountFragment.missingLicensesTable.setVisibility(View.GONE);
        parent.accountFragment.cloudExpirationLayout.setVisibility(View.GONE);
        parent.accountFragment.backupEnabledLayout.setVisibility(View.GONE);
        parent.accountFragment.requestDeleteAllData.setVisibility(View.GONE);
        parent.accountFragment.licensesNotRetrievedTextView.setVisibility(View.VISIBLE);

        // Logs the stored gold flag; a missing preference reads as false.
        SmartLog.d(AccountFragment.class.getSimpleName(), "TEST_IS_GOLD offline and in Shared Pref is Gold = "+
                parent.accountFragment.preferences.getBoolean(parent.accountFragment.getString(R.string.is_gold_enabled_shared_pref), false));
        
        // Only a showing dialog is dismissed, and any failure from dismiss is printed and
        // swallowed so the toast below is still shown.
        if(parent.accountFragment.waitDialog.isShowing()) {
            try {
                parent.accountFragment.waitDialog.dismiss();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        Toast.makeText(parent.accountFragment.getActivity(),
                R.string.device_not_online, Toast.LENGTH_LONG).show();
    }
}
