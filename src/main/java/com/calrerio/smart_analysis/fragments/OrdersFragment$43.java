/*
 * Refreshes the orders view through the fragment, then closes the progress dialog if it is
 * showing, printing and swallowing any exception from dismiss.
 */
package com.calrerio.smart_analysis.fragments;

class OrdersFragment$43 implements Runnable {
   final OrdersFragment fragment;

   OrdersFragment$43(OrdersFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void run() {
      this.fragment.updateOrdersView();
      if(this.fragment.progressDialog.isShowing()) {
         try {
            this.fragment.progressDialog.dismiss();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }
}
