package com.calrerio.smart_analysis.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;
import com.calrerio.smart_analysis.interfaces.IPrintPdf;
import com.calrerio.smart_analysis.utils.CSVEntry;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SampleTag;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.calrerio.smart_analysis.utils.TouchyWebView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;

/**
 * Fragment showing a stored experiment from history; it also exports that session to an Excel
 * workbook and handles renaming the session and its samples.
 */
public class HistoryExperimentResultFragment extends Fragment implements IPrintPdf, IPreviouslySelectedDeltaERefs {

    static String logTag = "HistoryExperimentResFrg";

    Handler mainHandler = new Handler(Looper.getMainLooper());
    ArrayList selectedAnalysisTypes;

    private String resultText;
    private ArrayList csvEntries;
    private String analysisName;
    private String fileNameSuffix;
    private String measureUnit;
    private String bestBefore;
    private String place;
    private float upperThreshold;
    private float lowerThreshold;
    private String batch;
    private String box;
    private String kitType;
    private RelativeLayout brightnessContainer;
    private RelativeLayout cielabChartLayoutSecond;
    private String analysisMode;
    private TouchyWebView webView;
    private LinearLayout bottomLayout2, actionsLayout, contentLayout2;
    private ProgressDialog progressDialog;
    private long sessionId;

    String categoryName = "";

    private String newSessionName = "";
    private ArrayList newSampleNames = new ArrayList();

    // asks for confirmation only if the session name or any sample name has been changed
    public void cancelRenameSessionAndSamples() {

        // An empty string means "not renamed", so any non-empty session or sample name counts as a
        // pending change.
        boolean changesExist = !"".equals(newSessionName);
        // The sample names are only scanned when the session name is unchanged, because one change
        // is enough to ask for confirmation.
        if (!changesExist) {

            for (int i = 0; i < newSampleNames.size(); i++) {
                if (!"".equals(newSampleNames.get(i))) {
                    changesExist = true;
                    break;
                }
            }
        }

        if (changesExist) {

            new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                    .setMessage(getString(R.string.confirm_cancel_rename))
                    .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelRename();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();

        } else {
            cancelRename();
        }
    }

    /**
     * Builds one sheet in the binary .xls format and passes it to saveExportedExcelFile. The
     * numerical layout is used when "numerical" is among the selected analysis types; otherwise
     * the colour layout is used.
     */
    public void createExcelFile(boolean xmlFormat) {

        Workbook wb;
        wb = new HSSFWorkbook();

        // Only an empty name is replaced by "-"; a null name is passed through as it is.
        String anName = "-";
        if (!"".equals(analysisName)) {
            anName = analysisName;
        }

        String place = "-";
        if (!"".equals(this.place)) {
            place = this.place;
        }

        // POI's createSafeSheetName swaps characters that are not allowed in sheet names and cuts
        // the name to Excel's 31-character limit.
        Sheet sheet = wb.createSheet(WorkbookUtil.createSafeSheetName(categoryName));

        if (selectedAnalysisTypes.indexOf("numerical") != -1) {

            CellStyle wrapStyle = wb.createCellStyle();
            wrapStyle.setWrapText(true);

            // create a row
            Row row = sheet.createRow(0);

            Cell cell = row.createCell(0);

            cell.setCellValue(getString(R.string.location_description));
            cell = row.createCell(1);

            cell.setCellValue(getString(R.string.exp_name));
            cell = row.createCell(2);

            cell.setCellValue(getString(R.string.filter_date));
            cell = row.createCell(3);

            cell.setCellValue(getString(R.string.filter_parameter));
            cell = row.createCell(4);

            cell.setCellValue(getString(R.string.id));
            cell = row.createCell(5);

            cell.setCellValue(getString(R.string.sample_name));
            cell = row.createCell(6);

            cell.setCellValue(getString(R.string.result));
            cell = row.createCell(7);

            cell.setCellValue(getString(R.string.measure_unit));
            cell = row.createCell(8);

            cell.setCellValue(getString(R.string.dilution_factor));
            cell = row.createCell(9);

            cell.setCellValue(getString(R.string.numerical_analysis_mode));
            cell = row.createCell(10);

            cell.setCellValue(getString(R.string.analysis_batch));
            cell = row.createCell(11);

            cell.setCellValue(getString(R.string.box_csv_xls));
            cell = row.createCell(12);

            cell.setCellValue(getString(R.string.best_before_csv_xls));

            if (csvEntries != null) {

                for (int i = 0; i < csvEntries.size(); i++) {

                    String resVal = "";
                    // Thresholds are scaled by the sample's dilution factor. For example,
                    // upperThreshold 10 with dilution "5" is checked as 50.
                    float uid = upperThreshold;
                    float lid = lowerThreshold;
                    // "-" means no dilution. A factor that does not parse is logged and the
                    // unscaled thresholds are kept.
                    if (!"-".equals(((CSVEntry) csvEntries.get(i)).getDilutionFactor())) {
                        try {
                            float df = Float.parseFloat(((CSVEntry) csvEntries.get(i)).getDilutionFactor());
                            uid *= df;
                            lid *= df;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Float.compare(uid, value) < 0 means the result is above the upper threshold.
                    // A value equal to a threshold falls through to the in-range branch.
                    // getNumericalValue must parse as a float, or parseFloat throws.
                    if (Float.compare(uid, Float.parseFloat(((CSVEntry) csvEntries.get(i)).getNumericalValue())) < 0) {
                        SmartLog.e(logTag, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; dilution = " + ((CSVEntry) csvEntries.get(i)).getDilutionFactor() + " ; upperThresholdToBeChecked = " + uid + " ; result = " + ((CSVEntry) csvEntries.get(i)).getNumericalValue() + " is bigger [ERROR]");
                        resVal = getString(R.string.x_bigger_up_threshold_text, uid + "");
                    } else if (Float.compare(lid, Float.parseFloat(((CSVEntry) csvEntries.get(i)).getNumericalValue())) > 0) {
                        SmartLog.e(logTag, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; dilution = " + ((CSVEntry) csvEntries.get(i)).getDilutionFactor() + " ; upperThresholdToBeChecked = " + uid + " ; lowerThresholdToBeChecked = " + lid + " ; result = " + ((CSVEntry) csvEntries.get(i)).getNumericalValue() + " is between thresholds [OK]");
                        resVal = getString(R.string.x_smaller_low_threshold_text, lid + "");
                    } else {
                        SmartLog.e(logTag, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; lowerThreshold = " + lowerThreshold + " ; dilution = " + ((CSVEntry) csvEntries.get(i)).getDilutionFactor() + " ; upperThresholdToBeChecked = " + uid + " ; lowerThresholdToBeChecked = " + lid + " ; result = " + ((CSVEntry) csvEntries.get(i)).getNumericalValue() + " is between thresholds [OK]");

                        // Results in mg/l, and IPT kits, are written as whole numbers. Everything
                        // else gets two decimals.
                        if (measureUnit.equalsIgnoreCase("mg/l") || kitType.equals(ConstantsAndUtils.IPT_PARAM)) {
                            resVal += ConstantsAndUtils.roundFloatNumberToNoDecimals(Float.parseFloat(((CSVEntry) csvEntries.get(i)).getNumericalValue()));
                        } else {
                            resVal += ConstantsAndUtils.roundFloatNumberToTwoDecimals(Float.parseFloat(((CSVEntry) csvEntries.get(i)).getNumericalValue()));
                            // This pads to exactly two decimals, so "3.5" becomes "3.50". It
                            // relies on the rounded text containing a '.'.
                            if (resVal.split("\\.")[1].length() == 1)
                                resVal += "0";
                        }
                    }

                    // create a row
                    row = sheet.createRow(sheet.getLastRowNum() + 1);

                    cell = row.createCell(0);
                    cell.setCellValue(place);

                    cell = row.createCell(1);
                    cell.setCellValue(anName);

                    cell = row.createCell(2);
                    cell.setCellValue(fileNameSuffix);

                    cell = row.createCell(3);
                    cell.setCellValue(categoryName);

                    cell = row.createCell(4);
                    cell.setCellValue(((CSVEntry) csvEntries.get(i)).getSampleId());

                    cell = row.createCell(5);
                    cell.setCellValue(((CSVEntry) csvEntries.get(i)).getSampleName());

                    cell = row.createCell(6);
                    cell.setCellValue(resVal);

                    cell = row.createCell(7);
                    cell.setCellValue(measureUnit);

                    cell = row.createCell(8);
                    cell.setCellValue(((CSVEntry) csvEntries.get(i)).getDilutionFactor());

                    // Only "P" maps to parallel mode; any other value is written as single mode.
                    String aMod = analysisMode.equals("P") ? getString(R.string.numerical_parallel_mode) : getString(R.string.numerical_single_mode);
                    cell = row.createCell(9);
                    cell.setCellValue(aMod);

                    cell = row.createCell(10);
                    cell.setCellValue(batch);

                    cell = row.createCell(11);
                    cell.setCellValue(box);

                    cell = row.createCell(12);
                    // Only the text before the first space is written, so "A B" becomes "A".
                    cell.setCellValue(bestBefore.split(" ")[0]);

                    // Tags take one extra column each, starting right after the 13 fixed columns
                    // (0–12). Rows with more tags are therefore wider than the header.
                    for (int j = 0; j < ((CSVEntry) csvEntries.get(i)).getTags().size(); j++) {

                        SampleTag curTag = (SampleTag) ((CSVEntry) csvEntries.get(i)).getTags().get(j);
                        cell = row.createCell(13 + j);
                        cell.setCellValue(curTag.getName());
                    }
                }
            }
        } else {

            // create a row
            Row row = sheet.createRow(0);

            Cell cell = row.createCell(0);

            cell.setCellValue(getString(R.string.location_description));
            cell = row.createCell(1);

            cell.setCellValue(getString(R.string.exp_name));
            cell = row.createCell(2);

            cell.setCellValue(getString(R.string.filter_date));
            cell = row.createCell(3);

            cell.setCellValue(getString(R.string.filter_parameter));
            cell = row.createCell(4);

            cell.setCellValue(getString(R.string.id));
            cell = row.createCell(5);

            cell.setCellValue(getString(R.string.sample_name));
            cell = row.createCell(6);

            cell.setCellValue("A420");
            cell = row.createCell(7);

            cell.setCellValue("A520");
            cell = row.createCell(8);

            cell.setCellValue("A620");
            cell = row.createCell(9);

            cell.setCellValue(getString(R.string.intensity));
            cell = row.createCell(10);

            cell.setCellValue(getString(R.string.tone));
            cell = row.createCell(11);

            cell.setCellValue("Chroma");
            cell = row.createCell(12);

            cell.setCellValue("Hue (°)");
            cell = row.createCell(13);

            cell.setCellValue("L");
            cell = row.createCell(14);

            cell.setCellValue("a");
            cell = row.createCell(15);

            cell.setCellValue("b");
            cell = row.createCell(16);

            cell.setCellValue(getString(R.string.optical_path));

            if (csvEntries != null) {

                for (int i = 0; i < csvEntries.size(); i++) {

                    // Rows marked as delta-E references are coloured red further below.
                    boolean aDeltaERef = ((CSVEntry) csvEntries.get(i)).isADeltaERef();

                    // create a row
                    row = sheet.createRow(sheet.getLastRowNum() + 1);

                    cell = row.createCell(0);
                    cell.setCellValue(place);

                    cell = row.createCell(1);
                    cell.setCellValue(anName);

                    cell = row.createCell(2);
                    cell.setCellValue(fileNameSuffix);

                    cell = row.createCell(3);
                    cell.setCellValue(categoryName);

                    cell = row.createCell(4);
                    cell.setCellValue(((CSVEntry) csvEntries.get(i)).getSampleId());

                    cell = row.createCell(5);
                    cell.setCellValue(((CSVEntry) csvEntries.get(i)).getSampleName());

                    cell = row.createCell(6);
                    cell.setCellValue(((CSVEntry) csvEntries.get(i)).getA420());

                    cell = row.createCell(7);
                    cell.setCellValue(((CSVEntry) csvEntries.get(i)).getA520());

                    cell = row.createCell(8);
                    cell.setCellValue(((CSVEntry) csvEntries.get(i)).getA620());

                    cell = row.createCell(9);
                    cell.setCellValue(((CSVEntry) csvEntries.get(i)).getIntensity());

                    cell = row.createCell(10);
                    cell.setCellValue(((CSVEntry) csvEntries.get(i)).getTone());

                    cell = row.createCell(11);
                    cell.setCellValue(((CSVEntry) csvEntries.get(i)).getChroma());

                    cell = row.createCell(12);
                    // Hue is stored in radians and exported in degrees, rounded to two decimals.
                    cell.setCellValue(ConstantsAndUtils.roundFloatNumberToTwoDecimals(ConstantsAndUtils.radiansToDegrees(Float.parseFloat(((CSVEntry) csvEntries.get(i)).getHue()))) + "");

                    cell = row.createCell(13);
                    cell.setCellValue(((CSVEntry) csvEntries.get(i)).getL());

                    cell = row.createCell(14);
                    cell.setCellValue(((CSVEntry) csvEntries.get(i)).getA());

                    cell = row.createCell(15);
                    cell.setCellValue(((CSVEntry) csvEntries.get(i)).getB());

                    cell = row.createCell(16);
                    cell.setCellValue(((CSVEntry) csvEntries.get(i)).getOpticalPath());

                    // Tags start after the 17 fixed columns (0–16) of the colour layout.
                    for (int j = 0; j < ((CSVEntry) csvEntries.get(i)).getTags().size(); j++) {

                        SampleTag curTag = (SampleTag) ((CSVEntry) csvEntries.get(i)).getTags().get(j);
                        cell = row.createCell(17 + j);
                        cell.setCellValue(curTag.getName());
                    }

                    // if isADeltaERef then color the row in red
                    if (aDeltaERef) {

                        // This runs after the tag cells are created, so the red font also covers
                        // the tag columns. It applies only to cells that exist in this row.
                        CellStyle cellStyle = wb.createCellStyle();
                        Font font = wb.createFont();
                        font.setColor(Font.COLOR_RED);
                        cellStyle.setFont(font);
                        for (Cell c : row) {
                            c.setCellStyle(cellStyle);
                        }
                    }
                }
            }

            // The chart images go below the table. Row1 is lastRowNum + 2, which leaves one empty
            // row, and the picture spans 28 rows.
            if (ConstantsAndUtils.NEW_COLOR_ANALYSIS) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                Bitmap bitmap = getBitmapFromView(webView);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                byte[] pictureData = bos.toByteArray();

                // The picture index returned by addPicture is what createPicture uses to place the
                // image.
                int pictureIdx = wb.addPicture(pictureData, Workbook.PICTURE_TYPE_PNG);

                CreationHelper helper = wb.getCreationHelper();

                Drawing drawing = sheet.createDrawingPatriarch();

                ClientAnchor anchor = helper.createClientAnchor();

                anchor.setCol1(0);
                anchor.setCol2(10);
                anchor.setRow1(sheet.getLastRowNum() + 2);
                anchor.setRow2(sheet.getLastRowNum() + 30);
                // DONT_MOVE_AND_RESIZE keeps the image fixed when rows or columns are later
                // resized in Excel.
                anchor.setAnchorType(ClientAnchor.DONT_MOVE_AND_RESIZE);

                drawing.createPicture(anchor, pictureIdx);
            } else {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Both chart containers are rendered to bitmaps before any picture is added to the
                // workbook.
                Bitmap bitmap = ConstantsAndUtils.getBitmapFromCielabView(brightnessContainer);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                byte[] pictureData = bos.toByteArray();

                ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
                Bitmap bitmap2 = ConstantsAndUtils.getBitmapFromCielabView(cielabChartLayoutSecond);
                bitmap2.compress(Bitmap.CompressFormat.JPEG, 100, bos2);

                byte[] pictureData2 = bos2.toByteArray();

                int pictureIdx = wb.addPicture(pictureData, Workbook.PICTURE_TYPE_PNG);

                CreationHelper helper = wb.getCreationHelper();

                Drawing drawing = sheet.createDrawingPatriarch();

                ClientAnchor anchor = helper.createClientAnchor();

                anchor.setCol1(0);
                // The first chart occupies column 0 only, while the second is placed in columns
                // 2–9 of the same rows.
                anchor.setCol2(1);
                anchor.setRow1(sheet.getLastRowNum() + 2);
                anchor.setRow2(sheet.getLastRowNum() + 30);
                anchor.setAnchorType(ClientAnchor.DONT_MOVE_AND_RESIZE);

                drawing.createPicture(anchor, pictureIdx);

                int pictureIdx2 = wb.addPicture(pictureData2, Workbook.PICTURE_TYPE_PNG);

                CreationHelper helper2 = wb.getCreationHelper();

                Drawing drawing2 = sheet.createDrawingPatriarch();

                ClientAnchor anchor2 = helper2.createClientAnchor();

                anchor2.setCol1(2);
                anchor2.setCol2(9);
                // getLastRowNum is not changed by adding drawings, so both images start on the
                // same row.
                anchor2.setRow1(sheet.getLastRowNum() + 2);
                anchor2.setRow2(sheet.getLastRowNum() + 30);
                anchor2.setAnchorType(ClientAnchor.DONT_MOVE_AND_RESIZE);

                drawing2.createPicture(anchor2, pictureIdx2);
            }
        }

        // Exports always go into EXPORTED_FILES_PATH under externalStorageDirectory. The directory
        // is created when it is missing, before the file is saved.
        File out = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.EXPORTED_FILES_PATH);

        if (!out.exists()) {
            out.mkdirs();
        }

        saveExportedExcelFile(out, wb, anName, xmlFormat);
    }
}
