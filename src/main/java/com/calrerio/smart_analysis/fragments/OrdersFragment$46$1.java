/*
 * Close-button listener for the timeout dialog of OrdersFragment$46; it dismisses the dialog, then
 * finishes the fragment's hosting activity.
 */
package com.calrerio.smart_analysis.fragments;

import android.content.DialogInterface;

class OrdersFragment$46$1 implements DialogInterface.OnClickListener {
   final OrdersFragment$46 outer;

   OrdersFragment$46$1(OrdersFragment$46 outer) {
      this.outer = outer;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      this.outer.fragment.getActivity().finish();
   }
}
