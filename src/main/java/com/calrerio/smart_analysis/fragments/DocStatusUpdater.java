/*
 * Sets a document row's status icon from a three-state flag, as a Runnable meant for the UI
 * thread. Null shows a grey download icon, true shows a current icon with the share icon, and
 * false shows an outdated icon with the share icon.
 */
package com.calrerio.smart_analysis.fragments;

import android.widget.TextView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.google.gson.JsonObject;

class DocStatusUpdater implements Runnable {
    DocDownloadsFragment owner;
    TextView statusView;
    TextView versionView;
    Boolean upToDateState;
    String docName;

    @Override
    public void run() {
        if (upToDateState == null) {
            statusView.setPadding(10, 0, 10, 0);
            statusView.setCompoundDrawablesWithIntrinsicBounds(owner.getContext().getResources().getDrawable(R.drawable.ic_download_grey),
                    null, null, null);
        } else {
            if (upToDateState) {
                statusView.setCompoundDrawablesWithIntrinsicBounds(owner.getContext().getResources().getDrawable(R.drawable.round_up_to_date),
                        null,
                        owner.getContext().getResources().getDrawable(R.drawable.ic_share),
                        null);

                // For a current file with a version view, the text comes from the owner's
                // serverDocuments entry with the same name, so serverDocuments must be non-null
                // here. If several entries match, the last one wins.
                if (versionView != null) {
                    for (int j = 0; j < owner.serverDocuments.size(); j++) {
                        JsonObject fileObject = owner.serverDocuments.get(j).getAsJsonObject();
                        String documentName = fileObject.get(ConstantsAndUtils.DOCUMENTS_METADATA_NAME).getAsString();

                        if (docName.equals(documentName)) {
                            versionView.setText(fileObject.get(ConstantsAndUtils.DOCUMENTS_METADATA_VERSION).getAsString());
                        }
                    }
                }
            } else {
                statusView.setCompoundDrawablesWithIntrinsicBounds(owner.getContext().getResources().getDrawable(R.drawable.round_out_dated),
                        null,
                        owner.getContext().getResources().getDrawable(R.drawable.ic_share),
                        null);
            }
        }
    }
}
