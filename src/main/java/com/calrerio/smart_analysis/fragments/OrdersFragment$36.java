/*
 * Closes any showing progress dialog, then shows the generic service-connection error dialog. Its
 * close button finishes the activity through OrdersFragment$36$1.
 */
package com.calrerio.smart_analysis.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;

class OrdersFragment$36 implements Runnable {
   final OrdersFragment fragment;

   OrdersFragment$36(OrdersFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void run() {
      if(this.fragment.progressDialog.isShowing()) {
         try {
            this.fragment.progressDialog.dismiss();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      // Building and showing the dialog is guarded. If it throws, for example when getActivity()
      // returns null after the fragment detaches, the exception is printed instead of propagating.
      try {
         (new AlertDialog.Builder(this.fragment.getActivity())).setTitle(this.fragment.getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(this.fragment.getString(R.string.generic_connection_to_microservice_error)).setPositiveButton(this.fragment.getActivity().getResources().getString(R.string.dialog_close), new OrdersFragment$36$1(this)).create().show();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
