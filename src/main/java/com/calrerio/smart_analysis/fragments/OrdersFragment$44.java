/*
 * Takes the same steps as OrdersFragment$43: updateOrdersView runs first, so the refreshed view is
 * in place before the progress dialog is closed, if it is still showing.
 */
package com.calrerio.smart_analysis.fragments;

class OrdersFragment$44 implements Runnable {
   final OrdersFragment fragment;

   OrdersFragment$44(OrdersFragment fragment) {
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
