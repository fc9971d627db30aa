/*
 * Turns an ordered map of block ids into an ExperimentDescriptor filled with composer block
 * fragments. Each map value holds a class simple name and three parameters. The package prefix
 * comes from the instrument type, and the class is loaded through the context's class loader and
 * built by reflection with its six-argument constructor. Because the map is a LinkedHashMap,
 * fragments are appended in insertion order. An entry whose class cannot be loaded, constructed or
 * cast is skipped after its stack trace is printed.
 */
package com.calrerio.smart_analysis.utils;

import android.content.Context;

import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.OnExperimentStepCompletedListener;
import com.calrerio.smart_analysis.model.AnalysisAdditionalInfo;

import java.lang.reflect.Constructor;
import java.util.LinkedHashMap;
import java.util.Map;

public class ComposerAnalysisFactory {
    public static ExperimentDescriptor createAnalysisFlow(LinkedHashMap<String, String[]> analysisFlow, AnalysisAdditionalInfo extraInfo, OnExperimentStepCompletedListener listener, Context context, int instrumentType) {

        ExperimentDescriptor descriptor = new ExperimentDescriptor(extraInfo);

        //starting from the first element of the linked hashmap build all fragments in order
        for (Map.Entry<String, String[]> entry : analysisFlow.entrySet()) {
            String blockId = entry.getKey();
            String[] value = entry.getValue();
            // Each array must hold at least four entries; these reads sit outside the try, so a
            // shorter array throws to the caller.
            String fragmentClassName = value[0];
            String parameter1 = value[1];
            String parameter2 = value[2];
            String parameter3 = value[3];

            //get package
            String optionString = "";
            // Only instrument types 2 to 5 map to a package; any other type returns null at the
            // first entry, while an empty map returns the empty descriptor whatever the type.
            if(instrumentType == 2 || instrumentType == 3 || instrumentType == 4 || instrumentType == 5){
                optionString += "photometer.";
            }
            if(optionString.equals("")){
                SmartLog.e("ComposerAnalysisFactory", "Error retrieving the correct package for the fragments representing experiment blocks");
                return null;
            }
            String classNameComplete = "com.calrerio.smart_analysis.fragments.composer_blocks." + optionString + fragmentClassName;

            //get class
            Class<?> myClass;
            try {
                myClass = context.getClassLoader().loadClass(classNameComplete);

                //getConstructor
                Constructor<?> constructor;
                // The block class must declare a public constructor with exactly this parameter
                // order; newInstance below passes blockId in the fifth slot and extraInfo last.
                constructor = myClass.getConstructor(OnExperimentStepCompletedListener.class, String.class, String.class, String.class, String.class, AnalysisAdditionalInfo.class);

                //build an object of the class using the constructor
                Object classObject;
                classObject = constructor.newInstance(listener, parameter1, parameter2, parameter3, blockId, extraInfo);    //fragment is ready

                descriptor.addAnalysisFragment((ExperimentBlockFragment) classObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return descriptor;
    }
}
