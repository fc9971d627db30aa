package com.calrerio.smart_analysis.fragments;

import android.content.DialogInterface;

/**
 * Empty handler; AlertDialog still dismisses itself when its button is pressed.
 */
class OrdersFragment$5$4 implements DialogInterface.OnClickListener {
   final OrdersFragment$5 outer;

   OrdersFragment$5$4(OrdersFragment$5 outer) {
      this.outer = outer;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
   }
}
