/*
 * Drives the store screen for a signed-in user, building an order through the product rows and
 * checking the request the backend records. Order state lives in static fields of
 * ConstantsAndUtils, so each test starts by emptying them. openStore signs in, grants licences on
 * the backend and opens the screen. The plus and count helpers then reach controls of a product
 * row by child position. confirmationDialog walks from the order button through the recap to the
 * contact dialog. After sending, entry picks one product out of the recorded request's content
 * array. Other tests cover refusals: a missing field, a bad e-mail, no connection, a kit without
 * its licence, and demo mode.
 */
package com.calrerio.smart_analysis.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.FormScreenTest;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.OrdersActivity;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;

/**
 * The store (job 21): the catalogue from the orders service, the order built on the screen and
 * sent with the contact data of the confirmation dialog. The catalogue is the stand-in's
 * (src/main/assets/metadata_products_v4.json): kits at 45 (ethanol) and 40 (total SO2), licences
 * at 150, a pipette at 60, all at 22 % VAT.
 */
public class OrdersTest extends FormScreenTest {

    /**
     * Root view of the open store. openStore sets it, and so does the demo test; every helper
     * searches within it.
     */
    private View store;

    @Before
    public void emptyOrder() {
        // An order left by an earlier screen lives in these statics
        ConstantsAndUtils.orderContentString = "";
        // Counts kits only: with a licence and two kits in the order, the button reads "(2)".
        ConstantsAndUtils.kitsInOrder = 0;
        ConstantsAndUtils.tempOrderFarm = "";
        ConstantsAndUtils.tempOrderReferent = "";
        ConstantsAndUtils.tempOrderNotes = "";
        ConstantsAndUtils.tempOrderEmail = "";
    }

    @Test
    public void orderWithAKitAndALicenceReachesTheOrdersServiceWithVatTotals() throws Exception {
        // Holding the ETHANOL licence lets the ethanol kit be added without ticking its licence.
        openStore("ETHANOL");
        plus("Kit etanolo");
        plus("Kit etanolo");
        ((CheckBox) rowOf(store, "Total SO2 licence").getChildAt(0)).setChecked(true);
        Dialog confirm = confirmationDialog();
        ((EditText) confirm.findViewById(R.id.farmName)).setText("Cantina Rossi");
        ((EditText) confirm.findViewById(R.id.referentName)).setText("Anna Rossi");
        ((EditText) confirm.findViewById(R.id.notes)).setText("Gate 2, after 9");
        // Until the order is sent, the send happens in the background, so the test waits for the
        // thanks toast.
        tap(confirm.findViewById(R.id.okButton), 1, 1);
        await("the thanks for the order", () -> context.getString(R.string.thanks_for_ordering).equals(toast()));

        assertEquals(1, server.orders().size());
        JsonObject request = server.orders().get(0);
        assertEquals(USERNAME, request.get("username").getAsString());
        JsonObject order = request.getAsJsonObject("order");
        assertEquals("Cantina Rossi", order.get("farm_name").getAsString());
        assertEquals("Anna Rossi", order.get("referent_name").getAsString());
        assertEquals("Gate 2, after 9", order.get("shipping_notes").getAsString());
        // The alternative e-mail field was left empty, and the username is sent in its place.
        assertEquals(USERNAME, order.get("alt_email").getAsString());
        JsonObject kit = entry(order, "ETHANOL");
        assertEquals(2, kit.get("quantity").getAsInt());
        assertEquals("KIT-ETH-IT", kit.get("id").getAsString());
        // Two kits at 45 give 90.0 without VAT; 90 × 1.22 gives 109.8.
        assertEquals("90.0", kit.get("total_price_no_vat").getAsString());
        assertEquals("109.8", kit.get("total_price_vat").getAsString());
        JsonObject licence = entry(order, "TOTAL_SO2_LICENSE");
        assertEquals(1, licence.get("quantity").getAsInt());
        // The licence flag is sent as the string "true", not as a JSON boolean.
        assertEquals("true", licence.get("is_license").getAsString());
        // One licence at 150 with 22 % VAT: 150 × 1.22 = 183.0.
        assertEquals("183.0", licence.get("total_price_vat").getAsString());
        // Totals add up across entries: 90 + 150 = 240.0 without VAT and 109.8 + 183.0 = 292.8
        // with it.
        assertEquals("EUR 240.0 (EUR 292.8 " + context.getString(R.string.vat_included) + ")",
                order.get("total_cost").getAsString());
        // The sent order is emptied and the store reloaded from the service
        await("the store reloaded", () -> server.requests("/c4").size() == 2 && rowOf(store, "Kit etanolo") != null);
        assertEquals("(0)", ((TextView) store.findViewById(R.id.orderButton)).getText().toString());
        assertEquals("0", count("Kit etanolo"));
    }

    @Test
    public void mistakesInTheContactDialogAreRefusedWithTheirMessage() throws Exception {
        openStore("ETHANOL");
        plus("Kit etanolo");
        Dialog confirm = confirmationDialog();
        ((EditText) confirm.findViewById(R.id.farmName)).setText("Cantina Rossi");
        tap(confirm.findViewById(R.id.okButton), 1, 1);
        // The referent name is still empty, so the dialog refuses with the required-field message.
        assertEquals(context.getString(R.string.error_field_required), toast());

        ((EditText) confirm.findViewById(R.id.referentName)).setText("Anna Rossi");
        ((EditText) confirm.findViewById(R.id.altEmail)).setText("anna@");
        tap(confirm.findViewById(R.id.okButton), 1, 1);
        // A name is now given, but "anna@" is no valid e-mail, so that message replaces the
        // previous one.
        assertEquals(context.getString(R.string.error_invalid_email), toast());

        // A second of simulated time gives any background send the chance to happen, so an empty
        // "/o" list proves nothing was sent.
        driver.run(java.time.Duration.ofSeconds(1));
        assertTrue(confirm.isShowing());
        assertTrue(server.requests("/o").isEmpty());
    }

    @Test
    public void orderIsRefusedOffline() throws Exception {
        openStore("ETHANOL");
        plus("Kit etanolo");
        store.findViewById(R.id.orderButton).performClick();
        driver.settle();
        Dialog recap = dialog();
        // The connection drops only after the recap is open, so the check happens on confirmation.
        online(false);
        recap.findViewById(R.id.recapOrderOkButton).performClick();
        driver.settle();

        assertTrue(recap.isShowing());
        // The recap stays open under an alert with the offline message.
        assertTrue(screen().contains(context.getString(R.string.device_not_online)));
        assertTrue(dialog() instanceof AlertDialog);
        assertTrue(server.requests("/o").isEmpty());

        // The store's own monitor then turns the page to its offline state
        await("the offline page", () -> store.findViewById(R.id.offlineWarningTV).isShown());
        assertTrue(store.findViewById(R.id.offlineWarningTV).isShown());
        // On the offline page the order button is hidden along with the catalogue.
        assertFalse(store.findViewById(R.id.orderButton).isShown());
    }

    @Test
    public void kitWithoutItsLicenceCanBeOrderedOnlyTogetherWithTheLicence() throws Exception {
        // No licences are granted, so buying a kit requires ticking its licence first.
        openStore();
        plus("Kit etanolo");
        // The plus is refused with a toast and the count stays 0.
        assertEquals(context.getString(R.string.trying_to_buy_kit_no_license_available), toast());
        assertEquals("0", count("Kit etanolo"));

        CheckBox licence = (CheckBox) rowOf(store, "Ethanol licence").getChildAt(0);
        licence.setChecked(true);
        plus("Kit etanolo");
        plus("Kit etanolo");
        assertEquals("2", count("Kit etanolo"));
        assertEquals("(2)", ((TextView) store.findViewById(R.id.orderButton)).getText().toString());

        // Removing the licence asks to remove its kit too
        licence.setChecked(false);
        driver.settle();
        // Unticking raises a confirmation; button1 is its positive answer, which empties the kits
        // as well.
        pressDialogButton(android.R.id.button1);
        assertEquals("(0)", ((TextView) store.findViewById(R.id.orderButton)).getText().toString());
        assertEquals("0", count("Kit etanolo"));
    }

    @Test
    public void demoStoreShowsTheCatalogueOfTheAppAndSendsNothing() throws Exception {
        // The finally block restores the flag, so a failure here does not leave later tests in
        // demo mode.
        ConstantsAndUtils.IS_DEMO = true;
        try {
            // Opened without signing in or going online; the catalogue comes from the app itself.
            store = open(OrdersActivity.class);
            await("the catalogue", () -> rowOf(store, "Kit etanolo") != null);
            plus("Kit etanolo");
            store.findViewById(R.id.orderButton).performClick();
            driver.settle();
            dialog().findViewById(R.id.recapOrderOkButton).performClick();
            assertEquals(context.getString(R.string.not_available_in_demo_mode), toast());
            driver.run(java.time.Duration.ofSeconds(1));
            // Not one request of any path reaches the backend in demo mode.
            assertTrue(server.requests().isEmpty());
        } finally {
            ConstantsAndUtils.IS_DEMO = false;
        }
    }

    /** Opens the store for a signed-in user holding the given licences, once its sections show. */
    private void openStore(String... licences) throws Exception {
        signIn(USERNAME, PASSWORD);
        for (String licence : licences) {
            // Licences are added on the backend before the screen opens, so the catalogue loaded
            // on opening reflects them.
            server.user(USERNAME).licences.add(licence);
        }
        online(true);
        store = open(OrdersActivity.class);
        // The wait also requires no open dialog, so the tests start from the bare catalogue.
        await("the catalogue", () -> rowOf(store, "Kit etanolo") != null && dialog() == null);
        assertNotNull(rowOf(store, "Kit etanolo"));
    }

    /** The plus button of a product row. */
    private void plus(String product) {
        ((ViewGroup) rowOf(store, product).getChildAt(1)).getChildAt(2).performClick();
    }

    /**
     * Child 1 of a product row is a group whose child 1 shows the quantity and whose child 2 is
     * the plus button.
     */
    private String count(String product) {
        return ((TextView) ((ViewGroup) rowOf(store, product).getChildAt(1)).getChildAt(1)).getText().toString();
    }

    /** The order button, then the recap's confirmation: the farm and contact dialog. */
    private Dialog confirmationDialog() {
        store.findViewById(R.id.orderButton).performClick();
        driver.settle();
        // The recap's own OK button, not a standard dialog button, leads to the contact dialog.
        pressDialogButton(R.id.recapOrderOkButton);
        return dialog();
    }

    private static JsonObject entry(JsonObject order, String productId) {
        JsonArray content = order.getAsJsonArray("content");
        for (int i = 0; i < content.size(); i++) {
            if (productId.equals(content.get(i).getAsJsonObject().get("product_id").getAsString())) {
                return content.get(i).getAsJsonObject();
            }
        }
        // The message carries the whole order, so a failed lookup shows what was sent.
        throw new AssertionError("No " + productId + " in " + order);
    }
}
