package com.calrerio.smart_analysis.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.PinchableImageView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Fragment that allows the user to turn pages of a downloaded PDF document using buttons,
 * displaying one page at the time on screen
 */
public class PdfRenderFragmentForDownloadedDocs extends Fragment {

    private FloatingActionButton nextButton, prevButton, shareButton;
    /**
     * Page index of the PDF to render.
     */
    private int pageIndex;
    String fileName;
    private Context activityContext;

    /**
     * Engine to render PDF files.
     */
    private PdfRenderer pdfRenderer;

    /**
     * File descriptor of the PDF.
     */
    private ParcelFileDescriptor fileDescriptor;

    /**
     * {@link PdfRenderer.Page} currently showing.
     */
    private PdfRenderer.Page currentPage;

    /**
     * {@link android.widget.ImageView} that shows a page of the PDF.
     */
    private PinchableImageView pageImage;


    // PUBLIC SECTION
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pdf_render, container, false);

        // pageIndex is never advanced, so each onStart shows the first page again.
        pageIndex = 0; // we initialize the docs page pager to the first page
        activityContext = this.getActivity(); // get the activity context
        Bundle bundle = this.getArguments();
        // The arguments must carry a "fileName" entry. A missing Bundle fails here.
        fileName = bundle.getString("fileName");

        prevButton = (FloatingActionButton) view.findViewById(R.id.buttonPreDoc);
        nextButton = (FloatingActionButton) view.findViewById(R.id.buttonNextDoc);
        shareButton = (FloatingActionButton) view.findViewById(R.id.shareFile);
        pageImage = (PinchableImageView) view.findViewById(R.id.pdf_image);

        // Bind events.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moving below page 0 is stopped only by the disabled button, because showPage
                // checks the upper bound alone.
                showPage(currentPage.getIndex() - 1);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPage(currentPage.getIndex() + 1);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareFile(activityContext);
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Open the first page of the Pdf
        try {
            // The renderer is opened in every onStart and closed in every onStop, so it is usable
            // only between the two.
            openPdf(this.getActivity());
            showPage(pageIndex);
        } catch (IOException e) {
            e.printStackTrace();
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);
        }
    }

    @Override
    public void onStop() {
        // Close the PdfRenderer and all related structures
        try {
            closeRenderer();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onStop();
    }


    // PRIVATE SECTION
    /**
     * Sets up a {@link PdfRenderer} and related resources.
     */
    private void openPdf(Context context) throws IOException {
        File file = new File(ConstantsAndUtils.externalStorageDirectoryForDownloads + File.separator + ConstantsAndUtils.DOWNLOADED_FILES_PATH + File.separator + fileName);
        // An absent file is first written from an asset, then opened from disk like any other.
        if(!file.exists()) {
            AssetManager assetManager = context.getAssets();
            InputStream in = null;
            OutputStream out = null;

            in = assetManager.open(fileName);
            out = new FileOutputStream(file);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
        }

        // PdfRenderer needs a seekable descriptor, which a file opened read-only provides.
        fileDescriptor = ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_ONLY);
        // This is the PdfRenderer we use to render the PDF.
        if (fileDescriptor != null) {
            pdfRenderer = new PdfRenderer(fileDescriptor);
        }
    }

    /**
     * Share the file to the default email client or to other services, if installed
     *
     * @param callback context used to build the file URI and grant access to it
     */
    private void shareFile(Context callback) {
        File file = new File(ConstantsAndUtils.externalStorageDirectoryForDownloads + File.separator + ConstantsAndUtils.DOWNLOADED_FILES_PATH + File.separator + fileName);
        if (file.exists()) {
            Uri pdfUri = FileProvider.getUriForFile(callback, "com.calrerio.smart_analysis.provider", file);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/pdf");
            shareIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(shareIntent, getString(R.string.share_pdf));
            // On Android R or newer, read and write access are also granted explicitly to each app
            // that can handle the chooser, in addition to the intent flag.
            if (ConstantsAndUtils.checkIsROrNewer()) {
                List<ResolveInfo> resInfoList = callback.getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    callback.grantUriPermission(packageName, pdfUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            // startActivity throws when no activity matches, and a toast reports it.
            try {
                startActivity(chooser);
            } catch (Exception ex) {
                Toast.makeText(this.getActivity(), R.string.pdf_open_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Closes the {@link PdfRenderer} and related resources.
     *
     * @throws IOException When the PDF file cannot be closed.
     */
    private void closeRenderer() throws IOException {
        // The open page must be closed before the renderer, which refuses to close while a page is
        // open.
        if (null != currentPage) {
            currentPage.close();
            currentPage = null;
        }
        if (null != pdfRenderer) {
            pdfRenderer.close();
            pdfRenderer = null;
        }
        if (null != fileDescriptor) {
            fileDescriptor.close();
            fileDescriptor = null;
        }
    }

    /**
     * Shows the specified page of PDF to the screen.
     *
     * @param index The page index.
     */
    private void showPage(int index) {
        // Indices past the last page are ignored and leave the current page on screen. Negative
        // indices are not checked here.
        if (pdfRenderer.getPageCount() <= index) {
            return;
        }
        // Close the current page before opening another one.
        if (null != currentPage) {
            try {
                currentPage.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Use `openPage` to open a specific page in PDF.
        currentPage = pdfRenderer.openPage(index);

        // Important: the destination bitmap must be ARGB (not RGB).
        Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);

        // Here, we render the page onto the Bitmap.
        // To render a portion of the page, use the second and third parameter. Pass nulls to get
        // the default result.
        // Pass either RENDER_MODE_FOR_DISPLAY or RENDER_MODE_FOR_PRINT for the last parameter.
        currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

        // Display the page
        pageImage.setImageBitmap(bitmap);

        // Update the Next and Previous buttons.
        updateNavigationButtons();
    }

    /**
     * Updates the state of 2 control buttons in response to the current page index.
     */
    private void updateNavigationButtons() {
        // Needs a page already open. For example, with 3 pages at index 2, previous is enabled and
        // next is disabled, since 2 + 1 < 3 is false.
        int index = currentPage.getIndex();
        int pageCount = pdfRenderer.getPageCount();

        prevButton.setEnabled(0 != index);
        nextButton.setEnabled(index + 1 < pageCount);
    }

    /**
     * Gets the number of pages in the PDF.
     *
     * @return The number of pages.
     */
    public int getPageCount() {
        // Valid only while the renderer is open, between onStart and onStop.
        return pdfRenderer.getPageCount();
    }

}
