/*
 * Shows the connection-timeout dialog also used by OrdersFragment$35, without first closing the
 * progress dialog. Its close button, through OrdersFragment$46$1, dismisses the dialog and
 * finishes the activity.
 */
package com.calrerio.smart_analysis.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;

class OrdersFragment$46 implements Runnable {
   final OrdersFragment fragment;

   OrdersFragment$46(OrdersFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void run() {
      (new AlertDialog.Builder(this.fragment.getActivity())).setTitle(this.fragment.getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(this.fragment.getString(R.string.connection_timeout)).setPositiveButton(this.fragment.getActivity().getResources().getString(R.string.dialog_close), new OrdersFragment$46$1(this)).create().show();
   }
}
