package com.calrerio.smart_analysis.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.SmartLog;

/**
 * Order send failure: logs the code and message, then shows the generic connection error. Unlike
 * load failures, closing it keeps the activity open.
 */
class OrdersFragment$5$2 implements Runnable {
   final OrdersFragment$5 outer;
   final int errorCode;
   final String errorMessage;

   OrdersFragment$5$2(OrdersFragment$5 outer, int errorCode, String errorMessage) {
      this.outer = outer;
      this.errorCode = errorCode;
      this.errorMessage = errorMessage;
   }

   @Override
   public void run() {
      String message;
      // Code 422 replaces errorMessage in the log only.
      if(this.errorCode == 422) {
         message = this.outer.fragment.getString(R.string.error);
      } else {
         message = this.errorMessage;
      }

      SmartLog.e("OrdersFragment", "TEST_LICENSES ERROR sending the order: " + this.errorCode + " : " + message);
      (new AlertDialog.Builder(this.outer.fragment.getActivity())).setTitle(this.outer.fragment.getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(this.outer.fragment.getString(R.string.generic_connection_to_microservice_error)).setPositiveButton(this.outer.fragment.getActivity().getResources().getString(R.string.dialog_close), new OrdersFragment$5$2$1(this)).create().show();
   }
}
