package com.calrerio.smart_analysis.activities;

import android.content.DialogInterface;
import android.widget.Toast;

import com.calrerio.smart_analysis.R;

/**
 * Logout confirm on click listener that is used when the user confirms that wants to logout
 * from the application. It logs out the current user.
 */
class LogoutConfirmListener implements DialogInterface.OnClickListener {

    final HomeActivity homeActivity;

    LogoutConfirmListener(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Log out the user
        homeActivity.logout();

        Toast.makeText(homeActivity.getApplicationContext(),
                R.string.correct_logout,
                Toast.LENGTH_SHORT).show();

        // Permissions and setup are run again after logout so the screen matches the logged-out
        // state.
        homeActivity.checkPermissionsAndSetUpSession();
        // The fragment may not exist yet; its welcome text, picture listener and gold label are
        // refreshed only when it does.
        if (homeActivity.homeFragment != null) {
            homeActivity.homeFragment.setWelcomeText();
            homeActivity.homeFragment.setProfilePictureListener();
            homeActivity.homeFragment.hideGoldStatusLabel();
        }
    }
}
