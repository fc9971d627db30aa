/*
 * Hides connectionErrorTextView with View.GONE; the fragment field must be assigned before run()
 * or it throws NullPointerException.
 */
package com.calrerio.smart_analysis.fragments;

import android.view.View;

class AccountFragment$32 implements Runnable
{
    AccountFragment fragment;
    
    @Override
    public void run() {
        this.fragment.connectionErrorTextView.setVisibility(View.GONE);
    }
}
