/*
 * Hosts the experiment composer, an HTML page from the app's assets, in a WebView and connects it
 * to native listeners. A background SyncOperation shows a progress dialog and polls the shared
 * volatile pageLoaded flag until the page signals that it has loaded. onPageFinished sets that
 * flag and calls the page's startJSONParsingFromAndroid function with the escaped bundle values,
 * the blocks-info asset name and a list of note images. The page calls back through the Android
 * bridge to show toasts or to report close and save presses, which are forwarded to every
 * IOnWebViewButtonsPressed listener.
 */
package com.calrerio.smart_analysis.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;

import java.io.IOException;
import java.util.ArrayList;

public class ComposerWebViewFragment extends Fragment {

    // for the webview:
    WebView composerWebView;
    /**
     * List of IOnWebViewButtonsPressed listeners, created on the first addListener call.
     */
    private ArrayList listeners;

    /**
     * Written by the page-finished callback, the JavaScript bridge and the background task, so it
     * is volatile to stay visible across those threads.
     */
    private volatile boolean pageLoaded = false;
    private SyncOperation syncOperation;
    /**
     * Asset name passed to the page. It stays empty for category ids other than 2 to 5.
     */
    String blocksInfoFileName = "";
    private int experimentCategoryId;

    public void addListener(IOnWebViewButtonsPressed listener) {
        if (listeners == null) {
            listeners = new ArrayList();
        }
        listeners.add(listener);
    }

    /**
     * Hands the back key to the page's own onBackPressed JavaScript function.
     */
    public void manageOnKeyDown() {
        composerWebView.loadUrl("javascript:onBackPressed()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_composer, container, false);


        // The arguments must carry selectedExperimentCategoryId. The four strings read below are
        // null when their keys are missing.
        Bundle bundle = this.getArguments();
        experimentCategoryId = bundle.getInt("selectedExperimentCategoryId");
        if (experimentCategoryId == 2) {
            blocksInfoFileName = "photometerBlocksInfo.json";
        } else if (experimentCategoryId == 3) {
            blocksInfoFileName = "photometerBlocksInfo.json";
        } else if (experimentCategoryId == 4) {
            blocksInfoFileName = "photometerBlocksInfo.json";
        } else if (experimentCategoryId == 5) {
            blocksInfoFileName = "photometerBlocksInfo.json";
        }

        String experimentName = bundle.getString("experimentName");
        String jsonGraph = bundle.getString("jsonGraph");
        String currentAnalysisTypes = bundle.getString("currentAnalysisTypes");
        String experimentMethodId = bundle.getString("experimentMethodId");

        SmartLog.d("ComposerWebViewFragment", "experimentMethodId (as found in the qr code) = " + experimentMethodId);

        // hide toolbar
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // The progress dialog appears now and stays until the wait for the page ends in
        // onPostExecute.
        syncOperation = new SyncOperation();
        syncOperation.execute();



        composerWebView = (WebView) fragmentView.findViewById(R.id.composerWebView);
        WebSettings webSettings = composerWebView.getSettings();
        // JavaScript is required for the page and the Android bridge. The file and content flags
        // let the page loaded from a file URL reach other local files and content.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        composerWebView.setWebViewClient(new CustomWebViewClient());
        // Exposes WebAppInterface to page scripts as the global object Android.
        composerWebView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");
        // onPageFinished sets pageLoaded, which ends the background wait, and then starts the
        // editor with the escaped values.
        composerWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                pageLoaded = true;

                String escapedJsonGraph = ConstantsAndUtils.escapeJavaScriptFunctionParameter(jsonGraph);
                // A null value stays null, and the string concatenation below then writes the text
                // null between the quotes.
                String escapedExperimentName = escapeJsParameter(experimentName);
                String escapedAnalysisTypes = escapeJsParameter(currentAnalysisTypes);
                String escapedExperimentMethodId = escapeJsParameter(experimentMethodId);

                // get the list of notes-images
                String notesFileList = "";
                try {
                    // Joins asset names with commas, so a.png and b.png give a.png,b.png. An empty
                    // folder, or an IOException before any name is added, leaves an empty string.
                    String[] files = getActivity().getAssets().list("htdocs/images/notes");
                    for (int i=0; i<files.length;i++) {
                        notesFileList = notesFileList + files[i];
                        if (i < files.length-1)
                            notesFileList = notesFileList + ",";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Each argument is wrapped in single quotes in the JavaScript call, which is why
                // every value is escaped first. The first argument is the literal text true.
                composerWebView.loadUrl("javascript:startJSONParsingFromAndroid('true', '" + blocksInfoFileName + "', '" + escapedExperimentName + "', '" + escapedJsonGraph + "', '" + escapeJsParameter(notesFileList) + "', '"+ escapedAnalysisTypes + "', '" + escapedExperimentMethodId + "')");
            }
        });

        // webview url load. index.html is directly accessible to the app
        composerWebView.loadUrl("file:///android_asset/htdocs/index.html");

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        // The page of this view can no longer load, so the wait for it ends.
        syncOperation.cancel(true);
        super.onDestroyView();
    }

    /**
     * Returns null unchanged. Any other value goes through
     * ConstantsAndUtils.escapeJavaScriptFunctionParameter.
     */
    private static String escapeJsParameter(String value) {
        return value == null ? null : ConstantsAndUtils.escapeJavaScriptFunctionParameter(value);
    }

    private class CustomWebViewClient extends WebViewClient {
        /**
         * Loads every navigated URL inside this WebView and reports it as handled.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    public class WebAppInterface {
        Context context;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            context = c;
        }

        /** Show a toast from the web page */
        @JavascriptInterface
        public void displayToast(String toast) {
            // WebView calls bridge methods on a background thread, so the toast is posted to the
            // UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), toast, Toast.LENGTH_SHORT).show();
                }
            });
        }
        @JavascriptInterface
        public void closePressed() {
            // Forwards the page's close press to every registered listener on the bridge thread.
            for (ComposerWebViewFragment.IOnWebViewButtonsPressed listener : (ArrayList<ComposerWebViewFragment.IOnWebViewButtonsPressed>) listeners) {
                listener.onCloseButtonPressed();
            }
        }
        @JavascriptInterface
        public void savePressed(String experimentName, String jsonGraph, boolean editing, String currentAnalysisTypes, String experimentMethodId) {
            for (ComposerWebViewFragment.IOnWebViewButtonsPressed listener : (ArrayList<ComposerWebViewFragment.IOnWebViewButtonsPressed>) listeners) {
                listener.onSaveButtonPressed(experimentName, jsonGraph, editing, currentAnalysisTypes, experimentMethodId);
            }
        }
        @JavascriptInterface
        public void loadingEnded() {
            // A second way for the page to end the background wait, besides onPageFinished.
            pageLoaded = true;
        }
    }

    public interface IOnWebViewButtonsPressed {
        void onCloseButtonPressed();
        void onSaveButtonPressed(String experimentName, String jsonGraph, boolean editing, String currentAnalysisTypes, String experimentMethodId);
    }

    /**
     * Shows a non-cancellable progress dialog, then polls pageLoaded every 500 ms on a worker
     * thread until the flag is set or the task is cancelled.
     */
    private class SyncOperation extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;

        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
                progressDialog.setMessage(getActivity().getResources().getString(R.string.please_wait));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            // wait until the page has finished loading
            while (!pageLoaded && !isCancelled()) {
                try {
                    // An interrupt is only printed, and the loop checks its condition again.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        protected void onPostExecute(String response) {
            // Resets the flag once the wait is over. An error while dismissing the dialog is
            // logged and not rethrown.
            pageLoaded = false;
            try {
                if (progressDialog.isShowing()) progressDialog.dismiss();
            } catch (Exception e) {
                SmartLog.e("ComposerWebViewFragment", "An error occurred in dismissing the dialog.");
            }
        }
    }

}
