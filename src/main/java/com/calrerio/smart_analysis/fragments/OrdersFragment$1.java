/*
 * Dialog button listener bound to an OrdersFragment whose click handler takes no action and
 * changes no state.
 */
package com.calrerio.smart_analysis.fragments;

import android.content.DialogInterface;

class OrdersFragment$1 implements DialogInterface.OnClickListener {
   final OrdersFragment fragment;

   OrdersFragment$1(OrdersFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
   }
}
