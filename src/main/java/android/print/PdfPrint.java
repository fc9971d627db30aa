package android.print;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import com.calrerio.smart_analysis.interfaces.IPrintPdf;
import com.calrerio.smart_analysis.utils.SmartLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Prints a PrintDocumentAdapter (e.g. the one of a WebView) to a PDF file, without the system
 * print dialog. It lives in android.print because the constructors of the layout and write
 * callbacks are not public outside this package.
 */
public class PdfPrint {
    private static final String TAG = "PdfPrint";

    private final PrintAttributes printAttributes;
    private final IPrintPdf printPdfListener;

    /**
     * The context is not needed to print and is not kept.
     */
    public PdfPrint(PrintAttributes printAttributes, Context context, IPrintPdf printPdfListener) {
        this.printAttributes = printAttributes;
        this.printPdfListener = printPdfListener;
    }

    /**
     * Lays the document out with the attributes given at construction, then writes all its pages
     * to directory/fileName. The listener's pdfCreated is called once the file is written; a
     * failure is only logged.
     */
    public void print(final PrintDocumentAdapter printAdapter, final File directory, final String fileName) {
        printAdapter.onLayout(null, printAttributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                final ParcelFileDescriptor outputFile;
                try {
                    outputFile = ParcelFileDescriptor.open(new File(directory, fileName),
                            ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
                } catch (FileNotFoundException e) {
                    SmartLog.e(TAG, "The pdf file " + fileName + " could not be created: " + e.getMessage());
                    return;
                }

                printAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, outputFile, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                super.onWriteFinished(pages);
                                closeOutputFile(outputFile);
                                SmartLog.d(TAG, "Pdf file written: " + fileName);
                                printPdfListener.pdfCreated();
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                super.onWriteFailed(error);
                                closeOutputFile(outputFile);
                                SmartLog.e(TAG, "The pdf file " + fileName + " could not be written: " + error);
                            }
                        });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                super.onLayoutFailed(error);
                SmartLog.e(TAG, "The document could not be laid out for printing: " + error);
            }
        }, null);
    }

    private static void closeOutputFile(ParcelFileDescriptor outputFile) {
        try {
            outputFile.close();
        } catch (IOException e) {
            SmartLog.e(TAG, "Error while closing the pdf file: " + e.getMessage());
        }
    }
}
