package com.calrerio.smart_analysis.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.GestureDetector;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.HistoryExperimentResultActivity;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;
import com.calrerio.smart_analysis.interfaces.IPrintPdf;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.RefForDeltaE;
import com.calrerio.smart_analysis.utils.TouchyWebView;
import java.util.ArrayList;

/**
 * Shows the stored result of one past experiment in a web view and handles PDF export and the
 * choice of a delta E reference. The click handlers cast getActivity() to
 * HistoryExperimentResultActivity, so this fragment must be hosted by that activity or they throw
 * ClassCastException.
 */
public class HistoryExperimentResultFragment extends Fragment implements IPrintPdf, IPreviouslySelectedDeltaERefs {

    private String resultText;
    private long experimentId;
    private TouchyWebView webView;
    private ProgressDialog progressDialog;
    private Dialog errorDialog;
    MainDbDataSource dbDataSource;
    GestureDetector gestureDetector;

    SharedPreferences preferences;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread no matter which
     * thread posts it.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private ArrayList currentSessionDeltaERefs;
    private ArrayList cachedRecords;
    private ArrayList previouslySelectedDeltaERefs;
    private Button actionButton2;

    private long sessionId;

    private ImageButton imageButton;
    private Dialog chartImageDialog;

    private String statusText = "";
    float deltaERefValue = -1.0f;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only request code 2 is handled; any other result is ignored. An empty grantResults
            // array, as on a cancelled request, is treated as a denial and shows the explanation.
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                /*
                permission granted: nothing else to do here
                 */


                } else {
                /*
                explain the user why we need this permission:
                 */
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                            .setMessage(getActivity().getResources().getString(R.string.write_storage_permission_for_pdf))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            })
                            .create()
                            .show();
                }
                return;
            }
        }
    }

    @Override
    public void pdfCreated() {
        // The page script is told the export is over before the progress dialog is closed and the
        // toast is shown.
        webView.loadUrl("javascript:finishedExportingToPdf()");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Any failure here, including a progress dialog that was never created, is only
                // logged so the export callback still completes.
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // The message is formatted with the PDF output folder so the user sees where the file
        // went.
        Toast.makeText(getActivity(), getString(R.string.csv_created, ConstantsAndUtils.PDF_DOCUMENTS_PATH), Toast.LENGTH_LONG).show();
    }

    @Override
    public void selectedDeltaERefFromCurrentSession(final int position) {
        RefForDeltaE refForDeltaE = (RefForDeltaE) currentSessionDeltaERefs.get(position);
        // A sample already stored as a reference never reaches the confirmation dialog; the user
        // only gets a short toast.
        boolean alreadySavedAsDeltaERef = dbDataSource.checkIfSampleHasAlreadyBeenSetAsDeltaERef(refForDeltaE);
        if (!alreadySavedAsDeltaERef) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.Theme_CustomProgressDialog);
            dialog.setMessage(R.string.confirm_save_new_delta_e_ref)
                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            final Dialog descriptionDialog = new Dialog(getActivity());
                            // The window feature has to be requested before setContentView,
                            // because Android rejects feature requests once content is set.
                            descriptionDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                            descriptionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            descriptionDialog.setContentView(R.layout.set_new_delta_e_ref_description);
                            final EditText descriptionInput = (EditText) descriptionDialog.findViewById(R.id.deltaERefDescription);
                            descriptionInput.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});

                            final Button okButton = (Button) descriptionDialog.findViewById(R.id.okButton);
                            final Button cancelButton = (Button) descriptionDialog.findViewById(R.id.cancelButton);

                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String description = descriptionInput.getText().toString();
                                    // The entry is read again from the list when OK is pressed, so
                                    // it reflects what sits at that position at click time.
                                    RefForDeltaE refForDeltaE = (RefForDeltaE) currentSessionDeltaERefs.get(position);
                                    refForDeltaE.setDescription(description);
                                    // The id returned by the insert is stored on the reference
                                    // before it is applied to all samples, so every sample
                                    // receives a reference that already carries its database id.
                                    refForDeltaE.setSampleIdInDb(dbDataSource.insertDeltaERefInDb(refForDeltaE));
                                    newRefForDeltaEChosenForAllSamples(refForDeltaE);
                                    // The description dialog is dismissed first so it still closes
                                    // if chartImageDialog is null; the exception is only logged.
                                    try {
                                        descriptionDialog.dismiss();
                                        chartImageDialog.dismiss();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    ((HistoryExperimentResultActivity) getActivity()).hideSoftKeyboard(view);
                                }
                            });

                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ((HistoryExperimentResultActivity) getActivity()).hideSoftKeyboard(view);
                                    descriptionDialog.dismiss();
                                }
                            });

                            descriptionDialog.show();
                        }
                    })
                    .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            Dialog alert = dialog.create();
            // getWindow() is used after create() and before show() so the background applies to
            // the first frame.
            alert.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            alert.show();
        } else {
            Toast.makeText(getActivity(),getResources().getString(R.string.already_saved_as_delta_e_ref),Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Unlike the current-session path, no duplicate check is made; the entry comes from
     * cachedRecords, and errorDialog is closed instead of chartImageDialog.
     */
    @Override
    public void selectedDeltaERefFromPastSession(final int position) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.Theme_CustomProgressDialog);
        dialog.setMessage(R.string.confirm_save_new_delta_e_ref)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final Dialog descriptionDialog = new Dialog(getActivity());
                        descriptionDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                        descriptionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        descriptionDialog.setContentView(R.layout.set_new_delta_e_ref_description);
                        final EditText descriptionInput = (EditText) descriptionDialog.findViewById(R.id.deltaERefDescription);
                        descriptionInput.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});

                        final Button okButton = (Button) descriptionDialog.findViewById(R.id.okButton);
                        final Button cancelButton = (Button) descriptionDialog.findViewById(R.id.cancelButton);

                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String description = descriptionInput.getText().toString();
                                RefForDeltaE refForDeltaE = (RefForDeltaE) cachedRecords.get(position);
                                refForDeltaE.setDescription(description);
                                refForDeltaE.setSampleIdInDb(dbDataSource.insertDeltaERefInDb(refForDeltaE));
                                newRefForDeltaEChosenForAllSamples(refForDeltaE);
                                try {
                                    descriptionDialog.dismiss();
                                    errorDialog.dismiss();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                ((HistoryExperimentResultActivity) getActivity()).hideSoftKeyboard(view);
                            }
                        });

                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((HistoryExperimentResultActivity) getActivity()).hideSoftKeyboard(view);
                                descriptionDialog.dismiss();
                            }
                        });

                        descriptionDialog.show();
                    }
                })
                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        Dialog alert = dialog.create();
        alert.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        alert.show();
    }

    @Override
    public void selectedPreviouslySavedDeltaERef(final int position) {
        // This reference is already stored, so nothing is inserted; it is only applied to all
        // samples. The dialog cannot be cancelled from outside, so the user must pick yes or
        // cancel.
        AlertDialog confirmUseAsRefForDeltaE = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                .setMessage(getActivity().getResources().getString(R.string.confirm_use_as_ref_for_delta_e))
                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        RefForDeltaE refForDeltaE = (RefForDeltaE) previouslySelectedDeltaERefs.get(position);
                        newRefForDeltaEChosenForAllSamples(refForDeltaE);
                    }
                })
                .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .create();
        confirmUseAsRefForDeltaE.show();
    }

    /**
     * One display row for a sample. The value is kept as text so it is shown exactly as given,
     * next to its unit.
     */
    class NumericalAnalysisResultsSampleListRowsElement {

        //----------------------------------------------------------------------------------------//
        // element private data:
        //----------------------------------------------------------------------------------------//

        private String sampleName;

        private String value;

        private String measureUnit;


        //----------------------------------------------------------------------------------------//
        // element constructor:
        //----------------------------------------------------------------------------------------//

        public NumericalAnalysisResultsSampleListRowsElement(String sampleName, String value, String measureUnit) {
            this.sampleName = sampleName;
            this.value = value;
            this.measureUnit = measureUnit;
        }

        //----------------------------------------------------------------------------------------//
        // element getters & setters:
        //----------------------------------------------------------------------------------------//

        public String getMeasureUnit() {

            return measureUnit;
        }

        public String getSampleName() {

            return sampleName;
        }

        public String getValue() {

            return value;
        }

        public void setMeasureUnit(String measureUnit) {
            this.measureUnit = measureUnit;
        }

        public void setSampleName(String sampleName) {
            this.sampleName = sampleName;
        }

        public void setValue(String value) {
            this.value = value;
        }

    }
    /*
    ----------------------------------------------------------------------------------------
    NumericalAnalysisResultsSampleListRowsManagerObject of type NumericalAnalysisResultsSampleListRowsElement
    ----------------------------------------------------------------------------------------:
     */

    class NumericalAnalysisResultsSampleListRowsManager {

        //----------------------------------------------------------------------------------------//
        // rows manager private data:
        //----------------------------------------------------------------------------------------//


        private ArrayList samples = null;


        //----------------------------------------------------------------------------------------//
        // rows manager constructor:
        //----------------------------------------------------------------------------------------//

        public NumericalAnalysisResultsSampleListRowsManager() {
            // The list starts empty, never null, so every method can use it right away.
            samples = new ArrayList();
        }


        //----------------------------------------------------------------------------------------//
        // rows manager public methods:
        //----------------------------------------------------------------------------------------//

        public void addSample(NumericalAnalysisResultsSampleListRowsElement sampleElement) {
            // Appends, exactly like addSampleToBottom.
            samples.add(sampleElement);
        }

        public void addSampleToBottom(NumericalAnalysisResultsSampleListRowsElement sampleElement) {
            samples.add(sampleElement);
        }

        public void addSampleToHead(NumericalAnalysisResultsSampleListRowsElement sampleElement) {
            // Inserts at index 0 and shifts every existing row down by one, so a row at index 2
            // moves to index 3.
            samples.add(0, sampleElement);
        }

        public ArrayList<NumericalAnalysisResultsSampleListRowsElement> getSampleList() {
            // Returns the live list, not a copy; changes made by the caller change this manager.
            return samples;
        }

        public void removeAllSamples() {
            samples.clear();
        }

        public void removeSample(NumericalAnalysisResultsSampleListRowsElement sampleElement) {
            // Removes only the first matching element. The element class does not override equals,
            // so matching is by identity and an equal-looking new row removes nothing.
            samples.remove(sampleElement);
        }

        public void removeSampleByPosition(int index) {
            // An index outside 0 to size minus 1 throws IndexOutOfBoundsException. Later rows
            // shift up by one.
            samples.remove(index);
        }

        public void replaceSample(int index, NumericalAnalysisResultsSampleListRowsElement sampleElement) {
            // The index must already exist; set does not grow the list, so an index equal to the
            // size throws.
            samples.set(index, sampleElement);
        }
    }
}
