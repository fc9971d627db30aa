/*
 * Shows the video tutorials by loading an HTML string from ConstantsAndUtils into a WebView with
 * JavaScript turned on.
 */
package com.calrerio.smart_analysis.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;

public class VideoTutorialsFragment extends Fragment {

    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_tutorials, container, false);

        // Find the WebView in the layout
        WebView webView = rootView.findViewById(R.id.videoTutorialsWebView);
        // The loaded markup is an embedded player, which needs JavaScript to run.
        webView.getSettings().setJavaScriptEnabled(true);

        // Load the YouTube playlist HTML into the WebView
        String iframe = ConstantsAndUtils.youTubeVideotutorialsPlaylist;
        // With a null encoding, loadData treats the string as percent-encoded text rather than
        // base64.
        webView.loadData(iframe, "text/html", null);
        return rootView;
    }
}
