package com.calrerio.smart_analysis.fragments;

import android.app.Dialog;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;

/**
 * Order sent: updates the count, clears the input, reloads, closes the order dialog and confirms
 * twice, by toast and by alert.
 */
class OrdersFragment$5$1 implements Runnable {
   final OrdersFragment$5 outer;
   final Dialog dialog;

   OrdersFragment$5$1(OrdersFragment$5 outer, Dialog dialog) {
      this.outer = outer;
      this.dialog = dialog;
   }

   @Override
   public void run() {
      // Reads the list size before reloadOrders() is called; with 3 items the text becomes "(3)".
      this.outer.fragment.ordersCountText.setText("(" + this.outer.fragment.orderItems.size() + ")");
      this.outer.fragment.orderInput.setText("");
      this.outer.fragment.reloadOrders();
      this.dialog.dismiss();
      Toast.makeText(this.outer.fragment.getContext(), this.outer.fragment.getString(R.string.thanks_for_ordering), 1).show();
      (new AlertDialog.Builder(this.outer.fragment.getActivity())).setTitle(this.outer.fragment.getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(this.outer.fragment.getString(R.string.thanks_for_ordering)).setPositiveButton(this.outer.fragment.getActivity().getResources().getString(R.string.dialog_close), new OrdersFragment$5$1$1(this)).create().show();
   }
}
