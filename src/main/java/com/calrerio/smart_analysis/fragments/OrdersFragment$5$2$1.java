package com.calrerio.smart_analysis.fragments;

import android.content.DialogInterface;

/**
 * Only dismisses the alert, so the user stays in the fragment.
 */
class OrdersFragment$5$2$1 implements DialogInterface.OnClickListener {
   final OrdersFragment$5$2 outer;

   OrdersFragment$5$2$1(OrdersFragment$5$2 outer) {
      this.outer = outer;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
   }
}
