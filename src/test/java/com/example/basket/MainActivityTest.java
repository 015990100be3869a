/*
 * Robolectric tests of MainActivity without the warehouse service. They check the title, views and
 * toolbar menu after start, and that the printer address survives a stop and a new start. They
 * also check the ZPL label written to the printer's Bluetooth socket,
 * WorkBluetooth.checkConnection against the shadow adapter's enabled state and bonded devices, and
 * the double back press that closes the activity. Each test builds its own activity. The printing
 * and connection tests read the one shadow socket that Robolectric's device gives out, so the test
 * sees what the code under test wrote or connected.
 */
package com.example.basket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsCommonModeWithItsViewsAndMenu() {
        // setupActivity runs create, start and resume, so the toolbar menu has been built by the
        // time the assertions read it.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("Basket:Обычный", activity.getTitle().toString());
        assertNotNull(activity.findViewById(R.id.GoodsListView));
        assertNotNull(activity.findViewById(R.id.messageTextView));
        Menu menu = activity.toolbar.getMenu();
        assertEquals("Режим", menu.findItem(R.id.action_documentMode).getTitle().toString());
        assertNotNull(menu.findItem(R.id.action_refresh));
        assertNotNull(menu.findItem(R.id.action_sendTrip));
    }

    @Test
    public void printerAddressHeldAtStopIsThereOnNextStart() {
        // The first activity must start with the default address before the field is changed by
        // hand.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("AC:3F:A4:B0:7B:29", first.get().printerMacAddress);
        first.get().printerMacAddress = "00:11:22:33:44:55";
        // The second activity is a new instance, so this passes only if the activity saves the
        // field while pausing or stopping and reads it back during the next setup.
        first.pause().stop();

        assertEquals("00:11:22:33:44:55", Robolectric.setupActivity(MainActivity.class).printerMacAddress);
    }

    @Test
    public void printSendsZplLabelToPrinterSocket() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(activity.printerMacAddress);
        // The random UUID does not matter. The test depends on the shadow device giving back the
        // same socket for any record, which makes this the socket print writes to.
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID());

        activity.print("123456");

        InputStream sink = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream label = new ByteArrayOutputStream();
        // The bytes may arrive after print returns, so the loop polls the sink one byte at a time.
        // It stops once the text ends with the ZPL end command ^XZ, or after 10 s, in which case
        // the assertion shows the partial label.
        long end = System.currentTimeMillis() + 10000;
        while (!label.toString("UTF-8").endsWith("^XZ") && System.currentTimeMillis() < end) {
            if (sink.available() > 0) {
                label.write(sink.read());
            } else {
                Thread.sleep(20);
            }
        }
        // The value is printed twice: as a ^BC barcode field at y 250 and as text at y 125,
        // between the ^XA start and ^XZ end commands.
        assertEquals("^XA^FO30,250^BY2^BCN,100,N,N,N^FD123456^FS^ASN,100,100^FO30,125^FD123456^FS^XZ",
                label.toString("UTF-8"));
    }

    // createRfcommSocket отдает тот же сокет, что видит тест
    @Implements(BluetoothDevice.class)
    public static class ShadowPrinterDevice extends ShadowBluetoothDevice {
        /**
         * The channel is ignored. A socket opened by channel number is the same shadow socket the
         * test checks with createRfcommSocketToServiceRecord.
         */
        @Implementation
        protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
            return createRfcommSocketToServiceRecord(null);
        }
    }

    @Test
    @Config(shadows = ShadowPrinterDevice.class)
    public void printerCheckAnswersForBondedDeviceOnly() throws Exception {
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("AC:3F:A4:B0:7B:29");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        assertFalse(new WorkBluetooth().checkConnection("AC:3F:A4:B0:7B:29")); // Bluetooth выключен
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        WorkBluetooth workBluetooth = new WorkBluetooth();

        // The printer address is in the bonded set and the adapter is now on, so the check passes.
        assertTrue(workBluetooth.checkConnection("AC:3F:A4:B0:7B:29"));
        // A passing check must not leave the shared socket connected.
        assertFalse(printer.createRfcommSocketToServiceRecord(null).isConnected());
        // An address outside the bonded set fails even with Bluetooth on.
        assertFalse(workBluetooth.checkConnection("00:00:00:00:00:01"));
    }

    @Test
    public void secondBackWithinHalfSecondLeaves() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // 600 ms is longer than the half-second window, so the first press below cannot pair with
        // an earlier one.
        Thread.sleep(600); // back_pressed статический: прошлое нажатие другого теста не в счет

        // The first press only starts the window. The second, made at once, falls within 500 ms
        // and finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
