/*
 * Handles a connection timeout. It closes any showing progress dialog, then shows a timeout dialog
 * whose close button, through OrdersFragment$35$1, dismisses it and finishes the activity.
 */
package com.calrerio.smart_analysis.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;

class OrdersFragment$35 implements Runnable {
   final OrdersFragment fragment;

   OrdersFragment$35(OrdersFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void run() {
      // Any exception from dismiss is printed and swallowed, so the timeout dialog below still
      // opens.
      if(this.fragment.progressDialog.isShowing()) {
         try {
            this.fragment.progressDialog.dismiss();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      (new AlertDialog.Builder(this.fragment.getActivity())).setTitle(this.fragment.getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(this.fragment.getString(R.string.connection_timeout)).setPositiveButton(this.fragment.getActivity().getResources().getString(R.string.dialog_close), new OrdersFragment$35$1(this)).create().show();
   }
}
