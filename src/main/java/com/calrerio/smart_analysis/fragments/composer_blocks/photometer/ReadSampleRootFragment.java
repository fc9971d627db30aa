/*
 * Runs the colour-reading step of an analysis. It hosts a reading fragment on the left and a
 * sample list fragment on the right, and it keeps the colour results, names, ids and tags of each
 * sample. Dialogs let the user rename, delete, re-read, tag or inspect a sample, or save it as a
 * ΔE reference. Child fragments call back into it as readings arrive, and each change is written
 * by saveState into the activity's backup JSON under classId; recoverPartialAnalysis reads that
 * back before the view is built. A local broadcast receiver, registered while the page is resumed
 * or visible, tracks the lowest and highest temperature and battery values seen, and the cuvette
 * optical path starts at -1 until the user picks one.
 */
package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.colorForNegativeAbsorbance;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.radiansToDegrees;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.roundFloatNumberToTwoDecimals;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.graphics.ColorUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.AnalysisData;
import com.calrerio.smart_analysis.interfaces.OnExperimentStepCompletedListener;
import com.calrerio.smart_analysis.model.AnalysisAdditionalInfo;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.CIELabBrightnessView;
import com.calrerio.smart_analysis.utils.CIELabCircleView;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.RefForDeltaE;
import com.calrerio.smart_analysis.utils.SampleTag;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.calrerio.smart_analysis.utils.TouchyWebView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Step fragment that owns the shared per-sample lists and passes itself to its two child fragments
 * so they can report readings and user actions back to it.
 */
public class ReadSampleRootFragment extends ExperimentBlockFragment {
    private static final String TAG = "ReadSampleRootFragment";
    private String id, params, graphicalParams, bgImageParams;
    private String alreadyZoomed = "false";
    private OnExperimentStepCompletedListener onExperimentStepCompletedListener;
    private TouchyWebView cielabWebView;
    private ProgressBar webViewProgressbar;
    private LinearLayout progressBarContainer;
    private ArrayList<SampleTag> currentCalibrationSampleTags;
    private Handler handler;

    /**
     * Number of samples the step expects; read from params, from shared preferences in kinetic
     * mode (default -1), or restored from saved state, and shown in the activity header as
     * processed/total.
     */
    private int samplesToProcess = 0;
    /**
     * When true the sample count is open-ended, so the processed/total header is never pushed; it
     * is also forced true whenever the params give a count of 0.
     */
    private Boolean undefinedSamplesNumber = false;
    /**
     * processedSamples holds only the initial or restored count, while saveState records the
     * reading fragment's own live count; circleContainerSize is the shorter screen side minus 160
     * pixels, set in onCreateView.
     */
    private int processedSamples = 0,
            circleContainerSize;
    /**
     * Sample names as last saved; saveState refills it from the list fragment, and
     * recoverPartialAnalysis restores it.
     */
    ArrayList<String> sampleNamesList = new ArrayList<String>();
    /**
     * One tag list per sample row, indexed like the sample list; setTagsForSample reads and
     * replaces the entry at a row index, so the list must already hold that index.
     */
    ArrayList<ArrayList<SampleTag>> tags = new ArrayList<>();
    /**
     * Set by recoverPartialAnalysis so onCreateView skips parsing params and hands the restored
     * counts to the reading fragment; cleared by resetRecoverFromPastAnalysis.
     */
    private boolean recoverFromPastAnalysis = false;
    /**
     * Passed in by the constructor and stored.
     */
    private AnalysisAdditionalInfo analysisAdditionalInfo = null;

    /**
     * Child fragments are created lazily in onCreateView and only when still null, so a second
     * onCreateView reuses the same instances.
     */
    private ReadSampleFragment readSampleFragment = null;
    ReadSampleSampleListFragment readSampleSampleListFragment = null;
    private ReadSamplePlotFragment readSamplePlotFragment = null;
    private ReadSampleRootFragment readSampleRootFragment = null;
    /**
     * reReadingSampleIndex is -1 when no re-read is in progress; reReadSample sets it to the row
     * being read again, and reReadSampleDataReceived or resetReadingSampleIndex puts it back to
     * -1.
     */
    private int screenWidth, screenHeight, reReadingSampleIndex = -1;

    /**
     * One entry per read sample, in row order: index 0 chroma, 1 hue (converted with
     * radiansToDegrees for display), 2 L, 3 a, 4 b, and 5 to 7 the three wavelength values shown
     * in the a420TV, a520TV and a620TV views.
     */
    private ArrayList<ArrayList<Float>> colorResultsList = new ArrayList<>();

    /**
     * Reference sample for ΔE; when set, rowPressed plots it next to the sample in the CIELab
     * chart and saveState stores it as JSON.
     */
    private RefForDeltaE refForDeltaEForAllSamples = null;
    private boolean isDeltaEModeActive = false;

    MainDbDataSource mDataSource;
    GestureDetector gestureDetector;
    private SharedPreferences sharedPref;

    private RelativeLayout containerRL;

    /**
     * -1 means no optical path chosen yet; setUserVisibleHint opens the picker whenever it is
     * still -1, and reReadSample warns about a missing cuvette only when it equals 1.
     */
    private float opticalPathValue = -1;

    /**
     * Time in milliseconds of the saved state that recoverPartialAnalysis restored; saveState
     * writes a fresh timestamp but does not update this field.
     */
    private long timestampOfLastSave;

    // Map used for correspondence Sample Name - Sample ID
    HashMap<String, String> samplesIds = new HashMap<String, String>();

    /**
     * Built once in onCreateView and reused by each reReadSample call, which sets a new OK
     * listener on it before every show.
     */
    private Dialog wrongCuvetteAlert;

    /**
     * Kept as the strings received, not as numbers; an empty string means no value has been seen,
     * so the first reading becomes both min and max.
     */
    private String minTemperature1 = "", maxTemperature1 = "", minTemperature2 = "", maxTemperature2 = "", minBattery = "", maxBattery = "";

    /**
     * 0 for a step started fresh; recoverPartialAnalysis sets it to 1 after reading any saved
     * value, and saveState persists it.
     */
    private int interruptedAndResumed = 0;

    /**
     * Guards registration so onResume and setUserVisibleHint never register the receiver twice,
     * and onStop and setUserVisibleHint never unregister it when it is not registered.
     */
    private boolean broadcastReceiverIsRegistered = false;

    /**
     * Stores the listener, JSON params, graphical and background image params, block id and extra
     * analysis info; params must hold the sample count JSON that onCreateView parses unless a
     * saved state is recovered first.
     */
    @SuppressLint("ValidFragment")
    public ReadSampleRootFragment(OnExperimentStepCompletedListener onExperimentStepCompletedListener, String params, String graphicalParams, String bgImageParams, String id, AnalysisAdditionalInfo analysisAdditionalInfo) {
        super(onExperimentStepCompletedListener);
        this.onExperimentStepCompletedListener = onExperimentStepCompletedListener;
        this.id = id;
        this.params = params;
        this.graphicalParams = graphicalParams;
        this.bgImageParams = bgImageParams;
        this.analysisAdditionalInfo = analysisAdditionalInfo;
    }

    /**
     * Leaves params, block id and listener unset; they must be supplied through the setters before
     * onCreateView runs, because onCreateView parses params when nothing was recovered.
     */
    public ReadSampleRootFragment() {
    }

    /**
     * Key under the activity's "state" object where saveState writes, and recoverPartialAnalysis
     * reads, this step's saved values.
     */
    private String classId = "ReadSampleRootFragment";

    // The BroadcastReceiver that listens for when a message is sent to the broker.
    private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {
        // Updates the running min and max temperatures and battery levels from local broadcasts;
        // "thermo_monitor" messages carry two temperatures and count only when
        // NEW_SKIP_WARMUP_ENABLED is on, "device_monitor" messages carry a battery value.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String messageFromBroker = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            SmartLog.d(TAG, "BLETEST ---- RECEIVED MESSAGE : " + messageFromBroker);
            // The type comparison ignores case, so "THERMO_MONITOR" is handled the same way;
            // messages of any other type are ignored.
            if(messageFromBroker.equalsIgnoreCase("thermo_monitor")) {
                if (ConstantsAndUtils.NEW_SKIP_WARMUP_ENABLED) {
                    String content = intent.getStringExtra("content");
                    String temperature1 = intent.getStringExtra("temperature1");
                    String temperature2 = intent.getStringExtra("temperature2");
                    // A reading equal to the localized temperature-not-available string is
                    // skipped, so it never takes part in a numeric comparison.
                    if (!getString(R.string.temperature_not_available).equals(temperature1)) {
                        if ("".equals(maxTemperature1)) {
                            maxTemperature1 = temperature1;
                        } else {
                            // Float.compare below 0 means the stored max is smaller than the new
                            // reading; for example a stored "21.5" and a new "22.0" makes "22.0"
                            // the max, while the string is stored exactly as received.
                            if (Float.compare(Float.parseFloat(maxTemperature1), Float.parseFloat(temperature1)) < 0) {
                                maxTemperature1 = temperature1;
                            }
                        }
                    }
                    if (!getString(R.string.temperature_not_available).equals(temperature1)) {
                        if ("".equals(minTemperature1)) {
                            minTemperature1 = temperature1;
                        } else {
                            // Float.compare above 0 means the stored min is larger than the new
                            // reading; a stored "21.5" and a new "20.8" makes "20.8" the min.
                            if (Float.compare(Float.parseFloat(minTemperature1), Float.parseFloat(temperature1)) > 0) {
                                minTemperature1 = temperature1;
                            }
                        }
                    }
                    // The second temperature follows the same rules as the first, with its own min
                    // and max strings.
                    if (!getString(R.string.temperature_not_available).equals(temperature2)) {
                        if ("".equals(maxTemperature2)) {
                            maxTemperature2 = temperature2;
                        } else {
                            if (Float.compare(Float.parseFloat(maxTemperature2), Float.parseFloat(temperature2)) < 0) {
                                maxTemperature2 = temperature2;
                            }
                        }
                    }
                    if (!getString(R.string.temperature_not_available).equals(temperature2)) {
                        if ("".equals(minTemperature2)) {
                            minTemperature2 = temperature2;
                        } else {
                            if (Float.compare(Float.parseFloat(minTemperature2), Float.parseFloat(temperature2)) > 0) {
                                minTemperature2 = temperature2;
                            }
                        }
                    }
                }
            } else if(messageFromBroker.equalsIgnoreCase("device_monitor")) {
                String content = intent.getStringExtra("content");
                String battery = intent.getStringExtra("battery");
                // A battery value is taken only when the extra is present; unlike temperature
                // there is no not-available string to filter, so once a value is held each new one
                // must parse as a float.
                if(battery != null) {
                    if("".equals(maxBattery)) {
                        maxBattery = battery;
                    } else {
                        // Same ordering rule as for temperatures: a stored max "80" with a new
                        // reading "85" makes "85" the new max, and a new "75" then becomes the
                        // min.
                        if(Float.compare(Float.parseFloat(maxBattery), Float.parseFloat(battery)) < 0) {
                            maxBattery = battery;
                        }
                    }
                    if("".equals(minBattery)) {
                        minBattery = battery;
                    } else {
                        if(Float.compare(Float.parseFloat(minBattery), Float.parseFloat(battery)) > 0) {
                            minBattery = battery;
                        }
                    }
                }
            }
        }
    };

    /**
     * Shows an informational warning about how to insert a 1 mm cuvette, then asks the reading
     * fragment to refresh its description text; any exception while building the dialog is only
     * printed.
     */
    private void display1mmCuvetteDirection() {
        try {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getResources().getString(R.string.warning))
                    .setMessage(getActivity().getResources().getString(R.string.read_sample_1mm_cuvette_direction_dialog))
                    .setNegativeButton(getActivity().getResources().getString(R.string.dialog_ok), null)
                    .create().show();

            // The reading fragment may not exist yet, so the refresh is skipped when it is null.
            if (readSampleFragment != null) {
                readSampleFragment.updateDescriptionTextView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Convert a view to bitmap
    private Bitmap getBitmapFromView(View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        // Relayout with the view's current bounds before capture so the drawing uses its present
        // position and size.
        view.layout(view.getLeft(), view.getTop(), view.getRight(),
                view.getBottom());

        view.buildDrawingCache();
        // The bitmap takes the view's measured size and a 32-bit ARGB format; a view never
        // measured gives a width or height of 0, and Bitmap.createBitmap rejects zero sizes.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Drawable bgDrawable = view.getBackground();
        // Paint the view's own background first, or plain white when it has none, so transparent
        // areas of the chart are not saved as transparent pixels.
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        try {
            // A failure while drawing is logged and still returns the bitmap, which then holds
            // only the background.
            view.draw(canvas);
        } catch (Exception e) {
            SmartLog.e(TAG, "An error occurred in creating the bitmap of a view for the PDF.");
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Asks for the cuvette optical path in a dialog that the back key cannot close; each preset
     * stores its value in opticalPathValue and calls saveState before dismissing, so the choice
     * survives a restart.
     */
    private void requestOpticalPath() {
        SmartLog.d(TAG, "Requesting optical path...");
        final Dialog alert = new Dialog(getActivity());
        alert.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);

        alert.setContentView(R.layout.specify_cuvette_optical_length_buttons);

        // Because the dialog cannot be cancelled, opticalPathValue leaves -1 only through a
        // button.
        alert.setCancelable(false); // not to be closed by pressing the return button

        Button button0 = (Button) alert.findViewById(R.id.button0);
        Button button1 = (Button) alert.findViewById(R.id.button1);
        Button button2 = (Button) alert.findViewById(R.id.button2);
        Button button3 = (Button) alert.findViewById(R.id.button3);
        Button customButton = (Button) alert.findViewById(R.id.customButton);

        // The four presets give 0.05, 0.1, 0.2 and 1; only the 0.1 choice also shows the 1 mm
        // cuvette direction warning.
        button0.setOnClickListener((View v) -> {
            opticalPathValue = 0.05f;
            saveState();
            alert.dismiss();
        });

        button1.setOnClickListener((View v) -> {
            opticalPathValue = 0.1f;
            saveState();
            alert.dismiss();
            display1mmCuvetteDirection();
        });

        button2.setOnClickListener((View v) -> {
            opticalPathValue = 0.2f;
            saveState();
            alert.dismiss();
        });

        button3.setOnClickListener((View v) -> {
            opticalPathValue = 1f;
            saveState();
            alert.dismiss();
        });

        // The custom button closes the preset dialog and opens a second non-cancellable dialog
        // whose field starts at ConstantsAndUtils.defaultOpticalPath.
        customButton.setOnClickListener(v -> {
            alert.dismiss();

            final Dialog customOpticalPathDialog = new Dialog(getActivity());
            customOpticalPathDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            customOpticalPathDialog.setContentView(R.layout.specify_cuvette_custom_optical_length);
            customOpticalPathDialog.setCancelable(false);
            EditText cuvetteOpticalLengthET = (EditText) customOpticalPathDialog.findViewById(R.id.pwdEditText);
            cuvetteOpticalLengthET.setText("" + ConstantsAndUtils.defaultOpticalPath);
            Button okButton = (Button) customOpticalPathDialog.findViewById(R.id.okButton);

            okButton.setOnClickListener((v2) -> {
                if (!"".equals(cuvetteOpticalLengthET.getText().toString())) {
                    try {
                        // A custom value is accepted only in the range greater than 0 and at most
                        // 1: "0.5" is stored and saved, "0" or "1.5" shows the interval error, and
                        // text that fails to parse lands in the catch block with the generic
                        // optical path error.
                        if (Float.parseFloat(cuvetteOpticalLengthET.getText().toString()) > 0 && Float.parseFloat(cuvetteOpticalLengthET.getText().toString()) <= 1) {
                            opticalPathValue = Float.parseFloat(cuvetteOpticalLengthET.getText().toString());
                            saveState();
                            customOpticalPathDialog.dismiss();
                        } else {
                            // Both error cases keep the dialog open so the user can correct the
                            // value; the snackbar is anchored to containerRL and its text is
                            // forced to white.
                            Snackbar snackbar = Snackbar.make(containerRL, R.string.optical_path_interval_error, Snackbar.LENGTH_SHORT);
                            View sbView = snackbar.getView();
                            TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                            textView.setTextColor(Color.WHITE);
                            snackbar.show();
                        }
                    } catch (Exception e) {
                        Snackbar snackbar = Snackbar.make(containerRL, R.string.optical_path_error, Snackbar.LENGTH_SHORT);
                        View sbView = snackbar.getView();
                        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.show();
                    }
                } else {
                    Snackbar snackbar = Snackbar.make(containerRL, R.string.optical_path_error, Snackbar.LENGTH_SHORT);
                    View sbView = snackbar.getView();
                    TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                }
            });

            customOpticalPathDialog.show();
        });
        alert.show();
    }

    /**
     * Saves the CIELab chart currently held in cielabWebView as a PNG in the CIELab export folder
     * under a user-chosen name; cielabWebView is set by rowPressed, so this only makes sense from
     * the detail dialog that rowPressed opens.
     */
    private void webViewToImage() {
        final Dialog alert = new Dialog(getActivity());
        alert.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setContentView(R.layout.set_exported_cielab_png_file_name);
        final EditText fileNameET = (EditText) alert.findViewById(R.id.fileName);
        final Button okButton = (Button) alert.findViewById(R.id.okButton);
        final Button cancelButton = (Button) alert.findViewById(R.id.cancelButton);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty name is refused with a toast and the dialog stays open.
                if(!"".equals(fileNameET.getText().toString())) {
                    String fileName = fileNameET.getText().toString();
                    // The extension is always added, so typing "chart" creates "chart.png" and
                    // typing "chart.png" creates "chart.png.png".
                    fileName = fileName + ".png";
                    // Missing folders are created first; the result of mkdirs is not checked, so a
                    // failure surfaces later as an exception when the file is created.
                    File directory = new File(ConstantsAndUtils.externalStorageDirectory + File.separator + ConstantsAndUtils.directoryForCielabPngSavedFiles + File.separator);
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                    File mypath = new File(directory + File.separator + fileName);

                    // An existing file is never overwritten; the user is told the name is taken
                    // and can enter another.
                    if (!mypath.exists()) {
                        FileOutputStream fos = null;
                        try {
                            Bitmap bm = getBitmapFromView(cielabWebView);
                            mypath.createNewFile();
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            // The PNG format is lossless, so the quality argument of 100 has no
                            // effect on the output.
                            bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
                            byte[] bitmapdata = bos.toByteArray();

                            //write the bytes in file
                            fos = new FileOutputStream(mypath);
                            fos.write(bitmapdata);
                            fos.flush();
                            fos.close();
                            ((ExecutorActivity) getActivity()).hideSoftKeyboard(view);
                            alert.dismiss();
                            Toast.makeText(getActivity(), getString(R.string.csv_created_title, directory.getAbsolutePath()), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), R.string.cielab_save_to_file_error, Toast.LENGTH_SHORT).show();
                        } finally {
                            // The stream may already be closed on the success path; this second
                            // close is kept in the finally block so the stream is released after
                            // an exception as well.
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.cielab_save_to_file_name_already_exists, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.empty_sample_name_dataset, Toast.LENGTH_SHORT).show();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ExecutorActivity) getActivity()).hideSoftKeyboard(view);
                alert.dismiss();
            }
        });

        alert.show();
    }

    /**
     * Delegates to the reading fragment, so this needs onCreateView to have created that fragment
     * first.
     */
    public ArrayList<Float> computeColor(String readValues) {
        return readSampleFragment.computeColor(readValues);
    }

    /**
     * Removes the sample at the given row from every holder: debug log files, the list fragment,
     * the reading fragment and the activity's results for this block, then saves; the name is read
     * before removal because the log file names are derived from it.
     */
    public void deleteSample(int index) {
        String deletedSampleName = readSampleSampleListFragment.getSamplesName().get(index);
        // Only in debug mode are per-sample log files written, so only then are six files removed:
        // raw, interpolated, absorbance, interpolated absorbance, filtered absorbance and
        // interpolated filtered absorbance.
        if (ConstantsAndUtils.DEBUG_MODE) {
            File directory = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH
                    + ConstantsAndUtils.directoryForLogFiles + "/");
            // File names are the prefix, an underscore and the sample name with spaces turned into
            // underscores, so "Sample 1" maps to the intensity prefix followed by "_Sample_1.txt".
            String FILENAME = ConstantsAndUtils.intensityFileName + "_" + deletedSampleName.replace(" ", "_");
            String INTERPOLATED_FILENAME = ConstantsAndUtils.interpolatedIntensityFileName + "_" + deletedSampleName.replace(" ", "_");
            File intensityFile = new File(directory, FILENAME + ".txt");
            File interpolatedFile = new File(directory, INTERPOLATED_FILENAME + ".txt");
            if (intensityFile.exists()) {
                intensityFile.delete();
            }
            if (interpolatedFile.exists()) {
                interpolatedFile.delete();
            }

            FILENAME = ConstantsAndUtils.absorbanceFileName + "_" + deletedSampleName.replace(" ", "_");
            INTERPOLATED_FILENAME = ConstantsAndUtils.interpolatedAbsorbanceFileName + "_" + deletedSampleName.replace(" ", "_");
            File absorbanceFile = new File(directory, FILENAME + ".txt");
            File interpolatedAbsorbanceFile = new File(directory, INTERPOLATED_FILENAME + ".txt");
            if (absorbanceFile.exists()) {
                absorbanceFile.delete();
            }
            if (interpolatedAbsorbanceFile.exists()) {
                interpolatedAbsorbanceFile.delete();
            }

            FILENAME = ConstantsAndUtils.filteredAbsorbanceSampleFileName + "_" + deletedSampleName.replace(" ", "_");
            INTERPOLATED_FILENAME = ConstantsAndUtils.interpolatedFilteredAbsorbanceSampleFileName + "_" + deletedSampleName.replace(" ", "_");
            File filteredAbsorbanceFile = new File(directory, FILENAME + ".txt");
            File filteredInterpolatedAbsorbanceFile = new File(directory, INTERPOLATED_FILENAME + ".txt");
            if (filteredAbsorbanceFile.exists()) {
                filteredAbsorbanceFile.delete();
            }
            if (filteredInterpolatedAbsorbanceFile.exists()) {
                filteredInterpolatedAbsorbanceFile.delete();
            }
        }
        // The list fragment is told twice, once to update its data set and once to drop the row,
        // before the reading fragment and the activity remove the same index, keeping all row
        // indices aligned.
        readSampleSampleListFragment.updateDataSetToDeleteSample(index);
        readSampleSampleListFragment.deletedSample(index);
        readSampleFragment.deletedSample(index);
        ((ExecutorActivity)getActivity()).deleteSample(index, getBlockId());
        // The header is written here from the processedSamples field; saveState then rewrites it
        // from the reading fragment's live count, so that count is what remains shown.
        if(!undefinedSamplesNumber) {
            ((ExecutorActivity) getActivity()).specifySamplesNumber(processedSamples + "/" + samplesToProcess);
        }

        saveState();
    }

    /**
     * Explains negative absorbance values in a plain dialog whose OK button only closes it.
     */
    public void displayInfoButtonPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.error_negative_absorbance)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        /* User clicked OK button */
                    }
                });
        builder.create().show();
    }

    @Override
    public String getBgImageParams() {
        return bgImageParams;
    }

    @Override
    public String getBlockId() {
        return id;
    }

    /**
     * Returns the live list, not a copy, so callers that change it change the data that saveState
     * stores.
     */
    public ArrayList<ArrayList<Float>> getColorResultsList() {
        return colorResultsList;
    }

    public boolean getDeltaEMode() {
        return isDeltaEModeActive;
    }

    @Override
    public String getGraphicalParams() {
        return graphicalParams;
    }

    public int getInterruptedAndResumed() {
        return interruptedAndResumed;
    }

    public String getMaxBattery() {
        return maxBattery;
    }

    public String getMaxTemperature1() {
        return maxTemperature1;
    }

    public String getMaxTemperature2() {
        return maxTemperature2;
    }

    public String getMinBattery() {
        return minBattery;
    }

    public String getMinTemperature1() {
        return minTemperature1;
    }

    public String getMinTemperature2() {
        return minTemperature2;
    }

    public float getOpticalPathValue() {
        return opticalPathValue;
    }

    @Override
    public String getParams() {
        return params;
    }

    /**
     * Returns -1 when no re-read is in progress.
     */
    public int getReReadingSampleIndex() {
        return reReadingSampleIndex;
    }

    public ReadSampleFragment getReadSampleFragment() {
        return readSampleFragment;
    }

    public ReadSamplePlotFragment getReadSamplePlotFragment() {return readSamplePlotFragment;}

    /**
     * Returns this fragment once onCreateView has run, and null before that.
     */
    public ReadSampleRootFragment getReadSampleRootFragment() {
        return readSampleRootFragment;
    }

    public ReadSampleSampleListFragment getReadSampleSampleListFragment() {
        return readSampleSampleListFragment;
    }

    public RefForDeltaE getRefForDeltaEForAllSamples() {
        return refForDeltaEForAllSamples;
    }

    public ArrayList<String> getSampleNamesList() {return sampleNamesList;}

    public HashMap<String, String> getSamplesIds() {
        return samplesIds;
    }

    /**
     * Returns null until the list fragment exists, so callers must handle a missing list before
     * the view is built.
     */
    public ArrayList<String> getSamplesNames() {
        if (readSampleSampleListFragment != null) {
            return readSampleSampleListFragment.getSamplesName();
        }
        return null;
    }

    /**
     * Results come from the hosting activity, which must be an ExecutorActivity.
     */
    public ArrayList<ExperimentAnalysisData> getStepResults() {
        return ((ExecutorActivity) getActivity()).getStepResults();
    }

    public ArrayList<ArrayList<SampleTag>> getTags() {
        return tags;
    }

    public long getTimestampOfLastSave() {
        return timestampOfLastSave;
    }

    public boolean isRecoverFromPastAnalysis() {
        return recoverFromPastAnalysis;
    }

    /**
     * Inflates the layout, sets up the helpers and the missing cuvette dialog, decides how many
     * samples to expect, then attaches the reading fragment and the sample list fragment to the
     * left and right containers; the restored counts reach the children only if
     * recoverPartialAnalysis ran before this.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.analysis_block_read_sample_root_fragment, container, false);
        SmartLog.d(TAG, "I am ReadSampleRootFragment and params = " + params);

        // The main-thread handler is used by loadingEnded to hide the chart progress bar from the
        // JavaScript interface thread.
        handler = new Handler(Looper.getMainLooper());
        mDataSource = new MainDbDataSource(getActivity());
        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());

        // Stored so the child fragments, and getReadSampleRootFragment, get a reference back to
        // this fragment.
        readSampleRootFragment = this;

        // The missing cuvette dialog cannot be dismissed with back, so reReadSample continues only
        // through its OK button.
        wrongCuvetteAlert = new Dialog(getActivity());
        wrongCuvetteAlert.setContentView(R.layout.wrong_cuvette_presence);
        wrongCuvetteAlert.setCancelable(false);
        TextView wrongCuvetteAlertText = (TextView)wrongCuvetteAlert.findViewById(R.id.wrong_cuvette_presence_text);
        wrongCuvetteAlertText.setText(R.string.warning_no_cuvette_inside);

        containerRL = (RelativeLayout) rootView.findViewById(R.id.containerRL);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // The circle area is the shorter screen side minus 160 pixels: a 1200 by 1920 screen gives
        // 1200 - 160 = 1040.
        int tempCircleContainerSize = screenWidth < screenHeight ? screenWidth : screenHeight;
        circleContainerSize = tempCircleContainerSize - 160;

        sharedPref = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // A fresh step takes its count from params or preferences and saves at once; a recovered
        // step keeps the values recoverPartialAnalysis restored.
        if (!recoverFromPastAnalysis) {
            // Kinetic reading takes the count from the preference, defaulting to -1, and always
            // treats the number as open-ended.
            if(ConstantsAndUtils.ENABLE_COLOR_KINETICS && ConstantsAndUtils.USER_SELECTED_KINETIC_READING_MODE) {
                samplesToProcess = sharedPref.getInt(getString(R.string.readings_number_shared_pref), -1);
                undefinedSamplesNumber = true;
            } else  {
                // params must be a JSON array whose first element holds "samplesNumber" as a
                // numeric string and whose second holds "undefinedSamplesNumber"; for example
                // [{"samplesNumber":"5"},{"undefinedSamplesNumber":false}] gives 5 expected
                // samples.
                JsonParser parser = new JsonParser();
                JsonArray array = parser.parse(params).getAsJsonArray();
                JsonObject samplesObject = array.get(0).getAsJsonObject();
                JsonPrimitive samplesNumberJson = samplesObject.getAsJsonPrimitive("samplesNumber");
                samplesToProcess = Integer.parseInt(samplesNumberJson.getAsString());
                JsonObject undefinedSamplesObject = array.get(1).getAsJsonObject();
                JsonPrimitive undefinedSamples = undefinedSamplesObject.getAsJsonPrimitive("undefinedSamplesNumber");
                undefinedSamplesNumber = undefinedSamples.getAsBoolean();
                // The count decides the mode and overrides the parsed flag: 0 means open-ended,
                // any other number fixes the total and shows "0/5" in the header for the example
                // above.
                if (samplesToProcess == 0) {
                    undefinedSamplesNumber = true;
                } else {
                    undefinedSamplesNumber = false;
                    ((ExecutorActivity) getActivity()).specifySamplesNumber(processedSamples + "/" + samplesToProcess);
                }
            }
            saveState();
        }

        // Each child is created only if still null, so repeated view creation reuses the same
        // fragments and their data.
        if (readSampleSampleListFragment == null) {
            readSampleSampleListFragment = new ReadSampleSampleListFragment(samplesToProcess, undefinedSamplesNumber, readSampleRootFragment);
        }

        if(readSampleFragment == null) {
            readSampleFragment = new ReadSampleFragment(onExperimentStepCompletedListener, samplesToProcess, undefinedSamplesNumber, readSampleRootFragment);
            // After recovery the reading fragment gets the restored totals explicitly, so it
            // resumes counting from the saved number instead of zero.
            if(recoverFromPastAnalysis) {
                readSampleFragment.setSamplesToProcess(samplesToProcess);
                readSampleFragment.setProcessedSamples(processedSamples);
            }
        }

        // Each child is added in its own transaction to the containers in this fragment's layout,
        // through the activity's fragment manager.
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.leftSideContainer, readSampleFragment).commit();
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.rightSideContainer, readSampleSampleListFragment).commit();

        return rootView;
    }

    /**
     * Registers the temperature and battery receiver for "MESSAGE_DELIVERED" broadcasts when the
     * fragment resumes, unless setUserVisibleHint already did.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Register to receive messages.
        if(!broadcastReceiverIsRegistered) {
            SmartLog.d(TAG, "SOCKET - mMessageSentToBroker: REGISTERING IN onResume()");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker,
                    new IntentFilter("MESSAGE_DELIVERED"));
            broadcastReceiverIsRegistered = true;
        }
    }

    /**
     * Unregisters the receiver when the fragment stops, so min and max values are not updated
     * while the step is off screen.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(broadcastReceiverIsRegistered) {
            SmartLog.d(TAG, "SOCKET - mMessageSentToBroker: UNREGISTERING IN setUserVisibleHint()");
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
            broadcastReceiverIsRegistered = false;
        }
    }

    /**
     * Starts a second reading of an already read row; rows at or past the reading fragment's
     * processed count are refused with a toast, e.g. with 3 samples read, rows 0 to 2 can be
     * re-read and row 3 cannot.
     */
    public void reReadSample(int index) {
        if(index < readSampleFragment.getProcessedSamples()) {
            String lotNumber = sharedPref.getString(getActivity().getString(R.string.product_sn_shared_pref), "");

            // Warn about a missing cuvette unless the device lot is excluded from this check
            if(ConstantsAndUtils.IS_SMART_V3 && !ConstantsAndUtils.CUVETTE_IS_PRESENT
                    && !lotNumber.toUpperCase().contains(ConstantsAndUtils.SMART_LOT_TO_IGNORE_CUVETTE_PRESENCE_IN_COLOR_ANALYSIS)
                    && Float.compare(opticalPathValue, 1) == 0) {
                // The OK listener is replaced on each call, so it always refers to the row of the
                // latest request; the index is recorded only after the user confirms.
                Button wrongCuvetteOkButton = (Button) wrongCuvetteAlert.findViewById(R.id.okButton);
                wrongCuvetteOkButton.setOnClickListener((View v) -> {
                    wrongCuvetteAlert.dismiss();

                    reReadingSampleIndex = index;
                    readSampleSampleListFragment.reReadSample();
                });
                wrongCuvetteAlert.show();
            }  else {
                // Setting the index before asking the list fragment to re-read lets later
                // callbacks such as updateRGBColorOnReReading know which row to replace.
                reReadingSampleIndex = index;
                readSampleSampleListFragment.reReadSample();
            }
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.samples_not_yet_read), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the new reading to the activity for the row being re-read and then clears the index;
     * it must run before resetReadingSampleIndex and after updateRGBColorOnReReading, since both
     * depend on the index still being set.
     */
    public void reReadSampleDataReceived(final ExperimentAnalysisData readingResult) {
        ((ExecutorActivity)getActivity()).reReadColorSampleUpdate(reReadingSampleIndex, readingResult, getBlockId());
        reReadingSampleIndex = -1;
    }

    /**
     * Restores the saved values from stepState.state[classId] written by saveState, marks the step
     * as recovered, and refreshes the header; when there is no saved object for this step only a
     * log line is written and nothing changes.
     */
    @Override
    public void recoverPartialAnalysis(String stepState) {
        super.recoverPartialAnalysis(stepState);
        SmartLog.d(TAG, "------------ Recovering status...");
        JsonParser parser = new JsonParser();
        JsonObject jobject = parser.parse(stepState).getAsJsonObject();
        JsonObject statusObject = null;

        JsonObject stateJson = jobject.getAsJsonObject("state");
        statusObject = stateJson.getAsJsonObject(classId);
        if (statusObject != null) {
            // Values are read through getAsString, which also works for the numbers and booleans
            // saveState wrote with addProperty, e.g. a numeric 3 reads as "3".
            samplesToProcess = Integer.parseInt(statusObject.get("samplesToProcess").getAsString());
            undefinedSamplesNumber = statusObject.get("undefinedSamplesNumber").getAsString().equals("true");
            processedSamples = Integer.parseInt(statusObject.get("processedSamples").getAsString());
            String samplesNames = statusObject.get("samplesNames").getAsString();
            String colorResultsListJson = statusObject.get("colorResultsListJson").getAsString();
            String tagsJSON = statusObject.get("tags").getAsString();
            opticalPathValue = Float.parseFloat(statusObject.get("opticalPathValue").getAsString());
            String sampleIdsJSON;
            // The booleans are compared with "true" as text, matching both the "true"/"false"
            // strings and the JSON booleans saveState writes.
            isDeltaEModeActive = statusObject.get("isDeltaEModeActive").getAsString().equals("true");

            // Temperature, battery and interruption values are optional keys, so states saved
            // without them keep the field defaults.
            if(statusObject.has("minTemperature1"))
                minTemperature1 = statusObject.get("minTemperature1").getAsString();
            if(statusObject.has("maxTemperature1"))
                maxTemperature1 = statusObject.get("maxTemperature1").getAsString();
            if(statusObject.has("minTemperature2"))
                minTemperature2 = statusObject.get("minTemperature2").getAsString();
            if(statusObject.has("maxTemperature2"))
                maxTemperature2 = statusObject.get("maxTemperature2").getAsString();
            if(statusObject.has("minBattery"))
                minBattery = statusObject.get("minBattery").getAsString();
            if(statusObject.has("maxBattery"))
                maxBattery = statusObject.get("maxBattery").getAsString();

            if(statusObject.has("interruptedAndResumed"))
                interruptedAndResumed = statusObject.get("interruptedAndResumed").getAsInt();

            // The timestamp key is required; a missing key makes get return null and the call
            // fails.
            timestampOfLastSave = Long.parseLong(statusObject.get("timestamp").getAsString());

            Gson gson = new Gson();

            // Names, results and tags were stored as JSON text inside the state, so they are
            // decoded a second time with Gson into their typed lists.
            sampleNamesList = gson.fromJson(samplesNames, new TypeToken<ArrayList<String>>() {
            }.getType());
            JsonElement sampleIdsJsonElement = statusObject.get("sampleIds");
            // States without "sampleIds" get an empty map so later lookups by name never meet a
            // null map.
            if (sampleIdsJsonElement != null) {
                sampleIdsJSON = sampleIdsJsonElement.getAsString();
                samplesIds = gson.fromJson(sampleIdsJSON, new TypeToken<HashMap < String, String >>() {
                }.getType());
            } else {
                samplesIds = new HashMap<String, String>();
            }

            colorResultsList = gson.fromJson(colorResultsListJson, new TypeToken<ArrayList<ArrayList<Float>>>() {
            }.getType());
            tags = gson.fromJson(tagsJSON, new TypeToken<ArrayList<ArrayList<SampleTag>>>() {
            }.getType());

            if(statusObject.has("refForDeltaEForAllSamples")) {
                refForDeltaEForAllSamples = gson.fromJson(statusObject.get("refForDeltaEForAllSamples").getAsString(), new TypeToken<RefForDeltaE>() {
                }.getType());
            }
            // Recovery is flagged before onCreateView uses it, and the step is counted as
            // interrupted and resumed whatever was saved.
            recoverFromPastAnalysis = true;
            interruptedAndResumed = 1;

            // The header is shown only for a fixed sample count.
            if (!undefinedSamplesNumber) {
                ((ExecutorActivity) getActivity()).specifySamplesNumber(processedSamples + "/" + samplesToProcess);
            }

            SmartLog.d(TAG, "samplesToProcess = " + samplesToProcess + " ; processedSamples = "
                    + processedSamples + " ; samplesNames = " + samplesNames);
        } else {
            SmartLog.d(TAG, "------------------ Status info not found for " + classId);
        }
    }

    /**
     * Lets the user rename a row in a non-cancellable dialog; on OK the name is checked, debug
     * files are renamed, the id mapping is moved to the new name, the list and activity are
     * updated, and the state is saved.
     */
    public void renameSample(final int index) {
        String originalName = readSampleSampleListFragment.getSamplesName().get(index);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        LinearLayout layout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT); //width,height
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(parms);
        layout.setGravity(Gravity.CLIP_VERTICAL);
        layout.setPadding(2, 2, 2, 2);
        TextView tv = new TextView(getActivity());
        tv.setText(getResources().getString(R.string.rename_sample));
        tv.setPadding(40, 40, 40, 40);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(20);
        tv.setTextColor(Color.BLACK);
        final EditText et = new EditText(getActivity());
        et.setText(originalName);
        et.setTextColor(Color.BLACK);
        layout.addView(tv);
        layout.addView(et, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        alertDialogBuilder.setView(layout);

        alertDialogBuilder.setCancelable(false); // not to be closed by pressing the return button

        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.dialog_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((ExecutorActivity) getActivity()).hideSoftKeyboard(et);
                        dialog.cancel();
                    }
                });

        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // A name containing a double quote is refused, since names are placed inside
                // quoted JavaScript array literals in rowPressed.
                if (et.getText().toString().contains("\"")) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();
                }
                else if (!et.getText().toString().equals("")) {
                    ((ExecutorActivity) getActivity()).hideSoftKeyboard(et);

                    // Each debug log file is renamed from the old name to the new one with spaces
                    // turned into underscores, e.g. "Sample 1" to "Batch A" turns "_Sample_1.txt"
                    // into "_Batch_A.txt" after each prefix.
                    if (ConstantsAndUtils.DEBUG_MODE) {
                        File directory = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH
                                + ConstantsAndUtils.directoryForLogFiles + "/");

                        String ORIGINAL_FILENAME = ConstantsAndUtils.intensityFileName + "_" + originalName.replace(" ", "_");
                        String FILENAME = ConstantsAndUtils.intensityFileName + "_" + et.getText().toString().replace(" ", "_");
                        String ORIGINAL_INTERPOLATED_FILENAME = ConstantsAndUtils.interpolatedIntensityFileName + "_" + originalName.replace(" ", "_");
                        String INTERPOLATED_FILENAME = ConstantsAndUtils.interpolatedIntensityFileName + "_" + et.getText().toString().replace(" ", "_");
                        File intensityFile = new File(directory, ORIGINAL_FILENAME + ".txt");
                        File interpolatedFile = new File(directory, ORIGINAL_INTERPOLATED_FILENAME + ".txt");
                        if (intensityFile.exists()) {
                            intensityFile.renameTo(new File(directory, FILENAME + ".txt"));
                        }
                        if (interpolatedFile.exists()) {
                            interpolatedFile.renameTo(new File(directory, INTERPOLATED_FILENAME + ".txt"));
                        }

                        ORIGINAL_FILENAME = ConstantsAndUtils.absorbanceFileName + "_" + originalName.replace(" ", "_");
                        FILENAME = ConstantsAndUtils.absorbanceFileName + "_" + et.getText().toString().replace(" ", "_");
                        ORIGINAL_INTERPOLATED_FILENAME = ConstantsAndUtils.interpolatedAbsorbanceFileName + "_" + originalName.replace(" ", "_");
                        INTERPOLATED_FILENAME = ConstantsAndUtils.interpolatedAbsorbanceFileName + "_" + et.getText().toString().replace(" ", "_");
                        File absorbanceFile = new File(directory, ORIGINAL_FILENAME + ".txt");
                        File interpolatedAbsorbanceFile = new File(directory, ORIGINAL_INTERPOLATED_FILENAME + ".txt");
                        if (absorbanceFile.exists()) {
                            absorbanceFile.renameTo(new File(directory, FILENAME + ".txt"));
                        }
                        if (interpolatedAbsorbanceFile.exists()) {
                            interpolatedAbsorbanceFile.renameTo(new File(directory, INTERPOLATED_FILENAME + ".txt"));
                        }

                        ORIGINAL_FILENAME = ConstantsAndUtils.filteredAbsorbanceSampleFileName + "_" + originalName.replace(" ", "_");
                        FILENAME = ConstantsAndUtils.filteredAbsorbanceSampleFileName + "_" + et.getText().toString().replace(" ", "_");
                        ORIGINAL_INTERPOLATED_FILENAME = ConstantsAndUtils.interpolatedFilteredAbsorbanceSampleFileName + "_" + originalName.replace(" ", "_");
                        INTERPOLATED_FILENAME = ConstantsAndUtils.interpolatedFilteredAbsorbanceSampleFileName + "_" + et.getText().toString().replace(" ", "_");
                        File filteredAbsorbanceFile = new File(directory, ORIGINAL_FILENAME + ".txt");
                        File filteredInterpolatedAbsorbanceFile = new File(directory, ORIGINAL_INTERPOLATED_FILENAME + ".txt");
                        if (filteredAbsorbanceFile.exists()) {
                            filteredAbsorbanceFile.renameTo(new File(directory, FILENAME + ".txt"));
                        }
                        if (filteredInterpolatedAbsorbanceFile.exists()) {
                            filteredInterpolatedAbsorbanceFile.renameTo(new File(directory, INTERPOLATED_FILENAME + ".txt"));
                        }
                    }

                    // The id mapping is keyed by name, so it moves to the new name; a missing or
                    // empty id is left as it is.
                    String previousSampleId = samplesIds.get(originalName);
                    if(previousSampleId != null && !"".equals(previousSampleId)) {
                        samplesIds.remove(originalName);
                        samplesIds.put(et.getText().toString(), previousSampleId);
                    }

                    // The list fragment's name list is changed in place before its data set is
                    // refreshed, so saveState then stores the new name.
                    readSampleSampleListFragment.getSamplesName().set(index, et.getText().toString());
                    readSampleSampleListFragment.updateDataSetToRenameSample(index, et.getText().toString());
                    ((ExecutorActivity) getActivity()).renameSample(index, et.getText().toString(), getBlockId());
                    saveState();

                    // In the new colour analysis mode, a row already stored as a ΔE reference for
                    // this session has its reference name updated in the database; the lookup
                    // returns 0 when no reference exists.
                    if(ConstantsAndUtils.NEW_COLOR_ANALYSIS) {
                        RefForDeltaE refForDeltaEForCurrentSample = new RefForDeltaE(-1, ConstantsAndUtils.experimentResultRecordIdInDatabase, "", "", originalName, "", "", "", "", "", -1, -1, -1, -1, -1, "", "");
                        int deltaERefSampleId = mDataSource.checkIfSampleHasAlreadyBeenSetAsDeltaERefAndGetItsId(refForDeltaEForCurrentSample);
                        if(deltaERefSampleId != 0){
                            refForDeltaEForCurrentSample.setSampleIdInDb(deltaERefSampleId);
                            int result = mDataSource.updateDeltaERefNameInDb(refForDeltaEForCurrentSample, et.getText().toString());

                            // Only when the database update reports 1 is the in-memory session
                            // reference checked; it is renamed in the reading fragment and in the
                            // activity's left column only if it matches both the old name and the
                            // current session id.
                            if(result == 1) {
                                RefForDeltaE refToBeUsedForAllSamplesInCurrentSession = readSampleFragment.getRefToBeUsedForAllSamplesInCurrentSession();
                                if(originalName.equals(refToBeUsedForAllSamplesInCurrentSession.getSampleName()) &&
                                        ConstantsAndUtils.experimentResultRecordIdInDatabase == refToBeUsedForAllSamplesInCurrentSession.getSessionIdInDb()) {
                                    readSampleFragment.updateRefToBeUsedForAllSamplesInCurrentSessionName(et.getText().toString());
                                    ((ExecutorActivity)getActivity()).updateDeltaERefNameInLeftColumn(et.getText().toString());
                                }
                            }
                        } else {
                            SmartLog.e(TAG, "Id of sample in DeltaE ref table is not available");
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.empty_name_for_sample), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Showing the dialog may fail once the activity is gone, so the exception is caught and
        // logged.
        AlertDialog alertDialog = alertDialogBuilder.create();
        try {
            alertDialog.show();
        } catch(Exception e) {
            e.printStackTrace();
            SmartLog.d(TAG, "Error showing AlertDialog");
        }
    }

    public void resetReadingSampleIndex() {
        reReadingSampleIndex = -1;
    }

    public void resetRecoverFromPastAnalysis() {
        recoverFromPastAnalysis = false;
    }

    /**
     * Opens the detail dialog for one read row: rounded CIELab values, the three wavelength
     * values, intensity and tone, optional ΔE values, and a CIELab plot drawn either in a web
     * chart or with native circle and brightness views; rows not yet read get a toast.
     */
    public void rowPressed(final int index, final float[] deltaColors) {
        // A row is read once colorResultsList holds an entry for it; with 3 results, rows 0 to 2
        // open and row 3 does not.
        if (index < colorResultsList.size()) {
            ArrayList<Float> dataToBeShown = colorResultsList.get(index);

            // The swatch colour comes from the stored L, a and b values through
            // ColorUtils.LABToColor.
            int currentColor = ColorUtils.LABToColor(dataToBeShown.get(2), dataToBeShown.get(3), dataToBeShown.get(4));
            ArrayList<float[]> colorPoints = new ArrayList<>();
            ArrayList<float[]> brightnessPoints = new ArrayList<>();
            // Chroma, hue, a and b are rounded to two decimals, L to one, and the wavelength
            // values to three before they are shown or sent to the chart.
            float chroma = ConstantsAndUtils.roundFloatNumberToTwoDecimals(dataToBeShown.get(0));
            float hue = ConstantsAndUtils.roundFloatNumberToTwoDecimals(dataToBeShown.get(1));
            float lightness = ConstantsAndUtils.roundFloatNumberToOneDecimal(dataToBeShown.get(2));
            float aCoordinate = ConstantsAndUtils.roundFloatNumberToTwoDecimals(dataToBeShown.get(3));
            float bCoordinate = ConstantsAndUtils.roundFloatNumberToTwoDecimals(dataToBeShown.get(4));
            float firstWL = ConstantsAndUtils.roundFloatNumberToThreeDecimals(dataToBeShown.get(5));
            float secondWL = ConstantsAndUtils.roundFloatNumberToThreeDecimals(dataToBeShown.get(6));
            float thirdWL = ConstantsAndUtils.roundFloatNumberToThreeDecimals(dataToBeShown.get(7));
            // Intensity is the sum of the three wavelength values and tone is the first divided by
            // the second: 0.5, 0.25 and 0.1 give intensity 0.85 and tone 2.0.
            float intensity = ConstantsAndUtils.roundFloatNumberToThreeDecimals(firstWL + secondWL + thirdWL);
            // Float division does not throw, so a second value of 0 yields Infinity, or NaN when
            // the first is also 0, and that text is shown.
            float tone = ConstantsAndUtils.roundFloatNumberToThreeDecimals(firstWL / secondWL);

            // The dialog cannot be closed with back; it closes only through the close button's tap
            // handler.
            final Dialog alert = new Dialog(getActivity());
            alert.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            alert.setContentView(R.layout.color_analysis_details_alert);
            alert.setCancelable(false); // not to be closed by pressing the return button

            // Display sample name and Id at the top of the dialog
            TextView sampleNameTextView = (TextView) alert.findViewById(R.id.detailSampleName);
            TextView sampleIdTextView = (TextView) alert.findViewById(R.id.detailSampleId);

            // CIELab plot in web view
            cielabWebView = (TouchyWebView) alert.findViewById(R.id.cielabWebView);
            progressBarContainer = (LinearLayout)alert.findViewById(R.id.progressBarContainer);
            webViewProgressbar = (ProgressBar) alert.findViewById(R.id.webViewProgressBar);

            String sampleName = "";
            // The name and id are shown only when the row has a non-empty name; the id line reads
            // "Id: -" when no id is mapped to that name.
            if (index < readSampleSampleListFragment.getSamplesName().size() && !"".equals(readSampleSampleListFragment.getSamplesName().get(index))) {
                sampleName = readSampleSampleListFragment.getSamplesName().get(index);
                sampleNameTextView.setText(sampleName);
                TooltipCompat.setTooltipText(sampleNameTextView, sampleName);
                String sampleId = samplesIds.get(sampleName);
                if(sampleId != null && !"".equals(sampleId)) {
                    sampleIdTextView.setText("Id: " + sampleId);
                    TooltipCompat.setTooltipText(sampleIdTextView, "Id: " + sampleId);
                } else {
                    sampleIdTextView.setText("Id: -");
                }
            }

            DisplayMetrics displayMetrics = new DisplayMetrics();
            alert.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The plot size is 70 percent of the screen height: 1200 pixels gives 840, and 720
            // once padding is removed.
            int radius = (int) (displayMetrics.heightPixels * 0.7);
            int radiusForColor = radius - 120; // Subtract padding on the right and left
            colorPoints.add(ConstantsAndUtils.drawColorPoint(radiusForColor, dataToBeShown.get(0), dataToBeShown.get(1), currentColor));
            brightnessPoints.add(ConstantsAndUtils.drawBrightnessPoint(radiusForColor, dataToBeShown.get(2), currentColor));

            // The new mode hides the native views and shows the web chart; the other mode does the
            // reverse.
            if(ConstantsAndUtils.NEW_COLOR_ANALYSIS) {
                alert.findViewById(R.id.brightnessContainerView).setVisibility(View.GONE);
                alert.findViewById(R.id.colorRepresentationCircleContainerContainingView).setVisibility(View.GONE);
                alert.findViewById(R.id.cielabWebViewContainer).setVisibility(View.VISIBLE);

                float scale = getResources().getDisplayMetrics().density;
                // The dialog body is sized from screen density: at a density of 2.0 it is 950 * 2
                // + 200 = 2100 pixels wide and 660 * 2 + 40 = 1360 high.
                int containerRelativeLayoutWidth = (int)(950.0f * scale) + 200;
                int containerRelativeLayoutHeight = (int)(660.0f * scale) + 40;

                alert.findViewById(R.id.containerRL).getLayoutParams().width = containerRelativeLayoutWidth;
                alert.findViewById(R.id.containerRL).getLayoutParams().height = containerRelativeLayoutHeight;

                // The chart area is 750 by 560 dp; the web view adds 200 and 40 pixels and its
                // container 60 and 28, so at density 2.0 they measure 1700 by 1160 and 1560 by
                // 1148.
                int webViewWidth = (int)(750.0f * scale);
                int webViewHeight = (int)(560.0f * scale);

                cielabWebView.getLayoutParams().width = webViewWidth + 200;
                cielabWebView.getLayoutParams().height = webViewHeight + 40;

                RelativeLayout cielabWebViewContainer = (RelativeLayout) alert.findViewById(R.id. cielabWebViewContainer);
                cielabWebViewContainer.getLayoutParams().width = webViewWidth + 60;
                cielabWebViewContainer.getLayoutParams().height = webViewHeight + 28;

                // The progress bar stays visible until the page calls loadingEnded through the
                // JavaScript interface.
                progressBarContainer.setVisibility(View.VISIBLE);
                cielabWebViewContainer.setVisibility(View.VISIBLE);

                // Setup web view
                WebSettings myWebSettings = cielabWebView.getSettings();
                // The bundled chart page runs JavaScript from a local asset file, so scripting and
                // file access from file URLs are turned on before it loads.
                myWebSettings.setJavaScriptEnabled(true);
                myWebSettings.setAllowFileAccess(true);
                myWebSettings.setAllowContentAccess(true);
                myWebSettings.setAllowFileAccessFromFileURLs(true);
                myWebSettings.setAllowUniversalAccessFromFileURLs(true);
                myWebSettings.setUserAgentString("Android WebView");

                // The page reaches Java through the object named "Android", which is used to show
                // toasts and to report that loading has finished.
                cielabWebView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");
                cielabWebView.loadUrl("file:///android_asset/cielab_chart_v2_only_chart/index.html");

                // Create data for CIELab plot
                String sampleToBeDisplayed1 = "[\"" + String.format("#%06X", (0xFFFFFF & ColorUtils.LABToColor(lightness, aCoordinate, bCoordinate))) + ConstantsAndUtils.COLOR_CHART_TRANSPARENCY + "\"";
                // Each array holds the sample's value and, when a ΔE reference exists, a second
                // value for it; with chroma 12.3 and no reference the result is "[12.3]", with a
                // reference of chroma 8.0 it becomes "[12.3,8.0]".
                String chromaJSArray1 = "[" + chroma;
                String hueJSArray1 = "[" + roundFloatNumberToTwoDecimals(radiansToDegrees(hue));
                String lightnessJSArray1 = "[" + lightness;
                String sampleNameJSArray1 = "[\"" + sampleName + "\"";

                // final variables to make it enough
                final String sampleToBeDisplayed;
                final String chromaJSArray;
                final String hueJSArray;
                final String lightnessJSArray;
                final String sampleNameJSArray;
                final String shapesJSArray;
                final String lightCoordinateJSArray;

                // With a reference, its colour, chroma, hue in degrees, L and a labelled name are
                // appended, and the shapes tell the chart to draw the sample as a circle and the
                // reference as a diamond.
                if (refForDeltaEForAllSamples != null) {
                    sampleToBeDisplayed = sampleToBeDisplayed1 + ",\"" + String.format("#%06X", (0xFFFFFF & ColorUtils.LABToColor(refForDeltaEForAllSamples.getL(), refForDeltaEForAllSamples.getA(), refForDeltaEForAllSamples.getB()))) + ConstantsAndUtils.COLOR_CHART_TRANSPARENCY + "\"]";
                    chromaJSArray = chromaJSArray1 + "," + refForDeltaEForAllSamples.getChroma() + "]";
                    hueJSArray = hueJSArray1 + "," + ConstantsAndUtils.roundFloatNumberToTwoDecimals(radiansToDegrees(refForDeltaEForAllSamples.getHue())) + "]";
                    // The lightness chart takes one x coordinate per point, 5 here, so both points
                    // sit in the same column.
                    lightCoordinateJSArray = "[" + 5 + "," + 5 + "]";
                    lightnessJSArray = lightnessJSArray1 + "," + refForDeltaEForAllSamples.getL() + "]";
                    sampleNameJSArray = sampleNameJSArray1 + ",\"" + getActivity().getResources().getString(R.string.delta_e_rif_legend) + ": " + refForDeltaEForAllSamples.getSampleName() + "\"]";
                    shapesJSArray = "[\"circle\"" + ",\"diamond\"]";
                } else {
                    sampleToBeDisplayed = sampleToBeDisplayed1 + "]";
                    chromaJSArray = chromaJSArray1 + "]";
                    hueJSArray = hueJSArray1 + "]";
                    lightCoordinateJSArray = "[" + 5 + "]";
                    lightnessJSArray = lightnessJSArray1 + "]";
                    sampleNameJSArray = sampleNameJSArray1 + "]";
                    shapesJSArray = "[\"circle\"" + "]";
                }

                // The logged text matches the calls made after loading, so the chart input can be
                // checked in the log.
                SmartLog.d(TAG, "************** javascript:initializeLightnessData(" + lightCoordinateJSArray + ", " + lightnessJSArray + ", "
                        + sampleToBeDisplayed + ", " + sampleNameJSArray + ", \"" + getString(R.string.brightness_text) + "\", "
                        + chromaJSArray + ", " + hueJSArray + ", "
                        + shapesJSArray + ");");

                SmartLog.d(TAG, "************** javascript:initializeData(false, " + chromaJSArray + ", " + hueJSArray + ", "
                        + sampleToBeDisplayed + ", " + sampleNameJSArray + ", "
                        + lightnessJSArray + ", " + shapesJSArray + ");");

                // The data calls must wait until the page has finished loading, because the page
                // defines initializeLightnessData and initializeData; calling them earlier would
                // find no such functions.
                cielabWebView.setWebViewClient(new WebViewClient() {
                    public void onPageFinished(WebView view, String url) {
                        try {
                            // Lightness data is sent before the chroma and hue plot; the false
                            // first argument of initializeData is passed as is.
                            cielabWebView.loadUrl("javascript:initializeLightnessData(" + lightCoordinateJSArray + ", " + lightnessJSArray + ", "
                                    + sampleToBeDisplayed + ", " + sampleNameJSArray + ", \"" + getString(R.string.brightness_text) + "\", "
                                    + chromaJSArray + ", " + hueJSArray + ", "
                                    + shapesJSArray + ");");

                            cielabWebView.loadUrl("javascript:initializeData(false, " + chromaJSArray + ", " + hueJSArray + ", "
                                    + sampleToBeDisplayed + ", " + sampleNameJSArray + ", "
                                    + lightnessJSArray + ", " + shapesJSArray + ");");

                            // The save-as-PNG button is made visible only after the chart data was
                            // sent, so an export cannot capture an empty chart.
                            ImageButton saveCielabAsPngButton = alert.findViewById(R.id.saveCielabChartAsPngButton);
                            saveCielabAsPngButton.setVisibility(View.VISIBLE);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                alert.findViewById(R.id.cielabWebViewContainer).setVisibility(View.GONE);
                alert.findViewById(R.id.brightnessContainerView).setVisibility(View.VISIBLE);
                alert.findViewById(R.id.colorRepresentationCircleContainerContainingView).setVisibility(View.VISIBLE);

                // The native views get the color and brightness points computed above and a plot
                // size of radius - 120 pixels.
                CIELabCircleView colorRepresentationView = new CIELabCircleView(getActivity(), radius - 120, radius - 120, colorPoints);
                CIELabBrightnessView brightnessRepresentationView = new CIELabBrightnessView(getActivity(), ConstantsAndUtils.brightnessWidth, radius - 120, brightnessPoints);
                RelativeLayout circleContainerView = (RelativeLayout) alert.findViewById(R.id.colorRepresentationCircleContainerView);
                RelativeLayout brightnessContainerView = (RelativeLayout) alert.findViewById(R.id.brightnessContainerView);
                RelativeLayout containerRelativeLayout = (RelativeLayout) alert.findViewById(R.id.containerRL);
                containerRelativeLayout.getLayoutParams().height = radius;
                // The body is as wide as the colour circle, the brightness bar and 360 pixels of
                // margins: with a 720 circle this gives 720 + brightnessWidth + 360.
                containerRelativeLayout.getLayoutParams().width = radiusForColor + ConstantsAndUtils.brightnessWidth + 240 + 120;
                brightnessContainerView.getLayoutParams().height = radius - 140;
                brightnessContainerView.getLayoutParams().width = ConstantsAndUtils.brightnessWidth;
                circleContainerView.getLayoutParams().width = radius - 120;
                circleContainerView.getLayoutParams().height = radius - 120;

                circleContainerView.addView(colorRepresentationView);
                ImageButton resetCircleCanvas = (ImageButton) alert.findViewById(R.id.resetCircleCanvas);
                // The reset button uses the same tint-on-press pattern as the other dialog buttons
                // and clears the circle's canvas on a confirmed tap.
                resetCircleCanvas.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(final View v, MotionEvent ev) {
                        final int action = ev.getAction();
                        switch (action) {
                            // Pressing tints the button with the highlight filter so the touch is
                            // visible.
                            case MotionEvent.ACTION_DOWN:
                                ((ImageButton) v).getBackground().setColorFilter(HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            // ACTION_UP falls through to ACTION_CANCEL so both clear the tint.
                            case MotionEvent.ACTION_UP:
                                // Erase the color filter
                            case MotionEvent.ACTION_CANCEL: {
                                ImageButton btn = (ImageButton) v;
                                btn.getBackground().clearColorFilter();
                                btn.invalidate();
                                break;
                            }
                        }
                        // The action runs only when the gesture detector returns true for the
                        // event; the listener returns true for every event so it keeps receiving
                        // the rest of the gesture.
                        if (gestureDetector.onTouchEvent(ev)) {
                            colorRepresentationView.resetCanvas();
                        }
                        return true;
                    }
                });
                brightnessContainerView.addView(brightnessRepresentationView);
            }

            // The save button opens the file name dialog, which captures whatever cielabWebView
            // currently shows.
            ImageButton saveCielabAsPng = (ImageButton) alert.findViewById(R.id.saveCielabChartAsPngButton);
            saveCielabAsPng.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(final View v, MotionEvent ev) {
                    final int action = ev.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            ((ImageButton) v).getBackground().setColorFilter(HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                            // Erase the color filter
                        case MotionEvent.ACTION_CANCEL: {
                            ImageButton btn = (ImageButton) v;
                            btn.getBackground().clearColorFilter();
                            btn.invalidate();
                            break;
                        }
                    }
                    if (gestureDetector.onTouchEvent(ev)) {
                        webViewToImage();
                    }
                    return true;
                }
            });

            // Closing is the only way out of this non-cancellable dialog.
            ImageButton closeButton = (ImageButton) alert.findViewById(R.id.closeButton);
            closeButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(final View v, MotionEvent ev) {
                    final int action = ev.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            ((ImageButton) v).getBackground().setColorFilter(HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                            // Erase the color filter
                        case MotionEvent.ACTION_CANCEL: {
                            ImageButton btn = (ImageButton) v;
                            btn.getBackground().clearColorFilter();
                            btn.invalidate();
                            break;
                        }
                    }
                    if (gestureDetector.onTouchEvent(ev)) {
                        alert.dismiss();
                    }
                    return true;
                }
            });

            String colorCharacteristic1Formatted;
            String colorCharacteristic1FormattedNoPreciser;
            // Values outside their expected range are wrapped in a font tag with
            // colorForNegativeAbsorbance: negative chroma, lightness below 0 or above 100, and
            // negative wavelength values.
            if (Float.compare(chroma, 0) < 0) {
                colorCharacteristic1FormattedNoPreciser = "<font color=#" + colorForNegativeAbsorbance + ">" + chroma + "</font>";
            } else {
                colorCharacteristic1FormattedNoPreciser = chroma + "";
            }
            colorCharacteristic1Formatted = "Chroma = " + colorCharacteristic1FormattedNoPreciser;

            String colorCharacteristic0Lightness = "" + lightness;
            String colorCharacteristic0LightnessFormatted;
            if (Float.compare(lightness, 0) < 0 || Float.compare(lightness, 100) > 0) {
                colorCharacteristic0LightnessFormatted = "<font color=#" +
                        colorForNegativeAbsorbance + ">" + colorCharacteristic0Lightness + "</font>";
            } else {
                colorCharacteristic0LightnessFormatted = colorCharacteristic0Lightness;
            }

            String firstWLText = "" + firstWL;
            String firstWLFormatted;
            if (Float.compare(firstWL, 0) < 0) {
                firstWLFormatted = "<font color=#" +
                        colorForNegativeAbsorbance + ">" + firstWLText + "</font>";
            } else {
                firstWLFormatted = firstWLText;
            }
            String secondWLText = "" + secondWL;
            String secondWLFormatted;
            if (Float.compare(secondWL, 0) < 0) {
                secondWLFormatted = "<font color=#" +
                        colorForNegativeAbsorbance + ">" + secondWLText + "</font>";
            } else {
                secondWLFormatted = secondWLText;
            }
            String thirdWLText = "" + thirdWL;
            String thirdWLFormatted;
            if (Float.compare(thirdWL, 0) < 0) {
                thirdWLFormatted = "<font color=#" +
                        colorForNegativeAbsorbance + ">" + thirdWLText + "</font>";
            } else {
                thirdWLFormatted = thirdWLText;
            }

            // Each wavelength string resource takes the value, already wrapped in its HTML tag,
            // and Html.fromHtml renders the colour.
            TextView wavelengthValue1TV = (TextView) alert.findViewById(R.id.a420TV);
            wavelengthValue1TV.setText(Html.fromHtml(getString(R.string.A420, "" + firstWLFormatted)));
            TextView wavelengthValue2TV = (TextView) alert.findViewById(R.id.a520TV);
            wavelengthValue2TV.setText(Html.fromHtml(getString(R.string.A520, "" + secondWLFormatted)));
            TextView wavelengthValue3TV = (TextView) alert.findViewById(R.id.a620TV);
            wavelengthValue3TV.setText(Html.fromHtml(getString(R.string.A620, "" + thirdWLFormatted)));
            TextView intensityTV = (TextView) alert.findViewById(R.id.intensityTV);
            // Intensity and tone are shown as plain numbers without the negative value colouring.
            intensityTV.setText(Html.fromHtml(getString(R.string.intensity) + ": " + intensity));
            TextView toneTV = (TextView) alert.findViewById(R.id.toneTV);
            toneTV.setText(Html.fromHtml(getString(R.string.tone) + ": " + tone));
            TextView chromaTV = (TextView) alert.findViewById(R.id.chromaTV);
            chromaTV.setText(Html.fromHtml(colorCharacteristic1Formatted));
            TextView hueTV = (TextView) alert.findViewById(R.id.hueTV);
            hueTV.setText(Html.fromHtml("Hue: " + ConstantsAndUtils.roundFloatNumberToTwoDecimals(radiansToDegrees(hue))));
            TextView lightnessTV = (TextView) alert.findViewById(R.id.lTV);
            lightnessTV.setText(Html.fromHtml("L: " + colorCharacteristic0LightnessFormatted));
            TextView aCoordinateTV = (TextView) alert.findViewById(R.id.aTV);
            aCoordinateTV.setText(Html.fromHtml("a: " + aCoordinate));
            TextView bCoordinateTV = (TextView) alert.findViewById(R.id.bTV);
            bCoordinateTV.setText(Html.fromHtml("b: " + bCoordinate));

            // ΔE rows appear only when the caller passes differences and ΔE mode is on; the array
            // is read as 4 ΔE, 0 ΔL, 1 Δa, 2 Δb, 3 ΔChroma and 5 ΔH, so it must hold at least six
            // values.
            if (deltaColors != null && isDeltaEModeActive) {
                TextView deltaETV = (TextView) alert.findViewById(R.id.deltaETV);
                deltaETV.setText(Html.fromHtml("\u0394E = " + ConstantsAndUtils.roundFloatNumberToTwoDecimals(deltaColors[4])));
                deltaETV.setVisibility(View.VISIBLE);
                TextView deltaLTV = (TextView) alert.findViewById(R.id.deltaLTV);
                deltaLTV.setText(Html.fromHtml("\u0394L = " + ConstantsAndUtils.roundFloatNumberToTwoDecimals(deltaColors[0])));
                deltaLTV.setVisibility(View.VISIBLE);
                TextView deltaATV = (TextView) alert.findViewById(R.id.deltaATV);
                deltaATV.setText(Html.fromHtml("\u0394a = " + ConstantsAndUtils.roundFloatNumberToTwoDecimals(deltaColors[1])));
                deltaATV.setVisibility(View.VISIBLE);
                TextView deltaBTV = (TextView) alert.findViewById(R.id.deltaBTV);
                deltaBTV.setText(Html.fromHtml("\u0394b = " + ConstantsAndUtils.roundFloatNumberToTwoDecimals(deltaColors[2])));
                deltaBTV.setVisibility(View.VISIBLE);
                TextView deltaCTV = (TextView) alert.findViewById(R.id.deltaChromaTV);
                deltaCTV.setText(Html.fromHtml("\u0394Chroma = " + ConstantsAndUtils.roundFloatNumberToTwoDecimals(deltaColors[3])));
                deltaCTV.setVisibility(View.VISIBLE);
                TextView deltaHTV = (TextView) alert.findViewById(R.id.deltaHTV);
                deltaHTV.setText(Html.fromHtml("\u0394H = " + ConstantsAndUtils.roundFloatNumberToTwoDecimals(deltaColors[5])));
                deltaHTV.setVisibility(View.VISIBLE);
            }

            alert.show();
        } else {
            // Rows without a stored result get a toast instead of a dialog.
            Toast.makeText(getActivity(), getResources().getString(R.string.sample_not_read_yet), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Offers to store a read row as a ΔE reference in the database; after the user confirms and
     * gives a description, the reference is inserted and the returned database id is set on it.
     */
    public void saveAsRefForDeltaE(final int index) {
        // The same row check as rowPressed: only rows with a stored colour result can become a
        // reference.
        if (index < colorResultsList.size()) {
            ArrayList<Float> colorResultsListForSample = colorResultsList.get(index);
            String sampleName = "";
            if (index < readSampleSampleListFragment.getSamplesName().size() && !"".equals(readSampleSampleListFragment.getSamplesName().get(index))) {
                sampleName = readSampleSampleListFragment.getSamplesName().get(index);
            }

            // Values are rounded the same way as in the detail dialog, so the stored reference
            // matches what the user saw.
            float chroma = ConstantsAndUtils.roundFloatNumberToTwoDecimals(colorResultsListForSample.get(0));
            float hue = ConstantsAndUtils.roundFloatNumberToTwoDecimals(colorResultsListForSample.get(1));
            float lightness = ConstantsAndUtils.roundFloatNumberToOneDecimal(colorResultsListForSample.get(2));
            float aCoordinate = ConstantsAndUtils.roundFloatNumberToTwoDecimals(colorResultsListForSample.get(3));
            float bCoordinate = ConstantsAndUtils.roundFloatNumberToTwoDecimals(colorResultsListForSample.get(4));
            float firstWL = ConstantsAndUtils.roundFloatNumberToThreeDecimals(colorResultsListForSample.get(5));
            float secondWL = ConstantsAndUtils.roundFloatNumberToThreeDecimals(colorResultsListForSample.get(6));
            float thirdWL = ConstantsAndUtils.roundFloatNumberToThreeDecimals(colorResultsListForSample.get(7));
            float intensity = ConstantsAndUtils.roundFloatNumberToThreeDecimals(firstWL + secondWL + thirdWL);
            float tone = ConstantsAndUtils.roundFloatNumberToThreeDecimals(firstWL / secondWL);

            // The user's analysis name is preferred, and the experiment name is used when that is
            // empty.
            String experimentExecutionName = ((ExecutorActivity)(getActivity())).getAnalysisNameProvidedByTheUser();
            if("".equals(experimentExecutionName)) {
                experimentExecutionName = ((ExecutorActivity) (getActivity())).getExperimentName();
            }
            // A row with no mapped id is stored with an empty id string.
            String sampleId = "";
            if(samplesIds.get(sampleName) != null) {
                sampleId = samplesIds.get(sampleName);
            }
            final RefForDeltaE chosenRefForDeltaE = new RefForDeltaE(-1, ConstantsAndUtils.experimentResultRecordIdInDatabase,
                    experimentExecutionName, ConstantsAndUtils.getDateTime(), sampleName, "" + firstWL, "" + secondWL, "" + thirdWL,
                    "" + intensity, "" + tone, chroma, hue, lightness, aCoordinate, bCoordinate, "", sampleId);

            // A row already saved as a reference only shows a toast, so confirming twice cannot
            // insert it twice.
            if(!mDataSource.checkIfSampleHasAlreadyBeenSetAsDeltaERef(chosenRefForDeltaE)) {
                AlertDialog.Builder inputAlert = new AlertDialog.Builder(getActivity(), R.style.Theme_CustomProgressDialog);

                inputAlert.setMessage(R.string.confirm_save_new_delta_e_ref).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        /* User clicked OK button */
                        Dialog deltaERefDescriptionDialog = new Dialog(getActivity());
                        deltaERefDescriptionDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                        deltaERefDescriptionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        deltaERefDescriptionDialog.setContentView(R.layout.set_new_delta_e_ref_description);
                        final EditText deltaERefDescription = (EditText) deltaERefDescriptionDialog.findViewById(R.id.deltaERefDescription);
                        // The description field uses the shared input filter, like the id and tag
                        // fields.
                        deltaERefDescription.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});
                        final Button okButton = (Button) deltaERefDescriptionDialog.findViewById(R.id.okButton);
                        final Button cancelButton = (Button) deltaERefDescriptionDialog.findViewById(R.id.cancelButton);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String description = deltaERefDescription.getText().toString();
                                chosenRefForDeltaE.setDescription(description);
                                // The insert returns the new row id, which is set on the in-memory
                                // reference before the dialog closes.
                                long sampleIdInDb = mDataSource.insertDeltaERefInDb(chosenRefForDeltaE);
                                chosenRefForDeltaE.setSampleIdInDb(sampleIdInDb);
                                ((ExecutorActivity) getActivity()).hideSoftKeyboard(view);

                                try {
                                    deltaERefDescriptionDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((ExecutorActivity) getActivity()).hideSoftKeyboard(view);
                                deltaERefDescriptionDialog.dismiss();
                            }
                        });

                        deltaERefDescriptionDialog.show();
                    }
                }).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        /* User clicked cancel button */
                    }
                });
                Dialog alerta = inputAlert.create();
                alerta.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                alerta.show();
            } else {
                // The toast covers the already-saved case; nothing is written.
                Toast.makeText(getActivity(), getResources().getString(R.string.already_saved_as_delta_e_ref), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.sample_not_read_yet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Object exposed to the chart page as "Android"; its methods are called on a WebView
     * background thread, so each one moves its UI work to the main thread.
     */
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Shows a toast with text from the page, run on the UI thread of the activity.
         */
        @JavascriptInterface
        public void displayToast(final String text) {
            getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
                    }
                }
            );
        }

        /**
         * Called by the page when the chart is drawn; it hides the progress bar through the
         * main-thread handler created in onCreateView.
         */
        @JavascriptInterface
        public void loadingEnded() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressBarContainer.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Writes this step's state into the activity's backup JSON under state[classId], replacing any
     * earlier entry; the backup object must already contain a "state" object, and every edit
     * method calls this right after changing data.
     */
    public void saveState() {
        Date date = new Date();
        long timestamp = date.getTime();

        // Convert ArrayLists to JSON
        Gson gson = new Gson();
        // The activity's object is changed in place and then handed back through its setter.
        JsonObject statusObject = ((ExecutorActivity) (getActivity())).getAnalysisStepsStateForBackup();
        JsonObject statusObjectIn = statusObject.get("state").getAsJsonObject();
        // The count saved is the reading fragment's live count, or 0 before that fragment exists;
        // the header is refreshed here as well for a fixed sample count.
        int processedSamplesTemp = 0;
        if (readSampleFragment != null) {
            processedSamplesTemp = readSampleFragment.getProcessedSamples();
            if(!undefinedSamplesNumber) {
                ((ExecutorActivity) getActivity()).specifySamplesNumber(processedSamplesTemp + "/" + samplesToProcess);
            }
        }
        // Without a list fragment the JSON stays empty, and Gson returns null for empty input, so
        // sampleNamesList becomes null.
        String samplesNamesAsJson = "";
        if (readSampleSampleListFragment != null) {
            samplesNamesAsJson = gson.toJson(readSampleSampleListFragment.getSamplesName());
        }
        // The names are round-tripped through JSON, so sampleNamesList becomes a separate list
        // from the list fragment's own list.
        sampleNamesList = gson.fromJson(samplesNamesAsJson, new TypeToken<ArrayList<String>>() {
        }.getType());
        String samplesIdsAsJson = gson.toJson(samplesIds);

        String colorResultsListJson = gson.toJson(colorResultsList);
        String tagsJSON = gson.toJson(tags);

        // Lists and maps are stored as JSON text inside string properties, which is why
        // recoverPartialAnalysis decodes them a second time.
        JsonObject statusObjectIn2 = new JsonObject();

        statusObjectIn2.addProperty("timestamp", timestamp);
        statusObjectIn2.addProperty("samplesToProcess", samplesToProcess);
        statusObjectIn2.addProperty("undefinedSamplesNumber", undefinedSamplesNumber ? "true" : "false");
        statusObjectIn2.addProperty("processedSamples", processedSamplesTemp);
        statusObjectIn2.addProperty("samplesNames", samplesNamesAsJson);
        statusObjectIn2.addProperty("colorResultsListJson", colorResultsListJson);
        statusObjectIn2.addProperty("tags", tagsJSON);
        // The optical path is saved even when it is still -1, so a recovered step asks for it
        // again.
        statusObjectIn2.addProperty("opticalPathValue", opticalPathValue);
        statusObjectIn2.addProperty("sampleIds", samplesIdsAsJson);
        statusObjectIn2.addProperty("isDeltaEModeActive", isDeltaEModeActive);
        statusObjectIn2.addProperty("minTemperature1", minTemperature1);
        statusObjectIn2.addProperty("maxTemperature1", maxTemperature1);
        statusObjectIn2.addProperty("minTemperature2", minTemperature2);
        statusObjectIn2.addProperty("maxTemperature2", maxTemperature2);
        statusObjectIn2.addProperty("minBattery", minBattery);
        statusObjectIn2.addProperty("maxBattery", maxBattery);
        statusObjectIn2.addProperty("interruptedAndResumed", interruptedAndResumed);

        // The reference key is written only when a reference exists; recovery checks for the key
        // before decoding it.
        if (refForDeltaEForAllSamples != null) {
            String refForDeltaEForAllSamplesJSON = gson.toJson(refForDeltaEForAllSamples);
            statusObjectIn2.addProperty("refForDeltaEForAllSamples", refForDeltaEForAllSamplesJSON);
        }

        // JsonObject.add replaces an existing member with the same key, so only the latest state
        // of this step is kept.
        statusObjectIn.add(classId, statusObjectIn2);
        ((ExecutorActivity) (getActivity())).setAnalysisStepsStateForBackup(statusObject);
    }

    @Override
    public void setBgImageParams(String bgImageParams) {
        this.bgImageParams = bgImageParams;
    }

    @Override
    public void setBlockId(String id) {
        this.id = id;
    }

    /**
     * Only stores the flag; rowPressed reads it to decide whether ΔE values are shown.
     */
    public void setDeltaEMode(boolean isDeltaEModeActive) {
        this.isDeltaEModeActive = isDeltaEModeActive;
    }

    @Override
    public void setGraphicalParams(String graphicalParams) {
        this.graphicalParams = graphicalParams;
    }

    @Override
    public void setParams(String params) {
        this.params = params;
    }

    /**
     * rowPressed plots the reference set here next to each sample, and saveState stores it.
     */
    public void setRefForDeltaEForAllSamples(RefForDeltaE refForDeltaEForAllSamples) {
        this.refForDeltaEForAllSamples = refForDeltaEForAllSamples;
    }

    /**
     * Edits the user id for the row's sample name in a non-cancellable dialog; removing stores an
     * empty id, OK stores a non-empty id without double quotes, and each change is pushed to the
     * activity, saved, and reflected in the list.
     */
    public void setSampleId(final int index) {
        final String currentSampleName = readSampleSampleListFragment.getSamplesName().get(index);
        final String sampleId = samplesIds.get(currentSampleName);

        final Dialog alertDialogBuilder = new Dialog(getActivity());
        alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        alertDialogBuilder.setContentView(R.layout.set_sample_id_dialog);
        final EditText sampleIdEditText = (EditText) alertDialogBuilder.findViewById(R.id.sampleIdEditText);
        sampleIdEditText.setFilters(new InputFilter[] {ConstantsAndUtils.createInputFilter()});
        // The field starts with the current id, or empty when the name has none.
        sampleIdEditText.setText(sampleId);
        alertDialogBuilder.setCancelable(false); // not to be closed by pressing the return button

        final Button removeButton = (Button) alertDialogBuilder.findViewById(R.id.removeButton);
        final Button cancelButton = (Button) alertDialogBuilder.findViewById(R.id.cancelButton);
        final Button okButton = (Button) alertDialogBuilder.findViewById(R.id.okButton);

        // Every button in this dialog uses the same tint-on-press pattern and acts only on a
        // confirmed tap.
        removeButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent ev) {
                final int action = ev.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Erase the color filter
                    case MotionEvent.ACTION_CANCEL: {
                        Button btn = (Button) v;
                        btn.getBackground().clearColorFilter();
                        btn.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(ev)) {
                    // Removal keeps the name in the map with an empty id rather than deleting the
                    // key; rowPressed and renameSample treat an empty id as no id.
                    samplesIds.put(currentSampleName, "");
                    ((ExecutorActivity) getActivity()).updateColorSampleId(currentSampleName, "");

                    saveState();
                    readSampleSampleListFragment.updateDataSetAfterSampleIdSet();
                    ((ExecutorActivity) getActivity()).hideSoftKeyboard(removeButton);
                    try {
                        alertDialogBuilder.dismiss();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        SmartLog.e(TAG, "Error showing Dialog");
                    }
                }
                return true;
            }
        });

        cancelButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent ev) {
                final int action = ev.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Erase the color filter
                    case MotionEvent.ACTION_CANCEL: {
                        Button btn = (Button) v;
                        btn.getBackground().clearColorFilter();
                        btn.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(ev)) {
                    ((ExecutorActivity) getActivity()).hideSoftKeyboard(cancelButton);

                    if (alertDialogBuilder.isShowing()) {
                        try {
                            alertDialogBuilder.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SmartLog.e(TAG, "Error showing Dialog");
                        }
                    }
                }
                return true;
            }
        });

        okButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent ev) {
                final int action = ev.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Erase the color filter
                    case MotionEvent.ACTION_CANCEL: {
                        Button btn = (Button) v;
                        btn.getBackground().clearColorFilter();
                        btn.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(ev)) {
                    // Quotes are refused as in renameSample, and an empty field is refused with
                    // the invalid id toast, so OK never stores an empty id.
                    if (sampleIdEditText.getText().toString().contains("\"")) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();
                    } else if (!sampleIdEditText.getText().toString().equals("")) {
                        samplesIds.put(currentSampleName, sampleIdEditText.getText().toString());
                        ((ExecutorActivity) getActivity()).updateColorSampleId(currentSampleName, sampleIdEditText.getText().toString());
                        saveState();

                        // In the new colour analysis mode, a row already stored as a ΔE reference
                        // also gets its user id updated in the database; the lookup returns 0 when
                        // there is no such reference.
                        if(ConstantsAndUtils.NEW_COLOR_ANALYSIS) {
                            RefForDeltaE refForDeltaEForCurrentSample = new RefForDeltaE(-1, ConstantsAndUtils.experimentResultRecordIdInDatabase, "", "", currentSampleName, "", "", "", "", "", -1, -1, -1, -1, -1, "", "");
                            int deltaERefSampleId = mDataSource.checkIfSampleHasAlreadyBeenSetAsDeltaERefAndGetItsId(refForDeltaEForCurrentSample);
                            if(deltaERefSampleId != 0){
                                refForDeltaEForCurrentSample.setSampleIdInDb(deltaERefSampleId);
                                mDataSource.updateDeltaERefIdProvidedByUserInDb(refForDeltaEForCurrentSample, sampleIdEditText.getText().toString());
                            } else {
                                SmartLog.e(TAG, "Id of sample in DeltaE ref table is not available");
                            }
                        }

                        readSampleSampleListFragment.updateDataSetAfterSampleIdSet();
                        ((ExecutorActivity) getActivity()).hideSoftKeyboard(okButton);

                        if (alertDialogBuilder.isShowing()) {
                            try {
                                alertDialogBuilder.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                SmartLog.e(TAG, "Error showing Dialog");
                            }
                        }
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.invalid_sample_id), Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });

        alertDialogBuilder.show();
    }

    /**
     * Only the field is changed; the child fragments keep the total they were built with.
     */
    public void setSamplesToProcess(int samplesToProcess) {
        this.samplesToProcess = samplesToProcess;
    }

    /**
     * Edits the tags of one row as comma-separated text in a non-cancellable dialog, reusing the
     * numeric edit layout with its concentration and batch fields hidden.
     */
    public void setTagsForSample(final int index) {
        final Dialog inputAlert = new Dialog(getActivity());
        inputAlert.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        inputAlert.setContentView(R.layout.numerical_analysis_edit_dialog);
        inputAlert.setCancelable(false); // not to be closed by pressing the return button

        final EditText concentrationEditText = (EditText) inputAlert.findViewById(R.id.pwdEditText);
        concentrationEditText.setVisibility(View.GONE);
        concentrationEditText.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});
        final EditText sampleBatchEditText = (EditText) inputAlert.findViewById(R.id.sampleBatchEditText);
        sampleBatchEditText.setVisibility(View.GONE);
        sampleBatchEditText.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});

        // tags must already hold an entry for this row, or get throws IndexOutOfBoundsException; a
        // null entry shows an empty field.
        currentCalibrationSampleTags = tags.get(index);
        String tagsString = "";
        if (currentCalibrationSampleTags != null) {
            // Tags are joined with ", ", so tags a and b appear as "a, b".
            for (int i = 0; i < currentCalibrationSampleTags.size(); i++) {
                tagsString += currentCalibrationSampleTags.get(i).getName();
                if(i < (currentCalibrationSampleTags.size() - 1)) {
                    tagsString += ", ";
                }
            }
        }
        final EditText sampleTagsEditText = (EditText) inputAlert.findViewById(R.id.sampleTagsEditText);
        sampleTagsEditText.setText(tagsString);
        sampleTagsEditText.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});

        final Button cancelButton = (Button) inputAlert.findViewById(R.id.cancelButton);
        final Button okButton = (Button) inputAlert.findViewById(R.id.okButton);

        cancelButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent ev) {
                final int action = ev.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Erase the color filter
                    case MotionEvent.ACTION_CANCEL: {
                        Button btn = (Button) v;
                        btn.getBackground().clearColorFilter();
                        btn.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(ev)) {
                    ((ExecutorActivity) getActivity()).hideSoftKeyboard(cancelButton);
                    inputAlert.dismiss();
                }
                return true;
            }
        });

        okButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent ev) {
                final int action = ev.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Erase the color filter
                    case MotionEvent.ACTION_CANCEL: {
                        Button btn = (Button) v;
                        btn.getBackground().clearColorFilter();
                        btn.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(ev)) {
                    // Quotes are refused as in the name and id dialogs.
                    if (sampleTagsEditText.getText().toString().contains("\"")) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            ((ExecutorActivity) getActivity()).hideSoftKeyboard(okButton);
                            // The text is split on commas and each part trimmed, so "red, dry ,x"
                            // gives red, dry and x; an empty field gives one tag with an empty
                            // name, since splitting an empty string returns one empty element.
                            String[] currentCalibrationSampleTagsArray = sampleTagsEditText.getText().toString().split(",");
                            if (currentCalibrationSampleTags == null) {
                                currentCalibrationSampleTags = new ArrayList<>();
                            }
                            // The row's existing list object is cleared and refilled, so any
                            // holder of that same list sees the new tags too.
                            currentCalibrationSampleTags.clear();
                            for (String tagName: currentCalibrationSampleTagsArray) {
                                SampleTag tag = new SampleTag(tagName.trim(),"");
                                currentCalibrationSampleTags.add(tag);
                            }
                            // The filled list is stored for the row and saved before the activity
                            // is told, so the saved state already has the new tags.
                            tags.set(index, currentCalibrationSampleTags);
                            saveState();

                            // If the sample has been already read, update the sample results variable
                            if(index < readSampleFragment.getProcessedSamples())
                                ((ExecutorActivity)getActivity()).updateTagsInStepResultsForColorAnalysis(index, currentCalibrationSampleTags);

                            inputAlert.dismiss();
                        } catch (NumberFormatException e) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.wrong_samples_number), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return true;
            }
        });

        inputAlert.show();
    }

    /**
     * Registers or unregisters the receiver as the page becomes visible or hidden, and 200 ms
     * later shows ΔE information in the new colour analysis mode or asks for the optical path in
     * the old one if it is still -1.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Block might not yet exist, so we have to post as a runnable
        final Handler handler = new Handler(Looper.getMainLooper());
        // The delay lets the block finish appearing before the dialogs or the activity calls run.
        if (isVisibleToUser) {
            // Register to receive messages.
            if(!broadcastReceiverIsRegistered) {
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker,
                        new IntentFilter("MESSAGE_DELIVERED"));
                broadcastReceiverIsRegistered = true;
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // In the new mode the activity shows its ΔE information; the optical path
                    // request for that mode is posted separately below.
                    if(ConstantsAndUtils.NEW_COLOR_ANALYSIS) {
                        ((ExecutorActivity)getActivity()).displayDeltaEStuff();
                    } else {
                        // Both branches ask only when the optical path is still -1; they differ
                        // only in their log line.
                        if (!recoverFromPastAnalysis) {
                            SmartLog.e(TAG, "Not recovering analysis and opticalPathValue = " + opticalPathValue);
                            if (Float.compare(opticalPathValue, -1) == 0) {
                                requestOpticalPath();
                            }
                        } else {
                            SmartLog.e(TAG, "Recovering analysis and opticalPathValue = " + opticalPathValue);
                            if (Float.compare(opticalPathValue, -1) == 0) {
                                requestOpticalPath();
                            }
                        }
                    }

                }
            }, 200);
        } else {
            if (broadcastReceiverIsRegistered) {
                SmartLog.d(TAG, "SOCKET - mMessageSentToBroker: UNREGISTERING IN setUserVisibleHint()");
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
                broadcastReceiverIsRegistered = false;
            }
        }

        // In the new mode the optical path check is posted whether the page is shown or hidden,
        // and the picker opens only while the value is -1.
        if(ConstantsAndUtils.NEW_COLOR_ANALYSIS) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Both branches open the picker only when the value is -1, so a value that is
                    // already set, whether recovered or chosen, never asks again.
                    if (!recoverFromPastAnalysis && Float.compare(opticalPathValue, -1) == 0) {
                        SmartLog.e(TAG, "Not recovering analysis and opticalPathValue = " + opticalPathValue);
                        requestOpticalPath();
                    } else {
                        SmartLog.e(TAG, "Recovering analysis and opticalPathValue = " + opticalPathValue);
                        if (Float.compare(opticalPathValue, -1) == 0) {
                            requestOpticalPath();
                        }
                    }

                }
            }, 200);
        }
    }

    /**
     * Targets the last read row, the processed count minus one: with 4 samples read it toggles row
     * 3.
     */
    public void toggleInfoButton(boolean visible) {
        readSampleSampleListFragment.toggleInfoButton(readSampleFragment.getProcessedSamples() - 1, visible);
    }

    public void toggleInfoButtonOnReReading(boolean visible) {
        readSampleSampleListFragment.toggleInfoButton(reReadingSampleIndex, visible);
    }

    /**
     * Appends the colour result of a new reading and saves before colouring the row, so a saved
     * state already contains the result.
     */
    public void updateRGBColor(ArrayList<Float> colorResults) {
        colorResultsList.add(colorResults);
        saveState();
        int currentColor = ColorUtils.LABToColor(colorResults.get(2), colorResults.get(3), colorResults.get(4));
        // The row is the reading fragment's count minus one, so that count must already include
        // this reading: after the third reading the count is 3 and row 2 is coloured.
        readSampleSampleListFragment.updateRGBColor(readSampleFragment.getProcessedSamples() - 1, currentColor);
    }

    public void updateRGBColorOnReReading(ArrayList<Float> data) {
        // Replaces the entry at reReadingSampleIndex, so it must run while that index still holds
        // the row, before it is reset to -1.
        colorResultsList.set(reReadingSampleIndex, data);
        saveState();
        int currentColor = ColorUtils.LABToColor(data.get(2), data.get(3), data.get(4));
        readSampleSampleListFragment.updateRGBColor(reReadingSampleIndex, currentColor);
    }

    /**
     * Returns null, as do getTitle and initData below.
     */
    @Override
    public AnalysisData getOutputAnalysisData() {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public ExperimentBlockFragment initData(AnalysisData analysisData) {
        return null;
    }

    /**
     * Left empty: no data is taken in this way.
     */
    @Override
    public void setData(AnalysisData analysisData) {

    }
}
