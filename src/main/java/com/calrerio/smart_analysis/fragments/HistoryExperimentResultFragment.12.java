package com.calrerio.smart_analysis.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.HistoryExperimentResultActivity;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;
import com.calrerio.smart_analysis.interfaces.IPrintPdf;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.HistoryListAdapterColorComposer;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.calrerio.smart_analysis.utils.TouchyWebView;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class HistoryExperimentResultFragment extends Fragment implements IPrintPdf, IPreviouslySelectedDeltaERefs
{
	/**
	 * Kept at 23 characters, the tag length limit that android.util.Log enforces on older
	 * releases.
	 */
	static String logTag = "HistoryExperimentResFrg";

	Context context;
	/**
	 * Bound to the main looper, so posted work always runs on the UI thread.
	 */
	Handler mainHandler = new Handler(Looper.getMainLooper());
	MainDbDataSource dbDataSource;

	private TextView composedSessionTitle;
	TextView analysisNameTextView, additionalInfoTextView;
	private TextView cielabAnalysisTitle;

	private ImageButton closeImageButton, deleteButton, editImageButton, createPdfButton;
	private Button actionButton, actionButton2, deltaERefButton, clearDeltaERefButton;
	private LinearLayout resultsLayout, contentLayout2;
	private TableLayout cielabTable;

	private String analysisName;
	String analysisJson;
	private HistoryListAdapterColorComposer adapter;
	private int loadedCount;
	LinearLayout headerLayout, detailsLayout, footerLayout, buttonsLayout;
	private String analysisRecordName = "";
	private String emailAddress = "";
	private Dialog emailDialog;
	int displayMode;
	private long sessionId;
	private String deltaERefKey;
	private String kitType;

	String categoryName = "";
	private String statusText = "";
	ArrayList analysisData = new ArrayList<>();
	private String experimentName, experimentLabel;
	private boolean hasDeltaERefSamples = false;
	ArrayList sampleNames = new ArrayList<>();
	private boolean isFiltered = false;
	private String newSessionName;
	private ArrayList newSampleNames = new ArrayList<>();
	private ArrayList selectedSamples = new ArrayList<>();
	private ArrayList previouslySelectedDeltaERefs;
	SharedPreferences preferences;
	private TouchyWebView webView;
	private TextView dialogTitle;
	private LinearLayout actionsLayout;

	/**
	 * Loads the stored delta E reference samples off the main thread, then opens the selection
	 * dialog. A non-cancelable progress dialog blocks input meanwhile.
	 */
	private void setDeltaEReferenceFromPastSessionButtonPressed() {
		new AsyncTask<Void, Void, Void>() {
			private ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				progressDialog = new ProgressDialog(
						context, R.style.Theme_CustomProgressDialog);
				progressDialog.setMessage(context.getString(R.string.please_wait));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);

				// show() can throw if the window is no longer attached, so the failure is only
				// printed.
				if (!progressDialog.isShowing()) {
					try {
						progressDialog.show();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}

			@Override
			protected Void doInBackground(Void... params) {
				// This clears the old list, and the next line then replaces the field with the
				// database result. displaySelectDeltaERefDialog reads that result on the main
				// thread after onPostExecute.
				previouslySelectedDeltaERefs.clear();

				previouslySelectedDeltaERefs = dbDataSource.getDeltaERefSamples();

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(progressDialog.isShowing()) {
					try {
						progressDialog.dismiss();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// The selection dialog opens only after the query has finished and the progress
				// dialog is gone.
				displaySelectDeltaERefDialog();
			}
		}.execute();
	}
	
	private void dismissEmailDialog(final Button cancelButton, final Dialog dialog, View v) {
    	((HistoryExperimentResultActivity)getActivity()).hideSoftKeyboard(cancelButton);
		if (dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
				SmartLog.e(logTag, "Error dismissing Dialog");
			}
		}
	}

	private void submitEmailAddress(EditText emailAddressEditTextInput, final Button cancelButton, final File pdfFile, final Dialog dialog, View v) {
		String emailAddressInput = emailAddressEditTextInput.getText().toString();

		// The typed text is stored even when it fails validation.
		emailAddress = emailAddressInput;

		boolean isValidEmail = Patterns.EMAIL_ADDRESS.matcher(emailAddressInput).matches();

		// An invalid address leaves the dialog open and only shows a toast.
		if (isValidEmail == true) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(getString(R.string.email_address_to_send_csv_file_shared_preferences), emailAddress);
			editor.apply();

			((HistoryExperimentResultActivity)getActivity()).hideSoftKeyboard(cancelButton);

			// Posting defers the send until this click handler returns and the dialog below has
			// been dismissed.
			mainHandler.post(new HistoryExperimentResultFragment$4(this, emailAddressEditTextInput, pdfFile));

			if (dialog.isShowing()) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
					SmartLog.e(logTag, "Error dismissing Dialog");
				}
			}
		} else {
			Toast.makeText(getActivity(), getResources().getString(R.string.error_invalid_email), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Closes the calling dialog first, then asks for an address, prefilled from preferences.
	 */
	private void showSendEmailDialog(Dialog dialog, final Button actionButtonCielab, final File csvFile, View v) {
		dialog.dismiss();

		emailAddress = preferences.getString(this.getActivity().getString(R.string.email_address_to_send_csv_file_shared_preferences), "");

		// Create custom dialog object
		final Dialog sendEmailDialog = new Dialog(getActivity());

		sendEmailDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
		sendEmailDialog.setContentView(R.layout.send_files_via_email_dialog);

		final Button cancelButton = (Button) sendEmailDialog.findViewById(R.id.cancelButton);
		Button sendEmailButton = (Button) sendEmailDialog.findViewById(R.id.sendEmailButton);

		final EditText emailAddressEditTextInput = (EditText) sendEmailDialog.findViewById(R.id.emailAddressEditText);

		boolean isValidEmail = Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();

		// Only a stored value that matches the email pattern is prefilled.
		if (isValidEmail == true) {
			emailAddressEditTextInput.setText(emailAddress);
		}

		View.OnClickListener cancelButtonListener = view -> dismissEmailDialog(cancelButton, sendEmailDialog, view);

		cancelButton.setOnClickListener(cancelButtonListener);

		// actionButtonCielab fills the cancelButton parameter, where it is only handed to
		// hideSoftKeyboard.
		View.OnClickListener sendEmailButtonListener = view -> submitEmailAddress(emailAddressEditTextInput, actionButtonCielab, csvFile, sendEmailDialog, view);

		sendEmailButton.setOnClickListener(sendEmailButtonListener);

		// Now show the dialog
		sendEmailDialog.setCancelable(false);

		try {
			sendEmailDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			SmartLog.e(logTag, "Error showing AlertDialog.");
		}
	}

	private static void dismissSimpleDialog(Dialog dialog, View v) {
		dialog.dismiss();
	}

	/**
	 * Asks for a file name and saves the web view as a PNG under the CIELAB export directory.
	 */
	private void webViewToImage() {
        Dialog dialog = new Dialog(getActivity());

		dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.set_exported_cielab_png_file_name);

		final EditText fileName = (EditText) dialog.findViewById(R.id.fileName);
		Button okButton = (Button) dialog.findViewById(R.id.okButton);
		Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);

		okButton.setOnClickListener(new Button.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// An empty name is rejected, and ".png" is appended to any other.
	        	if(!"".equals(fileName.getText().toString())) {
		            String saveValue = fileName.getText().toString() + ".png";

		            String sep = File.separator;

		            File directory = new File(ConstantsAndUtils.externalStorageDirectory + sep + ConstantsAndUtils.directoryForCielabPngSavedFiles + sep);

		            if(!directory.exists()){
		            	directory.mkdirs();
		            }

		            File csvFile = new File(directory + sep + saveValue);

		            // An existing file is never overwritten; the user gets a toast instead.
		            if(!csvFile.exists()) {
						try {
							// The capture runs before the file is created, so an exception here
							// leaves no file behind.
							Bitmap b = getBitmapFromView(webView);

				            csvFile.createNewFile();
				            ByteArrayOutputStream bos = new ByteArrayOutputStream();
				            // PNG is lossless, so the quality value of 100 is ignored.
				            b.compress(Bitmap.CompressFormat.PNG, 100, bos);

				            byte[] bitmapData = bos.toByteArray();

				            FileOutputStream fos = new FileOutputStream(csvFile);
				            fos.write(bitmapData);
				            fos.flush();
				            fos.close();

							// This script call runs on the success and cancel paths, but not when
							// saving throws.
							if (ConstantsAndUtils.NEW_COLOR_ANALYSIS_2) {
								webView.loadUrl("javascript:finishedExportingChartToImage()");
							}

							((HistoryExperimentResultActivity)getActivity()).hideSoftKeyboard(v);
			                dialog.dismiss();

			                // The toast names the directory, not the file.
			                Toast.makeText(getActivity(), getString(R.string.csv_created_title, directory.getAbsolutePath()), Toast.LENGTH_LONG).show();
			            } catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(getActivity(), R.string.cielab_save_to_file_error, Toast.LENGTH_SHORT).show();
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
	        public void onClick(View v) {
				if (ConstantsAndUtils.NEW_COLOR_ANALYSIS_2) {
					webView.loadUrl("javascript:finishedExportingChartToImage()");
				}
		        ((HistoryExperimentResultActivity)getActivity()).hideSoftKeyboard(v);
		        dialog.dismiss();
			}
	    });

	    dialog.show();
    }

	/**
	 * Shares the file through the system chooser, with read permission granted on the content URI.
	 */
	private void shareFileViaIntent(Dialog dialog, File pdfFile, View view) {
		dialog.dismiss();

		// The authority string must match the FileProvider declared in the manifest, or
		// getUriForFile throws.
		final Uri uri = FileProvider.getUriForFile(context, "com.calrerio.smart_analysis.provider", pdfFile);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("application/vnd.ms-excel");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		Intent sendFileIntent = Intent.createChooser(intent, getString(R.string.share_pdf));

		// On R or newer, every activity that can handle the chooser gets an explicit URI grant.
		if (ConstantsAndUtils.checkIsROrNewer()) {
			List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(sendFileIntent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList) {
				String packageName = resolveInfo.activityInfo.packageName;
				context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		}

		// startActivity can throw when nothing handles the intent; that case shows a toast
		// instead.
		try {
			startActivity(sendFileIntent);
		} catch (Exception ex) {
			Toast.makeText(getActivity(), R.string.pdf_open_fail, Toast.LENGTH_SHORT).show();
		}
	}

	private void dismissNameDialog(final Button cancelButton, final Dialog dialog, View v) {
    	((HistoryExperimentResultActivity)getActivity()).hideSoftKeyboard(cancelButton);

		if (dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
				SmartLog.e(logTag, "Error dismissing Dialog");
			}
		}
	}

	/**
	 * Same flow as submitEmailAddress, but posts a different runnable.
	 */
	private void submitEmailAddressAsync(EditText emailAddressEditTextInput, final Button cancelButton, final File pdfFile, final Dialog dialog, View v) {
		String emailAddressInput = emailAddressEditTextInput.getText().toString();

		emailAddress = emailAddressInput;

		boolean isValidEmail = Patterns.EMAIL_ADDRESS.matcher(emailAddressInput).matches();

		if (isValidEmail == true) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(getString(R.string.email_address_to_send_csv_file_shared_preferences), emailAddress);
			editor.apply();

			((HistoryExperimentResultActivity)getActivity()).hideSoftKeyboard(cancelButton);

			mainHandler.post(new HistoryExperimentResultFragment$5(this, emailAddressEditTextInput, pdfFile));

			if (dialog.isShowing()) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
					SmartLog.e(logTag, "Error dismissing Dialog");
				}
			}
		} else {
			Toast.makeText(getActivity(), getResources().getString(R.string.error_invalid_email), Toast.LENGTH_SHORT).show();
		}
	}

	public void cancelEditSessionPressed() {
		// Confirmation is asked only when samples are selected here or in ConstantsAndUtils;
		// otherwise the UI resets at once.
		if (selectedSamples.size() > 0 || ConstantsAndUtils.colorComposerSelectedSamples.size() > 0) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog.setMessage(getString(R.string.cancel_edit_session_confirm, selectedSamples.size(), ConstantsAndUtils.colorComposerSelectedSamples.size())).setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					resetComposerUi();
				}
			}).setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					//do nothing
				}
			});

			AlertDialog popupDialog = alertDialog.create();

			popupDialog.show();
		} else {
			resetComposerUi();
		}
	}

	/**
	 * Leaves rename mode, restores the title and sample names, and shows the normal controls
	 * again.
	 */
	public void cancelRename() {
		isFiltered = false;

		// Index 0 is the header row, so data rows start at 1.
		for (int i = 1; i < cielabTable.getChildCount(); i++) {
			TableRow childRow = (TableRow) cielabTable.getChildAt(i);
			TextView childTextView = (TextView) childRow.getChildAt(0);

			// The row tagged with deltaERefKey keeps its click listener and drawables. Every other
			// data row loses them.
			if (childRow.getTag() == null || !childRow.getTag().equals(deltaERefKey)) {
				childTextView.setOnClickListener(null);
				childTextView.setCompoundDrawables(null, null, null, null);
			}
		}

		// Parsing happens before the branches. The second branch only reads flow_id once
		// analysisJson is known to be neither "" nor "{}".
		JsonElement jsonElement = (new JsonParser()).parse(analysisJson);

		if (!"".equals(analysisName)) {
			analysisNameTextView.setText(analysisName);
		} else if (!"".equals(analysisJson) && !"{}".equals(analysisJson)) {
			String defaultAnalysisFlow = "{}";

			String flowIdString = ConstantsAndUtils.getNumericalAnalysisFlowBasedOnQRCodeId(jsonElement.getAsJsonObject().getAsJsonPrimitive("flow_id").getAsString());

			// A flow lookup that returns "{}" means no flow matched, so categoryName is shown
			// instead.
			if (!defaultAnalysisFlow.equals(flowIdString)) {
				try {
					JsonElement jsonElementFlow = (new JsonParser()).parse(flowIdString);
					String stringTitle = jsonElementFlow.getAsJsonObject().getAsJsonPrimitive("analysis_title").getAsString();

					// The title is a string resource name, resolved at runtime. If the name is
					// unknown or the JSON lacks the key, the catch falls back to categoryName.
					analysisNameTextView.setText(getString(getResources().getIdentifier(stringTitle, "string", getActivity().getPackageName())));
				} catch (Exception e) {
					e.printStackTrace();
					analysisNameTextView.setText(categoryName);
				}
			} else {
				analysisNameTextView.setText(categoryName);
			}
		} else {
			analysisNameTextView.setText(categoryName);
		}

		headerLayout.setVisibility(View.VISIBLE);
		footerLayout.setVisibility(View.VISIBLE);
		buttonsLayout.setVisibility(View.VISIBLE);
		resultsLayout.setVisibility(View.VISIBLE);
		cielabAnalysisTitle.setVisibility(View.VISIBLE);
		additionalInfoTextView.setVisibility(View.VISIBLE);
		composedSessionTitle.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.VISIBLE);
		createPdfButton.setVisibility(View.VISIBLE);
		closeImageButton.setVisibility(View.VISIBLE);

		boolean hasDeltaERef = false;

		// A delta E reference exists if any named sample has a reference id above zero. This
		// decides the button label and whether the clear button shows.
		for(Object analysisDataObject : analysisData) {
			ExperimentAnalysisData experimentAnalysisData = (ExperimentAnalysisData) analysisDataObject;

			if(experimentAnalysisData.getSampleName() != null && experimentAnalysisData.getRefForDeltaEId() > 0L) {
				hasDeltaERef = true;
				break;
			}
		}

		if(hasDeltaERef) {
			deltaERefButton.setText(R.string.compose_session_change_delta_e_ref);
			clearDeltaERefButton.setVisibility(View.VISIBLE);
		} else {
			deltaERefButton.setText(R.string.compose_session_specify_delta_e_ref);
			clearDeltaERefButton.setVisibility(View.GONE);
		}
		deltaERefButton.setVisibility(View.VISIBLE);

		actionButton2.setVisibility(View.VISIBLE);
		actionButton.setVisibility(View.VISIBLE);
		editImageButton.setVisibility(View.GONE);

		contentLayout2.setVisibility(View.GONE);
		detailsLayout.setVisibility(View.VISIBLE);

		// Reset so the next rename starts from no record name.
		analysisRecordName = "";

		// Restore the original sample names; the first data row is skipped when it holds the delta E reference
		for (int i = 1; i < cielabTable.getChildCount(); i++) {
			// Row 1 holds the delta E reference when hasDeltaERefSamples is set, so it is skipped
			// and later rows shift by two instead of one. For example, with a reference row, table
			// row 3 maps to sampleNames index 1; without one, it maps to index 2.
			if(!hasDeltaERefSamples || (hasDeltaERefSamples && i != 1)) {
				TableRow childRow = (TableRow) cielabTable.getChildAt(i);
				TextView childTextView = (TextView) childRow.getChildAt(0);

				int sampleNameIndex;

				if (hasDeltaERefSamples) {
					sampleNameIndex = i - 2;
				} else {
					sampleNameIndex = i - 1;
				}

				// A row is restored only where a new name was typed for it, so newSampleNames must
				// use the same indexes as sampleNames.
				if (newSampleNames.size() > sampleNameIndex && !"".equals(newSampleNames.get(sampleNameIndex))) {
					childTextView.setText((String) sampleNames.get(sampleNameIndex));
				}
			}
		}

		// Cleared only after the names above are restored, because that loop reads it.
		newSampleNames.clear();
	}
}
