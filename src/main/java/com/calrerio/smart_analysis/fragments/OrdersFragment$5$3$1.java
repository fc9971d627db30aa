package com.calrerio.smart_analysis.fragments;

import android.content.DialogInterface;

/**
 * Only dismisses the alert; nothing else is reset.
 */
class OrdersFragment$5$3$1 implements DialogInterface.OnClickListener {
   final OrdersFragment$5$3 outer;

   OrdersFragment$5$3$1(OrdersFragment$5$3 outer) {
      this.outer = outer;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
   }
}
