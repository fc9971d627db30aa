/*
 * Shows a history list built from ConstantsAndUtils.createDummyDataset and lets the user manage
 * the files in the exported-files folder on external storage. onCreateView does all the setup. It
 * inflates the layout, hides the filter bar and connects the history RecyclerView to a
 * HistoryListAdapter. It also gives the exported-section button a handler that lists the exported
 * files, newest first, in a dialog with close, delete and share buttons. Share opens a second
 * dialog that offers either the system share sheet or an email form, and the form saves the
 * address it sends to in shared preferences. The selectedFiles list is shared by these dialogs, by
 * the ExportedFilesListAdapter (which receives this fragment) and by getSelectedExportCheckboxes,
 * and every dialog button fires through the single gestureDetector rather than through click
 * listeners.
 */
package com.calrerio.smart_analysis.demo_stubs.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.HistoryActivity;
import com.calrerio.smart_analysis.interfaces.IHistoryFilterFragment;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExportedFilesListAdapter;
import com.calrerio.smart_analysis.utils.HistoryListAdapter;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import com.calrerio.smart_analysis.utils.SmartLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Implements IHistoryFilterFragment over a fixed dataset. Only getRecyclerViewAdapter and
 * getSelectedExportCheckboxes return state; the other four interface methods have empty bodies.
 */
public class HistoryFilterStubFragment extends Fragment implements IHistoryFilterFragment {

    /**
     * Tag passed to every SmartLog call in this class, so log lines from the dialogs below can be
     * filtered together.
     */
    private static String logTag = "HistoryFilterFragment";
    /**
     * Created in onCreateView from the dataset and returned by getRecyclerViewAdapter, so that
     * method returns null if it is called before the view is created.
     */
    private HistoryListAdapter adapter;
    private RecyclerView analysisList = null;
    private LinearLayoutManager layoutManager = null;
    /**
     * Bare file names, not full paths, of the exported files the user has picked. Each action
     * rebuilds a path by appending a name to the storage root plus EXPORTED_FILES_PATH. The same
     * object is returned by getSelectedExportCheckboxes. It is emptied only after a confirmed
     * delete, so a share leaves the selection in place.
     */
    private ArrayList selectedFiles;
    private Button exportedSectionButton;
    private ConstraintLayout filterBar;
    /**
     * The host activity, captured in onCreateView. It is used for the shared preferences, the
     * exported-files adapter and the context argument of FileProvider.getUriForFile.
     */
    private Context context;
    /**
     * Private preference file named by a string resource. The email dialog reads the last valid
     * address from it and writes the new one back after a successful validation.
     */
    private SharedPreferences preferences;
    /**
     * One detector shared by every dialog button. Each touch listener passes it every event, so it
     * sees the whole down/up sequence it needs to decide whether a tap happened.
     */
    private GestureDetector gestureDetector;
    /**
     * Reference to this fragment, handed to ExportedFilesListAdapter from inside the click lambda.
     */
    private HistoryFilterStubFragment self;
    /**
     * Bound to the main looper. The email intent is posted here, so it starts only after the
     * current touch callback has returned and both dialogs have been dismissed.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the address last read from preferences or typed into the email dialog. It is
     * overwritten each time the email form opens and each time Send is tapped.
     */
    private String emailAddress = "";

    /**
     * Builds the whole screen in one pass. Every dialog and listener is created lazily inside the
     * exported-section click handler, so none of them exist until that button is pressed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.history_filter_fragment, container, false);
        context = getActivity();
        // The file name comes from a string resource, so any other component reading the saved
        // email address must use the same resource key.
        preferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        self = this;
        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());
        filterBar = (ConstraintLayout) view.findViewById(R.id.filterBar);
        // The filter bar starts hidden, and nothing in this class shows it again.
        filterBar.setVisibility(ConstraintLayout.GONE);
        // A new empty list is created on every view creation, so a selection does not survive the
        // view being rebuilt.
        selectedFiles = new ArrayList();

        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Sets the starting position to the top before the adapter is attached.
        layoutManager.scrollToPosition(0);

        exportedSectionButton = (Button)view.findViewById(R.id.exportedSection);
        //open exported files dialog
       exportedSectionButton.setOnClickListener(clickedView-> {
           // Storage root plus EXPORTED_FILES_PATH. Later code appends a bare file name to this
           // same string, so the constant must end with a path separator for those paths to point
           // inside this directory.
           File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ConstantsAndUtils.EXPORTED_FILES_PATH);
           // Three cases end in the same no_exported_file toast: the directory is missing,
           // listFiles returns null, or the directory is empty.
           if (dir.exists()) {
               // listFiles returns null when the path is not a directory or cannot be read, which
               // is why the null check comes before the length checks.
               File[] files = dir.listFiles();
               if (files != null) {
                   // Sorting is skipped for zero or one file, since there would be nothing to
                   // reorder.
                   if (files.length > 1)
                       Arrays.sort(files, new Comparator<File>() {
                           public int compare(File file1, File file2) {
                               Long f1 = file1.lastModified();
                               Long f2 = file2.lastModified();
                               // Reversed comparison, so the newest file comes first. With A
                               // modified at 100 and B at 200, compare(A, B) is
                               // 200.compareTo(100), which is positive, so B is listed before A.
                               return f2.compareTo(f1);//from newer to older
                           }
                       });
                   // Reached after the sort; an empty folder falls through to the no_exported_file
                   // toast below.
                   if (files.length > 0) {
                       //Create an ArrayList for Adapter
                       ArrayList<String> filesName = new ArrayList<>();
                       ArrayList<Long> filesDate = new ArrayList<>();
                       // Builds two parallel lists: index i in filesName and index i in filesDate
                       // describe the same file, in the sorted newest-first order.
                       for (int i = 0; i < files.length; i++) {
                           filesName.add(files[i].getName());
                           filesDate.add(files[i].lastModified());
                       }
                       // The adapter gets this fragment as well as the names and dates.
                       // getSelectedExportCheckboxes exposes the same selectedFiles list that
                       // delete and share read, so selections made through it drive those actions.
                       ExportedFilesListAdapter exportedFilesListAdapter = new ExportedFilesListAdapter(self, context, filesName, filesDate);

                       // Plain Dialog with a custom layout. Its close, delete and share buttons
                       // are all looked up from that layout by id.
                       Dialog alertD = new Dialog(getActivity());
                       alertD.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                       alertD.setContentView(R.layout.exported_list_alert);
                       // Not cancelable, so Back or a tap outside does not close it. It closes
                       // only through the close button, a confirmed delete, a completed share or a
                       // successful email send.
                       alertD.setCancelable(false);
                       // Get screen width and height in pixels
                       DisplayMetrics displayMetrics = new DisplayMetrics();
                       // Reads the pixel size of the current display so the dialog can be sized
                       // relative to the screen.
                       getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                       int width = displayMetrics.widthPixels;
                       int height = displayMetrics.heightPixels;
                       // Sizes the dialog to 80% of the screen in each direction. For example, a
                       // 1080 x 1920 screen gives 864 x 1536 pixels, with the cast truncating any
                       // fraction.
                       alertD.getWindow().setLayout((int) (width * .8), (int) (height * .8));
                       RecyclerView resList = alertD.findViewById(R.id.exportedList);
                       LinearLayoutManager llM = new LinearLayoutManager(getActivity());
                       llM.setOrientation(LinearLayoutManager.VERTICAL);
                       llM.scrollToPosition(0);
                       resList.setLayoutManager(llM);
                       // Uses its own vertical layout manager, separate from the one used by the
                       // history list.
                       resList.setAdapter(exportedFilesListAdapter);

                       ImageButton closeButton = (ImageButton) alertD.findViewById(R.id.closeButton);

                       // Each dialog button follows the same pattern: tint on press, clear the
                       // tint on release or cancel, then act only when the gesture detector
                       // reports a tap.
                       closeButton.setOnTouchListener(new View.OnTouchListener() {
                           @Override
                           public boolean onTouch(View v, MotionEvent event) {

                               // ACTION_DOWN applies the menu highlight filter over the
                               // background; ACTION_UP and ACTION_CANCEL remove it. invalidate
                               // forces a redraw so the tint change shows at once.
                               switch (event.getAction()) {
                                   case MotionEvent.ACTION_DOWN: {
                                       ImageButton imgButton = ((ImageButton) v);
                                       imgButton.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                       v.invalidate();
                                       break;
                                   }
                                   case MotionEvent.ACTION_UP:
                                   case MotionEvent.ACTION_CANCEL: {
                                       ImageButton imgButton = ((ImageButton) v);
                                       imgButton.getBackground().clearColorFilter();
                                       v.invalidate();
                                       break;
                                   }
                               }

                               // True only when the detector accepts this event as the end of a
                               // tap. The dismiss is wrapped in a try block so that a failure to
                               // dismiss the dialog is logged instead of crashing the touch
                               // callback.
                               if (gestureDetector.onTouchEvent(event)) {
                                   try {
                                       alertD.dismiss();
                                   } catch (Exception e) {
                                       e.printStackTrace();
                                       SmartLog.e(logTag, "Error dismissing Dialog");
                                   }
                               }
                               // Consuming every event keeps the full gesture flowing to this
                               // listener, and means the view's normal click handling never runs.
                               return true;
                           }
                       });

                       // Deletes the selected exported files after a yes/no confirmation.
                       ImageButton deleteButton = (ImageButton) alertD.findViewById(R.id.deleteButton);

                       deleteButton.setOnTouchListener(new View.OnTouchListener() {
                           @Override
                           public boolean onTouch(View v, MotionEvent event) {

                               switch (event.getAction()) {
                                   case MotionEvent.ACTION_DOWN: {
                                       ImageButton imgButton = ((ImageButton) v);
                                       imgButton.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                       v.invalidate();
                                       break;
                                   }
                                   case MotionEvent.ACTION_UP:
                                   case MotionEvent.ACTION_CANCEL: {
                                       ImageButton imgButton = ((ImageButton) v);
                                       imgButton.getBackground().clearColorFilter();
                                       v.invalidate();
                                       break;
                                   }
                               }

                               if (gestureDetector.onTouchEvent(event)) {
                                   // An empty selection shows the no_result_selected toast and
                                   // skips the confirmation dialog.
                                   if (selectedFiles.size() > 0) {
                                       AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                       // The title reuses the analysis_back_title string. The
                                       // Cancel button has a null listener, so it only closes the
                                       // confirmation and keeps the selection.
                                       builder.setTitle(getActivity().getResources().getString(R.string.analysis_back_title)).
                                               setMessage(getActivity().getResources().getString(R.string.delete_selected_confirm)).
                                               setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                                   @Override
                                                   public void onClick(DialogInterface dialog, int id) {
                                                       //delete the files that are selected;
                                                       for (String s : (ArrayList<String>) selectedFiles) {
                                                           // Each selected name is turned back into a full
                                                           // path. A name whose file no longer exists is
                                                           // skipped instead of failing.
                                                           SmartLog.d(logTag, "Deleting file " + s);
                                                           File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ConstantsAndUtils.EXPORTED_FILES_PATH + s);
                                                           if (f.exists())
                                                               f.delete();
                                                       }
                                                       // The selection is cleared and the list dialog is
                                                       // closed, so opening the exported section again
                                                       // rescans the folder and shows only the files that
                                                       // remain.
                                                       selectedFiles.clear();
                                                       try {
                                                           alertD.dismiss();
                                                       } catch (Exception e) {
                                                           e.printStackTrace();
                                                           SmartLog.e(logTag, "Error dismissing Dialog");
                                                       }

                                                   }
                                               }).
                                               setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), null).
                                               create().
                                               show();
                                   } else {
                                       Toast.makeText(getActivity(), getResources().getString(R.string.no_result_selected), Toast.LENGTH_SHORT).show();
                                   }
                               }
                               return true;
                           }
                       });

                       // Shares the selected files, either through the system share sheet or by
                       // email.
                       ImageButton shareButton = (ImageButton) alertD.findViewById(R.id.shareButton);

                       shareButton.setOnTouchListener(new View.OnTouchListener() {
                           @Override
                           public boolean onTouch(View v, MotionEvent event) {

                               switch (event.getAction()) {
                                   case MotionEvent.ACTION_DOWN: {
                                       ImageButton imgButton = ((ImageButton) v);
                                       imgButton.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                       v.invalidate();
                                       break;
                                   }
                                   case MotionEvent.ACTION_UP:
                                   case MotionEvent.ACTION_CANCEL: {
                                       ImageButton imgButton = ((ImageButton) v);
                                       imgButton.getBackground().clearColorFilter();
                                       v.invalidate();
                                       break;
                                   }
                               }

                               if (gestureDetector.onTouchEvent(event)) {
                                   // Like delete, an empty selection only shows the
                                   // no_result_selected toast.
                                   if (selectedFiles.size() > 0) {
                                       // Logs every selected name before the share-choice dialog
                                       // opens.
                                       for (String s : (ArrayList<String>) selectedFiles) {
                                           SmartLog.d(logTag, "Selected file " + s);
                                       }

                                       // Uses the default Dialog settings, so unlike the list
                                       // dialog it can be cancelled with Back or an outside tap.
                                       Dialog shareAlert = new Dialog(getActivity());
                                       shareAlert.setContentView(R.layout.share_exported_files_dialog);
                                       Button sendEmailButton = (Button) shareAlert.findViewById(R.id.sendEmailButton);
                                       // Button labels are set in code here rather than taken from
                                       // the layout.
                                       sendEmailButton.setText(R.string.send_email);
                                       Button shareMenuButton = (Button) shareAlert.findViewById(R.id.shareButton);

                                       // Opens the system share sheet with every selected file
                                       // that still exists.
                                       shareMenuButton.setOnTouchListener(new View.OnTouchListener() {
                                           @Override
                                           public boolean onTouch(View v, MotionEvent event) {

                                               switch (event.getAction()) {
                                                   case MotionEvent.ACTION_DOWN: {
                                                       Button btn = ((Button) v);
                                                       // Text buttons use the button highlight filter,
                                                       // while the image buttons above use the menu filter.
                                                       btn.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                                       v.invalidate();
                                                       break;
                                                   }
                                                   case MotionEvent.ACTION_UP:
                                                   case MotionEvent.ACTION_CANCEL: {
                                                       Button imgButton = ((Button) v);
                                                       imgButton.getBackground().clearColorFilter();
                                                       v.invalidate();
                                                       break;
                                                   }
                                               }

                                               // The choice dialog is closed before the chooser
                                               // starts, so it is not left behind when the user
                                               // returns.
                                               if (gestureDetector.onTouchEvent(event)) {
                                                   try {
                                                       shareAlert.dismiss();
                                                   } catch (Exception e) {
                                                       e.printStackTrace();
                                                       SmartLog.e(logTag, "Error dismissing Dialog");
                                                   }
                                                   // ACTION_SEND_MULTIPLE carries its attachments as a
                                                   // list of Uris under EXTRA_STREAM.
                                                   Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                                   shareIntent.setType("application/txt");
                                                   ArrayList<Uri> files = new ArrayList<Uri>();
                                                   for (String s : (ArrayList<String>) selectedFiles) {
                                                       SmartLog.d(logTag, "Selected file " + s);
                                                       File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ConstantsAndUtils.EXPORTED_FILES_PATH + s);
                                                       // Missing files are skipped. If none of the selected
                                                       // files exist, the intent is still sent with an
                                                       // empty stream list.
                                                       if (f.exists()) {
                                                           // FileProvider turns the file into a content Uri
                                                           // that other apps can open. The authority string
                                                           // must match a provider the app declares, or
                                                           // getUriForFile throws.
                                                           Uri pdfUri =
                                                                   FileProvider.getUriForFile(
                                                                           context,
                                                                           "com.calrerio.smart_analysis.provider",
                                                                           f);
                                                           files.add(pdfUri);
                                                       }
                                                   }
                                                   shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                                                   // Gives the receiving app read access to the content
                                                   // Uris for the duration of the share.
                                                   shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                   try {
                                                       // Any exception from starting the chooser is turned
                                                       // into a pdf_open_fail toast.
                                                       startActivity(Intent.createChooser(shareIntent, getString(R.string.share_pdf)));
                                                   } catch (Exception e) {
                                                       Toast.makeText(getActivity(), R.string.pdf_open_fail, Toast.LENGTH_SHORT).show();
                                                   }

                                                   // Also closes the exported list dialog.
                                                   // selectedFiles is not cleared here, unlike after a
                                                   // delete.
                                                   try {
                                                       alertD.dismiss();
                                                   } catch (Exception e) {
                                                       e.printStackTrace();
                                                       SmartLog.e(logTag, "Error dismissing Dialog");
                                                   }
                                               }
                                               return true;
                                           }
                                       });

                                       // Opens an email form that is pre-filled with the saved
                                       // address.
                                       sendEmailButton.setOnTouchListener(new View.OnTouchListener() {
                                           @Override
                                           public boolean onTouch(View v, MotionEvent event) {

                                               switch (event.getAction()) {
                                                   case MotionEvent.ACTION_DOWN: {
                                                       Button btn = ((Button) v);
                                                       btn.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                                       v.invalidate();
                                                       break;
                                                   }
                                                   case MotionEvent.ACTION_UP:
                                                   case MotionEvent.ACTION_CANCEL: {
                                                       Button imgButton = ((Button) v);
                                                       imgButton.getBackground().clearColorFilter();
                                                       v.invalidate();
                                                       break;
                                                   }
                                               }

                                               if (gestureDetector.onTouchEvent(event)) {
                                                   try {
                                                       shareAlert.dismiss();
                                                   } catch (Exception e) {
                                                       e.printStackTrace();
                                                       SmartLog.e(logTag, "Error dismissing Dialog");
                                                   }

                                                   // Reads the saved address using the same preference
                                                   // key that the Send handler writes.
                                                   emailAddress = preferences.getString(getActivity().getString(R.string.email_address_to_send_csv_file_shared_preferences), "");

                                                   Dialog mailDialog = new Dialog(getActivity());
                                                   // The form is built as a new Dialog each time this
                                                   // button is tapped, so typed text does not carry
                                                   // over between openings.
                                                   mailDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                                                   mailDialog.setContentView(R.layout.send_files_via_email_dialog);
                                                   final Button cancelButton = (Button) mailDialog.findViewById(R.id.cancelButton);
                                                   final Button sendButton = (Button) mailDialog.findViewById(R.id.sendEmailButton);
                                                   final EditText emailET = (EditText) mailDialog.findViewById(R.id.emailAddressEditText);

                                                   // The field is pre-filled only when the saved value
                                                   // passes Patterns.EMAIL_ADDRESS.
                                                   if (Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
                                                       emailET.setText(emailAddress);
                                                   }

                                                   // Closes the email form without saving or sending
                                                   // anything.
                                                   cancelButton.setOnTouchListener(new View.OnTouchListener() {
                                                       @Override
                                                       public boolean onTouch(View v, MotionEvent event) {

                                                           switch (event.getAction()) {
                                                               case MotionEvent.ACTION_DOWN: {
                                                                   Button imgButton = ((Button) v);
                                                                   imgButton.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                                                   v.invalidate();
                                                                   break;
                                                               }
                                                               case MotionEvent.ACTION_UP:
                                                               case MotionEvent.ACTION_CANCEL: {
                                                                   Button imgButton = ((Button) v);
                                                                   imgButton.getBackground().clearColorFilter();
                                                                   v.invalidate();
                                                                   break;
                                                               }
                                                           }

                                                           if (gestureDetector.onTouchEvent(event)) {
                                                               ((HistoryActivity) getActivity()).hideSoftKeyboard(cancelButton);
                                                               // Dismisses only if the form is still showing, which
                                                               // avoids a second dismiss from a repeated tap.
                                                               if (mailDialog.isShowing()) {
                                                                   try {
                                                                       mailDialog.dismiss();
                                                                   } catch (Exception e) {
                                                                       e.printStackTrace();
                                                                       SmartLog.e(logTag, "Error dismissing Dialog");
                                                                   }
                                                               }

                                                           }
                                                           return true;
                                                       }
                                                   });

                                                   // Validates the address, saves it, then sends the
                                                   // selected files by email.
                                                   sendButton.setOnTouchListener(new View.OnTouchListener() {
                                                       @Override
                                                       public boolean onTouch(View v, MotionEvent event) {

                                                           switch (event.getAction()) {
                                                               case MotionEvent.ACTION_DOWN: {
                                                                   Button imgButton = ((Button) v);
                                                                   imgButton.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                                                   v.invalidate();
                                                                   break;
                                                               }
                                                               case MotionEvent.ACTION_UP:
                                                               case MotionEvent.ACTION_CANCEL: {
                                                                   Button imgButton = ((Button) v);
                                                                   imgButton.getBackground().clearColorFilter();
                                                                   v.invalidate();
                                                                   break;
                                                               }
                                                           }

                                                           if (gestureDetector.onTouchEvent(event)) {
                                                               // Reads the field at tap time, replacing whatever
                                                               // was loaded from preferences.
                                                               emailAddress = emailET.getText().toString();
                                                               // An invalid address shows the error_invalid_email
                                                               // toast and leaves both dialogs open for correction.
                                                               if (Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
                                                                   SharedPreferences.Editor editor = preferences.edit();
                                                                   editor.putString(getString(R.string.email_address_to_send_csv_file_shared_preferences), emailAddress);
                                                                   // apply writes the preference in the background, so
                                                                   // the send does not wait for the disk.
                                                                   editor.apply();
                                                                   ((HistoryActivity) getActivity()).hideSoftKeyboard(sendButton);

                                                                   // Posting defers the chooser until after this touch
                                                                   // callback finishes and the dismiss calls below have
                                                                   // run.
                                                                   handler.post(
                                                                           new Runnable() {
                                                                               public void run() {

                                                                                   // The runnable reads the email field and
                                                                                   // selectedFiles again when it runs, not when it is
                                                                                   // posted.
                                                                                   Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                                                                   sendIntent.setType("text/plain");
                                                                                   // EXTRA_EMAIL takes a String array, here holding the
                                                                                   // single recipient.
                                                                                   sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailET.getText().toString()});
                                                                                   sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.exported_files_title));
                                                                                   sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.exported_files_email_text));
                                                                                   ArrayList<Uri> files = new ArrayList<Uri>();
                                                                                   for (String s : (ArrayList<String>) selectedFiles) {
                                                                                       SmartLog.d(logTag, "Selected file " + s);
                                                                                       File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ConstantsAndUtils.EXPORTED_FILES_PATH + s);
                                                                                       // Same existence check as the share path; missing
                                                                                       // files are left out of the attachments.
                                                                                       if (f.exists()) {
                                                                                           Uri uri =
                                                                                                   FileProvider.getUriForFile(
                                                                                                           context,
                                                                                                           "com.calrerio.smart_analysis.provider",
                                                                                                           f);
                                                                                           files.add(uri);
                                                                                       }
                                                                                   }
                                                                                   sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                                                                                   // Unlike the share path, this startActivity call is
                                                                                   // not wrapped in a try block.
                                                                                   startActivity(Intent.createChooser(sendIntent, "Pick an Email provider"));

                                                                               }
                                                                           }
                                                                   );

                                                                   // Closes the form and the exported list together. If
                                                                   // the form is already gone, neither is dismissed
                                                                   // here.
                                                                   if (mailDialog.isShowing()) {
                                                                       try {
                                                                           mailDialog.dismiss();
                                                                           alertD.dismiss();
                                                                       } catch (Exception e) {
                                                                           e.printStackTrace();
                                                                           SmartLog.e(logTag, "Error dismissing Dialog");
                                                                       }
                                                                   }
                                                               } else {
                                                                   Toast.makeText(getActivity(), getResources().getString(R.string.error_invalid_email), Toast.LENGTH_SHORT).show();
                                                               }
                                                           }

                                                           return true;
                                                       }
                                                   });

                                                   // Not cancelable, so only Cancel or a valid Send
                                                   // closes the form.
                                                   mailDialog.setCancelable(false);
                                                   // Showing is wrapped in a try block so that a
                                                   // failure is logged instead of ending the touch
                                                   // callback with an exception.
                                                   try {
                                                       mailDialog.show();
                                                   } catch (Exception e) {
                                                       e.printStackTrace();
                                                       SmartLog.e(logTag, "Error showing AlertDialog.");
                                                   }


                                               }
                                               return true;
                                           }
                                       });

                                       // Cancel on the share-choice dialog closes only that dialog
                                       // and keeps the exported list open with its selection.
                                       Button closeShare = (Button) shareAlert.findViewById(R.id.closeButton);
                                       // Reuses the generic Cancel string for this button's label.
                                       closeShare.setText(R.string.dialog_cancel);

                                       closeShare.setOnTouchListener(new View.OnTouchListener() {
                                           @Override
                                           public boolean onTouch(View v, MotionEvent event) {

                                               switch (event.getAction()) {
                                                   case MotionEvent.ACTION_DOWN: {
                                                       Button btn = ((Button) v);
                                                       btn.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                                       v.invalidate();
                                                       break;
                                                   }
                                                   case MotionEvent.ACTION_UP:
                                                   case MotionEvent.ACTION_CANCEL: {
                                                       Button imgButton = ((Button) v);
                                                       imgButton.getBackground().clearColorFilter();
                                                       v.invalidate();
                                                       break;
                                                   }
                                               }

                                               // On a tap, dismisses the share-choice dialog,
                                               // logging instead of throwing if that fails.
                                               if (gestureDetector.onTouchEvent(event)) {
                                                   try {
                                                       shareAlert.dismiss();
                                                   } catch (Exception e) {
                                                       e.printStackTrace();
                                                       SmartLog.e(logTag, "Error dismissing Dialog");
                                                   }
                                               }
                                               return true;
                                           }
                                       });

                                       // Shown on top of the exported list dialog, which stays
                                       // open behind it.
                                       shareAlert.show();
                                   } else {
                                       Toast.makeText(getActivity(), getResources().getString(R.string.no_result_selected), Toast.LENGTH_SHORT).show();
                                   }
                               }
                               return true;
                           }
                       });

                       // Shown only after every listener is attached, so no tap can reach a button
                       // that is not wired yet.
                       alertD.show();

                   } else
                       Toast.makeText(getActivity(), getResources().getString(R.string.no_exported_file), Toast.LENGTH_SHORT).show();
               } else
                   Toast.makeText(getActivity(), getResources().getString(R.string.no_exported_file), Toast.LENGTH_SHORT).show();
           } else
               Toast.makeText(getActivity(), getResources().getString(R.string.no_exported_file), Toast.LENGTH_SHORT).show();
       });

        // The history list uses the vertical layout manager that was configured above.
        analysisList = (RecyclerView) view.findViewById(R.id.analysisList);

        analysisList.setLayoutManager(layoutManager);

        // The listener never intercepts and ignores every event, so rows receive their touches as
        // usual.
        analysisList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });

        // The records come from ConstantsAndUtils.createDummyDataset for the current configuration
        // locale, not from a database.
        ArrayList<AnalysisHistoryRecordDescriptor> records = ConstantsAndUtils.createDummyDataset(this.getResources().getConfiguration().locale);

        // Built once here; getRecyclerViewAdapter later returns this same instance.
        adapter = new HistoryListAdapter(getActivity(), records);

        analysisList.setAdapter(adapter);

        return view;
    }



    /**
     * Empty here; the data set above is fixed when the view is created.
     */
    @Override
    public void syncDbWithService() {

    }

    /**
     * Empty here; the adapter keeps the records it was given in onCreateView.
     */
    @Override
    public void updateAdapter() {

    }

    /**
     * Empty here; nothing in this class reacts to this callback.
     */
    @Override
    public void colorSessionComposerClosePressed() {

    }

    /**
     * Empty here; no receiver is registered anywhere in this class.
     */
    @Override
    public void unregisterReceiver() {

    }

    /**
     * Returns the adapter created in onCreateView, or null before the view exists.
     */
    @Override
    public HistoryListAdapter getRecyclerViewAdapter() {
        return adapter;
    }

    /**
     * Returns the selectedFiles field itself, not a copy, so callers see and change the live
     * selection that delete and share act on.
     */
    @Override
    public ArrayList<String> getSelectedExportCheckboxes() {
        return selectedFiles;
    }
}
