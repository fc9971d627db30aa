package com.calrerio.smart_analysis.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.calrerio.smart_analysis.BuildConfig;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;
import com.calrerio.smart_analysis.interfaces.IPrintPdf;
import com.calrerio.smart_analysis.model.AnalysisHistoryManager;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.RefForDeltaE;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.calrerio.smart_analysis.utils.TouchyWebView;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class HistoryExperimentResultFragment extends Fragment implements IPrintPdf, IPreviouslySelectedDeltaERefs {


    static String logTag = "HistoryExperimentResFrg";


    private TextView titleView, chartNumberTextView;

    private RelativeLayout mainRelativeLayout, cielabWebViewContainerRelative;

    private TouchyWebView webView;

    private ImageButton backButton, imageButton, backButton2;

    private Button actionButton2;

    private Dialog dialog, chartImageDialog, errorDialog;

    private ProgressDialog analysisDialog, progressDialog, exportDialog, sftpProgressDialog;

    LinearLayout chromaHueBrightnessContainer;

    private String analysisFlag = "false";

    private long sessionId;

    SharedPreferences preferences;

    Handler mainHandler = new Handler(Looper.getMainLooper());

    ArrayList analysisData = new ArrayList();

    MainDbDataSource dbDataSource;

    private String
            resultKey,
            deletedResultIds;

    AnalysisHistoryManager historyManager;

    private ArrayList selectedSamples = new ArrayList();

    private ArrayList extendedLabRows, deltaEColorLists, exportRows;

    private RefForDeltaE deltaERef;

    private LinearLayoutManager layoutManager;

    private RecyclerView analysisRecyclerView;

    private ProgressDialog sendProgressDialog;

    boolean isSending;

    private void postWebViewToImage() {
        webView.post(()->runWebViewToImage());
    }

    final Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        DisplayMetrics displayMetrics = new DisplayMetrics();

        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

        view.buildDrawingCache();

        Bitmap returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Get the view's background
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        } else {
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        }
        // draw the view on the canvas
        try {
            view.draw(canvas);
        } catch (Exception e) {
            SmartLog.e(logTag, "An error occurred in creating the bitmap of a view for the" +
                    " PDF.");

            e.printStackTrace();
        }
        //return the bitmap
        return returnedBitmap;
    }

    private String getIptColor(String sampleName) {
        ExperimentAnalysisData tempExpAnalysisData;

        for (int i = 0; i < analysisData.size(); i++) {
            tempExpAnalysisData = (ExperimentAnalysisData) analysisData.get(i);

            if (tempExpAnalysisData.getSampleName() != null)
                if (tempExpAnalysisData.getSampleName().equals(sampleName))
                    if (i < analysisData.size())
                        return tempExpAnalysisData.getBatch();
                    else
                        SmartLog.e(logTag, "ERROR retrieving IPT color");
        }

        return "";
    }

    private void showPleaseWaitAndPrepareDocument() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
                    progressDialog.setMessage(getString(R.string.please_wait));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        webView.post(()->createPdfFile());
    }

    private void hideControlsAndShowPleaseWait() {

        if (ConstantsAndUtils.NEW_COLOR_ANALYSIS) {
            backButton.setVisibility(View.GONE);
            imageButton.setVisibility(View.GONE);
            backButton2.setVisibility(View.GONE);
            chartNumberTextView.setVisibility(View.GONE);
            cielabWebViewContainerRelative.setBackgroundResource(0);
        } else
            chromaHueBrightnessContainer.setGravity(Gravity.START);

        analysisDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        analysisDialog.setMessage(getActivity().getString(R.string.please_wait));
        analysisDialog.setIndeterminate(true);
        analysisDialog.setCancelable(false);

        if (!analysisDialog.isShowing())
            analysisDialog.show();
    }

    private void dismissPleaseWaitAndShowPdfCreatedDialog() {

        if (ConstantsAndUtils.NEW_COLOR_ANALYSIS && !ConstantsAndUtils.NEW_COLOR_ANALYSIS_2) {
            backButton.setVisibility(View.VISIBLE);
            imageButton.setVisibility(View.VISIBLE);
            backButton2.setVisibility(View.VISIBLE);
            chartNumberTextView.setVisibility(View.VISIBLE);
            cielabWebViewContainerRelative.setBackgroundResource(R.drawable.border_rectangle);
        } else
            chromaHueBrightnessContainer.setGravity(Gravity.CENTER);

        try {
            if (analysisDialog.isShowing())
                analysisDialog.dismiss();
        } catch (Exception e) {
            SmartLog.e(logTag, "An error occurred in dismissing the dialog.");
        }

        if (isSending) {
            //CUSTOM DIALOG
            final Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.pdf_created_dialog);

            TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);

            titleTextView.setText(getString(R.string.pdf_created_title, ConstantsAndUtils.PDF_DOCUMENTS_PATH));

            Button closeButton = (Button) dialog.findViewById(R.id.closeButton);

            closeButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    dialog.dismiss();

                    return true;
                }
            });

            Button viewButton = (Button) dialog.findViewById(R.id.viewButton);

            viewButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    File f = new File(ConstantsAndUtils.PDF_DOCUMENTS_PATH + File.separator +
                            ConstantsAndUtils.PDF_FILE_TITLE);

                    Uri uri;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        uri = FileProvider.getUriForFile(getActivity(), BuildConfig.APPLICATION_ID + ".provider", f);
                    else
                        uri = Uri.fromFile(f);

                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    intent.setDataAndType(uri, "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    dialog.dismiss();

                    startActivity(intent);

                    return true;
                }
            });

            Button shareButton = (Button) dialog.findViewById(R.id.shareButton);

            shareButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    File f = new File(ConstantsAndUtils.PDF_DOCUMENTS_PATH + File.separator +
                            ConstantsAndUtils.PDF_FILE_TITLE);

                    if (f.exists()) {
                        Uri uri;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            uri = FileProvider.getUriForFile(getActivity(), BuildConfig.APPLICATION_ID + ".provider", f);
                        else
                            uri = Uri.fromFile(f);

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);

                        shareIntent.setType("application/pdf");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        startActivity(Intent.createChooser(shareIntent, "Share PDF"));

                        dialog.dismiss();
                    } else
                        Toast.makeText(getActivity(), getString(R.string.no_pdf_file_to_share), Toast.LENGTH_SHORT).show();

                    return true;
                }
            });

            dialog.show();
        }
    }

    private void finishPdfCreation() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });

        mainHandler.post(()->dismissPleaseWaitAndShowPdfCreatedDialog());
    }

    private void showSftpUploadProgress() {
        sftpProgressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        sftpProgressDialog.setMessage(getActivity().getString(R.string.sending_to_sftp_server));
        sftpProgressDialog.setIndeterminate(true);
        sftpProgressDialog.setCancelable(false);

        if (!sftpProgressDialog.isShowing())
            sftpProgressDialog.show();
    }

    private void onSftpUploadSucceeded(File file) {
        sftpProgressDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getString(R.string.sending_to_sftp_server_ok, file.getName()))
                .setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.create().show();
    }

    private void onSftpUploadFailed(Exception e) {
        sftpProgressDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getString(R.string.sending_to_sftp_server_error, e.getMessage()))
                .setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.create().show();
    }

    private void newRefForDeltaEChosenForAllSamples(RefForDeltaE ref) {
        if (dialog.isShowing())
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

        displayPleaseWaitDuringDeltaEComputation();

        new AsyncTask<Void, Void, Void>(){
            @Override
            protected void onPreExecute() {}

            @Override
            protected Void doInBackground(Void... arg0) {
                ExperimentAnalysisData expAnalysisDataAux;

                deltaERef = ref;

                long refForDeltaEId = ref.getSampleIdInDb();
                for (int i = 0; i < analysisData.size(); i++) {

                    expAnalysisDataAux = (ExperimentAnalysisData) analysisData.get(i);

                    if (expAnalysisDataAux.getSampleName() != null) {
                        expAnalysisDataAux.setRefForDeltaEId(refForDeltaEId);
                    }
                }

                dbDataSource.updateStepResultsForAHistoryRecord(analysisData, sessionId);

                SmartLog.d(logTag, "COLOR_TOOLS: Updated session stepResults in db");

                if (!"".equals(deletedResultIds)) {
                    SmartLog.d(logTag, "COLOR_TOOLS: Marking session with local db id = " + deletedResultIds + " to be updated on backup service");

                    dbDataSource.markResultToBeUpdatedOnDatabaseBackupMicroservice(sessionId);
                } else
                    SmartLog.d(logTag, "COLOR_TOOLS: Session with local db id = " + sessionId + " has not been uploaded on backup service yet so no need to mark it");

                notifyComposedSessionUpdated();

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                dismissPleaseWaitDuringDeltaEComputation(ref);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void uploadFileToSftp(File file) {
        if (!file.exists()) {
            SmartLog.e(logTag, "File not found: " + file.getAbsolutePath());

            mainHandler.post(sftpProgressDialog::dismiss);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(R.string.sending_to_sftp_server_file_not_found)
                    .setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id){
                        }
                    });

            builder.create().show();
            return;
        }

        Session session = null;
        ChannelSftp channelSftp = null;

        try {
            JSch jsch = new JSch();

            session = jsch.getSession(preferences.getString(getString(R.string.mionetto_sftp_username_shared_pref),
                    ConstantsAndUtils.mionettoSFTPUsername), //user
                    preferences.getString(getString(R.string.mionetto_sftp_host_shared_pref),
                            ConstantsAndUtils.mionettoSFTPHost),      //host
                    preferences.getInt(getString(R.string.mionetto_sftp_port_shared_pref),
                            ConstantsAndUtils.mionettoSFTPPort));             //port

            java.util.Properties config = new java.util.Properties();
            config.put("StrictHostKeyChecking", "no");
            config.put("PreferredAuthentications", "password"); // forza password
            session.setConfig(config);

            session.setPassword(preferences.getString(getString(R.string.mionetto_sftp_password_shared_pref),
                    ConstantsAndUtils.mionettoSFTPPassword));

            SmartLog.d(logTag, "Connecting...");
            session.connect();
            SmartLog.d(logTag, "Connected");

            channelSftp = (ChannelSftp) session.openChannel("sftp");
            channelSftp.connect();

            String remoteDir = preferences.getString(getString(R.string.mionetto_sftp_dir_shared_pref),
                    ConstantsAndUtils.mionettoSFTPRemoteDir);

            channelSftp.cd(remoteDir);

            FileInputStream fis = new FileInputStream(file);

            // salva con lo stesso nome del file locale
            channelSftp.put(fis, file.getName());

            SmartLog.i(logTag, "Upload successful: " + file.getName());

            mainHandler.post(() -> onSftpUploadSucceeded(file));

        } catch (Exception e) {
            e.printStackTrace();

            SmartLog.e(logTag, "SFTP upload failed");

            mainHandler.post(() -> onSftpUploadFailed(e));
        } finally {
            if (channelSftp != null && channelSftp.isConnected())
                channelSftp.disconnect();

            if (session != null && session.isConnected())
                session.disconnect();
        }
    }

    private void runWebViewToImage() {
        webViewToImage();
    }
}
