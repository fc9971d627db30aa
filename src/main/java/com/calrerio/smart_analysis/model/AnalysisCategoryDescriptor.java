/*
 * Describes one experiment category by numeric id, name, description and extra text, and maps an
 * id to a display name without needing an instance.
 */
package com.calrerio.smart_analysis.model;

import android.content.Context;

import com.calrerio.smart_analysis.R;

public class AnalysisCategoryDescriptor {
    private int internalId;
    private String name;
    private String description;
    private String additionalInfo;

    public AnalysisCategoryDescriptor(int internalId, String name, String description, String additionalInfo) {
        this.internalId = internalId;
        this.name = name;
        this.description = description;
        this.additionalInfo = additionalInfo;
    }

    /**
     * Only id 2 is resolved through a localized string resource. Ids 3 to 5 return fixed labels,
     * and any other id, including 0 and 1, returns null, so callers must handle null.
     */
    public static String getCategoryNameById(Context context, int id) {
        switch (id) {
            case 2:
                return context.getString(R.string.experiment_wine_category_name);
            case 3:
                return "Olio";
            case 4:
                return "Birra";
            case 5:
                return "Mucche stressate";
            default:
                return null;
        }
    }

    /**
     * Equality rests on internalId alone, so two descriptors with the same id but different names
     * compare equal. The argument is cast directly to this class.
     */
    @Override
    public boolean equals(Object obj) {
        AnalysisCategoryDescriptor temp;
        temp = (AnalysisCategoryDescriptor) obj;
        return internalId == temp.getInternalId();
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public String getDescription() {
        return description;
    }

    public int getInternalId() {
        return internalId;
    }

    public String getName() {
        return name;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setInternalId(int internalId) {
        this.internalId = internalId;
    }

    public void setName(String name) {
        this.name = name;
    }
}
