/*
 * Repeatedly asks the board for a spectrum and shows each reply, either as a chart of values
 * against wavelengths or, when the reply has exactly two comma-separated fields, as a single text
 * reading. startRequestLoop posts a self-rescheduling runnable on handler that launches
 * SendShootMessageTask, which sends the "spectrum" command through NetworkCommunicationUtils.
 * Replies come back as MESSAGE_DELIVERED local broadcasts to messageReceiver, which filters them
 * by requestorId, stores the raw text in lastReadValues and routes it to display280Reading or
 * displayCurrentSpectrum. The lastSpectrumReceived flag links sender and receiver so only one loop
 * request is outstanding, while paused and pausedDisplay, set by the mode and pause switches,
 * decide whether requests are sent and replies drawn. monitoringIsOver stops the loop and
 * unregisters the receiver, restartMonitoring starts both again, and the save button writes the
 * last reply and its interpolated form to text files.
 */
package com.calrerio.smart_analysis.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.SpectrumAnalyzerActivity;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.GraphMarkerFourDecimals;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Must be attached to a SpectrumAnalyzerActivity, because onAttach casts the host to that type;
 * onAttach also computes the x-axis range that onCreateView then applies to the chart, so that
 * call order is relied on.
 */
public class SpectrumAnalyzerFragment extends Fragment {

    private final String tag = "SpectrumAnalyzerFrag";

    private View rootView;
    private RelativeLayout containerLayout;
    /**
     * Shown as soon as the view is created and again on each single-shot request; closed by
     * messageReceiver through handler posts when a spectrum reply or a non-spectrum error arrives.
     */
    private ProgressDialog waitingDialog;
    /**
     * Shown and hidden only through the two public methods displayDisconnectedFromBLEDialog and
     * dismissDisconnectedFromBLEDialog; the user cannot cancel it.
     */
    private ProgressDialog disconnectedDialog;

    /**
     * One of these two containers is visible at a time: messageReceiver shows the chart container
     * for multi-value replies and the text container for two-field replies.
     */
    private RelativeLayout hamamatsuContainer;
    private RelativeLayout read280ValueContainer;
    private TextView read280Value;
    private Switch switchModeButton;
    private TextView pauseTitle;
    private Switch pauseButton;
    private Button getSpectrumButton;

    private LineChart lineChart;
    /**
     * Created in the constructor with no explicit looper, so it runs its posts on the thread that
     * builds the fragment; it carries the request loop and the dialog dismissals, and
     * monitoringIsOver clears everything queued on it.
     */
    final Handler handler;
    /**
     * Set in onAttach and afterwards only widened by displayCurrentSpectrum, to 10 units beyond
     * any wavelength that falls outside the current range.
     */
    private float xAxisMin;
    private float xAxisMax;
    /**
     * Both y bounds start at 0 and only widen, by a tenth of the value that crossed them, so the
     * chart scale never shrinks while the fragment lives.
     */
    private float yAxisMin = 0;
    private float yAxisMax = 0;
    /**
     * Set by monitoringIsOver and cleared by restartMonitoring; while true the loop runnable stops
     * rescheduling itself and SendShootMessageTask sends nothing.
     */
    private boolean monitoringStopped = false;
    /**
     * Cleared just before each loop request and set again only when a spectrum reply for
     * requestorId arrives, so at most one loop request is pending; onCreateView, onStart and
     * restartMonitoring force it back to true so a reply lost while stopped cannot block the loop
     * for good.
     */
    private boolean lastSpectrumReceived = true;
    /**
     * Delay between loop ticks; a tick that finds the previous reply still pending skips its
     * request, so with 4000 ms a reply arriving after 5 s means the next request goes out at the
     * 8000 ms tick.
     */
    private long requestIntervalMs = 4000;
    /**
     * True in single-shot mode and while the pause switch is on; the loop sends no request while
     * it is set.
     */
    private boolean paused;
    /**
     * True only in single-shot mode, where it lets replies be drawn although paused is set: the
     * display methods draw when !paused || pausedDisplay. In continuous mode with the pause switch
     * on, that test is false, so replies are stored in lastReadValues but not drawn.
     */
    private boolean pausedDisplay;

    /**
     * Opened in onAttach from the preference_file_key file; displayCurrentSpectrum reads the
     * stored wavelength bounds from it for each point it filters.
     */
    private SharedPreferences preferences;

    private GestureDetector gestureDetector;

    private ImageButton saveButton;
    /**
     * Timestamp with its colons removed, fixed once in onCreateView; it names the directory that
     * every save from this view goes into.
     */
    private String sessionName;
    /**
     * Raw comma-separated text of the latest reply for this requestor, or empty until one arrives;
     * the save handler reads it and may rewrite a two-field reply in place.
     */
    private String lastReadValues;
    /**
     * Suffix of the next pair of saved files; it grows only after a save completes, so a failed
     * save reuses the same names next time.
     */
    private int savedFileCount;

    /**
     * Chart points, rebuilt from scratch on each drawn spectrum; entryLabels holds the wavelength
     * of each point as text at the same index and is handed to the chart marker.
     */
    ArrayList entries;
    ArrayList entryLabels;

    private long startTime;
    private int spectrumCount;
    ArrayList spectrumHistory;

    /**
     * Host cast in onAttach and null before it; used as the context for alerts, saves and
     * single-shot requests.
     */
    private SpectrumAnalyzerActivity activity;

    /**
     * Guards registration so messageReceiver is registered at most once and unregistered only
     * while registered; it starts true because nothing is registered at construction.
     */
    private boolean receiverUnregistered;
    private BroadcastReceiver messageReceiver;

    /**
     * Sent with every command and compared case-insensitively with the requestor extra of each
     * broadcast, so replies and errors meant for other senders are ignored.
     */
    private String requestorId;

    /**
     * Only sets defaults and builds the receiver; views, dialogs and preferences exist only after
     * onAttach and onCreateView, and the receiver uses waitingDialog and the containers, so it is
     * registered only from onCreateView or restartMonitoring.
     */
    public SpectrumAnalyzerFragment() {
        spectrumCount = 0;
        savedFileCount = 0;
        paused = false;
        pausedDisplay = false;
        spectrumHistory = new ArrayList();
        activity = null;
        handler = new Handler();
        entries = new ArrayList();
        entryLabels = new ArrayList<String>();
        sessionName = "";
        receiverUnregistered = true;
        lastReadValues = "";
        requestorId = "SpectrumAnalyzerFragment";

        // Handles three kinds of MESSAGE_DELIVERED broadcast, told apart by the
        // MESSAGE_TYPE_DELIVERED extra: a spectrum reply, a board error on a command and a
        // communication error. Each branch acts only when its own requestor extra equals
        // requestorId.
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every broadcast on this action must carry this extra, and each branch likewise
                // needs its requestor and command extras, because they are dereferenced directly.
                String message = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

                SmartLog.d(tag, "---- RECEIVED MESSAGE : " + message);

                if (message.equalsIgnoreCase("spectrum")) {

                    String requestor = intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR");

                    if (requestor.equalsIgnoreCase(requestorId)) {

                        // RESET_LAST_ANSWER_TO_COMMAND goes out as soon as a reply for this
                        // fragment is recognised, ahead of the dialog and view updates below.
                        Intent notifyBLEMessageDispatcherServiceIntent = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(notifyBLEMessageDispatcherServiceIntent);

                        // Stop the waiting dialog, if it is visible
                        if (waitingDialog.isShowing()) {
                            // The dismissal is posted rather than done inline, and isShowing is
                            // checked again when it runs because another posted dismissal may
                            // already have closed the dialog in between.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (waitingDialog.isShowing()) {
                                            waitingDialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        SmartLog.e(tag, "An error occurred in dismissing the dialog.");
                                    }
                                }
                            });

                        }

                        // Get the value array
                        lastReadValues = intent.getStringExtra("READ_VALUES");
                        // Counts replies only for the log line below; nothing in this class resets
                        // it.
                        spectrumCount++;
                        SmartLog.d(tag, "Acquired spectrum n. " + spectrumCount + ". Received values: " + lastReadValues);

                        // Two comma-separated fields mark the single-reading case: "12,34" splits
                        // into two parts and goes to the text view, while a single value or three
                        // or more values are plotted as a spectrum.
                        if (lastReadValues.split(",").length == 2) {
                            // Reading at 280 nm
                            hamamatsuContainer.setVisibility(View.GONE);
                            read280ValueContainer.setVisibility(View.VISIBLE);
                            display280Reading(lastReadValues);
                        } else {
                            /// Hamamatsu spectrum: plot it
                            hamamatsuContainer.setVisibility(View.VISIBLE);
                            read280ValueContainer.setVisibility(View.GONE);
                            displayCurrentSpectrum(context, lastReadValues);
                        }

                        // Set only after the reply has been routed, letting the next loop tick
                        // send a new request.
                        lastSpectrumReceived = true;
                    }
                } else if (message.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                    String command = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");
                    String requestor = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR");

                    if (requestor.equalsIgnoreCase(requestorId)) {

                        // A board error on the spectrum command is answered by resending it at
                        // once; lastSpectrumReceived stays false, so loop ticks keep skipping
                        // until a reply arrives. An error on any other command closes the waiting
                        // dialog and shows an alert instead.
                        if (command.equalsIgnoreCase("spectrum")) {
                            SmartLog.e(tag, "The board could not get a spectrum. Sending the message again.");
                            NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, requestorId);
                        } else {
                            if (waitingDialog.isShowing()) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (waitingDialog.isShowing()) {
                                                waitingDialog.dismiss();
                                            }
                                        } catch (Exception e) {
                                            SmartLog.e(tag, "An error occurred in dismissing the dialog.");
                                        }
                                    }
                                });

                            }

                            // Built on the host activity, with a single OK button that only closes
                            // it.
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(R.string.board_error)
                                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Do nothing
                                        }
                                    });
                            final AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    }
                } else if (message.equalsIgnoreCase("COMMUNICATION_ERROR")) {
                    String requestor = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR");

                    if (requestor.equalsIgnoreCase(requestorId)) {

                        String command = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");

                        // Same recovery as a board error: the spectrum command is resent at once
                        // and the loop waits on lastSpectrumReceived, while other commands lead to
                        // the alert below.
                        if (command.equalsIgnoreCase("spectrum")) {
                            SmartLog.e(tag, "The board could not get a spectrum. Sending the message again.");
                            NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, requestorId);
                        } else {

                            // Stop the waiting dialog, if it is visible
                            if (waitingDialog.isShowing()) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (waitingDialog.isShowing()) {
                                                waitingDialog.dismiss();
                                            }
                                        } catch (Exception e) {
                                            SmartLog.e(tag, "An error occurred in dismissing the dialog.");
                                        }
                                    }
                                });

                            }

                            // The static flag in ConstantsAndUtils stops a second
                            // communication-error alert from stacking on an open one; it is
                            // cleared only when the user presses OK, so errors arriving while the
                            // alert is up show nothing new.
                            if (!ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed) {

                                ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = true;
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setMessage(R.string.communication_error)
                                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = false;
                                            }
                                        });
                                final AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * This guarantees that each request to the board is done only if the last answer of the previous request has been received.
     */
    private void startRequestLoop(final Context context) {
        // Each run skips when a reply is pending, sends when the last reply arrived and the loop
        // is not paused, or does nothing when paused, and in all three cases reposts itself after
        // requestIntervalMs. Only monitoringStopped, or an exception before the repost, ends the
        // chain; the first run comes 500 ms after the call.
        Runnable requestRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (!monitoringStopped) {

                        if (!lastSpectrumReceived) {
                            SmartLog.d(tag, "The last spectrum has not been received yet, so the request is skipped.");
                        } else {
                            if (!paused) {
                                SmartLog.d(tag, "BLEMessageDispatcherService.getCurrentCommand() is null, so the last spectrum has already been received. Asking for a new one");
                                lastSpectrumReceived = false;
                                // The command is sent through an AsyncTask, which checks
                                // monitoringStopped again before sending.
                                new SendShootMessageTask(context).execute();
                            }
                        }
                        // In any case, recall the handler
                        handler.postDelayed(this, requestIntervalMs);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        handler.postDelayed(requestRunnable, 500);
    }

    /**
     * Runs from SendLedOffMessageTask.doInBackground. When ConstantsAndUtils.TURN_LEDS_OFF is set
     * it sends one led_management_off command per LED with parameter_id from 0 to LEDS_NUMBER − 1
     * as a string, e.g. LEDS_NUMBER 3 sends "0", "1" and "2"; in both branches it then finishes
     * the host activity.
     */
    private void turnLedsOffAndFinish(Context context) {
        if (ConstantsAndUtils.TURN_LEDS_OFF) {
            HashMap values;

            // Turn off all the LEDs
            for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
                values = new HashMap<String, String>();
                values.put("parameter_id", "" + i);
                NetworkCommunicationUtils.sendCommand(context, "led_management_off", values, null, requestorId);
            }

            // Finish the activity
            getActivity().finish();
        } else {
            // Finish the activity
            getActivity().finish();
        }
    }

    /**
     * Function that sends the shoot message.
     */
    private void sendShootMessage(final Context context) {
        // The spectrum command carries null for both middle arguments and only requestorId, which
        // messageReceiver later matches against the reply.
        if (!monitoringStopped) {
            NetworkCommunicationUtils.sendCommand(context, "spectrum", null, null, requestorId);
        }
    }


    /**
     * Closes the dialog only if it is showing; any exception is logged and swallowed so the caller
     * carries on.
     */
    public void dismissDisconnectedFromBLEDialog() {
        try {
            if (disconnectedDialog.isShowing()) {
                disconnectedDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e(tag, "An error occurred in showing the dialog.");
        }
    }

    /**
     * Shows the raw reply text unchanged, comma included; like displayCurrentSpectrum it draws
     * nothing in continuous mode while the pause switch is on.
     */
    public void display280Reading(String readValues) {
        if (!paused || pausedDisplay) {
            read280Value.setText(readValues);
        }
    }

    /**
     * Parses the reply, maps it onto wavelengths, optionally trims it to the user's bounds, widens
     * the axis ranges to fit and replaces the chart data. The work is posted to the main looper
     * because views may only be changed on the UI thread; Float.parseFloat throws on any
     * non-numeric field, inside the posted runnable.
     */
    public void displayCurrentSpectrum(final Context context, final String readValues) {

        if (!paused || pausedDisplay) {
            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    // The device's wavelength list from ConstantsAndUtils; it is replaced by the
                    // interpolated grid when there are at least two values.
                    ArrayList<Float> lambdas = ConstantsAndUtils.getLambdas(context);
                    ArrayList<Float> spectrumValues = new ArrayList<Float>();

                    String[] splitValues = readValues.split(",");
                    for (String val : splitValues) {
                        float valueToAdd = Float.parseFloat(val);
                        spectrumValues.add(valueToAdd);
                    }

                    // Interpolate if needed
                    if (spectrumValues.size() >= 2) {
                        ArrayList<Float>[] returnArray = ConstantsAndUtils.getInterpolatedValues(lambdas, spectrumValues);
                        lambdas = returnArray[0];
                        spectrumValues = returnArray[1];
                    }

                    // Cut lambdas and spectrum values to respect user's lower- and upper-bounds wishes
                    if (ConstantsAndUtils.cutSpectrum) {

                        ArrayList<Float> newLambdas = new ArrayList<Float>();
                        ArrayList<Float> newSpectrumValues = new ArrayList<Float>();
                        for (int k = 0; k < lambdas.size(); k++) {
                            if (lambdas.get(k) >= preferences.getFloat(getString(R.string.lower_bound_shared_pref), ConstantsAndUtils.lowerBound) && lambdas.get(k) <= preferences.getFloat(getString(R.string.upper_bound_shared_pref), ConstantsAndUtils.upperBound)) {
                                newLambdas.add(lambdas.get(k));
                                newSpectrumValues.add(spectrumValues.get(k));
                            }
                        }

                        lambdas = newLambdas;
                        spectrumValues = newSpectrumValues;
                    }

                    // Create spectrum graph
                    entries.clear();
                    entryLabels.clear();
                    for (int i = 0; i < spectrumValues.size(); i++) {

                        entries.add(new Entry(lambdas.get(i), spectrumValues.get(i)));
                        entryLabels.add(lambdas.get(i).toString());

                        // Axis ranges ratchet outward while points are added: a wavelength of 705
                        // with xAxisMax 701 moves xAxisMax to 715, and xAxisMin moves downward the
                        // same way, 10 below the offending wavelength.
                        if (lambdas.get(i) > xAxisMax) {
                            xAxisMax = lambdas.get(i) + 10;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lineChart.getXAxis().setAxisMaximum(xAxisMax);
                                }
                            });
                        }
                        if (lambdas.get(i) < xAxisMin) {
                            xAxisMin = lambdas.get(i) - 10;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lineChart.getXAxis().setAxisMinimum(xAxisMin);
                                }
                            });
                        }

                        // y bounds get a 10% margin away from zero: a value of 50 at or above
                        // yAxisMax makes it 55, a value of −20 at or below yAxisMin makes it −22,
                        // and a value of 0 leaves the bound at 0; the sign tests keep the tenth
                        // from pulling the bound toward zero.
                        if (spectrumValues.get(i) >= yAxisMax) {

                            if (spectrumValues.get(i) > 0) {
                                yAxisMax = spectrumValues.get(i) + spectrumValues.get(i) / 10;
                            } else {
                                yAxisMax = spectrumValues.get(i) - spectrumValues.get(i) / 10;
                            }

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lineChart.getAxisLeft().setAxisMaximum(yAxisMax);
                                }
                            });
                        }
                        if (spectrumValues.get(i) <= yAxisMin) {

                            if (spectrumValues.get(i) < 0) {
                                yAxisMin = spectrumValues.get(i) + spectrumValues.get(i) / 10;
                            } else {
                                yAxisMin = spectrumValues.get(i) - spectrumValues.get(i) / 10;

                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lineChart.getAxisLeft().setAxisMinimum(yAxisMin);
                                }
                            });
                        }
                    }

                    LineDataSet dataSet;

                    // Built on the entries just filled; point values are drawn on the line with
                    // ConstantsAndUtils.numberOfDigits decimals, through the format pattern the
                    // superclass formatter creates from that count.
                    dataSet = new LineDataSet(entries, getString(R.string.spectrum));
                    dataSet.setColor(Color.MAGENTA);
                    dataSet.setValueTextSize(10);
                    dataSet.setValueFormatter(new DefaultValueFormatter(ConstantsAndUtils.numberOfDigits) {
                        @Override
                        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                            return mFormat.format(value);
                        }
                    });
                    dataSet.setDrawValues(true);
                    dataSet.setDrawCircles(false);
                    dataSet.setLineWidth(ConstantsAndUtils.GRAPH_LINE_WIDTH); // Graph line width
                    dataSet.setCircleColorHole(Color.BLACK);
                    dataSet.setHighLightColor(Color.BLUE);

                    LineData lineData = new LineData(dataSet);

                    // The four bounds are applied once more after the loop so the chart holds the
                    // final widened ranges before setData and invalidate.
                    lineChart.getXAxis().setAxisMinimum(xAxisMin);
                    lineChart.getXAxis().setAxisMaximum(xAxisMax);
                    lineChart.getAxisLeft().setAxisMinimum(yAxisMin);
                    lineChart.getAxisLeft().setAxisMaximum(yAxisMax);

                    lineChart.setData(lineData);
                    lineChart.getDescription().setText("");
                    lineChart.getDescription().setPosition(lineChart.getWidth() - 50, 70F);
                    lineChart.getDescription().setTextSize(14);

                    // A new marker is made on each redraw with the current entryLabels, inflated
                    // from the graph_marker_pop_up layout.
                    GraphMarkerFourDecimals mv = new GraphMarkerFourDecimals(getContext(), R.layout.graph_marker_pop_up, entryLabels);
                    lineChart.setMarker(mv);
                    lineChart.invalidate();
                }
            });
        }
    }

    /**
     * Shows the non-cancellable disconnection dialog unless it is already up; any exception is
     * logged and swallowed.
     */
    public void displayDisconnectedFromBLEDialog() {
        try {
            if (!disconnectedDialog.isShowing()) {
                disconnectedDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e(tag, "An error occurred in showing the dialog.");
        }
    }

    /**
     * Stops monitoring in an order that keeps late work from running: the flag first, so a tick or
     * task already under way sends nothing; then an EMPTY_QUEUE broadcast naming requestorId; then
     * removal of every runnable queued on handler, pending dialog dismissals included; then the
     * receiver is unregistered. Only with turnLedsOff true are the LEDs switched off and the
     * activity finished; otherwise restartMonitoring can resume.
     */
    public void monitoringIsOver(Context context, boolean turnLedsOff) {
        SmartLog.d(tag, "Monitoring is over");

        monitoringStopped = true;

        Intent emptyQueueIntent = new Intent("EMPTY_QUEUE");
        emptyQueueIntent.putExtra("EMPTY_QUEUE_REQUESTOR", requestorId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(emptyQueueIntent);

        handler.removeCallbacksAndMessages(null);

        if (!receiverUnregistered) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
            receiverUnregistered = true;
        }

        if (turnLedsOff) {
            // Call the led off method
            new SendLedOffMessageTask(getActivity()).execute();
        }
    }

    /**
     * Caches the host, its preferences and the starting x range. With cutSpectrum the range is the
     * stored bounds rounded outward, e.g. 400.5 and 700.2 give 400 and 701; otherwise the first
     * and last entries of getLambdas, rounded outward, are taken as the two ends, which needs a
     * non-empty list.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);


        activity = (SpectrumAnalyzerActivity) getActivity();

        preferences = activity.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        if (ConstantsAndUtils.cutSpectrum) {
            xAxisMin = (float) Math.floor(preferences.getFloat(getString(R.string.lower_bound_shared_pref), ConstantsAndUtils.lowerBound));
            xAxisMax = (float) Math.ceil(preferences.getFloat(getString(R.string.upper_bound_shared_pref), ConstantsAndUtils.upperBound));
        } else {
            xAxisMin = (float) Math.floor(ConstantsAndUtils.getLambdas(activity).get(0));
            xAxisMax = (float) Math.ceil(ConstantsAndUtils.getLambdas(activity).get(ConstantsAndUtils.getLambdas(activity).size() - 1));
        }
    }

    /**
     * Builds the dialogs, switches, buttons and chart, then registers the receiver and starts the
     * request loop, so monitoring begins as soon as the view exists. The waiting dialog is shown
     * at once and stays up until the first reply or a non-spectrum error closes it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment


        rootView = inflater.inflate(R.layout.fragment_spectrum_analyzer, container, false);

        // Shared by both buttons' touch listeners, which feed it every event and act only when its
        // onTouchEvent returns true for the gesture SingleTapConfirm recognises.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());

        // Waiting dialog
        this.waitingDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        waitingDialog.setMessage(getActivity().getString(R.string.please_wait));
        waitingDialog.setIndeterminate(true);
        waitingDialog.setCancelable(false);
        if (!waitingDialog.isShowing()) {
            waitingDialog.show();
        }

        // BLE disconnected dialog
        disconnectedDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        disconnectedDialog.setMessage(getString(R.string.disconnection_event_occurred));
        disconnectedDialog.setIndeterminate(true);
        disconnectedDialog.setCancelable(false);

        hamamatsuContainer = rootView.findViewById(R.id.hamamatsuContainerRL);
        read280ValueContainer = rootView.findViewById(R.id.read280ValueContainerRL);
        read280Value = rootView.findViewById(R.id.read280Value);
        switchModeButton = rootView.findViewById(R.id.switchModeButton);
        pauseTitle = rootView.findViewById(R.id.pauseTitle);
        pauseButton = rootView.findViewById(R.id.pauseButton);
        getSpectrumButton = rootView.findViewById(R.id.getSpectrumButton);

        // Checked means continuous mode: pause switch shown, single-shot button hidden, pause
        // reset and both flags cleared so the loop requests and draws. Unchecked means single-shot
        // mode: paused stops loop requests while pausedDisplay still lets the button's replies be
        // drawn.
        switchModeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pauseButton.setVisibility(View.VISIBLE);
                    pauseTitle.setVisibility(View.VISIBLE);
                    getSpectrumButton.setVisibility(View.GONE);
                    // setChecked(false) fires the pause listener when the state changes, which
                    // also clears paused; the lines after it set the same values in either case.
                    pauseButton.setChecked(false);
                    paused = false;
                    pausedDisplay = false;
                } else {
                    pauseButton.setVisibility(View.GONE);
                    pauseTitle.setVisibility(View.GONE);
                    getSpectrumButton.setVisibility(View.VISIBLE);
                    paused = true;
                    pausedDisplay = true;
                }
            }
        });

        // Only changes paused; pausedDisplay stays false in continuous mode, so while paused
        // neither requests nor drawing happen, though lastReadValues still takes in any reply
        // already on its way.
        pauseButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    paused = true;
                } else {
                    paused = false;
                }
            }
        });

        // Tints the button while pressed and clears the tint on release or cancel; the listener
        // consumes every event by returning true.
        getSpectrumButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Button v1 = (Button) v;
                        v1.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v1.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button v2 = (Button) v;
                        v2.getBackground().clearColorFilter();
                        v2.invalidate();
                        break;
                    }
                }

                // A single-shot request shows the waiting dialog and sends directly, without the
                // loop's lastSpectrumReceived check, so quick successive taps can each send a
                // command.
                if (gestureDetector.onTouchEvent(event)) {
                    if (!waitingDialog.isShowing()) {
                        waitingDialog.show();
                    }
                    new SendShootMessageTask(activity).execute();
                }
                return true;
            }
        });

        containerLayout = rootView.findViewById(R.id.containerRL);

        // Set a session name given the current datetime
        sessionName = ConstantsAndUtils.getDateTime().replace(":", "");

        saveButton = rootView.findViewById(R.id.saveCurrentSpectrumButton);
        saveButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ImageButton v1 = (ImageButton) v;
                        v1.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v1.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ImageButton v2 = (ImageButton) v;
                        v2.getBackground().clearColorFilter();
                        v2.invalidate();
                        break;
                    }
                }

                // Saving works only when ConstantsAndUtils.DEBUG_MODE is set; otherwise a toast
                // reports it unavailable. The button is disabled for the save and re-enabled after
                // every branch.
                if (gestureDetector.onTouchEvent(event)) {
                    if (ConstantsAndUtils.DEBUG_MODE) {
                        saveButton.setEnabled(false);

                        // An empty lastReadValues means no reply has arrived yet, so nothing is
                        // written and a toast says so.
                        if (!"".equals(lastReadValues)) {

                            // If we are at 280, building the string properly manually
                            if (lastReadValues.split(",").length == 2) {
                                // A two-field reply is rewritten in lastReadValues as one number
                                // with the fields joined by a dot, e.g. "12,34" becomes "12.34";
                                // the rewrite persists until the next reply, and a second save
                                // splits it into one field and leaves it as is.
                                lastReadValues = lastReadValues.split(",")[0] + "." + lastReadValues.split(",")[1];
                            }

                            String[] values = lastReadValues.split(",");
                            ArrayList<Float> vals = new ArrayList<>();
                            // Each of the three directory levels is created if absent; a level
                            // that cannot be made surfaces as the IOException from createNewFile
                            // caught below.
                            File mainDirectory = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH);
                            File filesDirectory = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.MONITORING_FILES_PATH);
                            File outputDirectory = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.MONITORING_FILES_PATH + sessionName);
                            if (!mainDirectory.exists()) {
                                mainDirectory.mkdirs();
                            }
                            if (!filesDirectory.exists()) {
                                filesDirectory.mkdirs();
                            }
                            if (!outputDirectory.exists()) {
                                outputDirectory.mkdirs();
                            }
                            // Each save writes two files sharing the count suffix, e.g. the first
                            // save writes saved_spectrum_0.txt with the raw values and
                            // saved_spectrum_interpolated0.txt with the interpolated ones.
                            File outputFile = new File(outputDirectory, "saved_spectrum_" + savedFileCount + ".txt");
                            File interpolatedOutputFile = new File(outputDirectory, "saved_spectrum_interpolated" + savedFileCount + ".txt");
                            try {
                                // An existing file of the same name is deleted and recreated, so
                                // writing to an existing name overwrites rather than appends.
                                if (outputFile.exists()) {
                                    outputFile.delete();
                                }
                                outputFile.createNewFile();

                                FileOutputStream outputFileStream = new FileOutputStream(outputFile);
                                OutputStreamWriter myOutWriter = new OutputStreamWriter(outputFileStream);

                                // Each raw field goes on its own line and is parsed in the same
                                // pass for the interpolation step.
                                for (int i = 0; i < values.length; i++) {
                                    myOutWriter.append(values[i] + "\n");
                                    vals.add(Float.parseFloat(values[i]));
                                }

                                myOutWriter.close();
                                outputFileStream.close();

                                if (interpolatedOutputFile.exists()) {
                                    interpolatedOutputFile.delete();
                                }
                                interpolatedOutputFile.createNewFile();

                                FileOutputStream interpolatedOutputFileStream = new FileOutputStream(interpolatedOutputFile);
                                OutputStreamWriter interpolatedOutWriter = new OutputStreamWriter(interpolatedOutputFileStream);

                                // Interpolate the values before saving them
                                ArrayList<Float> lambdas = ConstantsAndUtils.getLambdas(activity);
                                ArrayList<Float> spectrumValues = new ArrayList<Float>();
                                // A single value, as left by a rewritten two-field reply, is not
                                // interpolated, so the interpolated file is created but stays
                                // empty.
                                if (vals.size() >= 2) {
                                    ArrayList<Float>[] returnArray = ConstantsAndUtils.getInterpolatedValues(lambdas, vals);
                                    lambdas = returnArray[0];
                                    spectrumValues = returnArray[1];
                                }

                                // Save interpolated values
                                for (int i = 0; i < spectrumValues.size(); i++) {
                                    interpolatedOutWriter.append(spectrumValues.get(i) + "\n");
                                }

                                interpolatedOutWriter.close();
                                interpolatedOutputFileStream.close();

                                //Create the snack bar
                                if (containerLayout != null) {
                                    Snackbar snackbar = Snackbar
                                            .make(containerLayout, getResources().getString(R.string.file_saved), Snackbar.LENGTH_SHORT);

                                    TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                                    tv.setTextColor(Color.WHITE);
                                    snackbar.show();
                                }
                                // Increase file count
                                savedFileCount++;
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), "The file could not be saved: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.current_spectrum_not_available), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.saving_not_available_on_commercial_version), Toast.LENGTH_LONG).show();
                    }
                    saveButton.setEnabled(true);
                }
                return true;
            }
        });

        // The chart starts with the x range from onAttach and a y range of 0 to 0, which
        // displayCurrentSpectrum widens as data arrives.
        lineChart = rootView.findViewById(R.id.spectrumAnalyzerChart);
        lineChart.setNoDataText(getResources().getString(R.string.waiting_for_spectrum));

        lineChart.getLegend().setEnabled(false);

        lineChart.getXAxis().setAxisMinimum(xAxisMin);
        lineChart.getXAxis().setAxisMaximum(xAxisMax);
        lineChart.getAxisLeft().setAxisMinimum(yAxisMin);
        lineChart.getAxisLeft().setAxisMaximum(yAxisMax);

        lineChart.getDescription().setText("");
        lineChart.getDescription().setPosition(lineChart.getWidth() - 50, 70F);
        lineChart.getDescription().setTextSize(14);

        lineChart.setDrawGridBackground(true);
        lineChart.setGridBackgroundColor(Color.WHITE);
        lineChart.getXAxis().setDrawGridLines(ConstantsAndUtils.drawGridLines);
        lineChart.getAxisLeft().setDrawGridLines(ConstantsAndUtils.drawGridLines);
        lineChart.getXAxis().setGridColor(Color.BLACK);
        lineChart.getXAxis().setAxisLineColor(Color.BLACK);
        lineChart.getXAxis().setAxisLineWidth(2F);
        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lineChart.getXAxis().enableGridDashedLine(10f, 10f, 10f);
        lineChart.getAxisLeft().setAxisLineColor(Color.BLACK);
        lineChart.getAxisLeft().setAxisLineWidth(2F);
        lineChart.getAxisLeft().enableGridDashedLine(10f, 10f, 10f);
        lineChart.getAxisRight().setEnabled(false);

        // Both axes label their ticks with ConstantsAndUtils.numberOfDigits decimals, matching the
        // point labels.
        lineChart.getAxisLeft().setValueFormatter(new DefaultAxisValueFormatter(ConstantsAndUtils.numberOfDigits) {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return mFormat.format(value);
            }
        });
        lineChart.getXAxis().setValueFormatter(new DefaultAxisValueFormatter(ConstantsAndUtils.numberOfDigits) {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return mFormat.format(value);
            }
        });

        // Gives the chart a one-point data set at (0, 0) before any spectrum is drawn; the point
        // lives in entries and is cleared by the first displayCurrentSpectrum.
        if (entries.size() == 0) {
            entries.add(new Entry(0, 0));
        }
        LineDataSet dataSet = new LineDataSet(entries, "");
        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(dataSet);
        LineData lineData = new LineData(dataSets);
        lineChart.setData(lineData);
        lineChart.invalidate();

        // Registered for the MESSAGE_DELIVERED action only; the guard stops a second registration
        // if the view is built again without monitoringIsOver in between.
        if (receiverUnregistered) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, new IntentFilter("MESSAGE_DELIVERED"));
            receiverUnregistered = false;
        }

        SmartLog.d(tag, "Starting monitoring. Getting a spectrum each " + requestIntervalMs + " [ms]");
        startTime = System.currentTimeMillis();
        // Forced to true so the first tick, 500 ms after startRequestLoop, sends a request.
        lastSpectrumReceived = true;
        startRequestLoop(getActivity());

        return rootView;
    }

    /**
     * Clears any pending-reply state on each start, so a request whose reply was lost while the
     * fragment was stopped does not make the loop skip every tick.
     */
    @Override
    public void onStart() {
        super.onStart();
        lastSpectrumReceived = true;
    }

    /**
     * Undoes monitoringIsOver: clears the stop flag, registers the receiver again if it was
     * removed and starts a fresh loop. Each call starts another self-rescheduling chain and only
     * monitoringIsOver removes chains, so calls must alternate with it to keep a single loop
     * running.
     */
    public void restartMonitoring() {
        SmartLog.d(tag, "Starting monitoring");
        monitoringStopped = false;

        if (receiverUnregistered) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, new IntentFilter("MESSAGE_DELIVERED"));
            receiverUnregistered = false;
        }

        lastSpectrumReceived = true;
        startRequestLoop(getActivity());
    }

    /**
     * This task sends the shoot message in background.
     */
    private class SendShootMessageTask extends AsyncTask<Void, Void, Void> {

        Context context;

        public SendShootMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPostExecute(Void result) {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... p) {

            // monitoringStopped is checked here on the worker thread and again inside
            // sendShootMessage, so a stop between scheduling and running sends nothing.
            if (!monitoringStopped) {
                sendShootMessage(context);
            }

            return null;
        }

    }

    /**
     * This task switches off all the LEDs and finishes the activity in background.
     */
    private class SendLedOffMessageTask extends AsyncTask<Void, Void, Void> {

        Context context;

        public SendLedOffMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPostExecute(Void result) {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... p) {
            // The LED commands and the finish call run from this worker thread, after the task has
            // been started by monitoringIsOver.
            turnLedsOffAndFinish(context);

            return null;
        }

    }

}
