/*
 * Shows or hides an OrdersFragment's offline indicator based on the shared
 * NetworkCommunicationUtils.isOnline flag and records the result in its connectionStatus string.
 */
package com.calrerio.smart_analysis.fragments;

import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;

class ConnectionStatusRunnable
implements Runnable {
    final OrdersFragment this$0;

    ConnectionStatusRunnable(OrdersFragment ordersFragment) {
        this.this$0 = ordersFragment;
    }

    @Override
    public void run() {
        if (NetworkCommunicationUtils.isOnline) {
            // 8 is View.GONE here, and 0 on the offline path is View.VISIBLE.
            this.this$0.offlineIndicator.setVisibility(8);
            // Returning early calls onBackOnline only when the status changes to online, not on
            // every repeated run.
            if (this.this$0.connectionStatus.equals("online")) return;
            this.this$0.connectionStatus = "online";
            this.this$0.onBackOnline();
            return;
        }
        this.this$0.offlineIndicator.setVisibility(0);
        if (this.this$0.connectionStatus.equals("offline")) return;
        this.this$0.connectionStatus = "offline";
    }
}
