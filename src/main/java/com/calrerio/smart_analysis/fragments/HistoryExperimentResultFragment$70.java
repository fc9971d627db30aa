/*
 * Runnable that closes a progress dialog and then sets the fragment's footerText to visible (0)
 * when historyManager's analysis history list is empty, or to gone (8) when the list has entries.
 */
package com.calrerio.smart_analysis.fragments;

import android.app.ProgressDialog;

class HistoryExperimentResultFragment$70 implements Runnable {
    final HistoryExperimentResultFragment this$0;
    final ProgressDialog val$progressDialog;

    HistoryExperimentResultFragment$70(HistoryExperimentResultFragment fragment, ProgressDialog progressDialog) {
        this.this$0 = fragment;
        this.val$progressDialog = progressDialog;
    }

    @Override
    public void run() {
        this.val$progressDialog.dismiss();
        if (this.this$0.historyManager.getAnalysisHistoryList().size() == 0) {
            this.this$0.footerText.setVisibility(0);
        } else {
            this.this$0.footerText.setVisibility(8);
        }

    }
}
