/*
 * Logs a failed gold-status lookup for the captured AccountFragment: run() picks the text from
 * val$code and val$message and writes one SmartLog error line, changing no view.
 */
package com.calrerio.smart_analysis.fragments;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.SmartLog;

class AccountFragment$15 implements Runnable {
   final int val$code;
   final String val$message;
   final AccountFragment this$0;

   AccountFragment$15(final AccountFragment fragment, final int code, final String message) {
      this.this$0 = fragment;
      this.val$code = code;
      this.val$message = message;
   }

   @Override
   public void run() {
      boolean isValidationError = false;
      // A code of 422 logs the fragment's R.string.error text; any other code, for example 500,
      // logs val$message unchanged.
      if(this.val$code == 422) {
         isValidationError = true;
      }

      String message;
      if(isValidationError) {
         message = this.this$0.getString(R.string.error);
      } else {
         message = this.val$message;
      }

      SmartLog.e("AccountFragment", "TEST_IS_GOLD ERROR retrieving the user is gold status: " + this.val$code + " : " + message);
   }
}
