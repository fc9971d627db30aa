/*
 * Close-button listener for the connection-error dialog of OrdersFragment$42; it dismisses the
 * dialog, then finishes the fragment's hosting activity.
 */
package com.calrerio.smart_analysis.fragments;

import android.content.DialogInterface;

class OrdersFragment$42$1 implements DialogInterface.OnClickListener {
   final OrdersFragment$42 outer;

   OrdersFragment$42$1(OrdersFragment$42 outer) {
      this.outer = outer;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      this.outer.fragment.getActivity().finish();
   }
}
