package com.zenrato.printekprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        HostPrinter.resetApp();
    }

    private static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void openingWithBluetoothOffAsksToEnableIt() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity activity = open();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    /** Opens the app with the paired printer's name saved, and waits until it is connected. */
    private static MainActivity openWithPairedPrinter(boolean serviceAutostart) throws Exception {
        Configuration configuration = Configuration.getInstance(App.getContext());
        configuration.load();
        configuration.setPrinterName(HostPrinter.NAME);
        configuration.setServiceAutostart(serviceAutostart);
        configuration.save();
        new HostPrinter(HostPrinter.NAME, null).stop();
        MainActivity activity = open();
        assertTrue(HostPrinter.appConnected(5000));
        return activity;
    }

    @Test
    public void openingConnectsThePairedPrinterAndAutostartsTheService() throws Exception {
        MainActivity activity = openWithPairedPrinter(true);
        assertTrue(BluetoothConnect.getInstance().isConnected());
        assertEquals(ZenratoPrintService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void savedSettingsComeBackOnTheNextOpen() {
        MainActivity activity = open();
        type(activity, R.id.printerName, "Printer 1");
        type(activity, R.id.printerMACAddress, HostPrinter.MAC);
        type(activity, R.id.documentFolder, "/sdcard/print");
        type(activity, R.id.fileExtension, ".pdf");
        type(activity, R.id.pageLength, "12.5");
        ((CheckBox) activity.findViewById(R.id.deleteFileAfterPrinting)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.rawMode)).setChecked(true);
        activity.findViewById(R.id.buttonSave).performClick();

        Configuration.instance = null;
        MainActivity reopened = open();
        assertEquals("Printer 1", text(reopened, R.id.printerName));
        assertEquals(HostPrinter.MAC, text(reopened, R.id.printerMACAddress));
        assertEquals("/sdcard/print", text(reopened, R.id.documentFolder));
        assertEquals(".pdf", text(reopened, R.id.fileExtension));
        assertEquals("12.5", text(reopened, R.id.pageLength));
        assertTrue(((CheckBox) reopened.findViewById(R.id.deleteFileAfterPrinting)).isChecked());
        assertTrue(((CheckBox) reopened.findViewById(R.id.rawMode)).isChecked());

        // A page length of 0, or text that is no number, falls back to 11.6
        type(reopened, R.id.pageLength, "0");
        reopened.findViewById(R.id.buttonSave).performClick();
        Configuration.instance = null;
        assertEquals("11.6", text(open(), R.id.pageLength));
        type(reopened, R.id.pageLength, "abc");
        reopened.findViewById(R.id.buttonSave).performClick();
        Configuration.instance = null;
        assertEquals("11.6", text(open(), R.id.pageLength));
    }

    @Test
    public void startAndStopShowTheServiceNotifications() throws Exception {
        // Opened with its printer connected, so the service's loop keeps the first notification
        MainActivity activity = openWithPairedPrinter(false);
        activity.findViewById(R.id.buttonStartService).performClick();
        Intent started = shadowOf(activity).getNextStartedService();
        ServiceController<ZenratoPrintService> service =
                Robolectric.buildService(ZenratoPrintService.class, started).create().startCommand(0, 1);
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Service is running background", running.extras.getString(Notification.EXTRA_TEXT));

        activity.findViewById(R.id.buttonStopService).performClick();
        assertEquals(started.getComponent(), shadowOf(activity).getNextStoppedService().getComponent());
        service.destroy();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification stopped = shadowOf(manager).getNotification(565656);
        assertEquals("Background service stopped", stopped.extras.getString(Notification.EXTRA_TEXT));
    }
}
