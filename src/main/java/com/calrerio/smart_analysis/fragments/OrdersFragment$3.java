/*
 * Switches the orders screen into its offline state. It shows the offline panel and message, and
 * hides the content, the four order lists and the order count. It then closes any open progress
 * dialog and shows a long toast saying the device is not online. It reads and writes the
 * fragment's views, so it must run on the main thread.
 */
package com.calrerio.smart_analysis.fragments;

import android.view.View;
import android.widget.Toast;

import com.calrerio.smart_analysis.R;

class OrdersFragment$3 implements Runnable {
   final OrdersFragment fragment;

   OrdersFragment$3(OrdersFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void run() {
      this.fragment.offlineView.setVisibility(View.VISIBLE);
      this.fragment.contentView.setVisibility(View.GONE);
      this.fragment.primaryList.setVisibility(View.GONE);
      this.fragment.secondaryList.setVisibility(View.GONE);
      this.fragment.tertiaryList.setVisibility(View.GONE);
      this.fragment.extraList.setVisibility(View.GONE);
      this.fragment.offlineMessageView.setVisibility(View.VISIBLE);
      this.fragment.ordersCountText.setVisibility(View.GONE);
      // Any exception from dismiss is printed and swallowed, so the toast below still appears.
      if(this.fragment.progressDialog.isShowing()) {
         try {
            this.fragment.progressDialog.dismiss();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      Toast.makeText(this.fragment.getActivity(), R.string.device_not_online, 1).show();
   }
}
