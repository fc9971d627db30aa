/*
 * Shows the generic service-connection error dialog for OrdersFragment, with a title, the message
 * and a close button. The button is handled by OrdersFragment$41$1 and finishes the activity. It
 * does not touch the progress dialog.
 */
package com.calrerio.smart_analysis.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;

class OrdersFragment$41 implements Runnable {
   final OrdersFragment fragment;

   OrdersFragment$41(OrdersFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void run() {
      (new AlertDialog.Builder(this.fragment.getActivity())).setTitle(this.fragment.getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(this.fragment.getString(R.string.generic_connection_to_microservice_error)).setPositiveButton(this.fragment.getActivity().getResources().getString(R.string.dialog_close), new OrdersFragment$41$1(this)).create().show();
   }
}
