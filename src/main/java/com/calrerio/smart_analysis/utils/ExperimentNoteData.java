/*
 * Wraps one note string as AnalysisData that can travel in an Android Parcel: writeToParcel writes
 * the note and CREATOR rebuilds it through the Parcel constructor.
 */
package com.calrerio.smart_analysis.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrerio.smart_analysis.interfaces.AnalysisData;

public class ExperimentNoteData implements AnalysisData, Parcelable{
    private String note;

    public ExperimentNoteData(String note){
        this.note = note;
    }

    public String getNote() {
        return note;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(note);
    }

    /**
     * Reading must mirror writeToParcel: one string written, one read back, so adding a field
     * means changing both in the same order.
     */
    public static final Creator CREATOR = new Creator(){
        @Override
        public ExperimentNoteData createFromParcel(Parcel source) {
            return new ExperimentNoteData(source);
        }

        @Override
        public ExperimentNoteData[] newArray(int size) {
            return new ExperimentNoteData[size];
        }
    };

    public ExperimentNoteData(Parcel in) { note = in.readString(); }

}
