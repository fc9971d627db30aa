/*
 * Builds, for each instance, a fixed in-memory list of six experiment categories from the given
 * Context, and offers lookup by internal id. The constructor fills the list at once, so every
 * instance holds the same categories in the same order. The first three take their names and texts
 * from string resources; the rest have fixed labels with empty description and extra text.
 */
package com.calrerio.smart_analysis.model;

import android.content.Context;

import com.calrerio.smart_analysis.R;

import java.util.ArrayList;

public class AnalysisDescriptorManager {
    /**
     * Classe che gestisce la lista delle categorie di esperimenti eseguibili dall'app.
     * */

    private static AnalysisDescriptorManager instance = null;

    private ArrayList<AnalysisCategoryDescriptor> analysisCategoryList = null;

    /**
     * Used only to read string resources while the list is built, so it must be non-null when the
     * constructor runs.
     */
    private Context mContext = null;

    public AnalysisDescriptorManager(Context c) {
        mContext = c;
        analysisCategoryList = new ArrayList<AnalysisCategoryDescriptor>();

        initAnalysisCategoryList();
    }

    /**
     * Insertion order is ids 1, 0, 2, 3, 4, 5, so a list position does not equal an id; look
     * categories up by id rather than by index.
     */
    private void initAnalysisCategoryList() {
        //General Analysis
        AnalysisCategoryDescriptor generalAnalysisDescriptor = new AnalysisCategoryDescriptor(1,
                mContext.getResources().getString(R.string.experiment_general_category_name),
                mContext.getResources().getString(R.string.general_analysis_category_descr),
                mContext.getResources().getString(R.string.general_analysis_category_addinfo));
        analysisCategoryList.add(generalAnalysisDescriptor);

        //Calibration Analysis
        AnalysisCategoryDescriptor calibrationAnalysisDescriptor = new AnalysisCategoryDescriptor(0,
                mContext.getResources().getString(R.string.calibration_running),
                mContext.getResources().getString(R.string.calibration_category_descr),
                mContext.getResources().getString(R.string.calibration_category_addinfo));
        analysisCategoryList.add(calibrationAnalysisDescriptor);

        //Wine Analysis
        AnalysisCategoryDescriptor wineAnalysisDescriptor = new AnalysisCategoryDescriptor(2,
                mContext.getResources().getString(R.string.experiment_wine_category_name),
                mContext.getResources().getString(R.string.wine_analysis_category_descr),
                mContext.getResources().getString(R.string.wine_analysis_category_addinfo));
        analysisCategoryList.add(wineAnalysisDescriptor);

        //Olio
        AnalysisCategoryDescriptor oilAnalysisDescriptor = new AnalysisCategoryDescriptor(3,
                "Olio", "", "");
        analysisCategoryList.add(oilAnalysisDescriptor);

        //Birra
        AnalysisCategoryDescriptor beerAnalysisDescriptor = new AnalysisCategoryDescriptor(4,
                "Birra", "", "");
        analysisCategoryList.add(beerAnalysisDescriptor);

        //Mucche stressate
        AnalysisCategoryDescriptor stressedCowsAnalysisDescriptor = new AnalysisCategoryDescriptor(5,
                "Mucche stressate", "", "");
        analysisCategoryList.add(stressedCowsAnalysisDescriptor);
    }

    /**
     * A linear scan that returns the first match; unknown ids such as 6 or -1 return null. Each id
     * appears once here, so the first match is the only one.
     */
    public AnalysisCategoryDescriptor getAnalysisCategoryDescriptorByInternalId(int id) {
        for(AnalysisCategoryDescriptor temp : analysisCategoryList) {
            if(temp.getInternalId() == id) {
                return temp;
            }
        }
        return null;
    }

    /**
     * Returns the live list, so adding or removing entries changes what later lookups find.
     */
    public ArrayList<AnalysisCategoryDescriptor> getAnalysisCategoryList() {
        return analysisCategoryList;
    }
}
