/*
 * Builds two maps from localized analysis titles to fixed pipe-delimited kit strings. One map
 * holds every kit and the other a five-kit subset, and both are filled once in the constructor.
 * Each kit string embeds an expiry year taken from the current calendar year at construction, so
 * only a new instance picks up a new year. getQrs returns one of the two maps based on a flag, and
 * iteration follows insertion order.
 */
package com.calrerio.smart_analysis.utils;

import android.content.Context;

import com.calrerio.smart_analysis.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class QRsContent {
    /**
     * Keys are the resolved text of string resources, so they depend on the device language.
     * Insertion order is kept, and it is the order callers see when iterating.
     */
    private LinkedHashMap allQrs;

    /**
     * Its five entries hold the same String instances as allQrs, but in a different order.
     */
    private LinkedHashMap limitedQrs;

    /**
     * Both years are read once, and the kit strings below are not rebuilt if the year changes
     * later.
     */
    int currentYear;
    int expiryYear;

    /**
     * The context is used only to resolve title resources during construction and is not stored.
     */
    public QRsContent(Context context)
    {
        allQrs = new LinkedHashMap<>();
        limitedQrs = new LinkedHashMap<>();
        // Calendar.getInstance uses the default time zone, so this is the device's local year. For
        // example, a current year Y gives expiry fields that start with Y+1, followed by the fixed
        // month-day-time suffix.
        Calendar cal = Calendar.getInstance();
        currentYear = cal.get(Calendar.YEAR);
        expiryYear = currentYear + 1;
        // Each kit string has eight '|'-separated fields: a fixed prefix, an uppercase identifier,
        // a display name, an expiry timestamp, three code fields and a trailing JSON object. The
        // JSON holds flow_id, tim1, tim2, low_th, up_th, unit and a calib array of strings. The
        // calib array has five entries here and four in several kits below. Thresholds and calib
        // values are JSON strings, while tim1 and tim2 are numbers.
        String dGlucoseDFructoseQr = "CalreRioSmartAnalysis|D_GLUCOSE_D_FRUCTOSE|D-Glucosio + D-Fruttosio|" + expiryYear + "-09-30 23:59:59|17P170012960000|GF-00001|TSGF00001|{\"flow_id\":\"d_gluc_d_fruct_1\",\"tim1\":180,\"tim2\":420,\"low_th\":\"0.1\",\"up_th\":\"8\",\"unit\":\"g/l\",\"calib\":[\"1\",\"2\",\"-0.0033\",\"0.2825\", \"-0.0097\"]}";
        String totalSo2Qr = "CalreRioSmartAnalysis|TOTAL_SO2|SO2 totale|" + expiryYear + "-09-30 23:59:59|17P170005990000|DP-11111|jdsfgiuy|{\"flow_id\":\"total_so2_1\",\"tim1\":30,\"tim2\":180,\"low_th\":\"10\",\"up_th\":\"300\",\"unit\":\"mg/l\",\"calib\":[\"1\",\"2\",\"-0.0000022579\",\"0.0056101\",\"0.0176\"]}";
        String freeSo2Qr = "CalreRioSmartAnalysis|FREE_SO2|SO2 libera|" + expiryYear + "-09-30 23:59:59|16P160022580000|SOF-00001|jgifdhg|{\"flow_id\":\"free_so2_1\",\"tim1\":180,\"tim2\":420,\"low_th\":\"5\",\"up_th\":\"50\",\"unit\":\"mg/l\",\"calib\":[\"1\",\"1\",\"0.0094747\",\"0.0581\"]}";
        String malicAcidQr = "CalreRioSmartAnalysis|L_MALIC_ACID|Acido L-Malico|"+ expiryYear +"-09-30 23:59:59|17P170010630000|AM-00001|TSAM00001|{\"flow_id\":\"l_malic_1\",\"tim1\":180,\"tim2\":420,\"low_th\":\"0.1\",\"up_th\":\"4.5\",\"unit\":\"g/l\",\"calib\":[\"1\",\"2\",\"-0.0232\",\"0.53\",\"-0.02\"]}";
        String aceticAcidQr = "CalreRioSmartAnalysis|ACETIC_ACID|Acido Acetico|"+ expiryYear +"-09-30 23:59:59|17P170012940000|AA-00001|TSAA00001|{\"flow_id\":\"acetic_1\",\"tim1\":180,\"tim2\":420,\"low_th\":\"0.05\",\"up_th\":\"1.2\",\"unit\":\"g/l\",\"calib\":[\"1\",\"1\",\"0.5681\",\"0.2193\"]}";
        String lacticAcidQr = "CalreRioSmartAnalysis|L_LACTIC_ACID|Acido L-Lattico|"+ expiryYear +"-09-30 23:59:59|17P170008760000|DP-11112|TSLA00001|{\"flow_id\":\"l_lactic_1\",\"tim1\":180,\"tim2\":420,\"low_th\":\"0.1\",\"up_th\":\"3\",\"unit\":\"g/l\",\"calib\":[\"1\",\"1\",\"0.4068 \",\"-0.0037\"]}";
        String tartaricAcidQr = "CalreRioSmartAnalysis|TARTARIC_ACID|Acido Tartarico|"+ expiryYear +"-09-30 23:59:59|16P160022880000|DP-11101|jfjdby|{\"flow_id\":\"tartaric_1\",\"tim1\":180,\"tim2\":420,\"low_th\":\"0.5\",\"up_th\":\"6\",\"unit\":\"g/l\",\"calib\":[\"3\",\"1\",\"0.1225 \",\"0.7569\"]}";
        // Here unit and every calib entry are empty strings, so any code that parses calib as
        // numbers must handle this kit.
        String anthocyaninsQr = "CalreRioSmartAnalysis|ANTHOCYANINS|Antociani|"+ expiryYear +"-09-30 23:59:59|16P160024350000|DP-11101|vdfvdfvdfvdfv|{\"flow_id\":\"anthocyanins_1\",\"tim1\":30,\"tim2\":300,\"low_th\":\"25\",\"up_th\":\"1500\",\"unit\":\"\",\"calib\":[\"\",\"\",\"\",\"\"]}";
        String apaOrganicQr = "CalreRioSmartAnalysis|APA_ORGANIC|APA: Azoto Organico|"+ expiryYear +"-09-30 23:59:59|16P160012340000|DP-11101|5tjfj54t4tdby|{\"flow_id\":\"apa_organic_1\",\"tim1\":30,\"tim2\":180,\"low_th\":\"20\",\"up_th\":\"300\",\"unit\":\"mg/l\",\"calib\":[\"1\",\"1\",\"0.0062\",\"0.0432\"]}";
        String apaInorganicQr = "CalreRioSmartAnalysis|APA_INORGANIC|APA: Azoto Inorganico|"+ expiryYear +"-09-30 23:59:59|16P160056780000|DP-11101|jt5t3fjdby3t4|{\"flow_id\":\"apa_inorganic_1\",\"tim1\":180,\"tim2\":420,\"low_th\":\"20\",\"up_th\":\"140\",\"unit\":\"mg/l\",\"calib\":[\"1\",\"1\",\"-0.0057\",\"-0.0525\"]}";
        String totalAcidityQr = "CalreRioSmartAnalysis|TOTAL_ACIDITY|Acidit\u00e0 totale|"+ expiryYear +"-09-30 23:59:59|16P160046570000|DP-11101|t34tjfjt34tdby|{\"flow_id\":\"total_acidity_1\",\"tim1\":30,\"tim2\":60,\"low_th\":\"0.5\",\"up_th\":\"8\",\"unit\":\"g/l\",\"calib\":[\"2\",\"1\",\"-0.1444\",\"-0.035\"]}";
        // Only this kit adds a "const" key after calib.
        String phQr = "CalreRioSmartAnalysis|PH|pH|"+ expiryYear +"-09-30 23:59:59|16P160046570000|DP-11101|t34tjfjgrttdby|{\"flow_id\":\"ph_1\",\"tim1\":30,\"tim2\":30,\"low_th\":\"2.80\",\"up_th\":\"4.01\",\"unit\":\"\",\"calib\":[\"2\",\"1\",\"-0.8894\",\"3.6768\"],\"const\":\"0.4101\"}";
        String ethanolQr = "CalreRioSmartAnalysis|ETHANOL|Etanolo|"+ expiryYear +"-09-30 23:59:59|17P170012961234|ET-00001|hrtheryh|{\"flow_id\":\"ethanol_1\",\"tim1\":600,\"tim2\":300,\"low_th\":\"1.5\",\"up_th\":\"15\",\"unit\":\"% vol/vol\",\"calib\":[\"1\",\"1\",\"-0.0626\",\"0.0154\"]}";
        String iptQr = "CalreRioSmartAnalysis|IPT|Polifenoli (IPT)|"+ expiryYear +"-09-30 23:59:59|TestIPT|TIPT-00001|TIPT00001|{\"flow_id\":\"ipt_1\",\"tim1\":0,\"tim2\":0,\"low_th\":\"5\",\"up_th\":\"100\",\"unit\":\"\",\"calib\":[\"1\",\"1\",\"1\", \"0\"]}";
        // Only this kit carries a third timing key, tim3, and its expiry month-day differs from
        // the common suffix.
        String glucoseFructoseSucroseQr = "CalreRioSmartAnalysis|GLUCOSE_FRUCTOSE_SUCROSE|Glucosio-Fruttosio-Saccarosio|"+ expiryYear +"-09-25 23:59:59|GFS001|GFS_TEST|GFSTEST011010|{\"flow_id\":\"gluc_fruct_sucrose_1\",\"tim1\":180,\"tim2\":600,\"tim3\":1200,\"low_th\":\"0.5\",\"up_th\":\"48\",\"unit\":\"g/l\",\"calib\":[\"1\",\"1\",\"0.061\",\"-0.0183\"]}";
        String watQr = "CalreRioSmartAnalysis|WAT|WAT|"+ expiryYear +"-07-30 23:59:59|17P170008760000|TWAT-00001|TWAT00001|{\"flow_id\":\"wat_1\",\"tim1\":600,\"tim2\":1200,\"low_th\":\"250\",\"up_th\":\"1500\",\"unit\":\"mg/l\",\"calib\":[\"1\",\"1\",\"0.4068 \",\"-0.0037\"]}";
        String acetaldehydeQr = "CalreRioSmartAnalysis|ACETALDEHYDE|Acetaldehyde|"+ expiryYear +"-08-14 23:59:59|17P170010630000|TACETAL-00001|TACETAL00001|{\"flow_id\":\"acetaldehyde_1\",\"tim1\":180,\"tim2\":420,\"low_th\":\"20\",\"up_th\":\"300\",\"unit\":\"mg/l\",\"calib\":[\"1\",\"2\",\"-0.0232\",\"0.53\",\"-0.02\"]}";
        // The expiry year here is a literal instead of expiryYear, so this kit does not move
        // forward with the device clock.
        String ethanolLowQr = "CalreRioSmartAnalysis|ETHANOL_LOW|No-Low Alcohol|2026-05-11 23:59:59|17P170012961234|TLOWAL-00001|TLOWAL00001|{\"flow_id\":\"ethanol_low_1\",\"tim1\":600,\"tim2\":300,\"low_th\":\"0.01\",\"up_th\":\"0.18\",\"unit\":\"% vol/vol\",\"calib\":[\"1\",\"1\",\"-0.0626\",\"0.0154\"]}";

        // full list
        allQrs.put(context.getString(R.string.l_d_glucose_d_fructose_analysis_title), dGlucoseDFructoseQr);
        // If two title resources resolved to the same text, the later put would replace the
        // earlier value and keep the first key's position.
        allQrs.put(context.getString(R.string.l_malic_analysis_title), malicAcidQr);
        allQrs.put(context.getString(R.string.l_lactic_analysis_title), lacticAcidQr);
        allQrs.put(context.getString(R.string.l_acetic_analysis_title), aceticAcidQr);
        allQrs.put(context.getString(R.string.l_total_so2_analysis_title), totalSo2Qr);
        allQrs.put(context.getString(R.string.total_acidity_analysis_title), totalAcidityQr);
        allQrs.put(context.getString(R.string.l_free_so2_analysis_title), freeSo2Qr);
        allQrs.put(context.getString(R.string.anthocyanins_analysis_title), anthocyaninsQr);
        allQrs.put(context.getString(R.string.apa_organic_analysis_title), apaOrganicQr);
        allQrs.put(context.getString(R.string.apa_inorganic_analysis_title), apaInorganicQr);
        allQrs.put(context.getString(R.string.ph_analysis_title), phQr);
        allQrs.put(context.getString(R.string.ipt_analysis_title), iptQr);
        allQrs.put(context.getString(R.string.l_tartaric_analysis_title), tartaricAcidQr);
        allQrs.put(context.getString(R.string.ethanol_analysis_title), ethanolQr);
        allQrs.put(context.getString(R.string.ethanol_low_analysis_title), ethanolLowQr);
        allQrs.put(context.getString(R.string.l_gluc_fruct_sucrose_analysis_title), glucoseFructoseSucroseQr);
        allQrs.put(context.getString(R.string.wat_analysis_title), watQr);
        allQrs.put(context.getString(R.string.acetaldehyde_analysis_title), acetaldehydeQr);

        // limited list
        limitedQrs.put(context.getString(R.string.l_total_so2_analysis_title), totalSo2Qr);
        // These five kits are the only ones returned when getQrs is called with limited set to
        // true.
        limitedQrs.put(context.getString(R.string.l_free_so2_analysis_title), freeSo2Qr);
        limitedQrs.put(context.getString(R.string.l_d_glucose_d_fructose_analysis_title), dGlucoseDFructoseQr);
        limitedQrs.put(context.getString(R.string.l_acetic_analysis_title), aceticAcidQr);
        limitedQrs.put(context.getString(R.string.l_malic_analysis_title), malicAcidQr);
    }

    /**
     * Returns the internal map itself rather than a copy, so any change a caller makes persists in
     * this instance.
     */
    public HashMap<String, String> getQrs(boolean limited){
        if (!limited){
            return allQrs;
        }
        else{
            return limitedQrs;
        }
    }
}
