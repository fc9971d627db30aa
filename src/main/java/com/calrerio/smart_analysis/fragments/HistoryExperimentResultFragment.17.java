package com.calrerio.smart_analysis.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;
import com.calrerio.smart_analysis.interfaces.IPrintPdf;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.calrerio.smart_analysis.utils.TouchyWebView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Iterator;

public class HistoryExperimentResultFragment extends Fragment implements IPrintPdf, IPreviouslySelectedDeltaERefs {

	SharedPreferences preferences;
	private long sessionId;
	private int chartIndex = 1;
	static String logTag = "HistoryExperimentResFrg";

	private ProgressDialog loadingDialog;
	private LinearLayout loadingContainer;
	private TextView chartNumberTextView;
	private TouchyWebView webView;
	GestureDetector gestureDetector;
	private Dialog chartImageDialog;

	private ArrayList exportRows;
	private String analysisMode;

	private float lowerThreshold;
	private float upperThreshold;
	
	Handler mainHandler = new Handler(Looper.getMainLooper());

	private String smartRingTestQr;

	String categoryName = "";

	private String kitType;

	private int chartCount = 2;

	private String statusText = "";

	ArrayList analysisData = new ArrayList<>();

	private String unusedText;

	private boolean analysisReady = false;

	private String emailAddress = "";

	private ProgressDialog progressDialog;
	private String analysisFlag = "false";
	private Dialog dialog;
	private LinearLayout contentLayout2;
	private Button actionButton2;
	private ImageButton imageButton;
	private ImageButton backButton2;
	private Dialog errorDialog;
	LinearLayout buttonsLayout;
	private LinearLayout actionsLayout;

	float deltaERefValue = -1;

	/**
	 * Adapter that shows one result row per sample. It formats the value, checks it against the
	 * dilution-scaled thresholds and, when a smart ring QR is present, colours a badge.
	 */
	class NumericalAnalysisResultsSampleListAdapter extends
			RecyclerView.Adapter<NumericalAnalysisResultsSampleListAdapter.ViewHolder>
	{
		public class ViewHolder extends RecyclerView.ViewHolder
		{
			private View rowView;
			private LinearLayout containerLayout;
			private TextView sampleNameView;
			private TextView sampleValueView;
			private TextView dilutionView;
			private TextView analysisTypeView;
			private TextView sampleIdView;
			private TextView kitView;
			private ImageView overflowMenu;
			private View smartRingBadge;

			public ViewHolder(View view) {
				super(view);
				rowView = view;
				containerLayout = (LinearLayout) view.findViewById(R.id.containerRL);
				sampleNameView = (TextView) view.findViewById(R.id.sampleNameEditText);
				sampleValueView = (TextView) view.findViewById(R.id.sampleValueTextView);
				dilutionView = (TextView) view.findViewById(R.id.dilutionFactorTextView);
				analysisTypeView = (TextView) view.findViewById(R.id.analysisSingleOrParallelTextView);
				sampleIdView = (TextView) view.findViewById(R.id.sampleIdEditText);
				kitView = (TextView) view.findViewById(R.id.kitTextView);
				overflowMenu = (ImageView) view.findViewById(R.id.overflowMenu);
				if (!"".equals(smartRingTestQr)) {
					smartRingBadge = view.findViewById(R.id.smartRingTestBadge);
				}
			}

			public View getRowView() {
				return rowView;
			}

			public String getText() {
				return sampleNameView.getText().toString();
			}

			/**
			 * The tooltip carries the full name as well.
			 */
			public void setText(String captionText) {
				sampleNameView.setText(captionText);
				TooltipCompat.setTooltipText(sampleNameView, captionText);
			}

		}

		private Context context;
		private ArrayList samples;
		private int rowLayoutId;

		/**
		 * Replaces the contents of the list the adapter holds. Passing the adapter's own list
		 * empties it, because clear runs before addAll. Nothing is notified here, so the caller
		 * must refresh the adapter.
		 */
		public void addSamplesToAdapter(ArrayList<NumericalAnalysisResultsSampleListRowsElement> samples) {
			this.samples.clear();
			this.samples.addAll(samples);
		}

		@Override
		public int getItemCount() {
			return this.samples.size();
		}

		public ArrayList<NumericalAnalysisResultsSampleListRowsElement> getSampleList() {
			return samples;
		}

		/**
		 * The given list is kept by reference, and getSampleList returns that same list.
		 */
		public NumericalAnalysisResultsSampleListAdapter(
				Context context,
				ArrayList<NumericalAnalysisResultsSampleListRowsElement> samples,
				int rowLayoutId) {
			this.context = context;
			this.samples = samples;
			this.rowLayoutId = rowLayoutId;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			String sampleName = ((NumericalAnalysisResultsSampleListRowsElement) this.samples.get(position)).getSampleName();
			String value = ((NumericalAnalysisResultsSampleListRowsElement) this.samples.get(position)).getValue();
			String measureUnit = ((NumericalAnalysisResultsSampleListRowsElement) this.samples.get(position)).getMeasureUnit();
			String dilutionFactor = "";
			String sampleId = "";
			Iterator iterator = analysisData.iterator();

			// The first analysis row whose sample name matches supplies the dilution factor and
			// ID. Rows with a null name are skipped. With no match, both stay "", so no scaling is
			// applied and "ID: -" is shown.
			while (iterator.hasNext()) {
				ExperimentAnalysisData experimentAnalysisRow = (ExperimentAnalysisData) iterator.next();
				if (experimentAnalysisRow.getSampleName()!= null && experimentAnalysisRow.getSampleName().equals(sampleName)) {
					dilutionFactor = experimentAnalysisRow.getDilutionFactor();
					sampleId = experimentAnalysisRow.getSampleId();
					break;
				}
			}
			holder.setText(sampleName);

			TextView sampleValueView = holder.sampleValueView;
			TextView dilutionView = holder.dilutionView;
			TextView analysisSingleOrDuplicateTextView = holder.analysisTypeView;
			TextView sampleIdEditText = holder.sampleIdView;
			TextView kitEditText = holder.kitView;
			View smartRingBadge = null;
			// The badge view is looked up only when smartRingTestQr is non-empty, the same
			// condition that selects the smart ring row layout in onCreateViewHolder.
			if (!"".equals(smartRingTestQr)) {
				smartRingBadge = holder.smartRingBadge;
			}
			if (!"".equals(smartRingTestQr)) {
				String[] tokens = smartRingTestQr.split("\\|");
				SmartLog.d(logTag, "SMART_RING_TEST : smartRingTestQR = " + smartRingTestQr);
				// The fourth '|'-separated field of the QR text is parsed directly as a JSON array
				// of per-product objects. The entry whose "std" equals kitType supplies the
				// thresholds.
				String productsTokenBase64 = tokens[3];
				JsonParser parser = new JsonParser();
				JsonArray jsonTokenArr = parser.parse(productsTokenBase64).getAsJsonArray();
				JsonObject productsPlusThresholdsObj = null;
				for (int i=0; i<jsonTokenArr.size(); i++) {
					JsonObject productPlusThreshold = jsonTokenArr.get(i).getAsJsonObject();
					String productStd = productPlusThreshold.get("std").getAsString();
					if (productStd.equals(kitType)) {
						productsPlusThresholdsObj = productPlusThreshold;
						break;
					}
				}
				JsonObject thresholdObj = productsPlusThresholdsObj.get("o").getAsJsonObject();
				// Within the product's entry, "v" is the centre value and "t1" and "t2" are
				// half-widths of two bands around it. All three are read as strings and parsed.
				float threshold = Float.parseFloat(thresholdObj.getAsJsonPrimitive("v").getAsString());
				float errorRange1 = Float.parseFloat(thresholdObj.getAsJsonPrimitive("t1").getAsString());
				float errorRange2 = Float.parseFloat(thresholdObj.getAsJsonPrimitive("t2").getAsString());
				float upperTh1 = threshold + errorRange1;
				float lowerTh1 = threshold - errorRange1;
				float upperTh2 = threshold + errorRange2;
				float lowerTh2 = threshold - errorRange2;
				float valueF = Float.parseFloat(value);
				SmartLog.d(logTag, "SMART_RING_TEST : lowerThreshold1 = " + lowerTh1 + " ; upperThreshold1 = " + upperTh1 +
						" ; lowerThreshold2 = " + lowerTh2 + " ; upperThreshold2 = " + upperTh2 + " ; value = " + valueF);
				// Band bounds are inclusive and the tighter band is tested first. For example,
				// with v = 10, t1 = 1 and t2 = 2, a value of 9.5 is green, 11.5 is orange and 12.5
				// is red.
				if (Float.compare(valueF, upperTh1) <= 0 && Float.compare(valueF, lowerTh1) >= 0) {
					smartRingBadge.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_green));
				} else if (Float.compare(valueF, upperTh2) <= 0 && Float.compare(valueF, lowerTh2) >= 0) {
					smartRingBadge.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_orange));
				} else {
					smartRingBadge.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_red));
				}
			}
			// This sets the base size. The out-of-range branches below override it to 24.
			if (kitType.equals(ConstantsAndUtils.TOTAL_ACIDITY_PARAM)) {
				sampleValueView.setTextSize(28.0f);
			} else {
				sampleValueView.setTextSize(38.0f);
			}
			kitEditText.setText(categoryName);
			TooltipCompat.setTooltipText(kitEditText, categoryName);
			analysisSingleOrDuplicateTextView.setText(analysisMode);
			if (!"".equals(sampleId)) {
				sampleIdEditText.setText("ID: " + sampleId);
				TooltipCompat.setTooltipText(sampleIdEditText, "ID: " + sampleId);
			} else {
				sampleIdEditText.setText("ID: -");
				TooltipCompat.setTooltipText(sampleIdEditText, "ID: -");
			}
			// check value against thresholds, scaled by the dilution factor
			try {
				float valueUpper = upperThreshold;
				float valueLower = lowerThreshold;
				// Values in mg/l, and all IPT values, are shown with no decimals. Every other unit
				// is shown with two decimals.
				if (measureUnit.equalsIgnoreCase("mg/l") || kitType.equals(ConstantsAndUtils.IPT_PARAM)) {
					String roundedValueStr = "" + ConstantsAndUtils.roundFloatNumberToNoDecimals(Float.parseFloat(value));
					sampleValueView.setText(Html.fromHtml(roundedValueStr + " " + measureUnit));
					TooltipCompat.setTooltipText(sampleValueView, roundedValueStr + " " + measureUnit);
				} else {
					// This pads a single decimal to two, so "3.5" becomes "3.50". If the rounded
					// text has no '.', the index fails and the outer catch shows the raw value
					// instead.
					String roundedValueStr = "" + ConstantsAndUtils.roundFloatNumberToTwoDecimals(Float.parseFloat(value));
					// append 0 to number with just one decimal
					String decimalValueStr = roundedValueStr.split("\\.")[1];
					if (decimalValueStr.length() == 1) {
						roundedValueStr += "0";
					}
					sampleValueView.setText(Html.fromHtml(roundedValueStr + " " + measureUnit));
					TooltipCompat.setTooltipText(sampleValueView, roundedValueStr + " " + measureUnit);
				}
				// Only the thresholds are scaled by the dilution factor, never the value. For
				// example, an upper threshold of 5 with D = 10 becomes 50, so a value of 42
				// passes. If the factor does not parse, the unscaled thresholds stay in effect.
				if (!"".equals(dilutionFactor)) {
					try {
						valueUpper = Float.parseFloat(dilutionFactor) * valueUpper;
						valueLower = Float.parseFloat(dilutionFactor) * valueLower;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// This is true only when value is strictly greater than the upper limit, so a
				// value equal to a limit counts as in range. The upper limit is tested before the
				// lower one.
				if (Float.compare(valueUpper, Float.parseFloat(value)) < 0) {
					SmartLog.e(logTag, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; dilution = " + dilutionFactor + " ; upperThresholdToBeChecked = " + valueUpper + " ; result = " + value + " is bigger [ERROR]");
					SmartLog.e(logTag, "x > upper threshold");
					String upperThresholdAsString = ConstantsAndUtils.roundFloatNumberToTwoDecimals(valueUpper) + "";
					String textToDisplay = getString(R.string.x_bigger_up_threshold_text, upperThresholdAsString);
					sampleValueView.setTextColor(Color.RED);
					sampleValueView.setText(textToDisplay);
					sampleValueView.setTextSize(24.0f);
					TooltipCompat.setTooltipText(sampleValueView, textToDisplay);
				} else if (Float.compare(valueLower, Float.parseFloat(value)) > 0) {
					SmartLog.e(logTag, "THRESHOLDS_TEST lowerThreshold = " + lowerThreshold + " ; dilution = " + dilutionFactor + " ; lowerThresholdToBeChecked = " + valueLower + " ; result = " + value + " is smaller [ERROR]");
					SmartLog.e(logTag, "x < lower threshold");
					String lowerThresholdAsString = ConstantsAndUtils.roundFloatNumberToTwoDecimals(valueLower) + "";
					String textToDisplay = getString(R.string.x_smaller_low_threshold_text, lowerThresholdAsString);
					sampleValueView.setTextColor(Color.RED);
					sampleValueView.setText(textToDisplay);
					sampleValueView.setTextSize(24.0f);
					TooltipCompat.setTooltipText(sampleValueView, textToDisplay);
				} else {
					SmartLog.e(logTag, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; lowerThreshold = " + lowerThreshold + " ; dilution = " + dilutionFactor + " ; upperThresholdToBeChecked = " + valueUpper + " ; lowerThresholdToBeChecked = " + valueLower + " ; result = " + value + " is between thresholds [OK]");
					sampleValueView.setTextColor(Color.BLACK);
				}
				if (!"".equals(dilutionFactor)) {
					String dilutionFactorText = "D = " + dilutionFactor;
					dilutionView.setText(dilutionFactorText);
					TooltipCompat.setTooltipText(dilutionView, dilutionFactorText);
				}
			} catch (Exception e) {
				e.printStackTrace();
				sampleValueView.setText(Html.fromHtml(value));
				TooltipCompat.setTooltipText(sampleValueView, value);
			}

			holder.containerLayout.setBackgroundResource(R.drawable.info_background);
			holder.overflowMenu.setVisibility(View.GONE);
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			View view;
			if (!"".equals(smartRingTestQr)) {
				view = LayoutInflater.from(viewGroup.getContext()).inflate(
						R.layout.resume_numerical_analysis_row_element_smart_ring,
						viewGroup,
						false);
			} else
				view = LayoutInflater.from(viewGroup.getContext()).inflate(
					R.layout.resume_numerical_analysis_row_element,
					viewGroup,
					false);
			ViewHolder vh = new ViewHolder(view);
			return vh;
		}

		/**
		 * Ids are plain positions and do not follow an item if the list changes.
		 */
		@Override
		public long getItemId(int i) {
			return (long) i;
		}

		/**
		 * Each position is its own view type, so a holder is reused only for the same position.
		 */
		@Override
		public int getItemViewType(int i) {
			return i;
		}
	}

	/**
	 * Holds a sample's name before and after a rename within one session.
	 */
	private class SessionIdOldAndNewName {
		long sessionId;
		String originalSampleName;
		String newSampleName;

		public SessionIdOldAndNewName(long sessionId, String originalSampleName, String newSampleName) {
			this.sessionId = sessionId;
			this.originalSampleName = originalSampleName;
			this.newSampleName = newSampleName;
		}

		public String getNewSampleName() {
			return newSampleName;
		}

		public String getOriginalSampleName() {
			return originalSampleName;
		}

		public long getSessionId() {
			return sessionId;
		}
	}

	/**
	 * One displayed sample. The value is kept as text and parsed only when bound.
	 */
	class NumericalAnalysisResultsSampleListRowsElement {
		private String sampleName;
		private String value;
		private String measureUnit;

		public NumericalAnalysisResultsSampleListRowsElement(String sampleName, String value, String measureUnit) {
			this.sampleName = sampleName;
			this.value = value;
			this.measureUnit = measureUnit;
		}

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

	public class WebAppInterface {
		Context context;

		WebAppInterface(Context context) {
			this.context = context;
		}

		private void runDeleteResult() {
			showDeleteConfirmDialog();
		}

		@JavascriptInterface
		public void deleteResult() {
			// The dialog has to be shown on the UI thread, so the call is posted to the WebView.
			webView.post(() -> runDeleteResult());
		}

		@JavascriptInterface
		public void downloadChartImage() {
			postWebViewToImage();
		}

		@JavascriptInterface
		public void exportCsvOrExcel() {
			export();
		}

		@JavascriptInterface
		public void exportPdf() {
			showPleaseWaitAndPrepareDocument();
		}

		@JavascriptInterface
		public void loadingEnded() {
			// The bridge thread cannot touch views, so the update goes through the main-looper
			// handler.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// runs on UI thread
					loadingContainer.setVisibility(View.GONE);
					String totalNumberAsString = chartCount + "";
					// With the defaults this reads "1 / 2".
					String chartIndexText = chartIndex + " / " + totalNumberAsString;
					chartNumberTextView.setText(chartIndexText);
				}
			});
		}

		@JavascriptInterface
		public void displayToast(String text) {
			// The activity is read on the bridge thread before the toast is posted to the UI
			// thread.
			Activity parentActivity = getActivity();
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
				}
			};
			parentActivity.runOnUiThread(runnable);
		}
	}


}
