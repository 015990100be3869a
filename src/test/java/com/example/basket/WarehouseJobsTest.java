/*
 * Robolectric tests that drive MainActivity against a live WarehouseService, started on port 82
 * before each test and stopped after it, so every test begins from the state in orders.json. Scans
 * arrive as the scanner broadcast, and menu picks and mode choices go through the shadow activity
 * and dialog. After each step, roundTrips waits for the requests the activity queued on AsyncTask
 * and then runs their results on the main looper before any view is read. Each helper takes the
 * number of requests a step makes. Too low a count reads the views before the answer has been
 * shown.
 */
package com.example.basket;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.warehouse.WarehouseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WarehouseJobsTest {
    /**
     * As the assertions expect, TEA and SUGAR are lines of order 101 in the data file and COFFEE
     * is a line of order 102.
     */
    private static final String TEA = "4601000000011";
    private static final String SUGAR = "4601000000028";
    private static final String COFFEE = "4601000000035";

    private WarehouseService service;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        this.service = startService();
        this.activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void tearDown() {
        // Stopping frees port 82 for the next test's service.
        this.service.stop();
    }

    // свежая заглушка сервиса склада с данными из orders.json
    private static WarehouseService startService() throws Exception {
        // The file is read anew on each call, so a replaced service starts with no order in any
        // cell, as the refresh test expects.
        return new WarehouseService(Paths.get("stubs/warehouse/orders.json"), 82);
    }

    // ждет ответа на запросы AsyncTask и выполняет onPostExecute
    private void roundTrips(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // The serial executor runs its tasks one at a time in queue order. When this latch
            // task runs, every request queued before it has finished.
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            assertTrue(done.await(10, TimeUnit.SECONDS));
            // The finished request's onPostExecute is posted to the paused main looper and only
            // runs when idled here. A step with a count of 2 expects that result to queue a second
            // request, which the next pass waits for.
            shadowOf(getMainLooper()).idle();
        }
    }

    private void scan(String barcode, int roundTrips) throws Exception {
        // The activity reads the scanned code from this DataWedge extra.
        this.activity.sendBroadcast(new Intent(MainActivity.BROADCAST_ACTION)
                .putExtra("com.symbol.datawedge.data_string", barcode));
        // Idling delivers the broadcast, so the receiver queues its request before roundTrips
        // queues the latch behind it.
        shadowOf(getMainLooper()).idle();
        roundTrips(roundTrips);
    }

    private void menu(int id, int roundTrips) throws Exception {
        // The menu handler runs at once, so its request is already queued and no idle is needed
        // first.
        shadowOf(this.activity).clickMenuItem(id);
        roundTrips(roundTrips);
    }

    private void chooseMode(int pos, int roundTrips) throws Exception {
        shadowOf(this.activity).clickMenuItem(R.id.action_documentMode);
        // Position 0 is the sorting mode and 1 is the Kamorka mode. Going back to 0 makes no
        // request, so the tests pass a count of 0 for it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pos);
        roundTrips(roundTrips);
    }

    private String text(int id) {
        return ((TextView) this.activity.findViewById(id)).getText().toString();
    }

    private View row(int id, int position) {
        ListView list = this.activity.findViewById(id);
        // Rows are built from the adapter with no view to reuse, so they can be read whether or
        // not the list has laid them out.
        return list.getAdapter().getView(position, null, list);
    }

    private int rowColor(int position) {
        // The order name's background is white for an order not in the trip and green (200, 255,
        // 200) for one sent to it.
        return ((ColorDrawable) row(R.id.ordersListView, position).findViewById(R.id.ordername).getBackground()).getColor();
    }

    // заказы 101 и 102 разложены в ячейки, открыт режим Каморка
    private void sortTwoOrdersAndOpenKamorka() throws Exception {
        // Each scan makes one request, and opening the Kamorka mode makes one request that loads
        // the orders in cells.
        scan(TEA, 1);
        scan(COFFEE, 1);
        chooseMode(1, 1);
    }

    @Test
    public void sortingScanShowsCellGoodMessageModeAndOrderList() throws Exception {
        // TEA puts order 101 into free cell 1. SUGAR then places one more unit, and because tea
        // still has a unit left the order is not complete, so the message names the cell.
        scan(TEA, 1);
        scan(SUGAR, 1);

        assertEquals("1", text(R.id.cellTextView));
        assertEquals("Сахар", text(R.id.goodTextView));
        assertEquals("->ячейка 1", text(R.id.messageTextView));
        assertEquals("По заказам", text(R.id.modeTextView));
        View tea = row(R.id.GoodsListView, 0);
        assertEquals("Чай черный", ((TextView) tea.findViewById(R.id.textViewName)).getText().toString());
        assertEquals("1", ((TextView) tea.findViewById(R.id.textViewCount)).getText().toString());
        assertEquals("0", ((TextView) row(R.id.GoodsListView, 1).findViewById(R.id.textViewCount)).getText().toString());
        // The shot sound is played on a successful sorting scan.
        assertTrue(shadowOf(this.activity.soundPool).wasResourcePlayed(R.raw.shot));
    }

    @Test
    public void sortingScanErrorsAreSaid() throws Exception {
        // "000" is in no order, so the service answers with an error. The activity shows it as a
        // toast with its prefix and posts notification 106.
        scan("000", 1);
        assertEquals("ошибка неизвестный штрихкод 000", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(this.activity.getSystemService(NotificationManager.class)).getNotification(106));

        // With the service stopped the request cannot connect, and the toast reports a connection
        // error instead of a service error.
        this.service.stop();
        scan(TEA, 1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ошибка связи "));
    }

    @Test
    public void modeSwitchShowsKamorkaWithOrdersAndBack() throws Exception {
        scan(TEA, 1);

        chooseMode(1, 1);
        // Only order 101 has a cell, so the Kamorka list holds one row.
        assertEquals("Всего: 1", text(R.id.orderNumberAll_k));
        assertEquals("101", ((TextView) row(R.id.ordersListView, 0).findViewById(R.id.ordername)).getText().toString());

        chooseMode(0, 0);
        assertNotNull(this.activity.findViewById(R.id.GoodsListView));
        // The title after switching back differs from the "Basket:" title shown on a fresh start.
        assertEquals("Sorting:Обычный", this.activity.getTitle().toString());
    }

    @Test
    public void kamorkaListCountsOrdersAndRefreshesFromMenu() throws Exception {
        sortTwoOrdersAndOpenKamorka();
        assertEquals("Всего: 2", text(R.id.orderNumberAll_k));
        assertEquals("В маршруте: 0", text(R.id.orderNumberTrip_k));
        // Neither order has been sent yet, so the first row is white.
        assertEquals(Color.rgb(255, 255, 255), rowColor(0));

        this.service.stop();
        // The new service has no order in a cell, so a refresh from the menu must empty the list.
        this.service = startService();
        menu(R.id.action_refresh, 1);
        assertEquals("Всего: 0", text(R.id.orderNumberAll_k));
    }

    @Test
    public void kamorkaScanSendsOrderToTrip() throws Exception {
        sortTwoOrdersAndOpenKamorka();

        // Scanning an order number in the Kamorka mode sends that order to the trip. The second
        // round trip is for the request that follows.
        scan("102", 2);
        assertEquals("В маршруте: 1", text(R.id.orderNumberTrip_k));
        // Row 1 is order 102, so the list keeps the data file's order and only the scanned order
        // turns green.
        assertEquals(Color.rgb(200, 255, 200), rowColor(1));
        assertEquals(Color.rgb(255, 255, 255), rowColor(0));

        // With no round trip, the error toast must come from the scan handler itself, before any
        // request, because "заказ" is not an order number.
        scan("заказ", 0);
        assertEquals("ошибка отправки sendOrderFromKamorka", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendToTripTakesTripOrdersOffTheList() throws Exception {
        sortTwoOrdersAndOpenKamorka();
        scan("101", 2);

        // Sending the trip frees the cells of trip orders and the list is reloaded. Order 101
        // drops out, leaving 102 alone in row 0 with nothing in the trip.
        menu(R.id.action_sendTrip, 2);
        assertEquals("Всего: 1", text(R.id.orderNumberAll_k));
        assertEquals("В маршруте: 0", text(R.id.orderNumberTrip_k));
        assertEquals("102", ((TextView) row(R.id.ordersListView, 0).findViewById(R.id.ordername)).getText().toString());
    }
}
