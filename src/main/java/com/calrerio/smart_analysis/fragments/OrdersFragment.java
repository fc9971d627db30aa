/*
 * Shows a catalogue of licenses, kits, accessories, consumables and services as five tables, lets
 * the user build an order and sends it to a remote orders service. Loading is a chain of
 * background tasks, each started from the main thread once the previous one has finished: backup
 * status, gold status, the user's licenses, then the catalogue, whose parsed sections become table
 * rows on the main thread. The order lives in orderEntries and is copied as JSON into a shared
 * static string after every change, so it survives the view being rebuilt. A one-second monitor
 * switches the page to offline when the connection drops, and onStop ends it.
 */
package com.calrerio.smart_analysis.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.OrdersActivity;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.codec.binary.Base64;

/**
 * A simple {@link Fragment} subclass.
 */
public class OrdersFragment extends Fragment {

    private static final String TAG = "OrdersFragment";

    private int defaultWidth = 150;
    /**
     * Width in pixels of each section's show/hide toggle. Section titles and the
     * all-licenses-owned row add it to one and a half column widths, so those cells reach past the
     * product name column.
     */
    private int hideWidth = 220;
    /**
     * Width of one table column in pixels, computed once in onCreateView from the screen width and
     * columnCount; product name cells and the recap's product column use it directly.
     */
    private int columnWidth;
    /**
     * Display density, used to turn dp sizes into pixels: 40 dp at density 2.0 becomes (int) (40 *
     * 2.0) = 80 pixels.
     */
    private float density;
    private Typeface typeface;
    /**
     * Single-tap detector for the confirm dialog's buttons; their touch listeners pass every event
     * to it and act only when it reports a tap.
     */
    GestureDetector tapDetector;
    ProgressDialog loadingDialog;
    /**
     * Spinner shown while the catalogue loads and while an order is being sent. Many paths dismiss
     * it, and each one checks isShowing first and only prints an exception from dismiss.
     */
    ProgressDialog pleaseWaitDialog;

    /**
     * One table per catalogue section. Child 0 of each table is its header row and product rows
     * follow from child 1; the hide toggles and the kit counter search rely on that layout.
     */
    TableLayout licensesTable;
    TableLayout kitsTable;
    TableLayout accessoriesTable;
    TableLayout consumablesTable;
    TableLayout servicesTable;

    /**
     * Container and warning shown in place of the tables when the device is offline.
     */
    LinearLayout offlineContainer;
    TextView offlineWarning;

    /**
     * Opens the order recap. Its text shows the number of distinct entries in orderEntries in
     * brackets, for example "(3)", not the number of boxes.
     */
    Button orderButton;

    /**
     * Local database access, used to read the signed-in user here and again in fetchUserLicenses
     * and fetchCatalogue.
     */
    private MainDbDataSource dbDataSource;
    SharedPreferences preferences;

    /**
     * Either "online" or "offline", and null before the first check. checkConnectivity sets it and
     * the monitor reads it; the monitor reacts only to a change away from "online".
     */
    String connectionStatus;

    private Gson gson = new Gson();

    /**
     * The order being built. Kits and other products are keyed by product id; licenses are keyed
     * by product id plus "_LICENSE", so a license and the kit with the same id can sit in the
     * order together and be found from each other. After each change the map is serialised into
     * ConstantsAndUtils.orderContentString.
     */
    HashMap orderEntries = new HashMap<String, OrderEntry>();

    /**
     * Rows of the recap table, rebuilt on each press of the order button: one header row, then one
     * row for each order entry.
     */
    private ArrayList recapRows = new ArrayList<TableRow>();

    private boolean noLicenses = false;
    /**
     * Footnote views, made visible by addProductRow when an ethanol, low-ethanol or
     * glucose-fructose-sucrose row is added.
     */
    private TextView ethanolNote;
    private TextView ethanolLowNote;
    private TextView glucoseNote;
    /**
     * Free-shipping note above the kits table; updateSectionEdges shows it only for Italian users.
     */
    private TextView freeShippingKitsText;

    /**
     * Inputs of the confirm dialog. They stay null until that dialog has been shown once, which
     * onStop checks before reading them.
     */
    AutoCompleteTextView farmInput;
    AutoCompleteTextView referentInput;
    EditText notesInput;
    EditText altEmailInput;
    /**
     * Signed-in user, read once in onCreateView. Its country picks the catalogue fields, the
     * free-shipping rules, the notes hint and the services left out in NZ and AU.
     */
    User user;

    String placeholderText = "";

    /**
     * Keeps the monitor loop running. onStop clears it, and each posted check tests it again, so a
     * check queued just before the stop does nothing.
     */
    private boolean monitoringActive = true;
    /**
     * Handler on the main looper. Background tasks post all view changes and each next step of the
     * loading chain through it, and tasks posted from one thread run in the order they were
     * posted.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * True once the five section headers have been queued. fetchCatalogue skips adding them when
     * it is set, and refreshOrders clears it before the tables are emptied and filled again.
     */
    private boolean headersAdded = false;

    private String pendingText = "";
    private boolean pendingFlag = false;

    /**
     * Whether each section's product rows are shown; each header's hide/show toggle flips its
     * flag.
     */
    private boolean licensesExpanded = true;
    private boolean kitsExpanded = true;
    private boolean accessoriesExpanded = true;
    private boolean consumablesExpanded = true;
    private boolean servicesExpanded = true;

    /**
     * Set when a section's rows have been added. Whichever section finishes last sees all five set
     * and runs updateSectionEdges; addSectionHeaders resets all five before a new load.
     */
    private boolean licensesLoaded = false;
    private boolean kitsLoaded = false;
    private boolean accessoriesLoaded = false;
    private boolean consumablesLoaded = false;
    private boolean servicesLoaded = false;

    /**
     * Catalogue items per section, replaced by parseMetadata and sorted by priority. Accessories,
     * consumables and services are rendered by parseMetadata itself, while licenseItems and
     * kitItems are only looked up later by populateSections.
     */
    private ArrayList licenseItems = new ArrayList<ItemDescriptor>();
    private ArrayList kitItems = new ArrayList<ItemDescriptor>();
    private ArrayList accessoryItems = new ArrayList<ItemDescriptor>();
    private ArrayList consumableItems = new ArrayList<ItemDescriptor>();
    private ArrayList serviceItems = new ArrayList<ItemDescriptor>();

    /**
     * Check boxes of products flagged as part of the gold package, collected by addProductRow.
     */
    private ArrayList licenseCheckBoxes = new ArrayList<CheckBox>();

    private int defaultSpan = 2;
    /**
     * Column count used to compute columnWidth. License rows and the all-licenses-owned row span
     * columnCount - 1 cells, two with the value 3.
     */
    private int columnCount = 3;
    /**
     * Extra pixels added to columnWidth for the free-shipping notice in the recap dialog.
     */
    private int shippingTextWidth = 200;

    /**
     * Gold state taken from the last gold status answer; isGold mirrors it. isGold hides the
     * services table and the gold package row, and isStandard, set from the backup status,
     * together with isGold hides the standard package row.
     */
    private boolean goldActive = false;
    public boolean isGold = false;
    public boolean isStandard = false;

    private String datePattern = "dd MMM yyyy";

    /**
     * One line of the order. price and vatRate keep the catalogue's strings and are parsed only
     * when totals are computed, with an empty string meaning unknown. quantity is -1 for entries
     * chosen with a check box, which count as a single unit, and licenseEntry is true only for
     * entries made from the licenses table.
     */
    class OrderEntry {
        /**
         * Every text field starts as an empty string, which the price and VAT code reads as
         * missing; quantity starts at 0.
         */
        public OrderEntry() {
            productId = "";
            productName = "";
            price = "";
            currency = "";
            vatRate = "";
            distributorId = "";
            licenseEntry = false;
        }
        String productId;
        String productName;
        String price;
        String currency;
        int quantity;
        String vatRate;
        String distributorId;
        boolean licenseEntry;
    }

    public OrdersFragment() {
        // Required empty public constructor
    }

    /**
     * Wires the views, restores an order kept from earlier, then takes one of two paths. In demo
     * mode it stores a fixed license list and loads the catalogue straight away. Otherwise it
     * shows the wait dialog, checks connectivity on a worker thread and starts the connection
     * monitor.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orders, container, false);

        density = getResources().getDisplayMetrics().density;

        // Built with the application context, so the data source does not hold on to the activity.
        dbDataSource = new MainDbDataSource(getActivity().getApplicationContext());
        preferences = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Read once here; every country check below uses this object.
        user = dbDataSource.getSignedInUser();

        offlineWarning = (TextView)view.findViewById(R.id.offlineWarningTV);
        offlineContainer = (LinearLayout)view.findViewById(R.id.offlineTVContainer);

        freeShippingKitsText = (TextView)view.findViewById(R.id.freeShippingKits);
        // Fills in the minimum kit count for free shipping; the view itself stays hidden unless
        // updateSectionEdges shows it for an Italian user.
        freeShippingKitsText.setText(getString(R.string.free_shipping_kits, ConstantsAndUtils.FREE_SHIPPING_MIN_KITS_IN_ORDER));

        ethanolNote = (TextView)view.findViewById(R.id.ethanolNote);
        ethanolLowNote = (TextView)view.findViewById(R.id.ethanolLowNote);
        glucoseNote = (TextView)view.findViewById(R.id.gfsNote);

        // Light font applied to headers, product rows and toggles. createFromAsset throws if the
        // asset cannot be loaded, which would stop the view from being created.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");

        tapDetector = new GestureDetector(getActivity(), new SingleTapConfirm());

        loadingDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);

        // Wait dialog used for loading and sending. It is not cancelable, so the user cannot close
        // it while background work is still running.
        pleaseWaitDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        pleaseWaitDialog.setMessage(getString(R.string.please_wait));
        pleaseWaitDialog.setIndeterminate(true);
        pleaseWaitDialog.setCancelable(false);

        DisplayMetrics metrics = new DisplayMetrics();
        // The screen width in pixels drives the width of every column on this page and in the
        // recap.
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // On a 1080-pixel wide screen with three columns: (1080 - 40) / 3 = 346 pixels, integer
        // division dropping the remainder.
        columnWidth = (metrics.widthPixels - 40) / columnCount;

        licensesTable = (TableLayout)view.findViewById(R.id.licensesTL);
        kitsTable = (TableLayout)view.findViewById(R.id.kitsTL);
        accessoriesTable = (TableLayout)view.findViewById(R.id.accessoriesTL);
        consumablesTable = (TableLayout)view.findViewById(R.id.consumablesTL);
        servicesTable = (TableLayout)view.findViewById(R.id.servicesTL);

        orderButton = view.findViewById(R.id.orderButton);
        // Builds the recap of the current order in a dialog; an empty order only shows a toast.
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OrdersActivity)getActivity()).hideSoftKeyboard(orderButton);

                if (orderEntries.size() > 0) {
                    // recapRows is reused across presses, so it is cleared and restarted with a
                    // fresh header. createRecapItemRow reads its size to choose each row's
                    // rounding.
                    recapRows.clear();
                    TableRow header = createRecapHeaderRow();
                    recapRows.add(header);

                    // Logs the shared kit box count, the number the free-shipping check below
                    // uses.
                    SmartLog.d("OrdersFragment", "Kit boxes in order: " + ConstantsAndUtils.kitsInOrder);

                    // Running totals without and with VAT. currency ends up holding the currency
                    // of the last entry visited, and the totals assume all entries share it.
                    double orderTotalNoVat = 0;
                    double orderTotalVat = 0;
                    String currency = "";
                    String orderLines = "";
                    // orderEntries is a HashMap, whose iteration order is not defined, so recap
                    // rows need not follow the order in which items were added.
                    Iterator it = orderEntries.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry)it.next();

                        String distributorId = (((OrderEntry) pair.getValue()).distributorId);
                        String productName = ((OrderEntry) pair.getValue()).productName;
                        // A quantity of -1 marks a check-box entry; any other value is a box count
                        // of at least 1.
                        int quantity = ((OrderEntry) pair.getValue()).quantity;

                        double priceNoVat;
                        double priceVat = 0;
                        String priceNoVatStr = ((OrderEntry) pair.getValue()).price;
                        // A missing or unparsable price becomes -1, which every branch below reads
                        // as "no price".
                        if (!"".equals(priceNoVatStr))
                        {
                            try {
                                priceNoVat = Double.parseDouble(priceNoVatStr);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                priceNoVat = -1;
                            }
                        }
                        else
                            priceNoVat = -1;
                        currency = ((OrderEntry) pair.getValue()).currency;

                        String vatRateStr = ((OrderEntry) pair.getValue()).vatRate;
                        // The unit price with VAT is the price plus rate percent of it: price "10"
                        // with rate "22" gives 10 + 0.22 * 10 = 12.2. It stays 0 when the rate is
                        // empty, the price is missing or the rate does not parse.
                        if (!"".equals(vatRateStr) && Double.compare(-1, priceNoVat) != 0)
                        {
                            try {
                                priceVat = (priceNoVat + ((Double.parseDouble(vatRateStr) / 100) * priceNoVat));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Entries without a price add nothing, and check-box entries add their
                        // price once. For example 3 boxes at 10 with 22% VAT add 30 to the net
                        // total and 36.6 to the total with VAT.
                        if (Double.compare(-1, priceNoVat) != 0) {
                            if (quantity != -1) {
                                orderTotalNoVat = orderTotalNoVat + priceNoVat * quantity;
                                orderTotalVat = orderTotalVat + priceVat * quantity;
                            } else {
                                orderTotalNoVat = orderTotalNoVat + priceNoVat;
                                orderTotalVat = orderTotalVat + priceVat;
                            }
                        }

                        // Six cases follow: a counted or a check-box entry, each with a VAT price,
                        // a net price only, or no price. Every case adds one recap row; they
                        // differ only in the logged line and in the text added to orderLines.
                        if (quantity != -1)
                        {
                            if (priceVat != 0)
                            {
                                // Rounding to two decimals is for display only; the running totals
                                // above keep full precision.
                                double totalNoVat = ConstantsAndUtils.roundDoubleNumberToTwoDecimals(priceNoVat * quantity);
                                double totalVat = ConstantsAndUtils.roundDoubleNumberToTwoDecimals(quantity * priceVat);

                                SmartLog.d("OrdersFragment",
                                        productName + " (" + "distributorId: " + distributorId + ")" +
                                            " : " + quantity + ", " + currency + " " + totalNoVat + " (" + currency + " " + totalVat +
                                            " " + getString(R.string.vat_included) + ")");

                                // orderLines gathers a text version of each line, ending each with
                                // two <br/> tags, built from the quantity label, the rounded
                                // totals and the VAT-included label.
                                orderLines = orderLines + productName + " ("
                                        + getString(R.string.general_content_info_quantity) + ": "
                                        + quantity + "), " + currency + " " + totalNoVat + " (" + currency + " "
                                        + totalVat + " " + getString(R.string.vat_included) + ")<br/><br/>";

                                // Counted entries show their number in the recap's quantity
                                // column.
                                recapRows.add(createRecapItemRow(productName, quantity));
                            }
                            else if (Double.compare(-1, priceNoVat) != 0)
                            {
                                // Net price only: the VAT part is left out of both the log and the
                                // text.
                                double totalNoVat = ConstantsAndUtils.roundDoubleNumberToTwoDecimals(quantity * priceNoVat);

                                SmartLog.d("OrdersFragment",
                                        productName + " (" + "distributorId: " + distributorId + ")" +
                                            " : " + quantity + ", " + currency + " " + totalNoVat + ")");

                                orderLines = orderLines + productName + " ("
                                        + getString(R.string.general_content_info_quantity) + ": "
                                        + quantity + "), " + currency + " " + totalNoVat + ")<br/><br/>";

                                recapRows.add(createRecapItemRow(productName, quantity));
                            }
                            else
                            {
                                // No price at all: only the name and the quantity are recorded.
                                SmartLog.d("OrdersFragment", productName + " (" + "distributorId: " + distributorId + ")" +
                                        " : " + quantity);

                                orderLines = orderLines + productName + " ("
                                        + getString(R.string.general_content_info_quantity) + ": "
                                        + quantity + ")<br/><br/>";

                                recapRows.add(createRecapItemRow(productName, quantity));
                            }
                        }
                        else
                        {
                            // Check-box entries follow the same three price cases, but without a
                            // quantity in the text.
                            if (priceVat != 0)
                            {
                                double totalNoVat = ConstantsAndUtils.roundDoubleNumberToTwoDecimals(priceNoVat);
                                double totalVat = ConstantsAndUtils.roundDoubleNumberToTwoDecimals(priceVat);

                                SmartLog.d("OrdersFragment",
                                        productName + " (" + "distributorId: " + distributorId + ")" +
                                            " : " + currency + " " + totalNoVat + " (" + currency + " " + totalVat +
                                            " " + getString(R.string.vat_included) + ")");

                                orderLines = orderLines + productName + " : " + currency + " " + totalNoVat
                                        + " (" + currency + " " + totalVat + " "
                                        + getString(R.string.vat_included) + ")<br/><br/>";

                                // -1 makes the recap row show "-" in its quantity column.
                                recapRows.add(createRecapItemRow(productName, -1));
                            }
                            else if (Double.compare(-1, priceNoVat) != 0)
                            {
                                double totalNoVat = ConstantsAndUtils.roundDoubleNumberToTwoDecimals(priceNoVat);

                                SmartLog.d("OrdersFragment",
                                        productName + " (" + "distributorId: " + distributorId + ")" +
                                            " : " + totalNoVat + currency);

                                orderLines = orderLines + productName + " : " + totalNoVat + " " + currency + "<br/><br/>";

                                recapRows.add(createRecapItemRow(productName, -1));
                            }
                            else
                            {
                                SmartLog.d("OrdersFragment", productName + " (" + "distributorId: " + distributorId + ")");

                                orderLines = orderLines + productName + "<br/><br/>";

                                recapRows.add(createRecapItemRow(productName, -1));
                            }
                        }
                    }

                    if (Double.compare(0, orderTotalNoVat) != 0) {
                        getString(
                                R.string.total_cost,
                                currency + " " + ConstantsAndUtils.roundDoubleNumberToTwoDecimals(orderTotalNoVat)
                                        + " (" + currency + " "
                                        + ConstantsAndUtils.roundDoubleNumberToTwoDecimals(orderTotalVat) + " "
                                        + getString(R.string.vat_included) + ")");
                    }

                    // Recap dialog without a title bar; requestWindowFeature has to be called
                    // before setContentView, as the call order here keeps.
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.getWindow()
                            .setBackgroundDrawableResource(R.color.grey_white_1000);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.recap_order_dialog);

                    // The layout's table receives the header and item rows prepared above.
                    TableLayout orderedItemsTL = (TableLayout)dialog.findViewById(R.id.orderedItemsTL);

                    // A view can have only one parent, so the rows are created afresh on each
                    // press rather than kept from an earlier dialog.
                    for (int i = 0; i < recapRows.size(); i++)
                        orderedItemsTL.addView((View)recapRows.get(i));

                    TextView freeShippingTextView = (TextView)dialog.findViewById(R.id.freeShippingTV);
                    // The free-shipping hint appears only for Italian users whose order has at
                    // least one kit but fewer than the minimum; the text receives the minimum and
                    // the current count.
                    if ("IT".equalsIgnoreCase(user.getCountry()))
                    {
                        if ((ConstantsAndUtils.kitsInOrder > 0)
                                && (ConstantsAndUtils.kitsInOrder < ConstantsAndUtils.FREE_SHIPPING_MIN_KITS_IN_ORDER))
                        {
                            freeShippingTextView.setText(getString(R.string.free_shipping_kits_add,
                                    ConstantsAndUtils.FREE_SHIPPING_MIN_KITS_IN_ORDER, ConstantsAndUtils.kitsInOrder));
                            freeShippingTextView.setVisibility(View.VISIBLE);
                            // Widened to columnWidth plus shippingTextWidth, for example 346 + 200
                            // = 546 pixels on a 1080-pixel screen.
                            freeShippingTextView.setWidth(columnWidth + shippingTextWidth);
                        }
                        else
                            freeShippingTextView.setVisibility(View.GONE);
                    }
                    else
                        freeShippingTextView.setVisibility(View.GONE);

                    Button okButton = (Button) dialog.findViewById(R.id.recapOrderOkButton);
                    Button cancelButton = (Button) dialog.findViewById(R.id.recapOrderCancelButton);
                    // Cancel just closes the recap; dismiss can throw if the window is already
                    // gone, and then the error is only logged.
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.dismiss();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                SmartLog.e("OrdersFragment", "Error dismissing Dialog");
                            }
                        }
                    });
                    // Ordering is blocked in demo mode and when the shared online flag is false;
                    // otherwise the confirm dialog opens and the recap closes.
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!ConstantsAndUtils.IS_DEMO) {
                                if (NetworkCommunicationUtils.isOnline) {
                                    showConfirmOrderDialog();
                                    try {
                                        dialog.dismiss();
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                        SmartLog.e("OrdersFragment", "Error dismissing Dialog");
                                    }
                                }
                                else {
                                    // Offline: a plain error alert whose OK button does nothing
                                    // beyond closing it, and the recap stays open.
                                    AlertDialog.Builder noInternetdialog = new AlertDialog.Builder(getActivity());
                                    noInternetdialog.setTitle(R.string.error).setMessage(R.string.device_not_online).
                                            setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialogInterface, int whichButton) { }
                                            });
                                    noInternetdialog.create().show();
                                }
                            } else {
                                Toast.makeText(getActivity(), R.string.not_available_in_demo_mode, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    // Shown only after both buttons have their listeners.
                    dialog.show();
                }
                else
                {
                    // Empty order: no dialog, only a toast.
                    Toast.makeText(getActivity(), R.string.empty_order, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Restores an order kept in the shared static string from an earlier instance of this
        // view. The TypeToken keeps the generic map type that Java erases at run time, so Gson
        // rebuilds OrderEntry values rather than plain maps, and the button then shows the
        // restored size.
        if (!"".equals(ConstantsAndUtils.orderContentString)) {
            Type typeOrder = new TypeToken<HashMap<String, OrderEntry>>() {}.getType();
            orderEntries = gson.fromJson(ConstantsAndUtils.orderContentString, typeOrder);
            orderButton.setText("(" + orderEntries.size() + ")");
        }

        // Demo mode: the license list is built in code instead of being requested, the user counts
        // as both standard and gold, and the method returns before the wait dialog, the
        // connectivity check and the monitor are started.
        if (ConstantsAndUtils.IS_DEMO) {
            // With both flags set, the standard and gold package rows are not added and the
            // services table stays hidden.
            isStandard = true;
            isGold = true;

            // Same shape as the licenses answer: arrays of available and missing licenses, each
            // entry with an id, a name and a kind. The missing list is empty, so the licenses
            // table shows only the all-licenses-owned row; the cloud fields are not read below.
            String availableLicensesFileContentOnServer =
                "{" +
                    "\"availableLicenses\": [" +
                    "{\"license_id\":\"D_GLUCOSE_D_FRUCTOSE\",\"license_name\":\"Analisi D-Glucosio + D-Fruttosio\",\"license_kind\":\"wine\"}," +
                    "{\"license_id\":\"TOTAL_SO2\",\"license_name\":\"Analisi SO2 Totale\",\"license_kind\":\"wine\"}," +
                    "{\"license_id\":\"L_MALIC_ACID\",\"license_name\":\"Analisi Acido L-Malico\",\"license_kind\":\"wine\"}," +
                    "{\"license_id\":\"L_LACTIC_ACID\",\"license_name\":\"Analisi Acido L-Lattico\",\"license_kind\":\"wine\"}," +
                    "{\"license_id\":\"ACETIC_ACID\",\"license_name\":\"Analisi Acido Acetico\",\"license_kind\":\"wine\"}," +
                    "{\"license_id\":\"FREE_SO2\",\"license_name\":\"Analisi SO2 Libera\",\"license_kind\":\"wine\"}," +
                    "{\"license_id\":\"TARTARIC_ACID\",\"license_name\":\"Analisi Acido Tartarico\",\"license_kind\":\"wine\"}," +
                    "{\"license_id\":\"ANTHOCYANINS\",\"license_name\":\"Analisi Antociani\",\"license_kind\":\"wine\"}," +
                    "{\"license_id\":\"APA_ORGANIC\",\"license_name\":\"Analisi APA: Azoto Alfa-Amminico\",\"license_kind\":\"wine\"}," +
                    "{\"license_id\":\"APA_INORGANIC\",\"license_name\":\"Analisi APA: Azoto Ammoniacale\",\"license_kind\":\"wine\"}," +
                    "{\"license_id\":\"PH\",\"license_name\":\"Analisi pH\",\"license_kind\":\"wine\"}," +
                    "{\"license_id\":\"TOTAL_ACIDITY\",\"license_name\":\"Analisi Acidit\u00e0 Totale\",\"license_kind\":\"wine\"}," +
                    "{\"license_id\":\"ETHANOL\",\"license_name\":\"Analisi Etanolo\",\"license_kind\":\"wine\"}," +
                    "{\"license_id\":\"BICARBONATES_BEER\",\"license_name\":\"Analisi Bicarbonati Birra\",\"license_kind\":\"beer\"}," +
                    "{\"license_id\":\"IBU_BEER\",\"license_name\":\"Analisi IBU Birra\",\"license_kind\":\"beer\"}," +
                    "{\"license_id\":\"CHLORIDES_BEER\",\"license_name\":\"Analisi Cloruri Birra\",\"license_kind\":\"beer\"}," +
                    "{\"license_id\":\"L_LACTIC_ACID_BEER\",\"license_name\":\"Analisi Acido L-Lattico Birra\",\"license_kind\":\"beer\"}," +
                    "{\"license_id\":\"GLUCOSE_FRUCTOSE_SUCROSE_BEER\",\"license_name\":\"Analisi D-Glucosio + D-Fruttosio + Saccarosio Birra\",\"license_kind\":\"beer\"}," +
                    "{\"license_id\":\"TOTAL_SO2_BEER\",\"license_name\":\"Analisi SO2 Totale Birra\",\"license_kind\":\"beer\"}," +
                    "{\"license_id\":\"APA_ORGANIC_BEER\",\"license_name\":\"Analisi APA: Azoto Alfa-Amminico Birra\",\"license_kind\":\"beer\"}," +
                    "{\"license_id\":\"SULPHATE_BEER\",\"license_name\":\"Analisi Solfati Birra\",\"license_kind\":\"beer\"}," +
                    "{\"license_id\":\"CALCIUM_BEER\",\"license_name\":\"Analisi Calcio Birra\",\"license_kind\":\"beer\"}," +
                    "{\"license_id\":\"POTASSIUM_BEER\",\"license_name\":\"Analisi Potassio Birra\",\"license_kind\":\"beer\"}," +
                    "{\"license_id\":\"IPT\",\"license_name\":\"Analisi IPT (Polifenoli)\",\"license_kind\":\"wine\"}," +
                    "{\"license_id\":\"ETHANOL_BEER\",\"license_name\":\"Analisi Etanolo Birra\",\"license_kind\":\"beer\"}," +
                    "{\"license_id\":\"color\",\"license_name\":\"Analisi colore\",\"license_kind\":\"all\"}," +
                    "{\"license_id\":\"cielab\",\"license_name\":\"Analisi CIELab\",\"license_kind\":\"all\"}," +
                    "{\"license_id\":\"TOTAL_SUGARS_BEER\",\"license_name\":\"Analisi Zuccheri Totali Birra\",\"license_kind\":\"beer\"}," +
                    "{\"license_id\":\"ACETIC_ACID_BEER\",\"license_name\":\"Analisi Acido Acetico Birra\",\"license_kind\":\"beer\"}," +
                    "{\"license_id\":\"GLUCOSE_FRUCTOSE_SUCROSE\",\"license_name\":\"Analisi D-Glucosio + D-Fruttosio + Saccarosio\",\"license_kind\":\"wine\"}" +
                    "]," +
                    " \"missingLicenses\": [" +
                    "]," +
                    " \"cloudExpirationDate\": 1957430452000," +
                    " \"cloudExpired\": \"false\"" +
                "}";
            SmartLog.d("OrdersFragment",
                    "TEST_LICENSES User licenses = " + availableLicensesFileContentOnServer);

            // Parsed with the same steps as fetchUserLicenses, so demo and live data reach
            // startCatalogueLoad in the same form.
            JsonParser licensesParser = new JsonParser();
            JsonObject licensesObject = licensesParser.parse(availableLicensesFileContentOnServer).getAsJsonObject();

            JsonArray availableLicensesArray = licensesObject.get("availableLicenses").getAsJsonArray();
            JsonArray missingLicensesArray = licensesObject.get("missingLicenses").getAsJsonArray();

            String availableLicensesString = "";
            String missingLicensesString = "";

            HashMap<String, String> availableLicensesHM = new HashMap<>();
            HashMap<String, String> missingLicensesHM = new HashMap<>();

            // Only licenses of kind "all" or "wine" are kept; beer licenses are dropped from both
            // the id list and the map.
            for(int i = 0; i < availableLicensesArray.size(); i++){
                JsonObject licenseObj = availableLicensesArray.get(i).getAsJsonObject();
                String licenseId = licenseObj.getAsJsonPrimitive("license_id").getAsString();
                String licenseName = licenseObj.getAsJsonPrimitive("license_name").getAsString();
                String licenseKind = licenseObj.getAsJsonPrimitive("license_kind").getAsString();
                if ("all".equalsIgnoreCase(licenseKind) || "wine".equalsIgnoreCase(licenseKind)) {
                    availableLicensesString = availableLicensesString + licenseId + ",";
                    availableLicensesHM.put(licenseId, licenseName);
                }
            }

            // The missing list is filtered the same way; here it is empty, so both its string and
            // its map stay empty.
            for(int i = 0; i < missingLicensesArray.size(); i++){
                JsonObject licenseObj = missingLicensesArray.get(i).getAsJsonObject();
                String licenseId = licenseObj.getAsJsonPrimitive("license_id").getAsString();
                String licenseName = licenseObj.getAsJsonPrimitive("license_name").getAsString();
                String licenseKind = licenseObj.getAsJsonPrimitive("license_kind").getAsString();
                if ("all".equalsIgnoreCase(licenseKind) || "wine".equalsIgnoreCase(licenseKind)) {
                    missingLicensesString = missingLicensesString + licenseId + ",";
                    missingLicensesHM.put(licenseId, licenseName);
                }
            }

            // Drops the trailing comma, so "A,B," becomes "A,B"; an empty list stays empty.
            if (!"".equals(availableLicensesString))
                availableLicensesString =
                        availableLicensesString.substring(0, availableLicensesString.length() - 1);
            if (!"".equals(missingLicensesString))
                missingLicensesString =
                        missingLicensesString.substring(0, missingLicensesString.length() - 1);

            SmartLog.d("OrdersFragment",
                    "TEST_LICENSES User has licenses " + availableLicensesString);
            SmartLog.d("OrdersFragment",
                    "TEST_LICENSES User misses licenses " + missingLicensesString);

            // Stores both id lists with the current time in milliseconds as last_check, in the
            // same text format fetchUserLicenses writes. commit writes synchronously on the main
            // thread.
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            preferencesEditor.putString(getString(R.string.available_user_licenses_shared_pref),
                    "{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + availableLicensesString + "\"}");
            preferencesEditor.putString(getString(R.string.missing_user_licenses_shared_pref),
                    "{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + missingLicensesString + "\"}");
            preferencesEditor.commit();

            // Loads the catalogue on a worker thread and then fills the sections from these two
            // maps.
            startCatalogueLoad(availableLicensesHM, missingLicensesHM);

            return view;
        }

        // Live path: a single-thread executor runs the connectivity check off the main thread, and
        // shutdown lets that task finish before the thread is released.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        // Queued on the main thread, so the dialog appears after onCreateView has returned.
        mainHandler.post(() -> showPleaseWait());

        executor.execute(() -> checkConnectivity());

        executor.shutdown();

        // Reset before each start because onStop clears it and this view can be created again; the
        // monitor then begins its one-second checks.
        monitoringActive = true;
        startInternetMonitor();

        return view;
    }

    /**
     * Builds the dialog that collects farm, contact person, notes and an alternative e-mail.
     * Fields are filled from values saved at the last submission first, then from values kept from
     * an earlier attempt, and OK passes everything to submitOrder.
     */
    private void showConfirmOrderDialog() {
        final Dialog confirmDialog = new Dialog(getActivity());
        confirmDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        confirmDialog.setContentView(R.layout.confirm_order_dialog);
        // Not cancelable, so only its own buttons close it, not the back key or an outside touch.
        confirmDialog.setCancelable(false);

        DisplayMetrics metrics = new DisplayMetrics();
        confirmDialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Content is 90% of the screen width, for example (int) (1080 * 0.9) = 972 pixels.
        int dialogWidth = (int) (metrics.widthPixels * 0.9);
        ((ScrollView) confirmDialog.findViewById(R.id.containerSV)).getLayoutParams().width = dialogWidth;

        farmInput = (AutoCompleteTextView) confirmDialog.findViewById(R.id.farmName);
        referentInput = (AutoCompleteTextView) confirmDialog.findViewById(R.id.referentName);
        notesInput = (EditText) confirmDialog.findViewById(R.id.notes);
        altEmailInput = (EditText) confirmDialog.findViewById(R.id.altEmail);

        // Each field gets the input filter from ConstantsAndUtils; setFilters replaces any filter
        // set before.
        notesInput.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});
        altEmailInput.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});
        farmInput.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});
        referentInput.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});

        // Italian users get their own hint in the notes field.
        if ("IT".equalsIgnoreCase(user.getCountry()))
            notesInput.setHint(R.string.confirm_order_notes_hint);

        if (!"".equals(ConstantsAndUtils.tempOrderNotes))
            notesInput.setText(ConstantsAndUtils.tempOrderNotes);

        // Alternative e-mail: the address saved at the last submission comes first, then the text
        // kept from an earlier attempt, then the user's own address.
        String savedAltEmail = preferences.getString(getActivity()
                .getString(R.string.alt_email_for_order_confirm_shared_pref), "");
        if (!"".equals(savedAltEmail))
            altEmailInput.setText(savedAltEmail);
        else if (!"".equals(ConstantsAndUtils.tempOrderEmail))
            altEmailInput.setText(ConstantsAndUtils.tempOrderEmail);
        else
            altEmailInput.setText(user.getmEmail());

        // Both required fields show an error marker from the start; the actual emptiness check
        // happens when OK is tapped.
        farmInput.setError(getString(R.string.error_field_required));
        referentInput.setError(getString(R.string.error_field_required));

        // Farm and contact person prefer the values saved at the last submission over those kept
        // from an unfinished attempt; with neither, they stay empty.
        String savedFarm = preferences.getString(getActivity()
                .getString(R.string.order_farm_shared_pref), "");
        String savedReferent = preferences.getString(getActivity()
                .getString(R.string.contact_person_shared_pref), "");
        if (!"".equals(savedFarm))
            farmInput.setText(savedFarm);
        else if (!"".equals(ConstantsAndUtils.tempOrderFarm))
            farmInput.setText(ConstantsAndUtils.tempOrderFarm);
        if (!"".equals(savedReferent))
            referentInput.setText(savedReferent);
        else if (!"".equals(ConstantsAndUtils.tempOrderReferent))
            referentInput.setText(ConstantsAndUtils.tempOrderReferent);

        Button okButton = (Button) confirmDialog.findViewById(R.id.okButton);
        ((Button) confirmDialog.findViewById(R.id.cancelButton)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    v.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER,
                            PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    v.getBackground().clearColorFilter();
                    v.invalidate();
                }
                if (tapDetector.onTouchEvent(event))
                    confirmDialog.dismiss();
                return true;
            }
        });
        // Same touch handling as Cancel, with the order logic run on a confirmed tap.
        okButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    v.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER,
                            PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    v.getBackground().clearColorFilter();
                    v.invalidate();
                }
                if (tapDetector.onTouchEvent(event)) {
                    String farm = farmInput.getText().toString();
                    String referent = referentInput.getText().toString();
                    // An empty farm or contact person only shows a toast and the dialog stays
                    // open.
                    if ("".equals(farm) || "".equals(referent)) {
                        Toast.makeText(getActivity(), R.string.error_field_required, Toast.LENGTH_LONG).show();
                    } else {
                        // The four values are kept in the shared temp fields before sending, so a
                        // failed send or a later reopening of the dialog can restore them.
                        ConstantsAndUtils.tempOrderFarm = farm;
                        ConstantsAndUtils.tempOrderReferent = referent;
                        ConstantsAndUtils.tempOrderNotes = notesInput.getText().toString();
                        ConstantsAndUtils.tempOrderEmail = altEmailInput.getText().toString();
                        submitOrder(confirmDialog);
                    }
                }
                return true;
            }
        });
        confirmDialog.show();
    }

    /**
     * Sends the order once the confirmation dialog has been filled in. The device must be online
     * and the alternative e-mail valid; the farm and contact person are saved to preferences, the
     * order JSON is built with VAT totals and posted from a background thread. confirmDialog is
     * closed only after a successful send, so a failed send leaves it open for another try.
     */
    private void submitOrder(final Dialog confirmDialog) {
        // Checked again here because the connection may have dropped since the recap's OK.
        if (!NetworkCommunicationUtils.isOnline) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.error).setMessage(R.string.device_not_online).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int whichButton) { }
            });
            builder.create().show();
            return;
        }
        // Validation comes before anything is saved, so an invalid address leaves the preferences
        // unchanged.
        if (!ConstantsAndUtils.isEmailValid(altEmailInput.getText().toString())) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error_invalid_email), Toast.LENGTH_LONG).show();
            return;
        }
        // Farm and contact person are saved before the empty-order check, so they are kept even if
        // no entries remain.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(getString(R.string.order_farm_shared_pref), farmInput.getText().toString());
        editor.putString(getString(R.string.contact_person_shared_pref), referentInput.getText().toString());
        editor.commit();
        // An empty order returns without sending and without any message.
        if (orderEntries.size() <= 0) return;
        // The order JSON is assembled as text: a content array of entry objects, then farm,
        // contact, notes, e-mail and total fields.
        String orderJson = "{\"content\":[";
        String currency = "";
        double totalNoVat = 0.0;
        double totalVat = 0.0;
        // Each entry becomes one JSON object followed by a comma. Product fields are concatenated
        // into the text, and prices are written as rounded strings such as "12.2".
        for (Map.Entry entry : (Set<Map.Entry>)orderEntries.entrySet()) {
            String productId = ((OrderEntry)entry.getValue()).productId;
            String id = ((OrderEntry)entry.getValue()).distributorId;
            String name = ((OrderEntry)entry.getValue()).productName;
            int quantity = ((OrderEntry)entry.getValue()).quantity;
            boolean isLicense = ((OrderEntry)entry.getValue()).licenseEntry;
            String priceString = ((OrderEntry)entry.getValue()).price;
            // -1 marks a missing or unparsable price
            double price;
            if (!"".equals(priceString)) {
                try {
                    price = Double.parseDouble(priceString);
                }
                catch (NumberFormatException numberFormatException) {
                    numberFormatException.printStackTrace();
                    price = -1.0;
                }
            } else {
                price = -1.0;
            }
            currency = ((OrderEntry)entry.getValue()).currency;
            String vatPercent = ((OrderEntry)entry.getValue()).vatRate;
            // unit price including VAT, 0 when not available
            double unitPriceVat = 0.0;
            // Example: price "8.5" with rate "10" gives 10 / 100 * 8.5 + 8.5 = 9.35.
            if (!"".equals(vatPercent) && Double.compare(-1.0, price) != 0) {
                try {
                    unitPriceVat = Double.parseDouble(vatPercent) / 100.0 * price + price;
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            // Same totals rule as the recap: entries without a price add nothing, and check-box
            // entries add one unit price.
            if (Double.compare(-1.0, price) != 0) {
                if (quantity != -1) {
                    totalNoVat += quantity * price;
                    totalVat += quantity * unitPriceVat;
                } else {
                    totalNoVat += price;
                    totalVat += unitPriceVat;
                }
            }
            // Counted entries keep their quantity. Every branch ends in continue, so each entry
            // writes exactly one object.
            if (quantity != -1) {
                if (unitPriceVat != 0.0) {
                    // Example: price 2.5, VAT 22% and quantity 4 give a unit price with VAT of
                    // 3.05, totals of 10.0 and 12.2, and unit prices 2.5 and 3.05, all rounded to
                    // two decimals.
                    double unitPriceNoVatRounded = ConstantsAndUtils.roundDoubleNumberToTwoDecimals(price);
                    double totalPriceNoVatRounded = ConstantsAndUtils.roundDoubleNumberToTwoDecimals(price * quantity);
                    double totalPriceVatRounded = ConstantsAndUtils.roundDoubleNumberToTwoDecimals(quantity * unitPriceVat);
                    double unitPriceVatRounded = ConstantsAndUtils.roundDoubleNumberToTwoDecimals(unitPriceVat);
                    orderJson = orderJson + "{\"product_id\":\"" + productId + "\",\"name\":\"" + name + "\",\"id\":\"" + id + "\",\"quantity\":" + quantity + ",\"currency\":\"" + currency + "\",\"total_price_no_vat\":\"" + totalPriceNoVatRounded + "\",\"total_price_vat\":\"" + totalPriceVatRounded + "\",\"unit_price_no_vat\":\"" + unitPriceNoVatRounded + "\",\"unit_price_vat\":\"" + unitPriceVatRounded + "\",\"is_license\":\"" + isLicense + "\"},";
                    continue;
                }
                // Net price only: both fields with VAT are sent as empty strings.
                if (Double.compare(-1.0, price) != 0) {
                    double unitPriceNoVatRounded = ConstantsAndUtils.roundDoubleNumberToTwoDecimals(price);
                    orderJson = orderJson + "{\"product_id\":\"" + productId + "\",\"name\":\"" + name + "\",\"id\":\"" + id + "\",\"quantity\":" + quantity + ",\"currency\":\"" + currency + "\",\"total_price_no_vat\":\"" + ConstantsAndUtils.roundDoubleNumberToTwoDecimals(quantity * price) + "\",\"total_price_vat\":\"\",\"unit_price_no_vat\":\"" + unitPriceNoVatRounded + "\",\"unit_price_vat\":\"\",\"is_license\":\"" + isLicense + "\"},";
                    continue;
                }
                // No price: all four price fields are sent as empty strings.
                orderJson = orderJson + "{\"product_id\":\"" + productId + "\",\"name\":\"" + name + "\",\"id\":\"" + id + "\",\"quantity\":" + quantity + ",\"currency\":\"" + currency + "\",\"total_price_no_vat\":\"\",\"total_price_vat\":\"\",\"unit_price_no_vat\":\"\",\"unit_price_vat\":\"\",\"is_license\":\"" + isLicense + "\"},";
                continue;
            }
            // Check-box entries (quantity -1) are written with quantity 1, so their totals equal
            // their unit prices.
            if (unitPriceVat != 0.0) {
                double priceNoVatRounded = ConstantsAndUtils.roundDoubleNumberToTwoDecimals(price);
                double priceVatRounded = ConstantsAndUtils.roundDoubleNumberToTwoDecimals(unitPriceVat);
                orderJson = orderJson + "{\"product_id\":\"" + productId + "\",\"name\":\"" + name + "\",\"id\":\"" + id + "\",\"quantity\":1,\"currency\":\"" + currency + "\",\"total_price_no_vat\":\"" + priceNoVatRounded + "\",\"total_price_vat\":\"" + priceVatRounded + "\",\"unit_price_no_vat\":\"" + priceNoVatRounded + "\",\"unit_price_vat\":\"" + priceVatRounded + "\",\"is_license\":\"" + isLicense + "\"},";
                continue;
            }
            if (Double.compare(-1.0, price) != 0) {
                double priceNoVatRounded = ConstantsAndUtils.roundDoubleNumberToTwoDecimals(price);
                orderJson = orderJson + "{\"product_id\":\"" + productId + "\",\"name\":\"" + name + "\",\"id\":\"" + id + "\",\"quantity\":1,\"currency\":\"" + currency + "\",\"total_price_no_vat\":\"" + priceNoVatRounded + "\",\"total_price_vat\":\"\",\"unit_price_no_vat\":\"" + priceNoVatRounded + "\",\"unit_price_vat\":\"\",\"is_license\":\"" + isLicense + "\"},";
                continue;
            }
            orderJson = orderJson + "{\"product_id\":\"" + productId + "\",\"name\":\"" + name + "\",\"id\":\"" + id + "\",\"quantity\":1,\"currency\":\"" + currency + "\",\"total_price_no_vat\":\"\",\"total_price_vat\":\"\",\"unit_price_no_vat\":\"\",\"unit_price_vat\":\"\",\"is_license\":\"" + isLicense + "\"},";
        }
        // drop the trailing comma after the last entry
        StringBuilder builder = new StringBuilder(orderJson);
        // The end index given to replace lies beyond the string's length, and
        // StringBuilder.replace clamps it, so everything from the last comma to the end is
        // removed. Entry objects are the only part that ends in a comma, and the guard above
        // ensures at least one exists.
        int lastCommaIndex = builder.lastIndexOf(",");
        if (lastCommaIndex != -1) {
            builder.replace(lastCommaIndex, orderJson.length() + lastCommaIndex, "");
            orderJson = builder.toString();
        }
        // Closes the content array; the order-level fields follow in the same object.
        orderJson = orderJson + "],";
        // Line breaks in free text become <br/> and double quotes get a backslash; an empty field
        // is sent as "-".
        if (!"".equals(farmInput.getText().toString())) {
            orderJson = orderJson + "\"farm_name\":\"" + farmInput.getText().toString().replaceAll("(\\r|\\n|\\r\\n)+", "<br/>").replace("\"", "\\\"") + "\",";
        } else {
            orderJson = orderJson + "\"farm_name\":\"-\",";
        }
        if (!"".equals(referentInput.getText().toString())) {
            orderJson = orderJson + "\"referent_name\":\"" + referentInput.getText().toString().replaceAll("(\\r|\\n|\\r\\n)+", "<br/>").replace("\"", "\\\"") + "\",";
        } else {
            orderJson = orderJson + "\"referent_name\":\"-\",";
        }
        if (!"".equals(notesInput.getText().toString())) {
            orderJson = orderJson + "\"shipping_notes\":\"" + notesInput.getText().toString().replaceAll("(\\r|\\n|\\r\\n)+", "<br/>").replace("\"", "\\\"") + "\",";
        } else {
            orderJson = orderJson + "\"shipping_notes\":\"-\",";
        }
        // The e-mail only has its line breaks removed; an empty one falls back to the user's own
        // address.
        if (!"".equals(altEmailInput.getText().toString())) {
            orderJson = orderJson + "\"alt_email\":\"" + altEmailInput.getText().toString().replaceAll("(\\r|\\n|\\r\\n)+", "") + "\",";
        } else {
            orderJson = orderJson + "\"alt_email\":\"" + user.getmEmail() + "\",";
        }
        // total_cost is readable text: with currency EUR and totals 10.0 and 12.2 it reads "EUR
        // 10.0 (EUR 12.2 " followed by the VAT-included label and ")". A net total of exactly 0
        // sends an empty string.
        if (Double.compare(0.0, totalNoVat) != 0) {
            orderJson = orderJson + "\"total_cost\":\"" + currency + " " + ConstantsAndUtils.roundDoubleNumberToTwoDecimals(totalNoVat) + " (" + currency + " " + ConstantsAndUtils.roundDoubleNumberToTwoDecimals(totalVat) + " " + getString(R.string.vat_included) + ")\"}";
        } else {
            orderJson = orderJson + "\"total_cost\":\"\"}";
        }
        // The address is saved, without line breaks, for the next order before the request goes
        // out.
        SharedPreferences.Editor altEmailEditor = preferences.edit();
        altEmailEditor.putString(getString(R.string.alt_email_for_order_confirm_shared_pref), altEmailInput.getText().toString().replaceAll("(\\r|\\n|\\r\\n)+", ""));
        altEmailEditor.commit();
        ExecutorService service = Executors.newSingleThreadExecutor();
        // The wait dialog is queued for the main thread, then the request runs on a single-thread
        // executor that shuts down once it is done.
        mainHandler.post(() -> showPleaseWait());
        // Final copy so the lambda can capture it.
        final String orderContent = orderJson;
        service.execute(() -> sendOrder(orderContent, confirmDialog));
        service.shutdown();
    }

    /**
     * Sends the order content to the orders server and notifies the result on the main thread.
     */
    private void sendOrder(String orderContent, Dialog dialog) {
        // The request carries a millisecond timestamp and the device language, together with the
        // user, the product serial saved in preferences and the order content.
        String timestamp = "" + System.currentTimeMillis();
        String language = Locale.getDefault().getLanguage();
        String request = ConstantsAndUtils.createOrderJsonRequest(timestamp, user, preferences.getString(getActivity().getString(R.string.product_sn_shared_pref), ""), language, orderContent);
        try {
            // The whole request is encrypted and sent as the single field "r" of a small JSON
            // object, encoded as UTF-8.
            String encryptedRequest = NetworkCommunicationUtils.encryptOtaRequest(request);
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("r", encryptedRequest);
            byte[] body = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
            // POST with a JSON content type, caching off and both input and output enabled; the
            // timeouts come from NetworkCommunicationUtils.
            HttpURLConnection connection = (HttpURLConnection)new URL("https://orders.example:1442/o").openConnection();
            connection.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            connection.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Basic authentication: the credential pair is Base64-encoded and sent after the
            // "Basic " prefix.
            byte[] credentials = Base64.encodeBase64("<USERNAME>:<PASSWORD>".getBytes());
            connection.setRequestProperty("Authorization", "Basic " + new String(credentials));
            // Writing the body and then reading the response message and code sends the request
            // and waits for the answer; a timeout or network error there is handled by the catch
            // below.
            connection.getOutputStream().write(body);
            String responseMessage = connection.getResponseMessage();
            int responseCode = connection.getResponseCode();
            // Only 200 counts as success; the body is read only to be logged.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuffer response = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                SmartLog.d("OrdersFragment", "response = " + response.toString());
                // The order is cleared on this worker thread together with the kit box count and
                // the saved order JSON, before the main-thread update runs, so a recreated view
                // starts empty.
                orderEntries.clear();
                ConstantsAndUtils.kitsInOrder = 0;
                ConstantsAndUtils.orderContentString = "";
                // Order sent: updates the count, reloads, closes the order dialog and confirms
                // twice, by toast and by alert.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the list size before refreshOrders() is called; the order was
                        // just emptied, so the text becomes "(0)".
                        orderButton.setText("(" + orderEntries.size() + ")");
                        // When online, refreshOrders empties and reloads the tables, so counters
                        // and check boxes come back at zero and unchecked.
                        refreshOrders();
                        // The confirm dialog closes only on success; the error paths below leave
                        // it open.
                        dialog.dismiss();
                        Toast.makeText(getContext(), getString(R.string.thanks_for_ordering), Toast.LENGTH_LONG).show();
                        (new AlertDialog.Builder(getActivity())).setTitle(getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(getString(R.string.thanks_for_ordering)).setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
                    }
                });
            } else {
                // Copied into finals for the posted runnable.
                final int errorCode = responseCode;
                final String errorMessage = responseMessage;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String message;
                        // A 422 answer logs the generic error text instead of the server's
                        // message; in every case the user sees the same generic connection error
                        // alert.
                        if(errorCode == 422) {
                            message = getString(R.string.error);
                        } else {
                            message = errorMessage;
                        }

                        SmartLog.e("OrdersFragment", "TEST_LICENSES ERROR sending the order: " + errorCode + " : " + message);
                        (new AlertDialog.Builder(getActivity())).setTitle(getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(getString(R.string.generic_connection_to_microservice_error)).setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
                    }
                });
            }
        }
        catch (Exception exception) {
            // Encryption and network exceptions are logged here before the alert is posted.
            exception.printStackTrace();
            SmartLog.e("OrdersFragment", "ERROR - " + exception.getMessage());
            // Encryption and network exceptions end here and are reported on the main thread,
            // with the error text, then ": " and the exception message; a null message comes out
            // as "null" through string concatenation.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    (new AlertDialog.Builder(getActivity())).setTitle(getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(getString(R.string.error) + ": " + exception.getMessage()).setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                }
            });
        }
        // Posted last from this thread, so it runs after the success or error runnable and the
        // wait dialog closes in every case.
        mainHandler.post(() -> hidePleaseWait());
    }

    /**
     * Runs on a worker thread and reads the shared online flag once. Online, it records "online",
     * hides the offline views and starts the status chain; offline, it records "offline" and, on
     * the main thread, closes the wait dialog and replaces the tables and the order button with
     * the warning.
     */
    private void checkConnectivity() {
        boolean connected = NetworkCommunicationUtils.isOnline;
        if (connected) {
            SmartLog.e("OrdersFragment", "The device is connected to the internet");
            connectionStatus = "online";
            offlineContainer.setVisibility(View.GONE);
            offlineWarning.setVisibility(View.GONE);

            // Starts the chain of backup status, gold status, licenses and catalogue.
            startBackupStatusFetch();
        } else {
            SmartLog.e("OrdersFragment", "The device is not connected to the internet");
            connectionStatus = "offline";
            // All view changes for the offline case are posted to the main thread.
            mainHandler.post(new Runnable() {
                public void run() {
                    if (pleaseWaitDialog.isShowing()) {
                        try {
                            pleaseWaitDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    licensesTable.setVisibility(View.GONE);
                    kitsTable.setVisibility(View.GONE);
                    accessoriesTable.setVisibility(View.GONE);
                    consumablesTable.setVisibility(View.GONE);
                    servicesTable.setVisibility(View.GONE);
                    orderButton.setVisibility(View.GONE);
                    offlineContainer.setVisibility(View.VISIBLE);
                    offlineWarning.setVisibility(View.VISIBLE);
                }
            });
        }
        mainHandler.post(() -> logConnectivityCheckEnded());
    }

    private void addKitsHeader() {
        // Kits header: a two-line title and a show/hide toggle. Toggling hides or shows every row
        // after the header and switches the header between top-rounded and fully rounded
        // backgrounds, so the header alone has all corners rounded when collapsed.
        TableRow trKH = new TableRow(getActivity());
        trKH.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
        trKH.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout dataLayout = new LinearLayout(getActivity());
        dataLayout.setOrientation(LinearLayout.VERTICAL);

        TextView textView = new TextView(getActivity());
        // Title width is one and a half columns plus the toggle width, for example (int) (346 *
        // 1.5) + 220 = 519 + 220 = 739 pixels.
        textView.setWidth(((int) (columnWidth * 1.5)) + hideWidth);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextColor(Color.parseColor("#6e8285"));
        textView.setTextSize(28f);
        textView.setText(getString(R.string.kits));
        textView.setTypeface(typeface, Typeface.BOLD);
        textView.setPadding(12, 0, 10, 0);

        // The second title line uses the same width, in a smaller size.
        TextView subTextView = new TextView(getActivity());
        subTextView.setWidth(((int) (columnWidth * 1.5)) + hideWidth);
        subTextView.setGravity(Gravity.CENTER_VERTICAL);
        subTextView.setTextColor(Color.parseColor("#6e8285"));
        subTextView.setTextSize(18f);
        subTextView.setText(getString(R.string.kits_2));
        subTextView.setPadding(12, 0, 10, 0);

        dataLayout.addView(textView);
        dataLayout.addView(subTextView);

        final TextView hideText = new TextView(getActivity());
        hideText.setWidth(hideWidth);
        // The toggle is 50 dp tall, for example 100 pixels at density 2.0, and sets the header
        // row's height.
        hideText.setHeight((int) (50 * density));
        hideText.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        hideText.setTextColor(Color.parseColor("#6e8285"));
        hideText.setTextSize(14f);
        hideText.setText(getString(R.string.hide));
        hideText.setTypeface(typeface);

        trKH.addView(dataLayout);
        trKH.addView(hideText);

        hideText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (kitsExpanded) {
                    // Starts at child 1 so the header stays visible; the cast assumes every later
                    // child is a TableRow.
                    for (int i = 1; i < kitsTable.getChildCount(); i++) {
                        TableRow row = (TableRow)kitsTable.getChildAt(i);
                        row.setVisibility(View.GONE);
                    }
                    hideText.setText(R.string.show);
                    trKH.setBackgroundResource(R.drawable.border_rectangle_white_full_rounded_corners);
                }
                else {
                    for (int i = 1; i < kitsTable.getChildCount(); i++) {
                        TableRow row = (TableRow)kitsTable.getChildAt(i);
                        row.setVisibility(View.VISIBLE);
                    }
                    hideText.setText(R.string.hide);
                    trKH.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
                }
                // The flag flips after the rows have changed, so it records the state just
                // applied.
                kitsExpanded = !kitsExpanded;
            }
        });

        // Added as child 0 only because the table is empty at this point; addSectionHeaders runs
        // before any product row is posted.
        kitsTable.addView(trKH);
    }

    /**
     * Accessories header: a single-line title and a toggle that hides or shows the accessories
     * rows through accessoriesExpanded, with the same background switch as the kits header.
     */
    private void addAccessoriesHeader() {
        TableRow trAH = new TableRow(getActivity());
        trAH.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
        trAH.setGravity(Gravity.CENTER_VERTICAL);

        TextView textView = new TextView(getActivity());
        textView.setWidth(((int) (columnWidth * 1.5)) + hideWidth);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextColor(Color.parseColor("#6e8285"));
        textView.setTextSize(28f);
        textView.setText(getString(R.string.accessories));
        textView.setTypeface(typeface, Typeface.BOLD);
        textView.setPadding(12, 0, 10, 0);

        final TextView hideText = new TextView(getActivity());
        hideText.setWidth(hideWidth);
        hideText.setHeight((int) (50 * density));
        hideText.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        hideText.setTextColor(Color.parseColor("#6e8285"));
        hideText.setTextSize(14f);
        hideText.setText(getString(R.string.hide));
        hideText.setTypeface(typeface);

        trAH.addView(textView);
        trAH.addView(hideText);

        hideText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (accessoriesExpanded) {
                    for (int i = 1; i < accessoriesTable.getChildCount(); i++) {
                        TableRow row = (TableRow)accessoriesTable.getChildAt(i);
                        row.setVisibility(View.GONE);
                    }
                    hideText.setText(R.string.show);
                    trAH.setBackgroundResource(R.drawable.border_rectangle_white_full_rounded_corners);
                }
                else {
                    for (int i = 1; i < accessoriesTable.getChildCount(); i++) {
                        TableRow row = (TableRow)accessoriesTable.getChildAt(i);
                        row.setVisibility(View.VISIBLE);
                    }
                    hideText.setText(R.string.hide);
                    trAH.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
                }
                accessoriesExpanded = !accessoriesExpanded;
            }
        });

        accessoriesTable.addView(trAH);
    }

    /**
     * Consumables header, built and toggled the same way through consumablesExpanded.
     */
    private void addConsumablesHeader() {
        TableRow trCH = new TableRow(getActivity());
        trCH.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
        trCH.setGravity(Gravity.CENTER_VERTICAL);

        TextView textView = new TextView(getActivity());
        textView.setWidth(((int) (columnWidth * 1.5)) + hideWidth);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextColor(Color.parseColor("#6e8285"));
        textView.setTextSize(28f);
        textView.setText(getString(R.string.consumables));
        textView.setTypeface(typeface, Typeface.BOLD);
        textView.setPadding(12, 0, 10, 0);

        final TextView hideText = new TextView(getActivity());
        hideText.setWidth(hideWidth);
        hideText.setHeight((int) (50 * density));
        hideText.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        hideText.setTextColor(Color.parseColor("#6e8285"));
        hideText.setTextSize(14f);
        hideText.setText(getString(R.string.hide));
        hideText.setTypeface(typeface);

        trCH.addView(textView);
        trCH.addView(hideText);

        hideText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (consumablesExpanded) {
                    for (int i = 1; i < consumablesTable.getChildCount(); i++) {
                        TableRow row = (TableRow)consumablesTable.getChildAt(i);
                        row.setVisibility(View.GONE);
                    }
                    hideText.setText(R.string.show);
                    trCH.setBackgroundResource(R.drawable.border_rectangle_white_full_rounded_corners);
                }
                else {
                    for (int i = 1; i < consumablesTable.getChildCount(); i++) {
                        TableRow row = (TableRow)consumablesTable.getChildAt(i);
                        row.setVisibility(View.VISIBLE);
                    }
                    hideText.setText(R.string.hide);
                    trCH.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
                }
                consumablesExpanded = !consumablesExpanded;
            }
        });

        consumablesTable.addView(trCH);
    }

    /**
     * Services header, built and toggled the same way through servicesExpanded.
     */
    private void addServicesHeader() {
        TableRow trSH = new TableRow(getActivity());
        trSH.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
        trSH.setGravity(Gravity.CENTER_VERTICAL);

        TextView textView = new TextView(getActivity());
        textView.setWidth(((int) (columnWidth * 1.5)) + hideWidth);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextColor(Color.parseColor("#6e8285"));
        textView.setTextSize(28f);
        textView.setText(getString(R.string.services));
        textView.setTypeface(typeface, Typeface.BOLD);
        textView.setPadding(12, 0, 10, 0);

        final TextView hideText = new TextView(getActivity());
        hideText.setWidth(hideWidth);
        hideText.setHeight((int) (50 * density));
        hideText.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        hideText.setTextColor(Color.parseColor("#6e8285"));
        hideText.setTextSize(14f);
        hideText.setText(getString(R.string.hide));
        hideText.setTypeface(typeface);

        trSH.addView(textView);
        trSH.addView(hideText);

        hideText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (servicesExpanded) {
                    for (int i = 1; i < servicesTable.getChildCount(); i++) {
                        TableRow row = (TableRow)servicesTable.getChildAt(i);
                        row.setVisibility(View.GONE);
                    }
                    hideText.setText(R.string.show);
                    trSH.setBackgroundResource(R.drawable.border_rectangle_white_full_rounded_corners);
                }
                else {
                    for (int i = 1; i < servicesTable.getChildCount(); i++) {
                        TableRow row = (TableRow)servicesTable.getChildAt(i);
                        row.setVisibility(View.VISIBLE);
                    }
                    hideText.setText(R.string.hide);
                    trSH.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
                }
                servicesExpanded = !servicesExpanded;
            }
        });

        servicesTable.addView(trSH);
    }

    /**
     * Licenses header, built and toggled the same way through licensesExpanded; the toggle also
     * hides the all-licenses-owned row when that row is shown.
     */
    private void addLicensesHeader() {
        TableRow trLH = new TableRow(getActivity());
        trLH.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
        trLH.setGravity(Gravity.CENTER_VERTICAL);

        TextView textView = new TextView(getActivity());
        textView.setWidth(((int) (columnWidth * 1.5)) + hideWidth);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextColor(Color.parseColor("#6e8285"));
        textView.setTextSize(28f);
        textView.setText(getString(R.string.licenses));
        textView.setTypeface(typeface, Typeface.BOLD);
        textView.setPadding(12, 0, 10, 0);

        final TextView hideText = new TextView(getActivity());
        hideText.setWidth(hideWidth);
        hideText.setHeight((int) (50 * density));
        hideText.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        hideText.setTextColor(Color.parseColor("#6e8285"));
        hideText.setTextSize(14f);
        hideText.setText(getString(R.string.hide));
        hideText.setTypeface(typeface);

        trLH.addView(textView);
        trLH.addView(hideText);

        hideText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (licensesExpanded) {
                    for (int i = 1; i < licensesTable.getChildCount(); i++) {
                        TableRow row = (TableRow)licensesTable.getChildAt(i);
                        row.setVisibility(View.GONE);
                    }
                    hideText.setText(R.string.show);
                    trLH.setBackgroundResource(R.drawable.border_rectangle_white_full_rounded_corners);
                }
                else {
                    for (int i = 1; i < licensesTable.getChildCount(); i++) {
                        TableRow row = (TableRow)licensesTable.getChildAt(i);
                        row.setVisibility(View.VISIBLE);
                    }
                    hideText.setText(R.string.hide);
                    trLH.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
                }
                licensesExpanded = !licensesExpanded;
            }
        });

        licensesTable.addView(trLH);
    }

    private void addSectionHeaders() {
        // Set at once on the calling worker thread, so a second fetchCatalogue call skips the
        // headers even before they exist.
        headersAdded = true;

        // Queued on the main thread. fetchCatalogue calls this before parseMetadata posts any
        // section rows, so the flag reset and the headers run before any section is filled.
        mainHandler.post(new Runnable() {
            public void run() {
                try {
                    // section data loading events reset
                    licensesLoaded = false;
                    kitsLoaded = false;
                    accessoriesLoaded = false;
                    consumablesLoaded = false;
                    servicesLoaded = false;

                    // Hides the offline warning that refreshOrders may have shown.
                    offlineWarning.setVisibility(View.GONE);

                    // Header order matches the table order on screen; each one becomes child 0 of
                    // its table.
                    addLicensesHeader();
                    addKitsHeader();
                    addAccessoriesHeader();
                    addConsumablesHeader();
                    addServicesHeader();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Gives the last row of each section rounded bottom corners, greyed when that row is a
     * disabled kit, and rounds a lone header on every side. It then shows the tables and the order
     * button, keeping services hidden for gold users, and either shows the Italian free-shipping
     * note or adds a top margin to the kits table.
     */
    final void updateSectionEdges() {
        try {
            if (licensesTable.getChildCount() > 1) {
                // The row tag is the Boolean addProductRow stored from addMinusAndPlus: false
                // picks the greyed drawable, true or no tag picks the normal one. License rows
                // carry their background on the check box, so for this table the first cell is
                // restyled instead of the row.
                TableRow tr =
                        (TableRow) licensesTable.getChildAt(licensesTable.getChildCount() - 1);
                if (tr.getTag() != null) {
                    if (!(Boolean) tr.getTag())
                        tr.getChildAt(0)
                                .setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners_greyed);
                    else
                        tr.getChildAt(0)
                                .setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                } else
                    tr.getChildAt(0)
                            .setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
            } else {
                // A table holding only its header gets a background rounded on all corners.
                if (licensesTable.getChildCount() == 1) {
                    TableRow tr = (TableRow) licensesTable.getChildAt(0);
                    tr.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_all_corners_rounded);
                }
            }
        }
        catch (Exception e) {
            // Each table has its own try, so a failure in one section still lets the others be
            // updated.
            e.printStackTrace();
        }

        try {
            // Kit rows carry their background on the row itself, so the row is restyled; greyed
            // rows are kits whose license is missing.
            if (kitsTable.getChildCount() > 1) {
                TableRow tr =
                        (TableRow) kitsTable.getChildAt(kitsTable.getChildCount() - 1);
                if (tr.getTag() != null) {
                    if (!(Boolean) tr.getTag())
                        tr.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners_greyed);
                    else
                        tr.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                } else
                    tr.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
            } else {
                if (kitsTable.getChildCount() == 1) {
                    TableRow tr = (TableRow) kitsTable.getChildAt(0);
                    tr.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_all_corners_rounded);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (accessoriesTable.getChildCount() > 1) {
                TableRow tr =
                        (TableRow) accessoriesTable.getChildAt(accessoriesTable.getChildCount() - 1);
                if (tr.getTag() != null) {
                    if (!(Boolean) tr.getTag())
                        tr.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners_greyed);
                    else
                        tr.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                } else
                    tr.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
            } else {
                if (accessoriesTable.getChildCount() == 1) {
                    TableRow tr = (TableRow) accessoriesTable.getChildAt(0);
                    tr.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_all_corners_rounded);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (consumablesTable.getChildCount() > 1) {
                TableRow tr =
                        (TableRow) consumablesTable.getChildAt(consumablesTable.getChildCount() - 1);
                if (tr.getTag() != null) {
                    if (!(Boolean) tr.getTag())
                        tr.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners_greyed);
                    else
                        tr.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                } else
                    tr.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
            } else {
                if (consumablesTable.getChildCount() == 1) {
                    TableRow tr = (TableRow) consumablesTable.getChildAt(0);
                    tr.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_all_corners_rounded);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (servicesTable.getChildCount() > 1) {
                TableRow tr =
                        (TableRow) servicesTable.getChildAt(servicesTable.getChildCount() - 1);
                if (tr.getTag() != null) {
                    if (!(Boolean) tr.getTag())
                        tr.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners_greyed);
                    else
                        tr.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                } else
                    tr.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
            } else {
                if (servicesTable.getChildCount() == 1) {
                    TableRow tr = (TableRow) servicesTable.getChildAt(0);
                    tr.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_all_corners_rounded);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Child counts are logged after the edge pass; each includes the header row.
        SmartLog.d(TAG, "licensesTL.getChildCount() = " + licensesTable.getChildCount());
        SmartLog.d(TAG, "kitsTL.getChildCount() = " + kitsTable.getChildCount());
        SmartLog.d(TAG, "accessoriesTL.getChildCount() = " + accessoriesTable.getChildCount());
        SmartLog.d(TAG, "consumablesTL.getChildCount() = " + consumablesTable.getChildCount());
        SmartLog.d(TAG, "servicesTL.getChildCount() = " + servicesTable.getChildCount());

        // The tables become visible only here, after all sections have reported, so rows appear
        // together.
        licensesTable.setVisibility(View.VISIBLE);
        kitsTable.setVisibility(View.VISIBLE);
        accessoriesTable.setVisibility(View.VISIBLE);
        consumablesTable.setVisibility(View.VISIBLE);
        // Services are shown only when the user is not gold.
        if (!isGold)
            servicesTable.setVisibility(View.VISIBLE);
        orderButton.setVisibility(View.VISIBLE);

        // Italian users see the free-shipping note; others get a 20 dp top margin on the kits
        // table instead, for example 40 pixels at density 2.0.
        if ("IT".equalsIgnoreCase(user.getCountry()))
        {
            freeShippingKitsText.setVisibility(View.VISIBLE);
        }
        else
        {
            // Set the new top margin for the kitsTL
            float density = getResources().getDisplayMetrics().density;
            int newMarginInPixels = (int) (20 * density); // 20dp converted to pixels
            // The cast requires the kits table's parent to be a LinearLayout.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) kitsTable.getLayoutParams();
            layoutParams.setMargins(0, newMarginInPixels, 0, 0); // left, top, right, bottom
            kitsTable.setLayoutParams(layoutParams);
        }
    }

    /**
     * Runs fetchCatalogue on a new single-thread executor, shut down so the thread ends after that
     * one task. The maps are passed on in reverse order, because fetchCatalogue takes the missing
     * map first.
     */
    private void startCatalogueLoad(final HashMap<String, String> availableLicensesMap,
                                    final HashMap<String, String> missingLicensesMap) {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        mainHandler.post(OrdersFragment::noop);

        executor.execute(() -> fetchCatalogue(missingLicensesMap, availableLicensesMap));

        executor.shutdown();
    }

    /**
     * First step of the chain: backup status on its own worker thread, which posts the gold status
     * step to the main thread when done.
     */
    private void startBackupStatusFetch() {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(() -> fetchBackupStatus());

        executor.shutdown();
    }

    /**
     * Starts the monitor loop on its own thread; the loop ends after onStop clears
     * monitoringActive.
     */
    private void startInternetMonitor() {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        mainHandler.post(OrdersFragment::doNothingOnStart);

        executor.execute(() -> monitorInternet());

        executor.shutdown();
    }

    private void monitorInternet() {
        // Posts one check per second while active, even when nothing has changed. No state is
        // changed on this thread; all reads and changes happen in the posted runnable.
        while(monitoringActive) {
            try {
                // An interrupted sleep is only printed and the loop goes on while monitoringActive
                // is true.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mainHandler.post(new Runnable() {
                public void run() {
                    // a lost connection switches the page to its offline state
                    if (monitoringActive && !NetworkCommunicationUtils.isOnline
                            && "online".equals(connectionStatus)) {
                        // Set before refreshOrders, so later checks see "offline" and the refresh
                        // happens once per loss. Nothing in this method sets the status back to
                        // "online".
                        connectionStatus = "offline";
                        refreshOrders();
                    }
                }
            });
        }
        // Posted once after the loop ends.
        mainHandler.post(() -> logMonitoringEnded());
    }

    private static void doNothingOnStart() {
    }

    private static void noop() {
    }

    private static void logMonitoringEnded() {
        SmartLog.d(TAG, "Internet monitoring ended");
    }

    private static void logConnectivityCheckEnded() {
        SmartLog.d(TAG, "Internet monitoring ended");
    }

    /**
     * Shows the wait dialog unless it is already up. show can throw when the host window is no
     * longer valid, and then the error is only printed.
     */
    private void showPleaseWait() {
        if (!pleaseWaitDialog.isShowing()) {
            try {
                pleaseWaitDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the wait dialog if it is showing; an error from a detached window is only printed.
     */
    private void hidePleaseWait() {
        try {
            if (!pleaseWaitDialog.isShowing()) return;
            pleaseWaitDialog.dismiss();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Runs on the main thread after the backup step, whatever its outcome, and starts the gold
     * status step.
     */
    private void continueAfterBackupStatus() {
        startGoldStatusFetch();
    }

    /**
     * Starts fetchUserLicenses on a new worker thread that ends after the task.
     */
    private void startLicensesFetch() {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(() -> fetchUserLicenses());

        executor.shutdown();
    }

    /**
     * Starts fetchGoldStatus on a new worker thread that ends after the task.
     */
    private void startGoldStatusFetch() {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(() -> fetchGoldStatus());

        executor.shutdown();
    }

    /**
     * Runs on the main thread after the gold step, whatever its outcome, and starts the licenses
     * step.
     */
    private void continueAfterGoldStatus() {
        startLicensesFetch();
    }

    /**
     * One catalogue product as parsed by parseMetadata, with prices and VAT kept as strings and
     * country set to the user's country. Its natural order is by numeric priority, highest first.
     */
    private class ItemDescriptor implements Comparable {
        /**
         * Every field except productId starts empty. shelfLife is filled only for kits, where
         * addProductRow shows it as the row's description.
         */
        public ItemDescriptor() {
            productName = "";
            price = "";
            priority = "";
            country = "";
            description = "";
            currency = "";
            vatRate = "";
            distributorId = "";
            shelfLife = "";
            displayAs = "";
            inGoldPackage = false;
        }
        String productId;
        String productName;
        String price;
        String priority;
        String country;
        String description;
        String currency;
        String vatRate;
        String distributorId;
        String shelfLife;
        String displayAs;
        boolean inGoldPackage;

        @Override
        public int compareTo(Object o) {
            // Returns the other priority minus this one, so higher numbers sort first: for
            // priorities "5" and "1" the item with 5 gets 1 - 5 = -4 and goes ahead. A priority
            // that is not an integer throws NumberFormatException, which ends parseMetadata in its
            // error dialog.
            return Integer.parseInt(((ItemDescriptor)o).priority) - Integer.parseInt(this.priority);
        }
    }


    /**
     * Stops the monitor and keeps the confirm dialog's current text in the shared temp fields, so
     * reopening the dialog refills it; the fields are skipped while the dialog has never been
     * shown.
     */
    @Override
    public void onStop(){
        super.onStop();
        monitoringActive = false;

        if (farmInput != null)
            ConstantsAndUtils.tempOrderFarm = farmInput.getText().toString();
        if (referentInput != null)
            ConstantsAndUtils.tempOrderReferent = referentInput.getText().toString();
        if (notesInput != null)
            ConstantsAndUtils.tempOrderNotes = notesInput.getText().toString();
        if (altEmailInput != null)
            ConstantsAndUtils.tempOrderEmail = altEmailInput.getText().toString();
    }

    /**
     * Header row of the recap table: a product column one column wide with a right border and a
     * quantity column 200 pixels wide, both at least 40 dp tall, in white text on a grey
     * top-rounded background.
     */
    private TableRow createRecapHeaderRow() {
        TableRow tableRow = new TableRow(getActivity());
        tableRow.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout row = new LinearLayout(getActivity());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundResource(R.drawable.border_rectangle_grey_top_rounded_corners);
        row.setGravity(Gravity.CENTER);

        TextView description = new TextView(getActivity());
        description.setWidth(columnWidth);
        description.setMinHeight((int) (40 * density));
        description.setGravity(Gravity.CENTER_VERTICAL);
        description.setTextColor(Color.WHITE);
        description.setTextSize(18);
        description.setText(getString(R.string.product));
        description.setBackgroundResource(R.drawable.right_border);
        description.setPadding(10, 4, 10, 4);

        TextView quantity = new TextView(getActivity());
        quantity.setMinHeight((int) (40 * density));
        quantity.setGravity(Gravity.CENTER);
        quantity.setTextColor(Color.WHITE);
        quantity.setTextSize(18);
        quantity.setText(getString(R.string.quantity));
        quantity.setPadding(10, 4, 10, 4);

        // The quantity column is a fixed 200 pixels, not scaled by density, while its height is 40
        // dp.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(200, (int) (40 * density));
        row.addView(description);
        row.addView(quantity, layoutParams);

        tableRow.addView(row);

        return tableRow;
    }

    /**
     * Chooses the row background from how many rows already exist. With the header already in
     * recapRows, the entry that makes the size equal to the order size is the last one: for 3
     * entries rows are built at sizes 1, 2 and 3, so only the third gets rounded bottom corners.
     * The top-rounded case applies only when no header was added.
     */
    private TableRow createRecapItemRow(String description, int quantityNumber) {
        TableRow tableRow = new TableRow(getActivity());

        int rowsBackgroundResourceId;
        if (recapRows.size() == 0)
            rowsBackgroundResourceId = R.drawable.border_rectangle_white_top_rounded_corners;
        else if (recapRows.size() == orderEntries.size())
            rowsBackgroundResourceId = R.drawable.border_rectangle_doc_full_row_rounded_corners;
        else
            rowsBackgroundResourceId = R.drawable.border_rectangle_doc_full_row;

        tableRow.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout row = new LinearLayout(getActivity());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundResource(rowsBackgroundResourceId);
        row.setGravity(Gravity.CENTER);

        TextView descriptionTV = new TextView(getActivity());
        descriptionTV.setWidth(columnWidth);
        descriptionTV.setMinHeight((int) (40 * density));
        descriptionTV.setGravity(Gravity.CENTER_VERTICAL);
        descriptionTV.setTextColor(Color.parseColor("#6e8285"));
        descriptionTV.setTextSize(18);
        descriptionTV.setText(description);
        descriptionTV.setBackgroundResource(R.drawable.right_border_dark_gray);
        descriptionTV.setPadding(10, 4, 10, 4);

        // -1 marks a check-box entry and is shown as "-".
        String quantityStr = ((quantityNumber != -1) ? ("" + quantityNumber) : "-");
        TextView quantityTV = new TextView(getActivity());
        quantityTV.setMinHeight((int) (40 * density));
        quantityTV.setGravity(Gravity.CENTER);
        quantityTV.setTextColor(Color.parseColor("#6e8285"));
        quantityTV.setTextSize(18);
        quantityTV.setText(quantityStr);
        quantityTV.setPadding(10, 4, 10, 4);

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(200, (int) (40 * density));
        row.addView(descriptionTV);
        row.addView(quantityTV, layoutParams);

        tableRow.addView(row);

        return tableRow;
    }

    /**
     * Adds one product row to tableLayout: a name cell and either minus, count and plus controls
     * or a check box, all writing orderEntries. addMinusAndPlus false greys the row and lets plus
     * add only when the matching license is in the order, and it is stored as the row tag for
     * updateSectionEdges. Standard and gold package rows are skipped for users who already have
     * them.
     */
    private void addProductRow(final String productName,
                               final String price,
                               final String currency,
                               final String productId,
                               final TableLayout tableLayout,
                               final boolean addMinusAndPlus,
                               final String vatRate,
                               final String distributorId,
                               final String description,
                               final String displayAs,
                               final boolean collectCheckBox)
    {
        TableRow productRow = new TableRow(getActivity());
        productRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row);
        productRow.setGravity(Gravity.CENTER_VERTICAL);
        // Read by updateSectionEdges to pick a greyed or normal rounded background for the last
        // row.
        productRow.setTag(addMinusAndPlus);

        TextView productNameTextView = new TextView(getActivity());
        productNameTextView.setWidth(columnWidth);
        productNameTextView.setMinHeight((int) (40 * density));
        productNameTextView.setGravity(Gravity.CENTER_VERTICAL);
        productNameTextView.setTextColor(Color.parseColor("#6e8285"));
        productNameTextView.setTextSize(20f);

        // Ethanol, low-ethanol and glucose-fructose-sucrose products get one, two or three
        // asterisks and make the matching footnote visible; a non-empty description, the shelf
        // life for kits, follows in brackets.
        if (productId.equals(ConstantsAndUtils.ETHANOL_PARAM)) {
            if (!"".equals(description))
                productNameTextView.setText(productName + " * (" + description + ")");
            else
                productNameTextView.setText(productName + " *");
            ethanolNote.setVisibility(View.VISIBLE);
        }
        else
        if (productId.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) {
            if (!"".equals(description))
                productNameTextView.setText(productName + " ** (" + description + ")");
            else
                productNameTextView.setText(productName + " **");
            ethanolLowNote.setVisibility(View.VISIBLE);
        }
        else
        if (productId.equals(ConstantsAndUtils.GLUCOSE_FRUCTOSE_SUCROSE_PARAM)) {
            if (!"".equals(description))
                productNameTextView.setText(productName + " *** (" + description + ")");
            else
                productNameTextView.setText(productName + " ***");
            glucoseNote.setVisibility(View.VISIBLE);
        }
        else
        if (ConstantsAndUtils.SRT_SERVICE.equals(productId) ||
                ConstantsAndUtils.BACKUP_SERVICE.equals(productId) ||
                ConstantsAndUtils.SONICATOR.equals(productId) ||
                ConstantsAndUtils.CENTRIFUGE.equals(productId) ||
                ConstantsAndUtils.THERMOBLOCK.equals(productId) ||
                ConstantsAndUtils.PIPETTE_100.equals(productId) ||
                ConstantsAndUtils.PIPETTE_250.equals(productId) ||
                ConstantsAndUtils.PIPETTE_10.equals(productId) ||
                ConstantsAndUtils.PREMIUM_GUARANTEE.equals(productId) ||
                ConstantsAndUtils.PIPETTE_P1000.equals(productId) ||
                ConstantsAndUtils.CUVETTES_1CM_OPTICAL_PATH.equals(productId) ||
                ConstantsAndUtils.CUVETTES_01CM_OPTICAL_PATH.equals(productId) ||
                ConstantsAndUtils.MICROPROVETTE.equals(productId) ||
                ConstantsAndUtils.STANDARD_SINGLE_PARAMETER.equals(productId) ||
                ConstantsAndUtils.STANDARD_MULTIPLE_PARAMETER.equals(productId) ||
                ConstantsAndUtils.GOLD_PACKAGE.equals(productId) ||
                ConstantsAndUtils.STANDARD_PACKAGE.equals(productId))
        {
            // These products take their name as HTML and get an info icon at the end; each of them
            // gets a click listener below that opens its explanation dialog.
            productNameTextView.setText(Html.fromHtml(productName));
            productNameTextView.setCompoundDrawablePadding(10);
            productNameTextView.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    getActivity().getDrawable(R.drawable.ic_action_info_lite),
                    null);
        }
        else {
            if (!"".equals(description))
                productNameTextView.setText(productName + " (" + description + ")");
            else
                productNameTextView.setText(productName);
        }
        // Right border separates the name from the quantity controls.
        productNameTextView.setBackgroundResource(R.drawable.right_border_dark_gray);
        productNameTextView.setPadding(10, 0, 10, 0);
        // The tooltip shows the plain product name, without asterisks or description.
        TooltipCompat.setTooltipText(productNameTextView, productName);
        productNameTextView.setTypeface(typeface);

        // Greyed rows are kits whose license is missing; every other caller passes true.
        if (!addMinusAndPlus)
        {
            productRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_greyed);
        }

        // The gold package name is drawn bold in gold, replacing the HTML text set above, and
        // opens the gold description, itself HTML.
        if (ConstantsAndUtils.GOLD_PACKAGE.equals(productId))
        {
            productNameTextView.setTextColor(Color.parseColor("#FFD700"));
            productNameTextView.setText(Html.fromHtml("<b>" + productName + "</b>"));
            productNameTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(productName)
                            .setMessage(Html.fromHtml(getString(R.string.gold_description)))
                            .setPositiveButton(getActivity().getResources()
                                            .getString(R.string.dialog_close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                    dialog.create().show();
                }
            });
        }

        // The standard package opens its own HTML description.
        if (ConstantsAndUtils.STANDARD_PACKAGE.equals(productId))
        {
            productNameTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(productName)
                            .setMessage(Html.fromHtml(getString(R.string.standard_description)))
                            .setPositiveButton(getActivity().getResources()
                                            .getString(R.string.dialog_close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                    dialog.create().show();
                }
            });
        }

        // Service rows add the annual label to the dialog title; their messages are plain strings.
        if (ConstantsAndUtils.SRT_SERVICE.equals(productId))
        {
            productNameTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(productName + " " + getString(R.string.annual))
                            .setMessage(getString(R.string.srt_learn_more))
                            .setPositiveButton(getActivity().getResources()
                                            .getString(R.string.dialog_close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                    dialog.create().show();
                }
            });
        }

        if (ConstantsAndUtils.BACKUP_SERVICE.equals(productId))
        {
            productNameTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(productName + " " + getString(R.string.annual))
                            .setMessage(getString(R.string.backup_learn_more))
                            .setPositiveButton(getActivity().getResources()
                                            .getString(R.string.dialog_close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                    dialog.create().show();
                }
            });
        }

        // The remaining ids each open a dialog with their own explanation string; every dialog
        // only closes on its button.
        if (ConstantsAndUtils.SONICATOR.equals(productId))
        {
            productNameTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(productName)
                            .setMessage(getString(R.string.sonicator_learn_more))
                            .setPositiveButton(getActivity().getResources()
                                            .getString(R.string.dialog_close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                    dialog.create().show();
                }
            });
        }

        if (ConstantsAndUtils.CENTRIFUGE.equals(productId))
        {
            productNameTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(productName)
                            .setMessage(getString(R.string.centrifuge_learn_more))
                            .setPositiveButton(getActivity().getResources()
                                            .getString(R.string.dialog_close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                    dialog.create().show();
                }
            });
        }

        if (ConstantsAndUtils.THERMOBLOCK.equals(productId))
        {
            productNameTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(productName)
                            .setMessage(getString(R.string.thermoblock_learn_more))
                            .setPositiveButton(getActivity().getResources()
                                            .getString(R.string.dialog_close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                    dialog.create().show();
                }
            });
        }

        if (ConstantsAndUtils.PIPETTE_100.equals(productId))
        {
            productNameTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(productName)
                            .setMessage(getString(R.string.mandatory_100_pipette))
                            .setPositiveButton(getActivity().getResources()
                                            .getString(R.string.dialog_close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                    dialog.create().show();
                }
            });
        }

        if (ConstantsAndUtils.PIPETTE_250.equals(productId))
        {
            productNameTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(productName)
                            .setMessage(getString(R.string.mandatory_250_pipette))
                            .setPositiveButton(getActivity().getResources()
                                            .getString(R.string.dialog_close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                    dialog.create().show();
                }
            });
        }

        if (ConstantsAndUtils.PIPETTE_10.equals(productId))
        {
            productNameTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(productName)
                            .setMessage(getString(R.string.mandatory_10_pipette))
                            .setPositiveButton(getActivity().getResources()
                                            .getString(R.string.dialog_close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                    dialog.create().show();
                }
            });
        }

        if (ConstantsAndUtils.PIPETTE_P1000.equals(productId))
        {
            productNameTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(productName)
                            .setMessage(getString(R.string.mandatory_p1000_pipette))
                            .setPositiveButton(getActivity().getResources()
                                            .getString(R.string.dialog_close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                    dialog.create().show();
                }
            });
        }

        // The guarantee also adds the annual label to the title.
        if (ConstantsAndUtils.PREMIUM_GUARANTEE.equals(productId))
        {
            productNameTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(productName + " " + getString(R.string.annual))
                            .setMessage(getString(R.string.guarantee_extension))
                            .setPositiveButton(getActivity().getResources()
                                            .getString(R.string.dialog_close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                    dialog.create().show();
                }
            });
        }

        if (ConstantsAndUtils.CUVETTES_1CM_OPTICAL_PATH.equals(productId))
        {
            productNameTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(productName)
                            .setMessage(getString(R.string.optical_path_1cm_cuvettes))
                            .setPositiveButton(getActivity().getResources()
                                            .getString(R.string.dialog_close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                    dialog.create().show();
                }
            });
        }

        if (ConstantsAndUtils.CUVETTES_01CM_OPTICAL_PATH.equals(productId))
        {
            productNameTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(productName)
                            .setMessage(getString(R.string.optical_path_01cm_cuvettes))
                            .setPositiveButton(getActivity().getResources()
                                            .getString(R.string.dialog_close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                    dialog.create().show();
                }
            });
        }

        if (ConstantsAndUtils.MICROPROVETTE.equals(productId))
        {
            productNameTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(productName)
                            .setMessage(getString(R.string.microprovette))
                            .setPositiveButton(getActivity().getResources()
                                            .getString(R.string.dialog_close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                    dialog.create().show();
                }
            });
        }

        if (ConstantsAndUtils.STANDARD_SINGLE_PARAMETER.equals(productId))
        {
            productNameTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(productName)
                            .setMessage(getString(R.string.standard_single_parameter))
                            .setPositiveButton(getActivity().getResources()
                                            .getString(R.string.dialog_close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                    dialog.create().show();
                }
            });
        }

        if (ConstantsAndUtils.STANDARD_MULTIPLE_PARAMETER.equals(productId))
        {
            productNameTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(productName)
                            .setMessage(getString(R.string.standard_multiple_parameter))
                            .setPositiveButton(getActivity().getResources()
                                            .getString(R.string.dialog_close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                    dialog.create().show();
                }
            });
        }

        // Holds the quantity controls; it is always the row's last child, which the license
        // removal code relies on when it looks for a kit's counter.
        LinearLayout qtyLayout = new LinearLayout(getActivity());
        qtyLayout.setOrientation(LinearLayout.HORIZONTAL);
        qtyLayout.setGravity(Gravity.CENTER);

        // Shows the current box count. Its tag is the product id, so the license removal code can
        // find it and reset it to 0.
        final TextView boxNumberTV = new TextView(getActivity());
        boxNumberTV.setText("0");
        boxNumberTV.setGravity(Gravity.CENTER);
        boxNumberTV.setTextColor(Color.parseColor("#6e8285"));
        boxNumberTV.setTextSize(20f);
        boxNumberTV.setTypeface(typeface);
        boxNumberTV.setTag(productId);

        // A product already in the order, for example restored from the saved JSON, starts at its
        // stored quantity instead of 0.
        if (orderEntries.containsKey(productId))
            boxNumberTV.setText("" + ((OrderEntry)orderEntries.get(productId)).quantity);

        // Products not marked to display as a check box get minus, count and plus controls.
        if (!ConstantsAndUtils.METADATA_DISPLAY_AS_CHECKBOX.equals(displayAs)) {
            Button addBtn = new Button(getActivity());
            addBtn.setGravity(Gravity.CENTER);
            addBtn.setTextColor(Color.WHITE);
            addBtn.setBackgroundResource(R.drawable.ic_add);
            addBtn.setTypeface(typeface);
            addBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Enabled rows always add; greyed kit rows add only once the license with the
                    // same id plus "_LICENSE" is in the order, and otherwise a toast explains why.
                    if (addMinusAndPlus || orderEntries.containsKey(productId + "_LICENSE")) {
                        // The count text is the source of the new quantity: a shown "2" creates a
                        // fresh entry with quantity 3 that replaces the old one in the map.
                        int quantity = Integer.parseInt(boxNumberTV.getText().toString());
                        boxNumberTV.setText("" + (quantity + 1));

                        OrderEntry orderEntry = new OrderEntry();
                        orderEntry.productId = productId;
                        orderEntry.productName = productName;
                        orderEntry.price = price;
                        orderEntry.quantity = (quantity + 1);
                        orderEntry.currency = currency;
                        orderEntry.vatRate = vatRate;
                        orderEntry.distributorId = distributorId;
                        orderEntries.put(productId, orderEntry);
                        ConstantsAndUtils.orderContentString = gson.toJson(orderEntries);

                        // refreshes separated kit quantity count
                        for (ItemDescriptor kit : ((ArrayList<ItemDescriptor>) kitItems)) {
                            // kitsInOrder counts boxes, not kinds: adding the same kit twice adds
                            // 2.
                            if (kit.productId.equalsIgnoreCase(productId)) {
                                ConstantsAndUtils.kitsInOrder++;
                                break;
                            }
                        }

                        // The button shows distinct entries, so extra boxes of a kit already
                        // ordered do not change it.
                        orderButton.setText("(" + orderEntries.size() + ")");
                    } else {
                        // Toast for a greyed kit whose license is not in the order yet.
                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.trying_to_buy_kit_no_license_available), Toast.LENGTH_LONG).show();
                    }
                }
            });

            Button subBtn = new Button(getActivity());
            subBtn.setGravity(Gravity.CENTER);
            subBtn.setTextColor(Color.WHITE);
            subBtn.setBackgroundResource(R.drawable.ic_remove);
            subBtn.setTypeface(typeface);
            subBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Nothing happens at 0. Reaching 0 removes the entry; otherwise the stored
                    // entry is decremented in place.
                    int orderEntryQuantity = Integer.parseInt(boxNumberTV.getText().toString());
                    if (orderEntryQuantity > 0) {
                        boxNumberTV.setText("" + (orderEntryQuantity - 1));
                        if (orderEntryQuantity - 1 == 0)
                            orderEntries.remove(productId);
                        else {
                            OrderEntry existingOrderEntry = (OrderEntry) orderEntries.get(productId);
                            existingOrderEntry.quantity--;
                        }

                        // refreshes separated kit quantity count
                        for (ItemDescriptor kit : ((ArrayList<ItemDescriptor>) kitItems)) {
                            if (kit.productId.equalsIgnoreCase(productId)) {
                                // Decremented only for products listed among the kits, matching
                                // the increment above.
                                ConstantsAndUtils.kitsInOrder--;
                                break;
                            }
                        }

                        orderButton.setText("(" + orderEntries.size() + ")");
                        ConstantsAndUtils.orderContentString = gson.toJson(orderEntries);
                    }
                }
            });

            // Buttons are 50 by 50 pixels and the count cell 80 pixels wide; only the count's 40
            // dp height is scaled by density.
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(80, (int) (40 * density));
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(50, 50);

            qtyLayout.addView(subBtn, layoutParams1);
            qtyLayout.addView(boxNumberTV, layoutParams2);
            qtyLayout.addView(addBtn, layoutParams1);
        }
        else { // check box
            // Check-box products are stored with quantity -1, which the recap and the order JSON
            // treat as one unit.
            final CheckBox checkBox = new CheckBox(getActivity());
            checkBox.setHeight((int) (40 * density));
            checkBox.setGravity(Gravity.CENTER);
            checkBox.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#6e8285")));

            // Checked before the listener is attached, so restoring the state does not create a
            // second entry.
            if (orderEntries.containsKey(productId))
                checkBox.setChecked(true);

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Builds an entry in the quantities Map
                        OrderEntry orderEntry = new OrderEntry();
                        orderEntry.productId = productId;
                        orderEntry.productName = productName;
                        orderEntry.price = price;
                        orderEntry.quantity = -1;
                        orderEntry.currency = currency;
                        orderEntry.vatRate = vatRate;
                        orderEntry.distributorId = distributorId;
                        orderEntries.put(productId, orderEntry);
                    }
                    else {
                        // Removes the entry from the orderEntries Map
                        orderEntries.remove(productId);
                    }
                    ConstantsAndUtils.orderContentString = gson.toJson(orderEntries);

                    orderButton.setText("(" + orderEntries.size() + ")");
                }
            });

            qtyLayout.addView(checkBox);
            // Only products flagged as part of the gold package are collected.
            if (collectCheckBox)
                licenseCheckBoxes.add(checkBox);
        }

        // The standard package row is added only for users who are neither standard nor gold, and
        // the gold package row only for users who are not gold; every other product is always
        // added. Skipped rows are built with their listeners but never attached.
        if (ConstantsAndUtils.STANDARD_PACKAGE.equals(productId))
        {
            if (!isStandard && !isGold)
            {
                productRow.addView(productNameTextView);
                productRow.addView(qtyLayout);

                tableLayout.addView(productRow);
            }
        }
        else
        if (ConstantsAndUtils.GOLD_PACKAGE.equals(productId))
        {
            if (!isGold)
            {
                productRow.addView(productNameTextView);
                productRow.addView(qtyLayout);

                tableLayout.addView(productRow);
            }
        }
        else
        {
            // Logged at error level for every row added.
            SmartLog.e(TAG, "Adding \"" + productId + "\" row");
            productRow.addView(productNameTextView);
            productRow.addView(qtyLayout);

            tableLayout.addView(productRow);
        }
    }


    /**
     * Shown in the licenses table in place of license rows when no license is missing. It spans
     * columnCount - 1 cells and carries the last-row background itself.
     */
    private void addAllLicensesOwnedRow() {
        TableRow tableRow =
                new TableRow(getActivity());
        TableRow.LayoutParams tableRowParams =
                new TableRow.LayoutParams(
                        TableRow.LayoutParams.WRAP_CONTENT,
                        TableRow.LayoutParams.WRAP_CONTENT);
        tableRowParams.span = columnCount - 1;

        TextView allLicensesOwnedTV = new TextView(getActivity());
        // Same width as a section title, for example 519 + 220 = 739 pixels on a 1080-pixel
        // screen.
        allLicensesOwnedTV.setWidth(((int) (columnWidth * 1.5)) + hideWidth);
        allLicensesOwnedTV.setHeight((int) (40 * density));
        allLicensesOwnedTV.setGravity(Gravity.CENTER_VERTICAL);
        allLicensesOwnedTV.setTextColor(Color.parseColor("#6e8285"));
        allLicensesOwnedTV.setTextSize(20f);
        allLicensesOwnedTV.setText(getString(R.string.all_licenses_owned));
        allLicensesOwnedTV.setBackgroundResource(R.drawable.border_rectangle_doc_last_row);
        allLicensesOwnedTV.setTypeface(typeface);
        allLicensesOwnedTV.setPadding(10, 0, 10, 0);

        allLicensesOwnedTV.setLayoutParams(tableRowParams);
        tableRow.addView(allLicensesOwnedTV);

        licensesTable.addView(tableRow);
    }


    /**
     * Adds a license check-box row only when quantity is "-1", which every caller passes. The
     * box's tag is the product id plus "_LICENSE", used both as the order key and to find the kit
     * with the same id. lastRow gives the box rounded bottom corners.
     */
    private void addLicenseRow(final String productName,
                               final String quantity,
                               final String productId,
                               final String price,
                               final String currency,
                               final boolean lastRow,
                               final String vatRate,
                               final String distributorId)
    {
        if ("-1".equals(quantity)) {

            TableRow licenseRow = new TableRow(getActivity());

            TableRow.LayoutParams tableRowParams =
                    new TableRow.LayoutParams(
                            TableRow.LayoutParams.WRAP_CONTENT,
                            TableRow.LayoutParams.WRAP_CONTENT);
            // Spans two cells when columnCount is 3, so the box fills the width of the kit rows.
            tableRowParams.span = columnCount - 1;

            // The background sits on the check box, not on the row, which is why
            // updateSectionEdges restyles the first cell for this table.
            int cellBackgroundResourceId =
                    lastRow ?
                            R.drawable.border_rectangle_doc_full_row_rounded_corners :
                            R.drawable.border_rectangle_doc_full_row;

            final CheckBox checkBox = new CheckBox(getActivity());
            checkBox.setWidth(((int) (columnWidth * 1.5)) + hideWidth);
            checkBox.setMinHeight((int) (40 * density));
            checkBox.setGravity(Gravity.CENTER_VERTICAL);
            checkBox.setTextColor(Color.parseColor("#6e8285"));
            checkBox.setTextSize(20f);
            checkBox.setText(productName);
            checkBox.setBackgroundResource(cellBackgroundResourceId);
            checkBox.setPadding(10,0,10,0);
            TooltipCompat.setTooltipText(checkBox, productName);
            checkBox.setTypeface(typeface);

            checkBox.setLayoutParams(tableRowParams);

            checkBox.setTag(productId + "_LICENSE");
            // Checked before the listener is set, so restoring a license already in the order
            // creates no new entry.
            if (orderEntries.containsKey(checkBox.getTag().toString()))
                checkBox.setChecked(true);

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Builds an entry in the quantities Map
                        OrderEntry orderEntry = new OrderEntry();
                        orderEntry.productId = checkBox.getTag().toString();
                        orderEntry.productName = productName;
                        orderEntry.price = price;
                        orderEntry.quantity = -1;
                        orderEntry.currency = currency;
                        orderEntry.vatRate = vatRate;
                        orderEntry.distributorId = distributorId;
                        // Marks the line as a license in the JSON sent with the order.
                        orderEntry.licenseEntry = true;
                        orderEntries.put(checkBox.getTag().toString(), orderEntry);
                        ConstantsAndUtils.orderContentString = gson.toJson(orderEntries);

                        orderButton.setText("(" + orderEntries.size() + ")");
                    }
                    else {
                        // Unchecking while the kit with the same id is in the order asks for
                        // confirmation; yes removes both entries.
                        if (orderEntries.containsKey(checkBox.getTag().toString().replace("_LICENSE", ""))) {
                            // the kit of this license is in the order too: both are removed on confirmation
                            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                            dialog.setTitle(getResources()
                                            .getString(R.string.analysis_back_title))
                                    .setMessage(getString(R.string.removing_kit_and_license))
                                    .setPositiveButton(getResources()
                                                    .getString(R.string.dialog_yes),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialogInterface, int whichButton) {
                                                    // Removes the entries from the orderEntries Map
                                                    orderEntries.remove(checkBox.getTag().toString());
                                                    orderEntries.remove(checkBox.getTag().toString().replace("_LICENSE", ""));
                                                    ConstantsAndUtils.orderContentString = gson.toJson(orderEntries);

                                                    orderButton.setText("(" + orderEntries.size() + ")");

                                                    // resets the quantity shown for the associated kit
                                                    kitRows:
                                                    // Kit rows start at child 1, after the header.
                                                    for (int i = 1; i < kitsTable.getChildCount(); i++){
                                                        // Scans kit rows for the view whose tag equals the
                                                        // kit id, which is the count text built by
                                                        // addProductRow, and sets it to "0". The quantity
                                                        // controls are the row's last child, and the label
                                                        // ends all three loops at the first match.
                                                        TableRow row = (TableRow) kitsTable.getChildAt(i);
                                                        for (int j = 0; j < row.getChildCount(); j++){
                                                            LinearLayout ll = (LinearLayout) row.getChildAt(row.getChildCount() - 1);
                                                            for (int k = 0; k < ll.getChildCount(); k++){
                                                                if (ll.getChildAt(k).getTag() != null) {
                                                                    if (ll.getChildAt(k).getTag().equals(checkBox.getTag().toString().replace("_LICENSE", ""))) {
                                                                        try {
                                                                            ((TextView) ll.getChildAt(k)).setText("0");
                                                                            break kitRows;
                                                                        }
                                                                        catch (Exception e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            })
                                    .setNegativeButton(getResources()
                                                    .getString(R.string.dialog_cancel),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialogInterface, int whichButton) {
                                                    // Cancel checks the box again, which runs this
                                                    // listener with true and puts a fresh license entry
                                                    // back into the order.
                                                    checkBox.setChecked(true);
                                                }
                                            });
                            // Until the dialog is answered the box stays unchecked while both
                            // entries remain in the order.
                            dialog.create().show();
                        }
                        else {
                            // Removes the entry from the orderEntries Map
                            orderEntries.remove(checkBox.getTag().toString());
                            // No kit in the order: the license entry is simply removed.
                            ConstantsAndUtils.orderContentString = gson.toJson(orderEntries);

                            orderButton.setText("(" + orderEntries.size() + ")");
                        }
                    }
                }
            });

            licenseRow.addView(checkBox);

            // Rows are added after the licenses header in map order; populateSections decides
            // which one is last.
            licensesTable.addView(licenseRow);
        }
    }

    /**
     * Parses the catalogue JSON into the five item lists. Each product's fields come from the
     * array for the user's country, or "international" when there is none; unnamed products are
     * skipped and each list is sorted by priority. Accessories, consumables and services keep only
     * wine products and their rows are posted here, while licenses and kits are only collected for
     * populateSections. Any error shows a dialog that closes the activity.
     */
    private void parseMetadata(final String metadataFileContentOnServer) {
        // New lists replace the old ones rather than being cleared, so a reload does not add to
        // the previous catalogue.
        licenseItems = new ArrayList<ItemDescriptor>();
        kitItems = new ArrayList<ItemDescriptor>();
        accessoryItems = new ArrayList<ItemDescriptor>();
        consumableItems = new ArrayList<ItemDescriptor>();
        serviceItems = new ArrayList<ItemDescriptor>();

        String uCountry = user.getCountry();

        SmartLog.d(TAG, "metadataFileContentOnServer = " + metadataFileContentOnServer);
        try {
            // Backslash-escaped quotes are turned into plain quotes before parsing.
            JsonObject metadataObject = new JsonParser()
                    .parse(metadataFileContentOnServer.replace("\\\"", "\"")).getAsJsonObject();

            // A section missing from the JSON yields null and is skipped below.
            JsonArray licensesArray = metadataObject.getAsJsonArray(ConstantsAndUtils.PRODUCTS_METADATA_LICENSES);
            JsonArray kitsArray = metadataObject.getAsJsonArray(ConstantsAndUtils.PRODUCTS_METADATA_KITS);
            JsonArray accessoriesArray = metadataObject.getAsJsonArray(ConstantsAndUtils.PRODUCTS_METADATA_ACCESSORIES);
            JsonArray consumablesArray = metadataObject.getAsJsonArray(ConstantsAndUtils.PRODUCTS_METADATA_CONSUMABLES);
            JsonArray servicesArray = metadataObject.getAsJsonArray(ConstantsAndUtils.PRODUCTS_METADATA_SERVICES);

            if (licensesArray != null) {
                for (int i = 0; i < licensesArray.size(); i++) {
                    JsonObject productObject = licensesArray.get(i).getAsJsonObject();

                    JsonArray productFields;
                    // A key equal to the user's country code, such as "IT", takes precedence over
                    // the international fields; with neither present the call fails and the parse
                    // ends in the error dialog.
                    if (productObject.has(uCountry))
                        productFields = productObject.get(uCountry).getAsJsonArray();
                    else
                        productFields = productObject.get("international").getAsJsonArray();

                    String productName = "";
                    String productPrice = "";
                    String productDescription = "";
                    String productCurrency = "";
                    String productVatRate = "";
                    String productDistributorId = "";
                    // Each field object holds one key. The else-if chain takes the first known key
                    // of an object, and a later object with the same key overwrites the earlier
                    // value.
                    for (int l = 0; l < productFields.size(); l++) {
                        JsonObject fieldObject = productFields.get(l).getAsJsonObject();

                        if (fieldObject.has(ConstantsAndUtils.PRODUCTS_METADATA_NAME)) {
                            productName = fieldObject.get(ConstantsAndUtils.PRODUCTS_METADATA_NAME).getAsString();
                        } else if (fieldObject.has(ConstantsAndUtils.PRODUCTS_METADATA_PRICE)) {
                            productPrice = fieldObject.get(ConstantsAndUtils.PRODUCTS_METADATA_PRICE).getAsString();
                        } else if (fieldObject.has(ConstantsAndUtils.METADATA_DESCRIPTION)) {
                            productDescription = fieldObject.get(ConstantsAndUtils.METADATA_DESCRIPTION).getAsString();
                        } else if (fieldObject.has(ConstantsAndUtils.PRODUCTS_METADATA_CURRENCY)) {
                            productCurrency = fieldObject.get(ConstantsAndUtils.PRODUCTS_METADATA_CURRENCY).getAsString();
                        } else if (fieldObject.has(ConstantsAndUtils.PRODUCTS_METADATA_VAT)) {
                            productVatRate = fieldObject.get(ConstantsAndUtils.PRODUCTS_METADATA_VAT).getAsString();
                        } else if (fieldObject.has(ConstantsAndUtils.PRODUCTS_METADATA_DISTRIBUTOR_ID)) {
                            productDistributorId = fieldObject.get(ConstantsAndUtils.PRODUCTS_METADATA_DISTRIBUTOR_ID).getAsString();
                        }
                    }

                    // Products with no name in the chosen fields are left out.
                    if (!"".equals(productName))
                    {
                        // Id, priority, display mode and gold flag sit on the product itself,
                        // outside the country fields; if one is missing, get returns null and the
                        // whole parse fails.
                        String productId = productObject.get(ConstantsAndUtils.PRODUCTS_METADATA_ID).getAsString();
                        String productPriority = productObject.get(ConstantsAndUtils.METADATA_PRIORITY).getAsString();
                        String productDisplayAs = productObject.get(ConstantsAndUtils.METADATA_DISPLAY_AS).getAsString();
                        // Only the exact string "true" marks a gold-package product.
                        boolean partOfGoldPackage =
                                "true".equals(productObject.get(ConstantsAndUtils.METADATA_IS_IN_GOLD_PACKAGE).getAsString());

                        ItemDescriptor item = new ItemDescriptor();
                        item.productId = productId;
                        item.productName = productName;
                        item.price = productPrice;
                        item.priority = productPriority;
                        item.country = uCountry;
                        item.description = productDescription;
                        item.currency = productCurrency;
                        item.vatRate = productVatRate;
                        item.distributorId = productDistributorId;
                        item.displayAs = productDisplayAs;
                        item.inGoldPackage = partOfGoldPackage;
                        licenseItems.add(item);
                    }
                }
                // Sorted by priority, highest first; a non-numeric priority throws here and ends
                // the parse.
                Collections.sort(licenseItems);
            }

            if (kitsArray != null) {
                for (int i = 0; i < kitsArray.size(); i++) {
                    JsonObject productObject = kitsArray.get(i).getAsJsonObject();

                    JsonArray productFields;
                    if (productObject.has(uCountry))
                        productFields = productObject.get(uCountry).getAsJsonArray();
                    else
                        productFields = productObject.get("international").getAsJsonArray();

                    // Only kits carry a shelf life; when absent it is empty and the row shows no
                    // description.
                    String productShelfLife =
                            productObject.has(ConstantsAndUtils.PRODUCTS_METADATA_SHELF_LIFE) ?
                                    productObject.get(ConstantsAndUtils.PRODUCTS_METADATA_SHELF_LIFE).getAsString() :
                                    "";
                    String productName = "";
                    String productPrice = "";
                    String productDescription = "";
                    String productCurrency = "";
                    String productVatRate = "";
                    String productDistributorId = "";
                    for (int l = 0; l < productFields.size(); l++) {
                        JsonObject fieldObject = productFields.get(l).getAsJsonObject();

                        if (fieldObject.has(ConstantsAndUtils.PRODUCTS_METADATA_NAME)) {
                            productName = fieldObject.get(ConstantsAndUtils.PRODUCTS_METADATA_NAME).getAsString();
                        } else if (fieldObject.has(ConstantsAndUtils.PRODUCTS_METADATA_PRICE)) {
                            productPrice = fieldObject.get(ConstantsAndUtils.PRODUCTS_METADATA_PRICE).getAsString();
                        } else if (fieldObject.has(ConstantsAndUtils.METADATA_DESCRIPTION)) {
                            productDescription = fieldObject.get(ConstantsAndUtils.METADATA_DESCRIPTION).getAsString();
                        } else if (fieldObject.has(ConstantsAndUtils.PRODUCTS_METADATA_CURRENCY)) {
                            productCurrency = fieldObject.get(ConstantsAndUtils.PRODUCTS_METADATA_CURRENCY).getAsString();
                        } else if (fieldObject.has(ConstantsAndUtils.PRODUCTS_METADATA_VAT)) {
                            productVatRate = fieldObject.get(ConstantsAndUtils.PRODUCTS_METADATA_VAT).getAsString();
                        } else if (fieldObject.has(ConstantsAndUtils.PRODUCTS_METADATA_DISTRIBUTOR_ID)) {
                            productDistributorId = fieldObject.get(ConstantsAndUtils.PRODUCTS_METADATA_DISTRIBUTOR_ID).getAsString();
                        }
                    }

                    // Unnamed kits are skipped with continue rather than an if block.
                    if ("".equals(productName))
                        continue;

                    String productId = productObject.get(ConstantsAndUtils.PRODUCTS_METADATA_ID).getAsString();
                    String productPriority = productObject.get(ConstantsAndUtils.METADATA_PRIORITY).getAsString();
                    String productDisplayAs = productObject.get(ConstantsAndUtils.METADATA_DISPLAY_AS).getAsString();
                    boolean partOfGoldPackage =
                            "true".equals(productObject.get(ConstantsAndUtils.METADATA_IS_IN_GOLD_PACKAGE).getAsString());

                    ItemDescriptor item = new ItemDescriptor();
                    item.productId = productId;
                    item.productName = productName;
                    item.price = productPrice;
                    item.priority = productPriority;
                    item.country = uCountry;
                    item.description = productDescription;
                    item.currency = productCurrency;
                    item.vatRate = productVatRate;
                    item.distributorId = productDistributorId;
                    item.shelfLife = productShelfLife;
                    item.displayAs = productDisplayAs;
                    item.inGoldPackage = partOfGoldPackage;
                    kitItems.add(item);
                }
                Collections.sort(kitItems);
            }

            if (accessoriesArray != null) {
                for (int i = 0; i < accessoriesArray.size(); i++) {
                    JsonObject productObject = accessoriesArray.get(i).getAsJsonObject();

                    String productType = productObject.get(ConstantsAndUtils.METADATA_PRODUCT_TYPE).getAsString();
                    // The type is a comma-separated list. split does not trim, so only an exact
                    // match of the wine constant keeps the product.
                    List<String> productTypes = new ArrayList<>(Arrays.asList(productType.split(",")));
                    if (productTypes.contains(ConstantsAndUtils.METADATA_PRODUCT_TYPE_WINE)) {

                        JsonArray productFields;
                        if (productObject.has(uCountry))
                            productFields = productObject.get(uCountry).getAsJsonArray();
                        else
                            productFields = productObject.get("international").getAsJsonArray();

                        String productName = "";
                        String productPrice = "";
                        String productDescription = "";
                        String productCurrency = "";
                        String productVatRate = "";
                        String productDistributorId = "";
                        for (int l = 0; l < productFields.size(); l++) {
                            JsonObject fieldObject = productFields.get(l).getAsJsonObject();

                            if (fieldObject.has(ConstantsAndUtils.PRODUCTS_METADATA_NAME)) {
                                productName = fieldObject.get(ConstantsAndUtils.PRODUCTS_METADATA_NAME).getAsString();
                            } else if (fieldObject.has(ConstantsAndUtils.PRODUCTS_METADATA_PRICE)) {
                                productPrice = fieldObject.get(ConstantsAndUtils.PRODUCTS_METADATA_PRICE).getAsString();
                            } else if (fieldObject.has(ConstantsAndUtils.METADATA_DESCRIPTION)) {
                                productDescription = fieldObject.get(ConstantsAndUtils.METADATA_DESCRIPTION).getAsString();
                            } else if (fieldObject.has(ConstantsAndUtils.PRODUCTS_METADATA_CURRENCY)) {
                                productCurrency = fieldObject.get(ConstantsAndUtils.PRODUCTS_METADATA_CURRENCY).getAsString();
                            } else if (fieldObject.has(ConstantsAndUtils.PRODUCTS_METADATA_VAT)) {
                                productVatRate = fieldObject.get(ConstantsAndUtils.PRODUCTS_METADATA_VAT).getAsString();
                            } else if (fieldObject.has(ConstantsAndUtils.PRODUCTS_METADATA_DISTRIBUTOR_ID)) {
                                productDistributorId = fieldObject.get(ConstantsAndUtils.PRODUCTS_METADATA_DISTRIBUTOR_ID).getAsString();
                            }
                        }

                        if ("".equals(productName))
                            continue;

                        String productId = productObject.get(ConstantsAndUtils.PRODUCTS_METADATA_ID).getAsString();
                        String productPriority = productObject.get(ConstantsAndUtils.METADATA_PRIORITY).getAsString();
                        String productDisplayAs = productObject.get(ConstantsAndUtils.METADATA_DISPLAY_AS).getAsString();
                        boolean partOfGoldPackage =
                                "true".equals(productObject.get(ConstantsAndUtils.METADATA_IS_IN_GOLD_PACKAGE).getAsString());

                        ItemDescriptor item = new ItemDescriptor();
                        item.productId = productId;
                        item.productName = productName;
                        item.price = productPrice;
                        item.priority = productPriority;
                        item.country = uCountry;
                        item.description = productDescription;
                        item.currency = productCurrency;
                        item.vatRate = productVatRate;
                        item.distributorId = productDistributorId;
                        item.displayAs = productDisplayAs;
                        item.inGoldPackage = partOfGoldPackage;
                        accessoryItems.add(item);
                    }

                }
                Collections.sort(accessoryItems);

                // Rows are added on the main thread once the list is complete; the section then
                // marks itself loaded and, if all five are, queues the edge pass and closes the
                // wait dialog.
                mainHandler.post(new Runnable() {
                    public void run() {
                        for (int i = 0; i < accessoryItems.size(); i++) {
                            ItemDescriptor product = (ItemDescriptor)accessoryItems.get(i);

                            // Products outside the kits are always enabled and show no
                            // description; their gold flag decides whether their check box is
                            // collected.
                            addProductRow(product.productName,
                                    product.price,
                                    product.currency,
                                    product.productId,
                                    accessoriesTable,
                                    true,
                                    product.vatRate,
                                    product.distributorId,
                                    "",
                                    product.displayAs,
                                    product.inGoldPackage);
                        }

                        accessoriesLoaded = true;

                        // In the usual posting order licenses and kits are filled later by
                        // populateSections, so this check normally fails here and the kits step
                        // runs the edge pass.
                        if (licensesLoaded && kitsLoaded && accessoriesLoaded && consumablesLoaded && servicesLoaded) {
                            // Posted again so the edge pass runs after any rows still queued.
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    updateSectionEdges();
                                    if (pleaseWaitDialog.isShowing()) {
                                        try {
                                            pleaseWaitDialog.dismiss();
                                        }
                                        catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }

                    }
                });
            }

            if (consumablesArray != null) {
                for (int i = 0; i < consumablesArray.size(); i++) {
                    JsonObject productObject = consumablesArray.get(i).getAsJsonObject();

                    String productType = productObject.get(ConstantsAndUtils.METADATA_PRODUCT_TYPE).getAsString();
                    List<String> productTypes = new ArrayList<>(Arrays.asList(productType.split(",")));
                    // Consumables use the same wine filter and field reading as accessories.
                    if (productTypes.contains(ConstantsAndUtils.METADATA_PRODUCT_TYPE_WINE)) {

                        JsonArray productFields;
                        if (productObject.has(uCountry))
                            productFields = productObject.get(uCountry).getAsJsonArray();
                        else
                            productFields = productObject.get("international").getAsJsonArray();

                        String productName = "";
                        String productPrice = "";
                        String productDescription = "";
                        String productCurrency = "";
                        String productVatRate = "";
                        String productDistributorId = "";
                        for (int l = 0; l < productFields.size(); l++) {
                            JsonObject fieldObject = productFields.get(l).getAsJsonObject();

                            if (fieldObject.has(ConstantsAndUtils.PRODUCTS_METADATA_NAME)) {
                                productName = fieldObject.get(ConstantsAndUtils.PRODUCTS_METADATA_NAME).getAsString();
                            } else if (fieldObject.has(ConstantsAndUtils.PRODUCTS_METADATA_PRICE)) {
                                productPrice = fieldObject.get(ConstantsAndUtils.PRODUCTS_METADATA_PRICE).getAsString();
                            } else if (fieldObject.has(ConstantsAndUtils.METADATA_DESCRIPTION)) {
                                productDescription = fieldObject.get(ConstantsAndUtils.METADATA_DESCRIPTION).getAsString();
                            } else if (fieldObject.has(ConstantsAndUtils.PRODUCTS_METADATA_CURRENCY)) {
                                productCurrency = fieldObject.get(ConstantsAndUtils.PRODUCTS_METADATA_CURRENCY).getAsString();
                            } else if (fieldObject.has(ConstantsAndUtils.PRODUCTS_METADATA_VAT)) {
                                productVatRate = fieldObject.get(ConstantsAndUtils.PRODUCTS_METADATA_VAT).getAsString();
                            } else if (fieldObject.has(ConstantsAndUtils.PRODUCTS_METADATA_DISTRIBUTOR_ID)) {
                                productDistributorId = fieldObject.get(ConstantsAndUtils.PRODUCTS_METADATA_DISTRIBUTOR_ID).getAsString();
                            }
                        }

                        if ("".equals(productName))
                            continue;

                        String productId = productObject.get(ConstantsAndUtils.PRODUCTS_METADATA_ID).getAsString();
                        String productPriority = productObject.get(ConstantsAndUtils.METADATA_PRIORITY).getAsString();
                        String productDisplayAs = productObject.get(ConstantsAndUtils.METADATA_DISPLAY_AS).getAsString();
                        boolean partOfGoldPackage =
                                "true".equals(productObject.get(ConstantsAndUtils.METADATA_IS_IN_GOLD_PACKAGE).getAsString());

                        ItemDescriptor item = new ItemDescriptor();
                        item.productId = productId;
                        item.productName = productName;
                        item.price = productPrice;
                        item.priority = productPriority;
                        item.country = uCountry;
                        item.description = productDescription;
                        item.currency = productCurrency;
                        item.vatRate = productVatRate;
                        item.distributorId = productDistributorId;
                        item.displayAs = productDisplayAs;
                        item.inGoldPackage = partOfGoldPackage;
                        consumableItems.add(item);
                    }
                }

                Collections.sort(consumableItems);

                // Same posting and loaded check as the accessories section.
                mainHandler.post(new Runnable() {
                    public void run() {
                        for (int i = 0; i < consumableItems.size(); i++) {
                            ItemDescriptor product = (ItemDescriptor)consumableItems.get(i);
                            addProductRow(product.productName,
                                    product.price,
                                    product.currency,
                                    product.productId,
                                    consumablesTable,
                                    true,
                                    product.vatRate,
                                    product.distributorId,
                                    "",
                                    product.displayAs,
                                    product.inGoldPackage);
                        }

                        consumablesLoaded = true;

                        if (licensesLoaded && kitsLoaded && accessoriesLoaded && consumablesLoaded && servicesLoaded) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    updateSectionEdges();
                                    if (pleaseWaitDialog.isShowing()) {
                                        try {
                                            pleaseWaitDialog.dismiss();
                                        }
                                        catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }

            if (servicesArray != null) {
                for (int i = 0; i < servicesArray.size(); i++) {
                    JsonObject productObject = servicesArray.get(i).getAsJsonObject();

                    String productType = productObject.get(ConstantsAndUtils.METADATA_PRODUCT_TYPE).getAsString();
                    // The id is read before the type check, so the NZ and AU exclusion applies
                    // whatever the product's types.
                    String serviceProductId = productObject.get(ConstantsAndUtils.METADATA_PRODUCT_ID).getAsString();

                    // video call assistance and premium guarantee are not offered in NZ and AU
                    if (((
                            ConstantsAndUtils.VIDEO_CALL_ASSISTANCE_ID.equals(serviceProductId) ||
                                    ConstantsAndUtils.PREMIUM_GUARANTEE.equals(serviceProductId)) &&
                            ("NZ".equalsIgnoreCase(user.getCountry()) ||
                                    "AU".equalsIgnoreCase(user.getCountry()))))
                        continue;

                    // The remaining services follow the wine filter like accessories and
                    // consumables.
                    List<String> productTypes = new ArrayList<>(Arrays.asList(productType.split(",")));
                    if (productTypes.contains(ConstantsAndUtils.METADATA_PRODUCT_TYPE_WINE)) {

                        JsonArray productFields;
                        if (productObject.has(uCountry))
                            productFields = productObject.get(uCountry).getAsJsonArray();
                        else
                            productFields = productObject.get("international").getAsJsonArray();

                        String productName = "";
                        String productPrice = "";
                        String productDescription = "";
                        String productCurrency = "";
                        String productVatRate = "";
                        String productDistributorId = "";

                        for (int l = 0; l < productFields.size(); l++) {
                            JsonObject fieldObject = productFields.get(l).getAsJsonObject();

                            if (fieldObject.has(ConstantsAndUtils.PRODUCTS_METADATA_NAME)) {
                                productName = fieldObject.get(ConstantsAndUtils.PRODUCTS_METADATA_NAME).getAsString();
                            } else if (fieldObject.has(ConstantsAndUtils.PRODUCTS_METADATA_PRICE)) {
                                productPrice = fieldObject.get(ConstantsAndUtils.PRODUCTS_METADATA_PRICE).getAsString();
                            } else if (fieldObject.has(ConstantsAndUtils.METADATA_DESCRIPTION)) {
                                productDescription = fieldObject.get(ConstantsAndUtils.METADATA_DESCRIPTION).getAsString();
                            } else if (fieldObject.has(ConstantsAndUtils.PRODUCTS_METADATA_CURRENCY)) {
                                productCurrency = fieldObject.get(ConstantsAndUtils.PRODUCTS_METADATA_CURRENCY).getAsString();
                            } else if (fieldObject.has(ConstantsAndUtils.PRODUCTS_METADATA_VAT)) {
                                productVatRate = fieldObject.get(ConstantsAndUtils.PRODUCTS_METADATA_VAT).getAsString();
                            } else if (fieldObject.has(ConstantsAndUtils.PRODUCTS_METADATA_DISTRIBUTOR_ID)) {
                                productDistributorId = fieldObject.get(ConstantsAndUtils.PRODUCTS_METADATA_DISTRIBUTOR_ID).getAsString();
                            }
                        }

                        if ("".equals(productName))
                            continue;

                        String productId = productObject.get(ConstantsAndUtils.PRODUCTS_METADATA_ID).getAsString();
                        String productPriority = productObject.get(ConstantsAndUtils.METADATA_PRIORITY).getAsString();
                        String productDisplayAs = productObject.get(ConstantsAndUtils.METADATA_DISPLAY_AS).getAsString();
                        boolean partOfGoldPackage =
                                "true".equals(productObject.get(ConstantsAndUtils.METADATA_IS_IN_GOLD_PACKAGE).getAsString());

                        ItemDescriptor item = new ItemDescriptor();
                        item.productId = productId;
                        item.productName = productName;
                        item.price = productPrice;
                        item.priority = productPriority;
                        item.country = uCountry;
                        item.description = productDescription;
                        item.currency = productCurrency;
                        item.vatRate = productVatRate;
                        item.distributorId = productDistributorId;
                        item.displayAs = productDisplayAs;
                        item.inGoldPackage = partOfGoldPackage;
                        serviceItems.add(item);
                    }
                }

                Collections.sort(serviceItems);

                // Same posting and loaded check as the other rendered sections.
                mainHandler.post(new Runnable() {
                    public void run() {
                        for (int i = 0; i < serviceItems.size(); i++) {
                            ItemDescriptor product = (ItemDescriptor)serviceItems.get(i);

                            addProductRow(product.productName,
                                    product.price,
                                    product.currency,
                                    product.productId,
                                    servicesTable,
                                    true,
                                    product.vatRate,
                                    product.distributorId,
                                    "",
                                    product.displayAs,
                                    product.inGoldPackage);
                        }

                        servicesLoaded = true;

                        if (licensesLoaded && kitsLoaded && accessoriesLoaded && consumablesLoaded && servicesLoaded) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    updateSectionEdges();
                                    if (pleaseWaitDialog.isShowing()) {
                                        try {
                                            pleaseWaitDialog.dismiss();
                                        }
                                        catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }

        } catch (final Exception e) {
            // Any failure, including a missing key or a bad priority in a sort, ends in an alert
            // whose close button finishes the activity.
            e.printStackTrace();
            mainHandler.post(new Runnable() {
                public void run() {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(getActivity().getResources()
                                    .getString(R.string.analysis_back_title))
                            .setMessage(getString(R.string.generic_connection_to_microservice_error))
                            .setPositiveButton(getActivity().getResources()
                                            .getString(R.string.dialog_close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                                            dialogInterface.dismiss();
                                            // Closing the alert also finishes the host activity.
                                            getActivity().finish();
                                        }
                                    });
                    dialog.create().show();
                }
            });
        }
    }

    /**
     * Asks the status service whether the wine backup service is active. The username is encrypted
     * into field "u"; the decrypted answer is an array whose first object holds "backup_status",
     * itself a JSON string with a "backup" array. The first WINE entry sets isStandard, a
     * preference and a local broadcast, and failures broadcast false; in every case the gold step
     * follows.
     */
    private void fetchBackupStatus() {
        JsonObject backupRequestObject = new JsonObject();
        backupRequestObject.addProperty("username", user.getmUsername());
        String encodedRequestBody = backupRequestObject.toString();

        try {
            String encryptedRequestString = NetworkCommunicationUtils.encryptOtaRequest(encodedRequestBody);

            JsonObject keyCloakRequest = new JsonObject();
            keyCloakRequest.addProperty("u", encryptedRequestString);

            byte[] outputBytes = keyCloakRequest.toString().getBytes(StandardCharsets.UTF_8);

            URL url = new URL("https://ms.service.example:1443/gb");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            conn.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            conn.setRequestMethod("POST");
            // Stays false when the answer has no WINE entry.
            boolean backupIsActive = false;
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            // Basic authentication built the same way as in sendOrder, with this service's own
            // credentials.
            byte[] userPass = "LICENSES_API_USER:LICENSES_API_PASSWORD".getBytes();
            String basicAuth = "Basic " + new String(Base64.encodeBase64(userPass));
            conn.setRequestProperty("Authorization", basicAuth);

            conn.getOutputStream().write(outputBytes);

            // Reading the message and the code sends the request and waits for the answer;
            // failures go to the catch blocks below.
            String responseMessage = conn.getResponseMessage();
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader bufferedReader =
                        new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer sb = new StringBuffer();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                bufferedReader.close();
                // The answer body is encrypted and is decrypted before parsing.
                String response = NetworkCommunicationUtils.decryptOtaRequest(sb.toString());
                SmartLog.d(TAG, "TEST_DB_BACKUP_STATUS Backup status = " + response);

                // backup_status is a string holding JSON, so it is parsed a second time with Gson.
                String backupStatusString = new JsonParser().parse(response).getAsJsonArray()
                        .get(0).getAsJsonObject().get("backup_status").getAsString();

                JsonObject backupStatusObjectPostDecrypt = gson.fromJson(backupStatusString, JsonObject.class);
                JsonArray backupArrayPostDecrypt = backupStatusObjectPostDecrypt.get("backup").getAsJsonArray();

                for (int j = 0; j < backupArrayPostDecrypt.size(); j++) {
                    JsonObject backupObj = (backupArrayPostDecrypt.get(j)).getAsJsonObject();

                    String kind = backupObj.getAsJsonPrimitive("kind").getAsString();
                    String active = backupObj.getAsJsonPrimitive("active").getAsString();
                    // The date is read but only logged.
                    long date = backupObj.getAsJsonPrimitive("date").getAsLong();

                    SmartLog.d(TAG, "TEST_DB_BACKUP_STATUS kind = " + kind + " ; active = " + active + " ; date = " + date);

                    SmartLog.d(TAG, "TEST_CLOUD_AND_BACKUP_DATES: Backup service: kind = " + kind + " ; active = " + active + " ; date = " + date);

                    // Only the first WINE entry is used; later entries are ignored.
                    if (kind.equalsIgnoreCase("WINE")) {
                        backupIsActive = Boolean.parseBoolean(active);
                        break;
                    }
                }

                // A user with active backup counts as standard, which hides the standard package
                // row.
                isStandard = backupIsActive;
                SmartLog.d(TAG,
                        "TEST_DB_BACKUP_ON_MICROSERVICE user db backup status. Backup service enabled (user bought the service -> it's a Standard user): " +
                        isStandard);

                // The result is published as a local broadcast with a boolean extra and saved in
                // preferences.
                Intent backupIsActiveStatusIntent = new Intent("BACKUP_IS_ACTIVE_STATUS");
                backupIsActiveStatusIntent.putExtra("BACKUP_IS_ACTIVE", backupIsActive);
                LocalBroadcastManager
                        .getInstance(getActivity().getApplicationContext())
                        .sendBroadcast(backupIsActiveStatusIntent);

                SharedPreferences.Editor preferencesEditor = preferences.edit();
                preferencesEditor.putBoolean(getString(R.string.backup_enabled_shared_pref), backupIsActive);
                preferencesEditor.commit();

                // Called after the preference has been committed.
                ConstantsAndUtils.checkIfSyncDbBackupWithMicroserviceServiceCanBeStarted(user, getActivity().getApplicationContext());

            }
            else {
                // Non-200 answers log the code and broadcast false on the main thread; isStandard
                // keeps its previous value.
                final int responseCodeFinal = responseCode;
                final String responseMessageFinal = responseMessage;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SmartLog.e(TAG,
                                "TEST_LICENSES user licenses responseCode = " + responseCodeFinal
                                        + " " + responseMessageFinal);

                        Intent backupIsActiveStatusIntent = new Intent("BACKUP_IS_ACTIVE_STATUS");
                        backupIsActiveStatusIntent.putExtra("BACKUP_IS_ACTIVE", false);
                        LocalBroadcastManager
                                .getInstance(getActivity().getApplicationContext())
                                .sendBroadcast(backupIsActiveStatusIntent);
                    }
                });
            }

        } catch (SocketTimeoutException ste) {
            // A timeout is logged and also broadcast as false.
            ste.printStackTrace();
            SmartLog.e(TAG,
                    "TEST_LICENSES ERROR Socket timeout: " + ste.getMessage());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent backupIsActiveStatusIntent = new Intent("BACKUP_IS_ACTIVE_STATUS");
                    backupIsActiveStatusIntent.putExtra("BACKUP_IS_ACTIVE", false);
                    LocalBroadcastManager
                            .getInstance(getActivity().getApplicationContext())
                            .sendBroadcast(backupIsActiveStatusIntent);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e(TAG,
                    "TEST_LICENSES ERROR retrieving the user db backup status: " + e.getMessage());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent backupIsActiveStatusIntent = new Intent("BACKUP_IS_ACTIVE_STATUS");
                    backupIsActiveStatusIntent.putExtra("BACKUP_IS_ACTIVE", false);
                    LocalBroadcastManager
                            .getInstance(getActivity().getApplicationContext())
                            .sendBroadcast(backupIsActiveStatusIntent);
                }
            });
        }

        // Posted whatever the outcome, so a failed backup check does not stop the loading chain.
        mainHandler.post(() -> continueAfterBackupStatus());
    }

    /**
     * Same request shape as fetchBackupStatus, against the gold endpoint. The first GOLD entry of
     * the "vip" array inside "vip_status" sets goldActive and isGold, which is then broadcast and
     * saved. Exceptions are only logged, without a broadcast, and the licenses step follows in
     * every case.
     */
    private void fetchGoldStatus() {
        JsonObject goldRequestObject = new JsonObject();
        goldRequestObject.addProperty("username", user.getmUsername());
        String encodedRequestBody = goldRequestObject.toString();

        try {
            String encryptedRequestString = NetworkCommunicationUtils.encryptOtaRequest(encodedRequestBody);

            JsonObject keyCloakRequest = new JsonObject();
            keyCloakRequest.addProperty("u", encryptedRequestString);

            byte[] outputBytes = keyCloakRequest.toString().getBytes(StandardCharsets.UTF_8);

            URL url = new URL("https://ms.service.example:1443/gvs");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            conn.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            byte[] userPass = "LICENSES_API_USER:LICENSES_API_PASSWORD".getBytes();
            String basicAuth = "Basic " + new String(Base64.encodeBase64(userPass));
            conn.setRequestProperty("Authorization", basicAuth);

            conn.getOutputStream().write(outputBytes);

            String responseMessage = conn.getResponseMessage();
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader bufferedReader =
                        new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer sb = new StringBuffer();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                bufferedReader.close();
                String response = NetworkCommunicationUtils.decryptOtaRequest(sb.toString());
                SmartLog.d(TAG, "TEST_IS_GOLD Is Gold status = " + response);

                // vip_status is a string holding JSON and is parsed again to reach the "vip"
                // array.
                String vipStatusString = new JsonParser().parse(response).getAsJsonArray()
                        .get(0).getAsJsonObject().get("vip_status").getAsString();
                JsonArray vipArray = gson.fromJson(vipStatusString, JsonObject.class).get("vip").getAsJsonArray();

                for (int j = 0; j < vipArray.size(); j++) {
                    JsonObject vipObj = vipArray.get(j).getAsJsonObject();

                    String kind = vipObj.getAsJsonPrimitive("kind").getAsString();
                    String active = vipObj.getAsJsonPrimitive("active").getAsString();
                    long date = vipObj.getAsJsonPrimitive("date").getAsLong();

                    SmartLog.d(TAG, "TEST_IS_GOLD kind = " + kind + " ; active = " + active + " ; date = " + date);

                    // Only the first GOLD entry is used.
                    if (kind.equalsIgnoreCase("GOLD")) {
                        boolean goldIsActive = Boolean.parseBoolean(active);
                        goldActive = goldIsActive;
                        isGold = goldIsActive;
                        if (goldIsActive) {
                            // next yearly anniversary of the gold activation date
                            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                            // The date round-trips through a day-month-year string, dropping the
                            // time of day. It is then moved into the current year and pushed one
                            // more year if that day is already behind now; an anniversary falling
                            // today counts as passed, since midnight is earlier than the current
                            // time.
                            String goldDate = format.format(Long.valueOf(date));
                            Calendar calendar = Calendar.getInstance();
                            Date now = new Date();
                            calendar.setTime(now);
                            int currentYear = calendar.get(Calendar.YEAR);
                            calendar.setTime(format.parse(goldDate));
                            // Adds the year difference, so a date three years back gets three
                            // years added.
                            calendar.add(Calendar.YEAR, currentYear - calendar.get(Calendar.YEAR));
                            if (calendar.getTime().compareTo(now) < 0)
                                calendar.add(Calendar.YEAR, 1);
                            format.format(calendar.getTime());
                        }
                        break;
                    }
                }

                // goldActive keeps its previous value when the answer has no GOLD entry.
                SmartLog.d(TAG, "TEST_IS_GOLD Is Gold status: " + goldActive);

                Intent goldIsActiveStatusIntent = new Intent("IS_GOLD_IS_ACTIVE_STATUS");
                goldIsActiveStatusIntent.putExtra("IS_GOLD_IS_ACTIVE", goldActive);
                LocalBroadcastManager
                        .getInstance(getActivity().getApplicationContext())
                        .sendBroadcast(goldIsActiveStatusIntent);

                // Saved alongside the broadcast, like the backup flag.
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                preferencesEditor.putBoolean(getString(R.string.is_gold_enabled_shared_pref), goldActive);
                preferencesEditor.commit();
            }
            else {
                // A non-200 answer broadcasts false, but goldActive and isGold keep their previous
                // values.
                final int responseCodeFinal = responseCode;
                final String responseMessageFinal = responseMessage;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SmartLog.e(TAG,
                                "TEST_IS_GOLD is gold status responseCode = " + responseCodeFinal
                                        + " " + responseMessageFinal);

                        Intent goldIsActiveStatusIntent = new Intent("IS_GOLD_IS_ACTIVE_STATUS");
                        goldIsActiveStatusIntent.putExtra("IS_GOLD_IS_ACTIVE", false);
                        LocalBroadcastManager
                                .getInstance(getActivity().getApplicationContext())
                                .sendBroadcast(goldIsActiveStatusIntent);
                    }
                });
            }

        } catch (SocketTimeoutException ste) {
            // Unlike the backup step, failures here send no broadcast.
            ste.printStackTrace();
            SmartLog.e(TAG, "TEST_IS_GOLD ERROR Socket timeout: " + ste.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e(TAG, "TEST_IS_GOLD ERROR retrieving the user is gold status: " + e.getMessage());
        }

        // Posted in every case, so the licenses step always follows.
        mainHandler.post(() -> continueAfterGoldStatus());
    }

    /**
     * Fetches which licenses the user owns and misses, keeps those of kind "wine" and "all",
     * stores both id lists in preferences and starts the catalogue load. A non-200 answer closes
     * the wait dialog and shows the code and message; an exception only closes the dialog. The
     * catalogue is loaded only on success.
     */
    private void fetchUserLicenses() {
        // The username is read from the database again instead of from the user field.
        String username = dbDataSource.getSignedInUser().getmUsername();

        String orderRequest = ConstantsAndUtils.createLicensesJsonRequest(username);
        String encryptedOrderRequest;

        try {
            encryptedOrderRequest = NetworkCommunicationUtils.encryptOtaRequest(orderRequest);

            JsonObject keyCloakRequest = new JsonObject();
            // The encrypted request goes in field "l".
            keyCloakRequest.addProperty("l", encryptedOrderRequest);

            byte[] outputBytes = keyCloakRequest.toString().getBytes(StandardCharsets.UTF_8);

            URL url = new URL("https://ms.service.example:1443/lb");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            conn.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            byte[] userPass = "LICENSES_API_USER:LICENSES_API_PASSWORD".getBytes();
            String basicAuth = "Basic " + new String(Base64.encodeBase64(userPass));
            conn.setRequestProperty("Authorization", basicAuth);

            conn.getOutputStream().write(outputBytes);

            String responseMessage = conn.getResponseMessage();
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader bufferedReader =
                        new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer sb = new StringBuffer();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                bufferedReader.close();

                // The decrypted body is a JSON object with "availableLicenses" and
                // "missingLicenses" arrays.
                final String response = NetworkCommunicationUtils.decryptOtaRequest(sb.toString());

                SmartLog.d(TAG, "TEST_LICENSES User licenses = " + response);

                JsonParser jsonParser = new JsonParser();
                JsonObject responseObject = jsonParser.parse(response).getAsJsonObject();

                JsonArray availableLicensesArray = responseObject.get("availableLicenses").getAsJsonArray();
                JsonArray missingLicensesArray = responseObject.get("missingLicenses").getAsJsonArray();

                String availableLicensesString = "";
                String missingLicensesString = "";

                HashMap<String, String> availableLicensesHM = new HashMap<>();
                HashMap<String, String> missingLicensesHM = new HashMap<>();

                for(int i = 0; i < availableLicensesArray.size(); i++){
                    JsonObject licenseObj = availableLicensesArray.get(i).getAsJsonObject();
                    String licenseId = licenseObj.getAsJsonPrimitive("license_id").getAsString();
                    String licenseName = licenseObj.getAsJsonPrimitive("license_name").getAsString();
                    String licenseKind = licenseObj.getAsJsonPrimitive("license_kind").getAsString();
                    // Same kind filter and comma-joined id list as the demo path.
                    if ("all".equalsIgnoreCase(licenseKind) || "wine".equalsIgnoreCase(licenseKind)) {
                        availableLicensesString = availableLicensesString + licenseId + ",";
                        availableLicensesHM.put(licenseId, licenseName);
                    }
                }

                for(int i = 0; i < missingLicensesArray.size(); i++){
                    JsonObject licenseObj = missingLicensesArray.get(i).getAsJsonObject();
                    String licenseId = licenseObj.getAsJsonPrimitive("license_id").getAsString();
                    String licenseName = licenseObj.getAsJsonPrimitive("license_name").getAsString();
                    String licenseKind = licenseObj.getAsJsonPrimitive("license_kind").getAsString();
                    if ("all".equalsIgnoreCase(licenseKind) || "wine".equalsIgnoreCase(licenseKind)) {
                        missingLicensesString = missingLicensesString + licenseId + ",";
                        missingLicensesHM.put(licenseId, licenseName);
                    }
                }

                if (!"".equals(availableLicensesString))
                    availableLicensesString =
                            availableLicensesString.substring(0, availableLicensesString.length() - 1);
                if (!"".equals(missingLicensesString))
                    missingLicensesString =
                            missingLicensesString.substring(0, missingLicensesString.length() - 1);

                SmartLog.d(TAG,
                        "TEST_LICENSES User has licenses " + availableLicensesString);
                SmartLog.d(TAG,
                        "TEST_LICENSES User misses licenses " + missingLicensesString);

                // Stored with the current time as last_check, in the same format as the demo path.
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                preferencesEditor.putString(getString(R.string.available_user_licenses_shared_pref),
                        "{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + availableLicensesString + "\"}");
                preferencesEditor.putString(getString(R.string.missing_user_licenses_shared_pref),
                        "{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + missingLicensesString + "\"}");
                preferencesEditor.commit();

                // Continues the chain on a new worker thread; return skips the error handling
                // below.
                startCatalogueLoad(availableLicensesHM, missingLicensesHM);
                return;
            }

            final int responseCodeFinal = responseCode;
            final String responseMessageFinal = responseMessage;
            // A new Handler on the main looper works the same as mainHandler here.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SmartLog.e(TAG,
                            "TEST_LICENSES user licenses responseCode = " + responseCodeFinal);

                    if (pleaseWaitDialog.isShowing()) {
                        try {
                            pleaseWaitDialog.dismiss();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The alert shows the raw code and message, for example "Error 500: " followed
                    // by the server's text.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getResources().getString(R.string.error))
                            .setMessage("Error " + responseCodeFinal + ": " + responseMessageFinal)
                            .setPositiveButton(getResources().getString(R.string.dialog_close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface,
                                                            int whichButton) {
                                            dialogInterface.dismiss();
                                        }
                                    })
                            .show();
                }
            });

        } catch (SocketTimeoutException ste) {
            // A timeout only closes the wait dialog; no message is shown.
            ste.printStackTrace();
            SmartLog.e(TAG,
                    "TEST_LICENSES ERROR Socket timeout: " + ste.getMessage());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (pleaseWaitDialog.isShowing()) {
                        try {
                            pleaseWaitDialog.dismiss();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e(TAG,
                    "TEST_LICENSES ERROR retrieving the user licenses: " + e.getMessage());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (pleaseWaitDialog.isShowing()) {
                        try {
                            pleaseWaitDialog.dismiss();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Reloads the page on the main thread. headersAdded is reset first, so fetchCatalogue adds
     * headers again to the emptied tables. Online, all five tables are hidden, emptied and the
     * chain restarts from the backup status; offline, the tables and the order button are hidden
     * and the warning is shown.
     */
    final void refreshOrders() {
        headersAdded = false;

        if (NetworkCommunicationUtils.isOnline) {
            licensesTable.setVisibility(View.GONE);
            kitsTable.setVisibility(View.GONE);
            accessoriesTable.setVisibility(View.GONE);
            consumablesTable.setVisibility(View.GONE);
            servicesTable.setVisibility(View.GONE);

            // removeAllViews also drops the headers, which is why headersAdded was reset above.
            licensesTable.removeAllViews();
            kitsTable.removeAllViews();
            accessoriesTable.removeAllViews();
            consumablesTable.removeAllViews();
            servicesTable.removeAllViews();

            startBackupStatusFetch();
        }
        else {
            licensesTable.setVisibility(View.GONE);
            kitsTable.setVisibility(View.GONE);
            accessoriesTable.setVisibility(View.GONE);
            consumablesTable.setVisibility(View.GONE);
            servicesTable.setVisibility(View.GONE);

            // Only the warning is shown here; the offline container is left as it was.
            offlineWarning.setVisibility(View.VISIBLE);
            orderButton.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on a worker thread: queues the section headers if needed, then loads the catalogue from
     * the server, or from a bundled JSON asset in demo mode, and parses it. populateSections is
     * posted at the end whatever happened.
     */
    private void fetchCatalogue(final HashMap<String, String> missingLicensesMap,
                                final HashMap<String, String> availableLicensesMap) {
        try {
            if (!headersAdded)
                addSectionHeaders();

            if (!ConstantsAndUtils.IS_DEMO) {
                String username = dbDataSource.getSignedInUser().getmUsername();

                String encryptedOrderRequest =
                        NetworkCommunicationUtils.encryptOtaRequest(ConstantsAndUtils.createCatalogueJsonRequest(username));

                JsonObject keyCloakRequest = new JsonObject();
                // Encrypted as field "c"; this endpoint uses credentials different from the status
                // and license calls.
                keyCloakRequest.addProperty("c", encryptedOrderRequest);

                byte[] outputBytes = keyCloakRequest.toString().getBytes(StandardCharsets.UTF_8);

                URL url = new URL("https://ms.service.example:1442/c4");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
                conn.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");

                byte[] userPass = "ORDERS_API_USER:ORDERS_API_PASSWORD".getBytes();
                String basicAuth = "Basic " + new String(Base64.encodeBase64(userPass));
                conn.setRequestProperty("Authorization", basicAuth);

                conn.getOutputStream().write(outputBytes);

                // The message is requested but not used; the code decides the outcome.
                conn.getResponseMessage();
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader bufferedReader =
                            new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                    }
                    bufferedReader.close();

                    // parseMetadata queues the accessories, consumables and services rows before
                    // populateSections is posted below, so those sections fill first.
                    parseMetadata(NetworkCommunicationUtils.decryptOtaRequest(sb.toString()));
                }
                else {
                    SmartLog
                        .e(TAG,
                            "TEST_CATALOGUE catalogue responseCode = " +
                            responseCode);

                    // On an error code only the wait dialog is closed, and the tables keep their
                    // headers with whatever populateSections can add from the existing item lists.
                    mainHandler.post(new Runnable() {
                        public void run() {
                            if (pleaseWaitDialog.isShowing()) {
                                try {
                                    pleaseWaitDialog.dismiss();
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
            else {
                // Retrieves the metadata from local stored file
                parseMetadata(ConstantsAndUtils.readJSONFileFromAssets(getActivity(), "metadata_products_v4.json"));
            }
        } catch (Exception e) {
            e.printStackTrace();

            mainHandler.post(new Runnable() {
                public void run() {
                    if (pleaseWaitDialog.isShowing()) {
                        try {
                            pleaseWaitDialog.dismiss();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        // Posted even after a failure; with empty item lists every license and kit lookup below
        // misses and only logs.
        mainHandler.post(() -> populateSections(missingLicensesMap, availableLicensesMap));
    }

    /**
     * Fills the licenses and kits tables on the main thread. Each missing license found in the
     * catalogue becomes a check-box row, and when none is missing the all-licenses-owned row is
     * shown instead. Kits are split into enabled ones, whose license is owned, and greyed ones,
     * whose license is missing, each listed in kit priority order first. Both sections then mark
     * themselves loaded and check whether every section is done.
     */
    private void populateSections(final HashMap<String, String> missingLicensesMap,
                                  final HashMap<String, String> availableLicensesMap) {
        // LICENSES: the missing ones can be ordered
        int size = missingLicensesMap.size();
        if (size > 0) {
            noLicenses = false;
            int cnt = 0;

            Iterator it = missingLicensesMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();

                // Linear search of the catalogue licenses by id; a missing license not in the
                // catalogue gets no row.
                ItemDescriptor licenseDescriptor = null;
                for (int i = 0; i < licenseItems.size(); i++) {
                    ItemDescriptor entry = (ItemDescriptor)licenseItems.get(i);
                    if (entry.productId.equals(pair.getKey())) {
                        licenseDescriptor = entry;
                        break;
                    }
                }

                // The last map entry gets rounded bottom corners. cnt counts every entry, found or
                // not, so when the last key has no catalogue entry no row is rounded.
                if (cnt + 1 != size)
                {
                    if (licenseDescriptor != null)
                        addLicenseRow(licenseDescriptor.productName,
                                "-1",
                                licenseDescriptor.productId,
                                licenseDescriptor.price,
                                licenseDescriptor.currency,
                                false,
                                licenseDescriptor.vatRate,
                                licenseDescriptor.distributorId);
                    else
                        SmartLog
                                .e(TAG, "ERROR: no info found for license " + (String)pair.getKey());
                }
                else
                {
                    if (licenseDescriptor != null)
                        addLicenseRow(licenseDescriptor.productName,
                                "-1",
                                licenseDescriptor.productId,
                                licenseDescriptor.price,
                                licenseDescriptor.currency,
                                true,
                                licenseDescriptor.vatRate,
                                licenseDescriptor.distributorId);
                    else
                        SmartLog
                                .e(TAG, "ERROR: no info found for license " + (String)pair.getKey());
                }

                cnt++;
            }
        }
        else {
            noLicenses = true;

            // Every license is owned: a single row says so.
            addAllLicensesOwnedRow();
        }

        // The wait dialog closes here even if other sections are still loading.
        if (pleaseWaitDialog.isShowing()) {
            try {
                pleaseWaitDialog.dismiss();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Marked before kits are built, so the check at the end of this method sees it set.
        licensesLoaded = true;

        // licensesLoaded was just set, so only the other four are checked here.
        if (kitsLoaded && accessoriesLoaded && consumablesLoaded && servicesLoaded) {
            mainHandler.post(new Runnable() {
                public void run() {
                    updateSectionEdges();
                    if (pleaseWaitDialog.isShowing()) {
                        try {
                            pleaseWaitDialog.dismiss();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        // KITS: enabled when the license is owned, greyed out otherwise
        final LinkedHashMap<String, String> enabledKitsHM = new LinkedHashMap<>();
        final LinkedHashMap<String, String> greyedKitsHM = new LinkedHashMap<>();

        // First pass adds kits whose id is an owned license, in kit priority order; LinkedHashMap
        // keeps that insertion order.
        for (int i = 0; i < kitItems.size(); i++)
        {
            ItemDescriptor entry = (ItemDescriptor)kitItems.get(i);
            String entryProductId = entry.productId;
            String entryProductName = entry.productName;
            if (availableLicensesMap.containsKey(entryProductId))
                enabledKitsHM.put(entryProductId, entryProductName);
        }

        // Owned licenses without such a kit are then appended under the license name; they find no
        // kit below and only log.
        if (availableLicensesMap.size() > 0) {
            Iterator it = availableLicensesMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                String pairKey = pair.getKey().toString();

                if (!enabledKitsHM.containsKey(pairKey))
                    enabledKitsHM.put(pairKey, pair.getValue().toString());
            }
        }

        // Greyed kits are built the same way from the missing licenses.
        for (int i = 0; i < kitItems.size(); i++)
        {
            ItemDescriptor entry = (ItemDescriptor)kitItems.get(i);
            String entryProductId = entry.productId;
            String entryProductName = entry.productName;
            if (missingLicensesMap.containsKey(entryProductId))
                greyedKitsHM.put(entryProductId, entryProductName);
        }

        if (missingLicensesMap.size() > 0) {
            Iterator it = missingLicensesMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                String pairKey = pair.getKey().toString();

                if (!greyedKitsHM.containsKey(pairKey))
                    greyedKitsHM.put(pairKey, pair.getValue().toString());
            }
        }

        // Each id is looked up again in kitItems to get its full descriptor.
        if (enabledKitsHM.size() > 0) {
            Iterator it = enabledKitsHM.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                String pairKey = pair.getKey().toString();
                ItemDescriptor kitDescriptor = null;
                for (int i = 0; i < kitItems.size(); i++)
                {
                    ItemDescriptor kit = (ItemDescriptor)kitItems.get(i);
                    if (kit.productId.equals(pairKey)) {
                        kitDescriptor = kit;
                        break;
                    }
                }

                // Enabled kits are added with plus and minus active and their shelf life as
                // description.
                if (kitDescriptor != null)
                    addProductRow(kitDescriptor.productName,
                            kitDescriptor.price,
                            kitDescriptor.currency,
                            kitDescriptor.productId,
                            kitsTable,
                            true,
                            kitDescriptor.vatRate,
                            kitDescriptor.distributorId,
                            kitDescriptor.shelfLife,
                            kitDescriptor.displayAs,
                            kitDescriptor.inGoldPackage);
                else
                    SmartLog
                            .e(TAG, "ERROR: no kit found for license " + pairKey);
            }
        }

        if (greyedKitsHM.size() > 0) {
            Iterator it = greyedKitsHM.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                String pairKey = pair.getKey().toString();
                ItemDescriptor kitDescriptor = null;
                for (int i = 0; i < kitItems.size(); i++)
                {
                    ItemDescriptor kit = (ItemDescriptor)kitItems.get(i);
                    if (kit.productId.equals(pairKey)) {
                        kitDescriptor = kit;
                        break;
                    }
                }

                // Greyed kits pass false, giving a greyed row whose plus works only after the
                // license has been checked.
                if (kitDescriptor != null)
                    addProductRow(kitDescriptor.productName,
                            kitDescriptor.price,
                            kitDescriptor.currency,
                            kitDescriptor.productId,
                            kitsTable,
                            false,
                            kitDescriptor.vatRate,
                            kitDescriptor.distributorId,
                            kitDescriptor.shelfLife,
                            kitDescriptor.displayAs,
                            kitDescriptor.inGoldPackage);
                else
                    SmartLog
                            .e(TAG, "ERROR: no info found for license " + pairKey);
            }
        }

        // Kits are the last section this method fills.
        kitsLoaded = true;

        // In the usual order of posted tasks, headers, then accessories, consumables and services,
        // then this method, this is the check that passes, so the edge pass runs after the kit
        // rows exist.
        if (licensesLoaded && accessoriesLoaded && consumablesLoaded && servicesLoaded) {
            mainHandler.post(new Runnable() {
                public void run() {
                    updateSectionEdges();
                    if (pleaseWaitDialog.isShowing()) {
                        try {
                            pleaseWaitDialog.dismiss();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }
}
