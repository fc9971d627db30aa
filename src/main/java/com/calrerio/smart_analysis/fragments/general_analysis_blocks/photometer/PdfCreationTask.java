/*
 * Builds a PDF report of a general-analysis result and then offers to view or share it.
 * onPreExecute shows a blocking progress dialog. doInBackground posts one runnable to the resume
 * fragment's handler; that runnable writes the experiment-name label and the name as wrapped text,
 * draws a JPEG snapshot of the fragment's line chart below them, and saves the document under
 * PDF_DOCUMENTS_PATH with a name built from getDateTime. The runnable records the outcome in
 * pdfFilePath and pdfCreated, which onPostExecute reads to dismiss the progress dialog and, on
 * success, show a dialog whose buttons open or share the file through a FileProvider URI.
 */
package com.calrerio.smart_analysis.fragments.general_analysis_blocks.photometer;

import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.PDF_DOCUMENTS_PATH;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.checkIsROrNewer;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.getDateTime;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Task to create the PDF file of a General Analysis graph.
 */
class PdfCreationTask extends AsyncTask<Void, Void, Void> {

    /**
     * Created in onPreExecute and dismissed in onPostExecute.
     */
    ProgressDialog progressDialog;
    /**
     * Stays empty until a save succeeds; the view and share buttons build their file URI from it.
     */
    String pdfFilePath = "";
    /**
     * Set only by the posted runnable: true after document.save returns, false if any exception
     * reaches the outer catch.
     */
    boolean pdfCreated = false;
    /**
     * Supplies the activity, context, handler, gesture detector, experiment name and line chart
     * that the rest of the task uses.
     */
    final GeneralAnalysisResumeFragment resumeFragment;

    PdfCreationTask(GeneralAnalysisResumeFragment resumeFragment) {
        this.resumeFragment = resumeFragment;
    }

    @Override
    protected void onPreExecute() {
        // An indeterminate, non-cancelable dialog themed with Theme_CustomProgressDialog, which
        // blocks the screen while the PDF is built.
        progressDialog = new ProgressDialog(resumeFragment.generalAnalysisExecutorActivity,
                R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(resumeFragment.generalAnalysisExecutorActivity.getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Posts the work to the fragment's handler and returns null at once, so the PDF is built on
     * whatever thread runs that handler's looper, not on the task's worker thread.
     */
    @Override
    protected Void doInBackground(Void... params) {
        resumeFragment.handler.post(new Runnable() {
            @Override
            public void run() {
                String path = PDF_DOCUMENTS_PATH;
                File print = new File(path);
                // mkdir creates only the last directory level; if it cannot be created, the later
                // save throws and the outer catch leaves pdfCreated false.
                if (!print.exists()) {
                    SmartLog.d("GeneralAnalysisResumeFragment",
                            "Creating the directory to store all documents");
                    print.mkdir();
                }
                PDDocument document = null;
                PDPageContentStream contentStream = null;
                try {
                    // PDFBox on Android must be initialised with a context before fonts and
                    // documents are used.
                    PDFBoxResourceLoader.init(resumeFragment.getActivity());
                    document = new PDDocument();
                    PDPage firstPage = new PDPage();
                    document.addPage(firstPage);
                    contentStream = new PDPageContentStream(document, firstPage);


                    //Defining the text
                    final float fontSize = 14;
                    // Each text line advances 21 points down the page (1.5 × 14).
                    final float leading = 1.5f * fontSize;

                    PDRectangle mediabox = firstPage.getMediaBox();
                    // A default PDPage is US Letter, 612 × 792 points, so with a 72-point margin
                    // the text width is 468 and text starts at x 72, y 720.
                    float margin = 72;
                    float width = mediabox.getWidth() - 2 * margin;
                    float startX = mediabox.getLowerLeftX() + margin;
                    float startY = mediabox.getUpperRightY() - margin;

                    PDFont font = PDType1Font.HELVETICA;

                    List<String> lines = new ArrayList<>();
                    // lastSpace is the index of the last space known to fit on the current line,
                    // or -1 when there is none yet. It is declared outside the loop but is reset
                    // to -1 every time a line is emitted.
                    int lastSpace = -1;

                    // Writes the raw PDF TL operator, which sets the text leading to 14 points.
                    // Movement below is done explicitly, so this value only matters to operators
                    // that use the leading.
                    contentStream.appendRawCommands(fontSize + " TL\n");

                    // The lines to print in order: the label, the experiment name, and a "\n\n"
                    // marker that becomes a blank gap instead of printed text.
                    List<String> textLines = new ArrayList<>();
                    textLines.add(resumeFragment.getActivity().getString(R.string.exp_name));
                    textLines.add(resumeFragment.experimentName);
                    textLines.add("\n\n");


                    //Adding wrapped text
                    for (String text : textLines) {
                        // An empty string adds no line. A null experiment name throws at length(),
                        // so the outer catch leaves pdfCreated false.
                        while (text.length() > 0) {
                            if (text.equals("\n\n")) {
                                lines.add(text);
                                break;
                            } else {
                                // Replace the alpha symbol with the alpha string resource
                                text = text.replace("\u03B1", resumeFragment
                                        .getString(R.string.alpha));
                                // Looks for the next word boundary past the last fitting space;
                                // with no further space, the whole remaining text is the
                                // candidate.
                                int spaceIndex = text.indexOf(' ', lastSpace + 1);
                                if (spaceIndex < 0)
                                    spaceIndex = text.length();
                                String subString = text.substring(0, spaceIndex);
                                // Glyph widths are in thousandths of an em, so the width in points
                                // is fontSize × units / 1000. For example, 40000 units at 14 pt is
                                // 560 points, more than 468, so the line breaks.
                                float size = fontSize * font.getStringWidth(subString) / 1000;
                                if (size > width) {
                                    // A first word that is already too wide has no earlier space
                                    // to break at, so it is emitted whole and may overflow the
                                    // right margin.
                                    if (lastSpace < 0)
                                        lastSpace = spaceIndex;
                                    subString = text.substring(0, lastSpace);
                                    lines.add(subString);
                                    // The remainder starts at the break space; trim removes that
                                    // space before the next line is measured.
                                    text = text.substring(lastSpace).trim();
                                    lastSpace = -1;
                                } else if (spaceIndex == text.length()) {
                                    lines.add(text);
                                    text = "";
                                    lastSpace = -1;
                                } else {
                                    // The prefix fits but more words follow, so the space is
                                    // remembered and the next iteration tries a longer prefix.
                                    lastSpace = spaceIndex;
                                }
                            }
                        }
                    }

                    //Setting the starting point for the text
                    contentStream.beginText();
                    contentStream.setFont(font, fontSize);
                    contentStream.moveTextPositionByAmount(startX, startY);
                    // Counts the lines on the current page so the loop knows when to start a new
                    // page and where to place the chart.
                    int addedLines = 0;
                    for (String line : lines) {
                        //If we reach the bottom of the page.
                        if (addedLines == 28) {
                            contentStream.endText();
                            contentStream.close();
                            PDPage page = new PDPage();
                            document.addPage(page);
                            contentStream = new PDPageContentStream(document, page);
                            contentStream.beginText();
                            contentStream.setFont(font, fontSize);
                            mediabox = page.getMediaBox();
                            startX = mediabox.getLowerLeftX() + margin;
                            startY = mediabox.getUpperRightY() - margin;
                            contentStream.moveTextPositionByAmount(
                                    startX,
                                    startY);
                            addedLines = 0;
                        }
                        // The blank marker moves down 31.5 points without drawing anything, but it
                        // still counts as a line.
                        if (line.equals("\n\n")) {
                            //For empty lines
                            contentStream.moveTextPositionByAmount(0, -leading * 1.5f);
                            addedLines++;
                        } else if (line.equals(
                                resumeFragment.getActivity().getString(R.string.exp_name))) {
                            //Show the experiment name in big font
                            contentStream.setFont(font, 18);
                            // Any line whose text equals the exp_name label is drawn at 18 pt; the
                            // else branch switches back to 14 pt for everything else.
                            contentStream.drawString(line);
                            contentStream.moveTextPositionByAmount(0, -leading);
                            addedLines++;
                        } else {
                            contentStream.setFont(font, fontSize);
                            contentStream.drawString(line);
                            contentStream.moveTextPositionByAmount(0, -leading);
                            addedLines++;
                        }
                    }
                    contentStream.endText();

                    // With more than 20 lines (420 points) on the last page, the chart would not
                    // fit below them, so it goes at the top of a fresh page and the line offset is
                    // reset to 0.
                    if (addedLines > 20) {
                        contentStream.close();
                        PDPage page = new PDPage();
                        document.addPage(page);
                        contentStream = new PDPageContentStream(document, page);
                        addedLines = 0;
                    }


                    //Now adding the chart.

                    try {
                        // Captures the chart view as a bitmap and re-encodes it as JPEG at quality
                        // 100 so that JPEGFactory can embed it.
                        ByteArrayOutputStream bitmapOutputStream = new ByteArrayOutputStream();
                        resumeFragment.getBitmapFromView(resumeFragment.lineChart)
                                .compress(Bitmap.CompressFormat.JPEG,
                                        100,
                                        bitmapOutputStream);
                        byte[] chartBitmap = bitmapOutputStream.toByteArray();
                        PDImageXObject ximage = JPEGFactory.createFromStream(document,
                                new ByteArrayInputStream(chartBitmap));
                        // Only wider images are scaled, and proportionally. For example, a 500 ×
                        // 300 chart scales by 468 / 500 = 0.936 to 468 × 280.8.
                        float scale = 1f;
                        if (ximage.getWidth() > width)
                            scale = width / ximage.getWidth();
                        SmartLog.d("GeneralAnalysisResumeFragment",
                                "doInBackground: addedLines = " + addedLines);
                        // The image's bottom edge sits at 700 minus its scaled height minus the
                        // text already on the page. With the three heading lines and the chart
                        // above: 700 − 280.8 − 3 × 21 = 356.2.
                        contentStream.drawImage(ximage,
                                60,
                                700 - ximage.getHeight() * scale - addedLines * leading,
                                ximage.getWidth() * scale,
                                ximage.getHeight() * scale);
                    } catch (IOException e) {
                        // A chart failure is only logged; the PDF is still saved without the
                        // chart.
                        e.printStackTrace();
                    }
                    contentStream.close();

                    // Save the final pdf document to a file
                    pdfFilePath = path + File.separator +
                            getDateTime().replaceAll("[^a-zA-Z0-9\\.\\-]", "_") + ".pdf";
                    // Each character of getDateTime other than a letter, digit, dot or hyphen
                    // becomes "_" in the file name. For example, spaces and colons are both
                    // replaced.
                    document.save(pdfFilePath);
                    document.close();
                    pdfCreated = true;
                    SmartLog.d("GeneralAnalysisResumeFragment",
                            "PDF file created " + path + File.separator +
                                    getDateTime() + ".pdf");
                } catch (Exception e) {
                    e.printStackTrace();
                    pdfCreated = false;
                } finally {
                    // On the failure path this closes whatever is still open; on success the
                    // stream and document were already closed above.
                    try {
                        if (contentStream != null)
                            contentStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (document != null)
                            document.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Any exception while dismissing is logged, so the result dialog below is still shown.
        try {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            SmartLog.e("GeneralAnalysisResumeFragment",
                    "An error occurred in dismissing the dialog.");
        }
        // The result dialog appears only if pdfCreated was true when this runs.
        if (pdfCreated) {
            final Dialog dialog = new Dialog(resumeFragment.getActivity());

            dialog.setContentView(R.layout.pdf_created_dialog);
            ((TextView) dialog.findViewById(R.id.titleTextView))
                    .setText(resumeFragment
                            .getString(R.string.pdf_created_title, PDF_DOCUMENTS_PATH));

            Button viewButton = dialog.findViewById(R.id.viewButton);
            // Tints the button while pressed and clears the tint on up or cancel. Returning true
            // consumes every event, so the listener keeps receiving the whole gesture.
            viewButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Motion event for the down action
                            v.getBackground().setColorFilter(
                                    HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER,
                                    PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Motion event for the move action
                            break;
                        // ACTION_UP falls through to ACTION_CANCEL so that both clear the pressed
                        // tint.
                        case MotionEvent.ACTION_UP:
                            // Motion event for the up action
                        case MotionEvent.ACTION_CANCEL:
                            // Motion event for the cancelled action
                            Button view = (Button) v;
                            view.getBackground().clearColorFilter();
                            view.invalidate();
                            break;
                        default:
                            break;
                    }

                    // The fragment's gesture detector decides whether this event completes the
                    // gesture; only then is the dialog dismissed and the file opened.
                    if (resumeFragment.gestureDetector.onTouchEvent(event)) {
                        dialog.dismiss();
                        File file = new File(pdfFilePath);
                        // The authority string must match the FileProvider declared in the
                        // manifest, and pdfFilePath must lie in a path that provider exposes,
                        // otherwise getUriForFile throws.
                        Uri contentUri = FileProvider
                                .getUriForFile(resumeFragment.context,
                                        "com.calrerio.smart_analysis.provider",
                                        file);
                        Intent intentView = new Intent(Intent.ACTION_VIEW);
                        // Sets the PDF MIME type so the chooser lists viewers. The read-grant flag
                        // lets the chosen app open the content URI.
                        intentView.setDataAndType(contentUri, "application/pdf");
                        intentView.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent intentToDisplay = Intent.createChooser(intentView,
                                resumeFragment.getString(R.string.view_pdf));

                        // On Android R or newer, read and write URI permissions are also granted
                        // to each package that resolves the chooser intent.
                        if (checkIsROrNewer()) {
                            List<ResolveInfo> resInfoList = resumeFragment.context
                                    .getPackageManager()
                                    .queryIntentActivities(intentToDisplay,
                                            PackageManager.MATCH_DEFAULT_ONLY);

                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                resumeFragment.context.grantUriPermission(packageName,
                                        contentUri,
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                        }

                        // If no activity can handle the chooser intent, a short pdf_open_fail
                        // toast is shown instead of the exception propagating.
                        try {
                            resumeFragment.startActivity(intentToDisplay);
                        } catch (Exception e) {
                            Toast.makeText(resumeFragment.getActivity(),
                                    R.string.pdf_open_fail,
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                    return true;
                }
            });

            Button shareButton = dialog.findViewById(R.id.shareButton);
            // Same press tint and gesture handling as the view button, but it sends the PDF
            // through ACTION_SEND.
            shareButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Motion event for the down action
                            v.getBackground().setColorFilter(
                                    HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER,
                                    PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Motion event for the move action
                            break;
                        case MotionEvent.ACTION_UP:
                            // Motion event for the up action
                        case MotionEvent.ACTION_CANCEL:
                            // Motion event for the cancelled action
                            Button view = (Button) v;
                            view.getBackground().clearColorFilter();
                            view.invalidate();
                            break;
                        default:
                            break;
                    }

                    if (resumeFragment.gestureDetector.onTouchEvent(event)) {
                        dialog.dismiss();
                        File file = new File(pdfFilePath);
                        Uri contentUri = FileProvider
                                .getUriForFile(resumeFragment.context,
                                        "com.calrerio.smart_analysis.provider",
                                        file);
                        Intent intentShare = new Intent(Intent.ACTION_SEND);
                        intentShare.setType("application/pdf");
                        // The file travels as an EXTRA_STREAM content URI, covered by the read
                        // grant added on the next line.
                        intentShare.putExtra(Intent.EXTRA_STREAM, contentUri);
                        intentShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent intentToDisplay = Intent.createChooser(intentShare,
                                resumeFragment.getString(R.string.share_pdf));

                        if (checkIsROrNewer()) {
                            List<ResolveInfo> resInfoList = resumeFragment.context
                                    .getPackageManager()
                                    .queryIntentActivities(intentToDisplay,
                                            PackageManager.MATCH_DEFAULT_ONLY);

                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                resumeFragment.context.grantUriPermission(packageName,
                                        contentUri,
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                        }

                        try {
                            resumeFragment.startActivity(intentToDisplay);
                        } catch (Exception e) {
                            Toast.makeText(resumeFragment.getActivity(),
                                    R.string.pdf_open_fail,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    return true;
                }
            });

            Button closeButton = dialog.findViewById(R.id.closeButton);
            // Same press tint and gesture handling, but a completed gesture only dismisses the
            // dialog.
            closeButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Motion event for the down action
                            v.getBackground().setColorFilter(
                                    HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER,
                                    PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Motion event for the move action
                            break;
                        case MotionEvent.ACTION_UP:
                            // Motion event for the up action
                        case MotionEvent.ACTION_CANCEL:
                            // Motion event for the cancelled action
                            Button view = (Button) v;
                            view.getBackground().clearColorFilter();
                            view.invalidate();
                            break;
                        default:
                            break;
                    }

                    if (resumeFragment.gestureDetector.onTouchEvent(event))
                        dialog.dismiss();
                    return true;
                }
            });

            // The dialog is shown only after all three listeners are attached.
            dialog.show();
        }
    }
}
