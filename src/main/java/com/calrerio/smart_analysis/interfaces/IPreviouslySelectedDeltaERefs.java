/*
 * Callbacks, each keyed by list position, to select, delete or edit saved delta-E references, or
 * to pick one from a session.
 */
package com.calrerio.smart_analysis.interfaces;

public interface IPreviouslySelectedDeltaERefs {
    void selectedPreviouslySavedDeltaERef(int position);
    void deletePreviouslySavedDeltaERef(int position);
    void editPreviouslySavedDeltaERef(int position);
    void selectedDeltaERefFromPastSession(int position);
    void selectedDeltaERefFromCurrentSession(int position);
}
