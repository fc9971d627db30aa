/*
 * Handles a failed request for the user's licenses. It logs the status code with a message and
 * closes any showing progress dialog. It then opens a dialog whose close button finishes the
 * activity. The dialog shows a fixed connection-error string, so errorMessage reaches the log but
 * never the user.
 */
package com.calrerio.smart_analysis.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.SmartLog;

class OrdersFragment$34 implements Runnable {
   final OrdersFragment fragment;
   final int errorCode;
   final String errorMessage;

   OrdersFragment$34(OrdersFragment fragment, int errorCode, String errorMessage) {
      this.fragment = fragment;
      this.errorCode = errorCode;
      this.errorMessage = errorMessage;
   }

   @Override
   public void run() {
      String message;
      // Code 422 logs the localized generic error text in place of the server message; any other
      // code, for example 500, logs errorMessage as given.
      if(this.errorCode == 422) {
         message = this.fragment.getString(R.string.error);
      } else {
         message = this.errorMessage;
      }

      SmartLog.e("OrdersFragment", "TEST_LICENSES ERROR retrieving the user licenses: " + this.errorCode + " : " + message);
      if(this.fragment.progressDialog.isShowing()) {
         try {
            this.fragment.progressDialog.dismiss();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      (new AlertDialog.Builder(this.fragment.getActivity())).setTitle(this.fragment.getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(this.fragment.getString(R.string.generic_connection_to_microservice_error)).setPositiveButton(this.fragment.getActivity().getResources().getString(R.string.dialog_close), new OrdersFragment$34$1(this)).create().show();
   }
}
