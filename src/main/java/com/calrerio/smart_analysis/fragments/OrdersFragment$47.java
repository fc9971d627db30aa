/*
 * Shows the generic service-connection error dialog with [ERROR 1] appended to the message, which
 * tells it apart from the [ERROR 2] dialog of OrdersFragment$45. Closing it finishes the activity.
 */
package com.calrerio.smart_analysis.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;

class OrdersFragment$47 implements Runnable {
   final OrdersFragment fragment;

   OrdersFragment$47(OrdersFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void run() {
      (new AlertDialog.Builder(this.fragment.getActivity())).setTitle(this.fragment.getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(this.fragment.getString(R.string.generic_connection_to_microservice_error) + " [ERROR 1]").setPositiveButton(this.fragment.getActivity().getResources().getString(R.string.dialog_close), new OrdersFragment$47$1(this)).create().show();
   }
}
