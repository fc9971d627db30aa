/*
 * Orders map entries by their values parsed as dates in the fragment's dateFormatPattern, earliest
 * first; the fragment field must be set before sorting.
 */
package com.calrerio.smart_analysis.fragments;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Map;

class AccountFragment$49 implements Comparator<Map.Entry<String, String>>
{
    AccountFragment fragment;
    
    @Override
    public int compare(final Map.Entry<String, String> entry, final Map.Entry<String, String> entry2) {
        // A fresh SimpleDateFormat for each comparison keeps calls from sharing one formatter.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(this.fragment.dateFormatPattern);
        try {
            return Long.compare(simpleDateFormat.parse(entry.getValue()).getTime(), simpleDateFormat.parse(entry2.getValue()).getTime());
        }
        catch (ParseException ex) {
            ex.printStackTrace();
            // An unparseable value makes the pair compare as equal.
            return 0;
        }
    }
}
