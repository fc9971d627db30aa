/*
 * Runnable that shows a short toast on the held fragment's context saying the profile picture is
 * too big; it keeps no other state.
 */
package com.calrerio.smart_analysis.fragments;

import android.widget.Toast;

import com.calrerio.smart_analysis.R;

class ProfilePictureTooBigRunnable implements Runnable {
    private final AccountFragment accountFragment;
    ProfilePictureTooBigRunnable(AccountFragment accountFragment) {
        this.accountFragment = accountFragment;
    }
    @Override
    public void run() {
        Toast.makeText(accountFragment.getContext(),
                R.string.profile_picture_too_big, Toast.LENGTH_SHORT).show();
    }
}
