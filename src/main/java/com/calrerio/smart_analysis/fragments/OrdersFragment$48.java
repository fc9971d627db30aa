/*
 * Handles a failed request for the user's gold status by logging the code and a message to
 * SmartLog; it shows no dialog and leaves the screen unchanged.
 */
package com.calrerio.smart_analysis.fragments;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.SmartLog;

class OrdersFragment$48 implements Runnable {
   final OrdersFragment fragment;
   final int errorCode;
   final String errorMessage;

   OrdersFragment$48(OrdersFragment fragment, int errorCode, String errorMessage) {
      this.fragment = fragment;
      this.errorCode = errorCode;
      this.errorMessage = errorMessage;
   }

   @Override
   public void run() {
      String message;
      // Code 422 logs the localized error string; any other code logs errorMessage as received.
      if(this.errorCode == 422) {
         message = this.fragment.getString(R.string.error);
      } else {
         message = this.errorMessage;
      }

      SmartLog.e("OrdersFragment", "TEST_IS_GOLD ERROR retrieving the user is gold status: " + this.errorCode + " : " + message);
   }
}
