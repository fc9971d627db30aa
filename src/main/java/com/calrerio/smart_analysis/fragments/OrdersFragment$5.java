package com.calrerio.smart_analysis.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.codec.binary.Base64;

/**
 * Touch listener for the order send button. It tints the button while pressed, validates the form,
 * builds the order JSON and posts it from a background thread.
 */
class OrdersFragment$5
implements View.OnTouchListener {
    final OrdersFragment this$0;
    final Dialog val$orderDialog;

    OrdersFragment$5(OrdersFragment ordersFragment, Dialog dialog) {
        this.this$0 = ordersFragment;
        this.val$orderDialog = dialog;
    }

    /**
     * Replaces the fragment's progress dialog with a new one. It is not cancelable, so the user
     * cannot dismiss it while the order is being sent.
     */
    private void showProgress() {
        this.this$0.progressDialog = new ProgressDialog(this.this$0.getActivity(), R.style.Theme_CustomProgressDialog);
        this.this$0.progressDialog.setMessage(this.this$0.getString(R.string.please_wait));
        this.this$0.progressDialog.setIndeterminate(true);
        this.this$0.progressDialog.setCancelable(false);
        try {
            if (this.this$0.progressDialog.isShowing()) return;
            this.this$0.progressDialog.show();
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Failures while dismissing, for example when the window is gone, are only printed.
     */
    private void hideProgress() {
        try {
            if (!this.this$0.progressDialog.isShowing()) return;
            this.this$0.progressDialog.dismiss();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Sends the order content to the orders server and notifies the result on the main thread.
     */
    private void sendOrder(String orderContent, Dialog dialog) {
        // Runs on the executor thread, so every UI change goes through a posted Runnable. The
        // timestamp is milliseconds since the epoch as a decimal string.
        String timestamp = "" + System.currentTimeMillis();
        String language = Locale.getDefault().getLanguage();
        // The product serial defaults to "" when none is stored.
        String request = ConstantsAndUtils.createOrderJsonRequest(timestamp, this.this$0.userInfo, this.this$0.sharedPreferences.getString(this.this$0.getActivity().getString(R.string.product_sn_shared_pref), ""), language, orderContent);
        try {
            String encryptedRequest = NetworkCommunicationUtils.encryptOtaRequest(request);
            // The encrypted request travels as the single property "r" of a JSON object, sent as
            // UTF-8 bytes.
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("r", encryptedRequest);
            byte[] body = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection connection = (HttpURLConnection)new URL("https://orders.example:1442/o").openConnection();
            connection.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            connection.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] credentials = Base64.encodeBase64("<USERNAME>:<PASSWORD>".getBytes());
            connection.setRequestProperty("Authorization", "Basic " + new String(credentials));
            connection.getOutputStream().write(body);
            // Either call sends the request and waits for the reply. The message is read first so
            // it can be reported together with the code.
            String responseMessage = connection.getResponseMessage();
            int responseCode = connection.getResponseCode();
            // Only exactly 200 counts as success. Any other code, 201 included, takes the error
            // path.
            if (responseCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuffer response = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                SmartLog.d("OrdersFragment", "response = " + response.toString());
                // The pending order and the shared counters are reset only after a 200, so a
                // failed send keeps the entries for another try.
                this.this$0.orderEntries.clear();
                ConstantsAndUtils.kitsInOrder = 0;
                ConstantsAndUtils.orderContentString = "";
                this.this$0.handler.post(new OrdersFragment$5$1(this, dialog));
            } else {
                new Handler(Looper.getMainLooper()).post(new OrdersFragment$5$2(this, responseCode, responseMessage));
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
            SmartLog.e("OrdersFragment", "ERROR - " + exception.getMessage());
            // Encryption and network exceptions end here and are reported on the main thread.
            new Handler(Looper.getMainLooper()).post(new OrdersFragment$5$3(this, exception));
        }
        // Posted on every path, including after an exception, so the progress dialog is always
        // hidden at the end.
        this.this$0.handler.post(new Runnable(){

            @Override
            public void run() {
                OrdersFragment$5.this.hideProgress();
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Action 0 is ACTION_DOWN, 1 is ACTION_UP and 3 is ACTION_CANCEL. The tint is added on
        // press and removed on release or cancel.
        int action = motionEvent.getAction();
        if (action != 0) {
            if (action == 1 || action == 3) {
                View button = (Button)view;
                button.getBackground().clearColorFilter();
                button.invalidate();
            }
        } else {
            ((Button)view).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
            view.invalidate();
        }
        // Every touch is consumed. The order logic runs only when the gesture detector reports an
        // event for this one.
        if (!this.this$0.gestureDetector.onTouchEvent(motionEvent)) return true;
        if (!NetworkCommunicationUtils.isOnline) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.this$0.getActivity());
            builder.setTitle(R.string.error).setMessage(R.string.device_not_online).setPositiveButton(R.string.dialog_ok, new OrdersFragment$5$4(this));
            builder.create().show();
            return true;
        }
        if (!ConstantsAndUtils.isEmailValid(this.this$0.altEmailEditText.getText().toString())) {
            // Toast duration 1 is LENGTH_LONG.
            Toast.makeText(this.this$0.getActivity().getApplicationContext(), this.this$0.getString(R.string.error_invalid_email), 1).show();
            return true;
        }
        // At least one of farm name and contact person is required. The other may stay empty and
        // is sent as "-".
        if ("".equals(this.this$0.farmNameEditText.getText().toString()) && "".equals(this.this$0.contactPersonEditText.getText().toString())) {
            Toast.makeText(this.this$0.getActivity().getApplicationContext(), this.this$0.getString(R.string.fulfill_mandatory_fields), 1).show();
            return true;
        }
        // Both names are saved before the empty-order check, so they persist even when nothing is
        // sent.
        SharedPreferences.Editor editor = this.this$0.sharedPreferences.edit();
        editor.putString(this.this$0.getString(R.string.order_farm_shared_pref), this.this$0.farmNameEditText.getText().toString());
        editor.putString(this.this$0.getString(R.string.contact_person_shared_pref), this.this$0.contactPersonEditText.getText().toString());
        editor.commit();
        // With no entries, nothing is sent and no progress dialog appears.
        if (this.this$0.orderEntries.size() <= 0) return true;
        String orderJson = "{\"content\":[";
        String currency = "";
        double totalNoVat = 0.0;
        double totalVat = 0.0;
        for (Map.Entry entry : (Set<Map.Entry>)this.this$0.orderEntries.entrySet()) {
            String productId = ((OrdersFragment.OrderEntry)entry.getValue()).productId;
            String id = ((OrdersFragment.OrderEntry)entry.getValue()).id;
            String name = ((OrdersFragment.OrderEntry)entry.getValue()).name;
            int quantity = ((OrdersFragment.OrderEntry)entry.getValue()).quantity;
            boolean isLicense = ((OrdersFragment.OrderEntry)entry.getValue()).isLicense;
            String priceString = ((OrdersFragment.OrderEntry)entry.getValue()).price;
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
            currency = ((OrdersFragment.OrderEntry)entry.getValue()).currency;
            String vatPercent = ((OrdersFragment.OrderEntry)entry.getValue()).vatPercent;
            // unit price including VAT, 0 when not available
            double unitPriceVat = 0.0;
            // VAT applies only when there is a VAT percentage and a valid price. For example,
            // price 10 at "22" gives 22 / 100 * 10 + 10 = 12.2. An unparsable percentage leaves 0,
            // which is treated the same as no VAT.
            if (!"".equals(vatPercent) && Double.compare(-1.0, price) != 0) {
                try {
                    unitPriceVat = Double.parseDouble(vatPercent) / 100.0 * price + price;
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            if (Double.compare(-1.0, price) != 0) {
                // A quantity of -1 counts the entry once, at its unit price. Such entries are
                // written with "quantity":1 below.
                if (quantity != -1) {
                    totalNoVat += quantity * price;
                    totalVat += quantity * unitPriceVat;
                } else {
                    totalNoVat += price;
                    totalVat += unitPriceVat;
                }
            }
            if (quantity != -1) {
                // Each entry takes one of three shapes: all price fields filled, VAT fields empty,
                // or every price field empty. unitPriceVat is non-zero only when the price is
                // valid.
                if (unitPriceVat != 0.0) {
                    double unitPriceNoVatRounded = ConstantsAndUtils.roundDoubleNumberToTwoDecimals(price);
                    // Totals are rounded from the unrounded product, not multiplied from the
                    // rounded unit price.
                    double totalPriceNoVatRounded = ConstantsAndUtils.roundDoubleNumberToTwoDecimals(price * quantity);
                    double totalPriceVatRounded = ConstantsAndUtils.roundDoubleNumberToTwoDecimals(quantity * unitPriceVat);
                    double unitPriceVatRounded = ConstantsAndUtils.roundDoubleNumberToTwoDecimals(unitPriceVat);
                    // quantity is a bare JSON number, while prices and is_license are quoted
                    // strings. Every entry ends with a comma, which is removed after the loop.
                    orderJson = orderJson + "{\"product_id\":\"" + productId + "\",\"name\":\"" + name + "\",\"id\":\"" + id + "\",\"quantity\":" + quantity + ",\"currency\":\"" + currency + "\",\"total_price_no_vat\":\"" + totalPriceNoVatRounded + "\",\"total_price_vat\":\"" + totalPriceVatRounded + "\",\"unit_price_no_vat\":\"" + unitPriceNoVatRounded + "\",\"unit_price_vat\":\"" + unitPriceVatRounded + "\",\"is_license\":\"" + isLicense + "\"},";
                    continue;
                }
                if (Double.compare(-1.0, price) != 0) {
                    double unitPriceNoVatRounded = ConstantsAndUtils.roundDoubleNumberToTwoDecimals(price);
                    orderJson = orderJson + "{\"product_id\":\"" + productId + "\",\"name\":\"" + name + "\",\"id\":\"" + id + "\",\"quantity\":" + quantity + ",\"currency\":\"" + currency + "\",\"total_price_no_vat\":\"" + ConstantsAndUtils.roundDoubleNumberToTwoDecimals(quantity * price) + "\",\"total_price_vat\":\"\",\"unit_price_no_vat\":\"" + unitPriceNoVatRounded + "\",\"unit_price_vat\":\"\",\"is_license\":\"" + isLicense + "\"},";
                    continue;
                }
                orderJson = orderJson + "{\"product_id\":\"" + productId + "\",\"name\":\"" + name + "\",\"id\":\"" + id + "\",\"quantity\":" + quantity + ",\"currency\":\"" + currency + "\",\"total_price_no_vat\":\"\",\"total_price_vat\":\"\",\"unit_price_no_vat\":\"\",\"unit_price_vat\":\"\",\"is_license\":\"" + isLicense + "\"},";
                continue;
            }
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
        // Every entry ends with "},", so the last comma is always the trailing one.
        // StringBuilder.replace clamps the end to the length, so this cuts from that comma to the
        // end.
        int lastCommaIndex = builder.lastIndexOf(",");
        if (lastCommaIndex != -1) {
            builder.replace(lastCommaIndex, orderJson.length() + lastCommaIndex, "");
            orderJson = builder.toString();
        }
        orderJson = orderJson + "],";
        // Line breaks become <br/> and double quotes are backslash-escaped, so the text stays a
        // single JSON string value. An empty field is sent as "-".
        if (!"".equals(this.this$0.farmNameEditText.getText().toString())) {
            orderJson = orderJson + "\"farm_name\":\"" + this.this$0.farmNameEditText.getText().toString().replaceAll("(\\r|\\n|\\r\\n)+", "<br/>").replace("\"", "\\\"") + "\",";
        } else {
            orderJson = orderJson + "\"farm_name\":\"-\",";
        }
        if (!"".equals(this.this$0.contactPersonEditText.getText().toString())) {
            orderJson = orderJson + "\"referent_name\":\"" + this.this$0.contactPersonEditText.getText().toString().replaceAll("(\\r|\\n|\\r\\n)+", "<br/>").replace("\"", "\\\"") + "\",";
        } else {
            orderJson = orderJson + "\"referent_name\":\"-\",";
        }
        if (!"".equals(this.this$0.shippingNotesEditText.getText().toString())) {
            orderJson = orderJson + "\"shipping_notes\":\"" + this.this$0.shippingNotesEditText.getText().toString().replaceAll("(\\r|\\n|\\r\\n)+", "<br/>").replace("\"", "\\\"") + "\",";
        } else {
            orderJson = orderJson + "\"shipping_notes\":\"-\",";
        }
        // Line breaks are removed from the alternative email. When it is empty, the account email
        // is sent instead.
        if (!"".equals(this.this$0.altEmailEditText.getText().toString())) {
            orderJson = orderJson + "\"alt_email\":\"" + this.this$0.altEmailEditText.getText().toString().replaceAll("(\\r|\\n|\\r\\n)+", "") + "\",";
        } else {
            orderJson = orderJson + "\"alt_email\":\"" + this.this$0.userInfo.getmEmail() + "\",";
        }
        // currency holds the last entry's value, because each pass overwrites it. The result looks
        // like "EUR 10.0 (EUR 12.2 " plus the VAT-included label and ")". A zero total sends an
        // empty string.
        if (Double.compare(0.0, totalNoVat) != 0) {
            orderJson = orderJson + "\"total_cost\":\"" + currency + " " + ConstantsAndUtils.roundDoubleNumberToTwoDecimals(totalNoVat) + " (" + currency + " " + ConstantsAndUtils.roundDoubleNumberToTwoDecimals(totalVat) + " " + this.this$0.getString(R.string.vat_included) + ")\"}";
        } else {
            orderJson = orderJson + "\"total_cost\":\"\"}";
        }
        SharedPreferences.Editor altEmailEditor = this.this$0.sharedPreferences.edit();
        // Stored with the same line-break stripping as the value that is sent.
        altEmailEditor.putString(this.this$0.getString(R.string.alt_email_for_order_confirm_shared_pref), this.this$0.altEmailEditText.getText().toString().replaceAll("(\\r|\\n|\\r\\n)+", ""));
        altEmailEditor.commit();
        // The network request must run off the main thread. A new single-thread executor is made
        // per send, and shutdown after submitting lets its thread end once the task finishes.
        ExecutorService service = Executors.newSingleThreadExecutor();
        // Posted so the dialog shows on the main thread. sendOrder hides it through the same
        // handler when done.
        this.this$0.handler.post(new Runnable(){

            @Override
            public void run() {
                OrdersFragment$5.this.showProgress();
            }
        });
        // Final copy so the Runnable can capture it.
        final String orderContent = orderJson;
        service.execute(new Runnable(){

            @Override
            public void run() {
                OrdersFragment$5.this.sendOrder(orderContent, OrdersFragment$5.this.val$orderDialog);
            }
        });
        service.shutdown();
        return true;
    }

}
