/*
 * Handles a failed request for the user's database backup status. It logs the status code and a
 * message, then shows the connection-error dialog tagged with [ERROR 2], whose close button
 * finishes the activity. Unlike OrdersFragment$34, it does not close the progress dialog.
 */
package com.calrerio.smart_analysis.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.SmartLog;

class OrdersFragment$45 implements Runnable {
   final OrdersFragment fragment;
   final int errorCode;
   final String errorMessage;

   OrdersFragment$45(OrdersFragment fragment, int errorCode, String errorMessage) {
      this.fragment = fragment;
      this.errorCode = errorCode;
      this.errorMessage = errorMessage;
   }

   @Override
   public void run() {
      String message;
      // For code 422 the log shows the localized error string; for any other code it shows
      // errorMessage.
      if(this.errorCode == 422) {
         message = this.fragment.getString(R.string.error);
      } else {
         message = this.errorMessage;
      }

      SmartLog.e("OrdersFragment", "TEST_LICENSES ERROR retrieving the user db backup status: " + this.errorCode + " : " + message);
      (new AlertDialog.Builder(this.fragment.getActivity())).setTitle(this.fragment.getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(this.fragment.getString(R.string.generic_connection_to_microservice_error) + " [ERROR 2]").setPositiveButton(this.fragment.getActivity().getResources().getString(R.string.dialog_close), new OrdersFragment$45$1(this)).create().show();
   }
}
