/*
 * Builds a PDF report from the state of a HistoryExperimentResultFragment, then tells the fragment
 * the result. Title and info strings are word-wrapped to the page width and written 28 lines per
 * page. View snapshots, chosen by the selected analysis types, are then encoded as JPEG and
 * stacked under the text or on fresh pages. The file is saved under a timestamped name, and its
 * path goes into the fragment's notes. The fragment's isSending flag is set, and updateUi is
 * posted to the main handler. When the diagnostics flags allow, an EXPORTED_PDF event is then
 * stored in the database; any exception closes the stream and document and clears isSending.
 */
package com.calrerio.smart_analysis.fragments;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.util.TimeZone;

/**
 * Reads many fields of the fragment directly (texts, views, selected types, colorLabel,
 * analysisData). It writes back only notes and isSending, and asks the fragment to redraw through
 * mainHandler.
 */
class PdfCreationRunnable implements Runnable {
    /**
     * The one shared object: every input comes from it and every result is written back to it.
     */
    final HistoryExperimentResultFragment fragment;

    PdfCreationRunnable(HistoryExperimentResultFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // The target folder is checked before any PDF work, so that document.save can create the
        // file in it.
        File docsFolder = new File(ConstantsAndUtils.PDF_DOCUMENTS_PATH);
        if (!docsFolder.exists()) {
            SmartLog.d(fragment.logTag, "Creating the directory to store all documents");
            // The parent folders are made too: on a new installation none may exist yet
            docsFolder.mkdirs();
        }
        // Declared outside the try so that the catch block can close whichever of the two was
        // opened before a failure.
        PDDocument document = null;
        PDPageContentStream contentStream = null;
        try {
            // Toasts must be shown on the UI thread, so both the start and the end messages go
            // through runOnUiThread.
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(fragment.getActivity(), R.string.creating_pdf_report, Toast.LENGTH_SHORT).show();
                }
            });

            // PdfBox-Android needs its resource loader set up with a Context before fonts such as
            // Helvetica are used.
            PDFBoxResourceLoader.init(fragment.getActivity());
            document = new PDDocument();
            // A default PDPage has a US Letter media box, 612 by 792 points. With the 40-point
            // margin that gives width 532, height 712, startX 40 and startY 752.
            PDPage page = new PDPage();
            document.addPage(page);

            contentStream = new PDPageContentStream(document, page);

            PDFont pdfFont = PDType1Font.HELVETICA;
            float fontSize = 12;

            PDRectangle mediabox = page.getMediaBox();
            float margin = 40;
            float width = mediabox.getWidth() - 2 * margin;
            float height = mediabox.getHeight() - 2 * margin;
            float startX = mediabox.getLowerLeftX() + margin;
            float startY = mediabox.getUpperRightY() - margin;
            // The leading is 1.2 times 12, that is 14.4 points moved down after each drawn line.
            float leading = 1.2f * fontSize;
            float paragraphSpacing = 10.08f;
            // Top position from which the images are laid out on a page
            float imageTop = 780;

            // Writes the text-leading operator straight into the stream; since fontSize is a float
            // the command reads "12.0 TL".
            contentStream.appendRawCommands(fontSize + " TL\n");

            List<String> lines = new ArrayList<String>();
            String analysisName = fragment.categoryName;

            // Only a non-empty JSON object is parsed. A missing flow_id or broken JSON here is not
            // caught locally, so it reaches the outer catch and no PDF is written.
            if (!"".equals(fragment.analysisJson) && !"{}".equals(fragment.analysisJson)) {
                JsonObject jsonObject = new JsonParser().parse(fragment.analysisJson).getAsJsonObject();
                String id = jsonObject.getAsJsonPrimitive("flow_id").getAsString();
                String flowInfo = ConstantsAndUtils.getNumericalAnalysisFlowBasedOnQRCodeId(id);

                // "{}" from the flow lookup means no flow is known for this id, so the category
                // name is used as the title.
                if (!"{}".equals(flowInfo)) {
                    try {
                        JsonObject flowInfoObject = new JsonParser().parse(flowInfo).getAsJsonObject();
                        String flowInfoAnalysisTitle = flowInfoObject.getAsJsonPrimitive("analysis_title").getAsString();
                        // analysis_title holds a string-resource name that is resolved at run
                        // time. If no resource has that name, getString throws and the catch below
                        // falls back to categoryName, leaving analysisName unchanged.
                        analysisName = fragment.getString(fragment.getResources().getIdentifier(flowInfoAnalysisTitle, "string", fragment.getActivity().getPackageName()));
                        lines.add(analysisName);
                    } catch (Exception e) {
                        e.printStackTrace();
                        lines.add(fragment.categoryName);
                    }
                } else
                    lines.add(fragment.categoryName);
            } else
                lines.add(fragment.categoryName);

            // "\n\n" is a paragraph marker, not printable text. The wrap loop passes it through
            // unchanged, and the drawing loop turns it into a 10.08-point gap.
            lines.add("\n\n");

            // The name shown on screen is printed only when it differs from the title, so the same
            // text is not printed twice.
            if (!analysisName.equals(fragment.analysisNameTextView.getText().toString())) {
                lines.add(fragment.analysisNameTextView.getText().toString());
                lines.add("\n\n");
            }

            // An empty info text adds no lines at all, because the wrap loop below never enters
            // its body for "".
            lines.add(fragment.additionalInfoTextView.getText().toString());
            lines.add("\n\n");

            // lastSpace is the index of the last space at which the text still fit, or -1 if none
            // has been found yet in the current line.
            int lastSpace = -1;

            // res collects the final page lines: wrapped pieces of each input string plus the
            // paragraph markers.
            List<String> res = new ArrayList<String>();
            for (String line : lines) {
                lastSpace = -1;
                // Each pass tries the text up to the next space. Take "aa bb cc" where only "aa
                // bb" fits: spaces at 2 and 5 fit, then the full string at 8 is too wide. So "aa
                // bb" is emitted and "cc" starts the next pass and is emitted whole.
                while (line.length() > 0) {
                    if (line.equals("\n\n")) {
                        res.add(line);
                        break;
                    }

                    // Searches from just after the last fitting space; with no further space the
                    // whole remaining text is the candidate.
                    int spaceIndex = line.indexOf(' ', lastSpace + 1);
                    if (spaceIndex < 0)
                        spaceIndex = line.length();

                    // Each α is replaced by the R.string.alpha text, so the replaced text is both
                    // measured and drawn.
                    String replacedLine = line.replace("α", fragment.getString(R.string.alpha));
                    String subString = replacedLine.substring(0, spaceIndex);
                    // getStringWidth returns thousandths of the font size, so the width in points
                    // is fontSize times units over 1000. For example, 5000 units gives 60 points
                    // against the 532-point limit.
                    float size = fontSize * pdfFont.getStringWidth(subString) / 1000;
                    // Too wide: cut at the last space that fit, emit that part and restart on the
                    // trimmed remainder. If no space fit yet, the single word is emitted whole and
                    // runs past the margin.
                    if (size > width) {
                        if (lastSpace < 0) // So, we have a really big word
                            lastSpace = spaceIndex; //which does not fit in the column
                        subString = replacedLine.substring(0, lastSpace);
                        res.add(subString);
                        line = replacedLine.substring(lastSpace).trim();
                        lastSpace = -1;
                    } else if (spaceIndex == replacedLine.length()) {
                        // The rest of the line fits up to its end, so it is emitted and the inner
                        // loop ends.
                        res.add(replacedLine);
                        line = "";
                    } else {
                        // The piece up to this space still fits, so it is remembered and the next
                        // space is tried. From here on line holds the α-replaced text, so indices
                        // match replacedLine.
                        lastSpace = spaceIndex;
                        line = replacedLine;
                    }
                }
            }

            // Text positions are moved relative to the start of the current line, so the first
            // move sets the top-left point (40, 752) and later moves only step down.
            contentStream.beginText();
            contentStream.setFont(pdfFont, fontSize);
            contentStream.moveTextPositionByAmount(startX, startY);
            int addedLines = 0;
            for (String line : res) {
                // After 28 counted lines the text object and stream are closed and a new page is
                // started at its top-left. contentStream then points to the new page, so all later
                // drawing goes there.
                if (addedLines == 28) {
                    contentStream.endText();

                    contentStream.close();

                    PDPage page1 = new PDPage();
                    document.addPage(page1);
                    PDPageContentStream contentStream1 = new PDPageContentStream(document, page1);

                    contentStream1.beginText();
                    contentStream1.setFont(pdfFont, fontSize);
                    PDRectangle mediabox1 = page1.getMediaBox();
                    float margin1 = 40;
                    float startX1 = mediabox1.getLowerLeftX() + margin1;
                    float startY1 = mediabox1.getUpperRightY() - margin1;
                    contentStream1.moveTextPositionByAmount(startX1, startY1);

                    contentStream = contentStream1;
                    addedLines = 0;
                }

                // A paragraph marker counts as a full line toward the 28-line limit, though it
                // only moves down 10.08 points.
                if (line.equals("\n\n")) {
                    contentStream.moveTextPositionByAmount(0, -paragraphSpacing);
                    addedLines++;
                } else if (line.equals(fragment.getActivity().getString(R.string.exp_name))) {
                    continue;
                } else {
                    // The font is set again before each line, so each drawString runs with
                    // Helvetica 12.
                    contentStream.setFont(pdfFont, fontSize);
                    contentStream.drawString(line);
                    contentStream.moveTextPositionByAmount(0, -leading);
                    addedLines++;
                }
            }
            contentStream.endText();

            // chartHeight and the other heights below hold how much vertical space each drawn
            // image used. A later image is placed below all earlier ones by subtracting each
            // height plus a gap.
            float chartHeight = 0;

            // The chart snapshot is drawn only when no analysis type is selected.
            if (fragment.selectedAnalysisTypes.size() == 0) {
                // After more than 20 counted lines the image goes on a new blank page, and
                // addedLines is reset so it is placed from imageTop.
                if (addedLines > 20) {
                    contentStream.close();

                    PDPage page1 = new PDPage();
                    document.addPage(page1);
                    PDPageContentStream contentStream1 = new PDPageContentStream(document, page1);

                    contentStream = contentStream1;
                    addedLines = 0;
                }
                try {
                    ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                    fragment.getBitmapFromView(fragment.chart).compress(Bitmap.CompressFormat.JPEG, 100, stream1);
                    byte[] byteArray1 = stream1.toByteArray();
                    PDImageXObject uploaderImageHeader = JPEGFactory.createFromStream(document, new ByteArrayInputStream(byteArray1));
                    SmartLog.d(fragment.logTag, "doInBackground: addedLines = " + addedLines);
                    float scale = 1;
                    // Image sizes are in pixels and are drawn one pixel per point unless scaled.
                    // An image 1064 wide gets scale 0.5 to fit 532 points, while a narrower one is
                    // never enlarged.
                    if (uploaderImageHeader.getWidth() > width)
                        scale = width / uploaderImageHeader.getWidth();
                    chartHeight = uploaderImageHeader.getHeight() * scale;
                    // The text is estimated at addedLines times 14.4 points below imageTop.
                    // drawImage takes the lower-left corner, so the image height and a 20-point
                    // gap are subtracted to put the image's top just under the text.
                    float drawStartY = imageTop - addedLines * leading;
                    if (chartHeight > 0)
                        drawStartY -= chartHeight + 20;
                    contentStream.drawImage(uploaderImageHeader, startX, drawStartY, uploaderImageHeader.getWidth() * scale, uploaderImageHeader.getHeight() * scale);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            float timeImageHeight = 0;

            // The time view reuses the chart view's snapshot and gets the same page-break check as
            // the chart.
            if (fragment.selectedAnalysisTypes.indexOf("time") != -1) {
                if (addedLines > 20) {
                    contentStream.close();

                    PDPage page1 = new PDPage();
                    document.addPage(page1);
                    PDPageContentStream contentStream1 = new PDPageContentStream(document, page1);

                    contentStream = contentStream1;
                    addedLines = 0;
                }
                try {
                    ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                    fragment.getBitmapFromView(fragment.chart).compress(Bitmap.CompressFormat.JPEG, 100, stream1);
                    byte[] byteArray1 = stream1.toByteArray();
                    PDImageXObject timeImage = JPEGFactory.createFromStream(document, new ByteArrayInputStream(byteArray1));
                    SmartLog.d(fragment.logTag, "doInBackground: addedLines = " + addedLines);
                    float scale = 1;
                    if (timeImage.getWidth() > width)
                        scale = width / timeImage.getWidth();
                    // Besides fitting the width, the image is shrunk further if it would be taller
                    // than the 712-point content height.
                    if (timeImage.getHeight() * scale > height)
                        scale = height / timeImage.getHeight();
                    timeImageHeight = timeImage.getHeight() * scale;
                    // With 10 counted lines the top is 780 − 144 = 636; a 400-point image then has
                    // its lower edge at 636 − 400 − 10.08 = 225.92.
                    float drawStartY2 = imageTop - addedLines * leading;
                    if (chartHeight > 0)
                        drawStartY2 -= chartHeight + paragraphSpacing;
                    if (timeImageHeight > 0)
                        drawStartY2 -= timeImageHeight + paragraphSpacing;
                    contentStream.drawImage(timeImage, startX, drawStartY2, timeImage.getWidth() * scale, timeImage.getHeight() * scale);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            float colorImageHeight = 0;

            // The color block has no page-break check, so it is stacked on whichever page the text
            // or time image left current.
            if (fragment.selectedAnalysisTypes.indexOf("color") != -1) {
                try {
                    ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                    fragment.getBitmapFromView(fragment.headerLayout).compress(Bitmap.CompressFormat.JPEG, 100, stream1);
                    byte[] byteArray1 = stream1.toByteArray();
                    PDImageXObject uploaderImageHeader = JPEGFactory.createFromStream(document, new ByteArrayInputStream(byteArray1));
                    SmartLog.d(fragment.logTag, "doInBackground: addedLines = " + addedLines);
                    float scale = 1;
                    if (uploaderImageHeader.getWidth() > width)
                        scale = width / uploaderImageHeader.getWidth();
                    // Height is capped at 27% of the content height, 0.27 × 712 = 192.24 points,
                    // so that several such blocks fit one page.
                    if (uploaderImageHeader.getHeight() * scale > height * 0.27f)
                        scale = height * 0.27f / uploaderImageHeader.getHeight();
                    colorImageHeight = uploaderImageHeader.getHeight() * scale;
                    // Subtracts the heights of the images already drawn, then its own, so this
                    // image sits directly beneath them.
                    float drawStartY2 = imageTop - addedLines * leading;
                    if (chartHeight > 0)
                        drawStartY2 -= chartHeight + paragraphSpacing;
                    if (timeImageHeight > 0)
                        drawStartY2 -= timeImageHeight + paragraphSpacing;
                    if (colorImageHeight > 0)
                        drawStartY2 -= colorImageHeight + paragraphSpacing;
                    contentStream.drawImage(uploaderImageHeader, startX, drawStartY2, uploaderImageHeader.getWidth() * scale, uploaderImageHeader.getHeight() * scale);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            float cielabImageHeight = 0;
            float deltaCProgressLayoutHeight = 0;

            // The cielab block draws the details snapshot, an optional delta-E table and then a
            // second page with the delta C or chroma layout.
            if (fragment.selectedAnalysisTypes.indexOf("cielab") != -1) {
                try {
                    ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                    fragment.getBitmapFromView(fragment.detailsLayout).compress(Bitmap.CompressFormat.JPEG, 100, stream1);
                    byte[] byteArray1 = stream1.toByteArray();
                    PDImageXObject uploaderImageHeader = JPEGFactory.createFromStream(document, new ByteArrayInputStream(byteArray1));
                    SmartLog.d(fragment.logTag, "doInBackground: addedLines = " + addedLines);
                    float scale = 1;
                    if (uploaderImageHeader.getWidth() > width)
                        scale = width / uploaderImageHeader.getWidth();
                    if (uploaderImageHeader.getHeight() * scale > height * 0.27f)
                        scale = height * 0.27f / uploaderImageHeader.getHeight();
                    cielabImageHeight = uploaderImageHeader.getHeight() * scale;
                    float drawStartY2 = imageTop - addedLines * leading;
                    if (chartHeight > 0)
                        drawStartY2 -= chartHeight + paragraphSpacing;
                    if (timeImageHeight > 0)
                        drawStartY2 -= timeImageHeight + paragraphSpacing;
                    if (colorImageHeight > 0)
                        drawStartY2 -= colorImageHeight + paragraphSpacing;
                    if (cielabImageHeight > 0)
                        drawStartY2 -= cielabImageHeight + paragraphSpacing;
                    contentStream.drawImage(uploaderImageHeader, startX, drawStartY2, uploaderImageHeader.getWidth() * scale, uploaderImageHeader.getHeight() * scale);

                    // The footer layout is added only when the new color analysis flag is on and
                    // the delta-E table is visible on screen. It is stacked below the details
                    // image with the same 192.24-point cap.
                    if (ConstantsAndUtils.NEW_COLOR_ANALYSIS && fragment.deltaETable.getVisibility() == View.VISIBLE) {
                        ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                        fragment.getBitmapFromView(fragment.footerLayout).compress(Bitmap.CompressFormat.JPEG, 100, stream2);
                        byte[] byteArray2 = stream2.toByteArray();
                        PDImageXObject deltaETableImage = JPEGFactory.createFromStream(document, new ByteArrayInputStream(byteArray2));
                        SmartLog.d(fragment.logTag, "doInBackground: addedLines = " + addedLines);
                        scale = 1;
                        if (deltaETableImage.getWidth() > width)
                            scale = width / deltaETableImage.getWidth();
                        if (deltaETableImage.getHeight() * scale > height * 0.27f)
                            scale = height * 0.27f / deltaETableImage.getHeight();
                        float footerImageHeight = deltaETableImage.getHeight() * scale;
                        drawStartY2 = imageTop - addedLines * leading;
                        if (chartHeight > 0)
                            drawStartY2 -= chartHeight + paragraphSpacing;
                        if (timeImageHeight > 0)
                            drawStartY2 -= timeImageHeight + paragraphSpacing;
                        if (colorImageHeight > 0)
                            drawStartY2 -= colorImageHeight + paragraphSpacing;
                        if (cielabImageHeight > 0)
                            drawStartY2 -= cielabImageHeight + paragraphSpacing;
                        if (footerImageHeight > 0)
                            drawStartY2 -= footerImageHeight + paragraphSpacing;
                        contentStream.drawImage(deltaETableImage, startX, drawStartY2, deltaETableImage.getWidth() * scale, deltaETableImage.getHeight() * scale);
                    }

                    // The following layout always begins on a new page, so the stream is closed
                    // and replaced. The earlier image heights are reset so later positions start
                    // from imageTop again.
                    contentStream.close();

                    PDPage page1 = new PDPage();
                    document.addPage(page1);
                    PDPageContentStream contentStream1;

                    contentStream1 = new PDPageContentStream(document, page1);
                    contentStream = contentStream1;
                    addedLines = 0;
                    chartHeight = timeImageHeight = colorImageHeight = cielabImageHeight = 0;
                    float drawStartY1 = imageTop - addedLines * leading;
                    try {
                        stream1 = new ByteArrayOutputStream();
                        // The flag chooses which layout is captured: the delta C progress layout
                        // or the chroma/hue/brightness container.
                        if (ConstantsAndUtils.NEW_COLOR_ANALYSIS)
                            fragment.getBitmapFromView(fragment.deltaCProgressLayout).compress(Bitmap.CompressFormat.JPEG, 100, stream1);
                        else
                            fragment.getBitmapFromView(fragment.chromaHueBrightnessContainer).compress(Bitmap.CompressFormat.JPEG, 100, stream1);
                        byteArray1 = stream1.toByteArray();
                        PDImageXObject deltaCProgressLayoutImage = JPEGFactory.createFromStream(document, new ByteArrayInputStream(byteArray1));
                        SmartLog.d(fragment.logTag, "doInBackground: addedLines = " + addedLines);
                        scale = 1;
                        if (deltaCProgressLayoutImage.getWidth() > width)
                            scale = width / deltaCProgressLayoutImage.getWidth();
                        deltaCProgressLayoutHeight = deltaCProgressLayoutImage.getHeight() * scale;
                        float drawStartX = startX;
                        // drawStartY1 becomes the lower edge of the image placed just under
                        // imageTop, 780 − height − 10.08.
                        drawStartY1 -= deltaCProgressLayoutHeight + paragraphSpacing;

                        // A 800-point image gives −30.08. Each step takes 0.01 off the scale until
                        // the lower edge reaches 20, which happens at about 0.93 (744 points, edge
                        // 25.92).
                        while (drawStartY1 < 20) { //No place for current image?
                            //Let's shrink the image then
                            drawStartY1 += deltaCProgressLayoutHeight + paragraphSpacing;
                            scale = (float) (scale - 0.01);
                            deltaCProgressLayoutHeight = deltaCProgressLayoutImage.getHeight() * scale;
                            // Only a shrunk image is centred: its left edge is the page centre
                            // minus half its drawn width, while an image drawn at full scale keeps
                            // the left margin.
                            drawStartX = startX + width / 2 - deltaCProgressLayoutImage.getWidth() * scale / 2;
                            drawStartY1 -= deltaCProgressLayoutHeight + paragraphSpacing;
                        }

                        // Since addedLines is 0 here, this y equals drawStartY1 from the loop.
                        contentStream.drawImage(deltaCProgressLayoutImage, drawStartX, imageTop - deltaCProgressLayoutHeight - paragraphSpacing, deltaCProgressLayoutImage.getWidth() * scale, deltaCProgressLayoutImage.getHeight() * scale);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    // Both nested catches only log; the PDF is still saved without the image that
                    // failed.
                    e.printStackTrace();
                }
            }

            // The recycler snapshot is capped to the full content width and height, then stacked
            // under all images still counted on the current page.
            if (fragment.selectedAnalysisTypes.indexOf("numerical") != -1) {
                try {
                    ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                    fragment.getBitmapFromView(fragment.historyRecycler).compress(Bitmap.CompressFormat.JPEG, 100, stream1);
                    byte[] byteArray1 = stream1.toByteArray();
                    PDImageXObject uploaderImage = JPEGFactory.createFromStream(document, new ByteArrayInputStream(byteArray1));
                    SmartLog.d(fragment.logTag, "doInBackground: addedLines = " + addedLines);
                    float scale = 1;
                    if (uploaderImage.getWidth() > width)
                        scale = width / uploaderImage.getWidth();
                    if (uploaderImage.getHeight() * scale > height)
                        scale = height / uploaderImage.getHeight();
                    float drawStartY = imageTop - addedLines * leading;
                    if (chartHeight > 0)
                        drawStartY -= chartHeight + paragraphSpacing;
                    if (timeImageHeight > 0)
                        drawStartY -= timeImageHeight + paragraphSpacing;
                    if (colorImageHeight > 0)
                        drawStartY -= colorImageHeight + paragraphSpacing;
                    if (cielabImageHeight > 0)
                        drawStartY -= cielabImageHeight + paragraphSpacing;
                    if (deltaCProgressLayoutHeight > 0)
                        drawStartY -= deltaCProgressLayoutHeight + paragraphSpacing;

                    // Subtracting its own height puts the image's top edge at the current
                    // position, with no extra gap.
                    if (uploaderImage.getHeight() * scale > 0)
                        drawStartY -= uploaderImage.getHeight() * scale;
                    contentStream.drawImage(uploaderImage, startX, drawStartY, uploaderImage.getWidth() * scale, uploaderImage.getHeight() * scale);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The last page's stream must be closed before the document is saved.
            contentStream.close();

            // Every character of the date-time text other than letters, digits, dots and hyphens
            // becomes an underscore, so "a b:c" turns into "a_b_c".
            String fileName = ConstantsAndUtils.PDF_DOCUMENTS_PATH + File.separator + ConstantsAndUtils.getDateTime().replaceAll("[^a-zA-Z0-9\\.\\-]", "_") + ".pdf";

            // notes is set before save runs, so it already holds the path if save then throws into
            // the catch.
            fragment.notes = fileName;
            document.save(fileName);
            document.close();
            // isSending is set only after save and close have succeeded; updateUi is then run on
            // the main handler's thread.
            fragment.isSending = true;

            SmartLog.d(fragment.logTag, "PDF file created " + fileName);

            fragment.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    fragment.updateUi();
                }
            });

            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(fragment.getActivity(), R.string.pdf_report_created, Toast.LENGTH_SHORT).show();
                }
            });

            // The event is recorded only when diagnostics v2 is enabled and the cloud is not
            // detached. A failure from here on reaches the outer catch, which sets isSending back
            // to false and posts another updateUi.
            if (ConstantsAndUtils.ENABLE_SENDING_MESSAGES_TO_DIAGNOSTIC_SERVER_V2 && !ConstantsAndUtils.DETACH_CLOUD) {
                //
                //DIAGNOSTICS REPORT
                //Let's save info to DB
                //

                String uuid = fragment.dbDataSource.getSignedInUser().getUuid();
                // An empty serial is stored as-is in "serial" but replaced by "NOTAVAILABLE" in
                // the session id.
                String productSerialNumber = fragment.preferences.getString(fragment.getString(R.string.product_sn_shared_pref), "");

                //
                //let's check if data was selected by user as Color or DeltaE for showing appropriate experiment type
                //

                List<String> selectedColorStateList = new ArrayList<>();
                // colorLabel holds "name:flag" entries separated by "|". "color:true|cielab:false"
                // yields ["color"]; an entry without ":" throws and ends in the outer catch.
                if (!"".equals(fragment.colorLabel)) {
                    for (int i = 0; i < fragment.colorLabel.split("\\|").length; i++)
                        if (Boolean.parseBoolean(fragment.colorLabel.split("\\|")[i].split(":")[1]))
                            selectedColorStateList.add(fragment.colorLabel.split("\\|")[i].split(":")[0]);
                }

                // If color or cielab was chosen, the reference spectrum is searched for; otherwise
                // the sample spectrum is.
                boolean showSignal = selectedColorStateList.contains("color") || selectedColorStateList.contains("cielab");

                ExperimentAnalysisData firstData = null;
                // Only the first matching entry is used, for its reference acquisition timestamp.
                for (ExperimentAnalysisData data : fragment.analysisData)
                    if ((!showSignal && NetworkCommunicationUtils.SPECTRUM_TYPE_SAMPLE.equals(data.getX())) || (showSignal && NetworkCommunicationUtils.SPECTRUM_TYPE_REF.equals(data.getX()))) {
                        firstData = data;
                        break;
                    }

                // -1 marks that no entry matched, and it then shows up in the session id.
                long refTimestamp = -1;
                if (firstData != null)
                    refTimestamp = firstData.getRefAcquisitionTimestamp();

                // Serial, user uuid and reference timestamp are joined by underscores. An empty
                // serial, uuid "u1" and no match give "NOTAVAILABLE_u1_-1".
                String sessionId = ("".equals(productSerialNumber) ? "NOTAVAILABLE" : productSerialNumber) + "_" + uuid + "_" + refTimestamp;
                long utcTimestamp = System.currentTimeMillis();
                // Adds the zone's offset at that moment, including DST only when in effect, e.g.
                // +1 h raw with 1 h DST in effect gives +7,200,000 ms.
                long localTimestamp = utcTimestamp + TimeZone.getDefault().getOffset(utcTimestamp);
                String kind = "WINE";
                String eventType = "EXPORTED_PDF";
                String eventData = "n.a.";

                JsonObject eventObject = new JsonObject();
                eventObject.addProperty("session_id", sessionId);
                eventObject.addProperty("serial", productSerialNumber);
                eventObject.addProperty("uuid", uuid);
                eventObject.addProperty("time_utc", utcTimestamp);
                eventObject.addProperty("time_local", localTimestamp);
                eventObject.addProperty("kind", kind);
                eventObject.addProperty("event_type", eventType);
                eventObject.addProperty("event_data", eventData);

                // The event fields are nested under an "event" key before being serialised with
                // the fragment's Gson.
                JsonObject resultObject = new JsonObject();
                resultObject.add("event", eventObject);

                String diagnosticsJson = fragment.gson.toJson(resultObject);

                // The event JSON is handed to the data source with the DIAGNOSTICS_REPORT type.
                fragment.dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticsJson, ConstantsAndUtils.DIAGNOSTICS_REPORT);
                return;
            }
        } catch (Exception e) {
            // Both closes are attempted independently, and their own IOExceptions are ignored, so
            // a failed stream close still lets the document close.
            e.printStackTrace();
            try {
                if (contentStream != null)
                    contentStream.close();
            } catch (IOException ignored) {
            }
            try {
                if (document != null)
                    document.close();
            } catch (IOException ignored) {
            }
            // Clears the sending state and asks the fragment to redraw, mirroring the success path
            // on failure.
            fragment.isSending = false;
            fragment.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    fragment.updateUi();
                }
            });
        }
    }
}
