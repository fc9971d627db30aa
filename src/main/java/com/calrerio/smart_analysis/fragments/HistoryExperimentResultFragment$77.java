/*
 * Dialog click listener whose onClick body is empty and ignores both arguments, so pressing its
 * button runs no fragment code.
 */
package com.calrerio.smart_analysis.fragments;

import android.content.DialogInterface;

class HistoryExperimentResultFragment$77 implements DialogInterface.OnClickListener {
    final HistoryExperimentResultFragment this$0;

    HistoryExperimentResultFragment$77(HistoryExperimentResultFragment fragment) {
        this.this$0 = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
