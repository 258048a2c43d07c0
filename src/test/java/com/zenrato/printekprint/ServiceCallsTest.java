/*
 * Drives a ZenratoPrintService under Robolectric through the binder it returns from onBind,
 * covering status notifications, Bluetooth connecting and closing, raw byte sending, ESC/P2 image
 * bands, printer command bytes and bitmap helpers. Before each test, setUp saves the host
 * printer's name and MAC into the configuration and then builds a fresh service, which tearDown
 * destroys. Tests that need a live link go through connectedPrinter, which waits for the app side
 * to connect before anything is sent.
 */
package com.zenrato.printekprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.util.Arrays;

/** The calls of a caller bound to the service. */
@RunWith(RobolectricTestRunner.class)
public class ServiceCallsTest {

    /**
     * Kept so that tearDown can destroy the same service that setUp created.
     */
    private ServiceController<ZenratoPrintService> m_controller;
    private ZenratoPrintService m_service;

    @Before
    public void setUp() throws Exception {
        HostPrinter.resetApp();
        // The name and address are saved before the service is built, so they are already stored
        // whenever the service reads them.
        Configuration configuration = Configuration.getInstance(App.getContext());
        configuration.load();
        configuration.setPrinterName(HostPrinter.NAME);
        configuration.setPrinterMACAddress(HostPrinter.MAC.toLowerCase());
        configuration.save();
        m_controller = Robolectric.buildService(ZenratoPrintService.class).create();
        Intent intent = new Intent(App.getContext(), ZenratoPrintService.class);
        // onBind is called by hand because no client binds here; the LocalBinder cast gives the
        // service object itself for direct calls.
        m_service = ((ZenratoPrintService.LocalBinder) m_controller.get().onBind(intent)).getService();
    }

    @After
    public void tearDown() {
        m_controller.destroy();
    }

    /**
     * Builds the host side before the connect call, and fails the test unless the app side reports
     * connected within 5000 ms.
     */
    private HostPrinter connectedPrinter() throws Exception {
        HostPrinter printer = new HostPrinter(HostPrinter.NAME, null);
        BluetoothConnect.getInstance().connect();
        assertTrue(HostPrinter.appConnected(5000));
        return printer;
    }

    @Test
    public void statusNotificationShowsAndHides() {
        NotificationManager manager = (NotificationManager) m_service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id 42 is the key both for reading the notification back and for hiding it.
        m_service.showStatusNotification(42, "Printer", "Out of paper");
        Notification notification = shadowOf(manager).getNotification(42);
        assertEquals("Out of paper", notification.extras.getString(Notification.EXTRA_TEXT));
        m_service.hideStatusNotification(42);
        assertNull(shadowOf(manager).getNotification(42));
    }

    @Test
    public void connectByMacAddressOpensAndClosesTheSocket() throws Exception {
        HostPrinter printer = new HostPrinter(HostPrinter.NAME, null);
        assertTrue(m_service.connect());
        // The socket is taken from the host device with the SPP UUID only to look at its state
        // after connect and close.
        BluetoothSocket socket = printer.device.createRfcommSocketToServiceRecord(HostPrinter.SPP);
        assertTrue(socket.isConnected());
        // The host is stopped first; after closeStream, reading the output sink gives -1, which is
        // end of stream.
        printer.stop();
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        m_service.closeStream();
        assertEquals(-1, sink.read());
        // close, unlike closeStream, leaves the socket disconnected.
        m_service.close();
        assertFalse(socket.isConnected());
    }

    @Test
    public void connectFailsForABadAddressARefusedSocketOrASwitchedOffAdapter() throws Exception {
        Configuration.getInstance(App.getContext()).setPrinterMACAddress("no address");
        assertFalse(m_service.connect());
        // Restoring a valid address makes the next false come only from the closed socket.
        Configuration.getInstance(App.getContext()).setPrinterMACAddress(HostPrinter.MAC);
        HostPrinter printer = new HostPrinter(HostPrinter.NAME, null);
        // The host's socket, once closed, refuses to connect
        printer.device.createRfcommSocketToServiceRecord(HostPrinter.SPP).close();
        assertFalse(m_service.connect());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(m_service.connect());
    }

    @Test
    public void sendByteBufferSendsMoreThanOneChunkUnchanged() throws Exception {
        HostPrinter printer = connectedPrinter();
        // The 2500 values repeat every 256, so a dropped, repeated or reordered chunk changes the
        // compared array.
        byte[] buffer = new byte[2500];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) i;
        }
        m_service.sendByteBuffer(buffer);
        // Polls for up to 3000 ms until the host has received exactly the buffer.
        assertTrue(HostPrinter.runUntil(() -> Arrays.equals(buffer, printer.bytes()), 3000));
    }

    @Test
    public void printImgES2SendsOneColumnGraphicsBandPer24Rows() throws Exception {
        HostPrinter printer = connectedPrinter();
        // 48 rows make two 24-row bands. The top-left black dot is bit 7 of column 0's first byte
        // in band 1. Row 47 is band 2's last row, so it is bit 0 of column 1's third byte.
        Bitmap bitmap = Bitmap.createBitmap(2, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(1, 47, Color.BLACK);
        assertTrue(m_service.printImgES2(bitmap, 0, 0));
        // Two bands of ESC $, ESC * 39 with the width, 3 bytes a column (top dot in bit 7), ESC J 24
        byte[] expected = {0x1B, '$', 0, 0, 0x1B, '*', 39, 2, 0, (byte) 0x80, 0, 0, 0, 0, 0, 0x1B, 'J', 24,
                0x1B, '$', 0, 0, 0x1B, '*', 39, 2, 0, 0, 0, 0, 0, 0, 1, 0x1B, 'J', 24};
        assertTrue(HostPrinter.runUntil(() -> Arrays.equals(expected, printer.bytes()), 3000));
    }

    @Test
    public void printerCommandsGiveTheirBytes() {
        assertArrayEquals(new byte[]{0x1B, 0x28, 0x55, 0x01, 0x00, 0x0A}, m_service.DSSetLegUnit());
        // 11 inch is 3960 units of 1/360 inch; 11.001 rounds up to 3961, or is cut to 3960
        assertArrayEquals(new byte[]{0x1B, 0x28, 0x43, 0x02, 0x00, 0x79, 0x0F}, m_service.DSSetPageLenByUnit(11.001));
        // Here the trailing 0x78, 0x0F is 3960, the same length cut down instead of rounded.
        assertArrayEquals(new byte[]{0x1D, 0x04, 0x0C, 0x78, 0x0F}, m_service.DSSetPageLen(11.001));
        byte[] original = {0x1B};
        // appandByte returns a new, longer array and leaves the source at length 1.
        assertArrayEquals(new byte[]{0x1B, 0x40}, ZenratoPrintService.appandByte(original, (byte) 0x40));
        assertEquals(1, original.length);
        // Each byte becomes two lower-case hex digits followed by ';'. 0xFF gives "ff" with no
        // sign extension.
        assertEquals("1b;40;ff;", ZenratoPrintService.byteArrayToHex(new byte[]{0x1B, 0x40, (byte) 0xFF}));
    }

    @Test
    public void bitmapHelpersGreyAndScale() {
        Bitmap red = Bitmap.createBitmap(720, 360, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The result is a separate bitmap with equal red, green and blue. The red source keeps its
        // colour.
        Bitmap grey = m_service.toGrayscale(red);
        assertNotSame(red, grey);
        int pixel = grey.getPixel(10, 10);
        assertEquals(Color.red(pixel), Color.green(pixel));
        assertEquals(Color.red(pixel), Color.blue(pixel));
        assertEquals(Color.RED, red.getPixel(10, 10));

        // For this 720 by 360 input, each side comes out doubled.
        Bitmap scaled = m_service.scaleBitmap(red);
        assertEquals(1440, scaled.getWidth());
        assertEquals(720, scaled.getHeight());

        // The 2:1 shape is kept inside 400 by 400: width limits the scale to 400/720, which makes
        // the height 360 × 400/720 = 200.
        Bitmap filled = ZenratoPrintService.scaleToFill(red, 400, 400);
        assertEquals(400, filled.getWidth());
        assertEquals(200, filled.getHeight());
    }
}
