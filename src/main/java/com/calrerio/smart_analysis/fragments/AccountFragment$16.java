package com.calrerio.smart_analysis.fragments;

import android.view.View;

import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;

class AccountFragment$16 implements Runnable
{
    final AccountFragment this$0;
    
    AccountFragment$16(final AccountFragment this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public void run() {
        // onNetworkStatusChanged runs only on a switch to online. Repeated online calls only hide
        // the offline view.
        if (NetworkCommunicationUtils.isOnline) {
            this.this$0.offlineContainer.setVisibility(View.GONE);
            if (!this.this$0.cachedCountry.equals("online")) {
                this.this$0.cachedCountry = "online";
                this.this$0.onNetworkStatusChanged();
            }
        }
        else {
            try {
                this.this$0.offlineContainer.setVisibility(View.VISIBLE);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            // Going offline records the state but triggers no refresh.
            if (!this.this$0.cachedCountry.equals("offline")) {
                this.this$0.cachedCountry = "offline";
            }
        }
    }
}
