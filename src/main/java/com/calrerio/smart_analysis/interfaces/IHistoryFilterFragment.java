/*
 * Contract for a history-list screen that exposes its list adapter and selected export checkboxes,
 * and can resync, refresh and unregister its receiver.
 */
package com.calrerio.smart_analysis.interfaces;

import com.calrerio.smart_analysis.utils.HistoryListAdapter;

import java.util.ArrayList;

public interface IHistoryFilterFragment {

    void syncDbWithService();

    void updateAdapter();

    HistoryListAdapter getRecyclerViewAdapter();

    ArrayList<String> getSelectedExportCheckboxes();

    void colorSessionComposerClosePressed();

    void unregisterReceiver();
}
