package com.calrerio.smart_analysis.fragments;

import android.content.DialogInterface;

/**
 * Only dismisses the thank-you alert; the activity stays open.
 */
class OrdersFragment$5$1$1 implements DialogInterface.OnClickListener {
   final OrdersFragment$5$1 outer;

   OrdersFragment$5$1$1(OrdersFragment$5$1 outer) {
      this.outer = outer;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
   }
}
