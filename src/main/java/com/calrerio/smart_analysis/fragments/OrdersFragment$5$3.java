package com.calrerio.smart_analysis.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;

/**
 * Shows the error text, then ": " and the exception message; a null message comes out as "null"
 * through string concatenation.
 */
class OrdersFragment$5$3 implements Runnable {
   final OrdersFragment$5 outer;
   final Exception exception;

   OrdersFragment$5$3(OrdersFragment$5 outer, Exception exception) {
      this.outer = outer;
      this.exception = exception;
   }

   @Override
   public void run() {
      (new AlertDialog.Builder(this.outer.fragment.getActivity())).setTitle(this.outer.fragment.getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(this.outer.fragment.getString(R.string.error) + ": " + this.exception.getMessage()).setPositiveButton(this.outer.fragment.getActivity().getResources().getString(R.string.dialog_close), new OrdersFragment$5$3$1(this)).create().show();
   }
}
