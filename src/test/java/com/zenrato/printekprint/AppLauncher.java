package com.zenrato.printekprint;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under the host (Robolectric) as a phone does, with a printer paired through the
 * host's Bluetooth shadows. Run only when asked, as the README says:
 * mvn test -Dtest=AppLauncher -Dapp.folder=DIR [-Dapp.extension=.png] [-Dapp.printer=NAME]
 * [-Dapp.seconds=60] [-Dapp.output=printer.bin]
 * Every byte that the printer receives is written to the output file.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        File folder = new File(System.getProperty("app.folder", "target/documents")).getAbsoluteFile();
        String extension = System.getProperty("app.extension", ".png");
        String printerName = System.getProperty("app.printer", HostPrinter.NAME);
        int seconds = Integer.parseInt(System.getProperty("app.seconds", "60"));
        File output = new File(System.getProperty("app.output", "target/printer.bin")).getAbsoluteFile();
        folder.mkdirs();

        try (FileOutputStream printerFile = new FileOutputStream(output)) {
            HostPrinter printer = new HostPrinter(printerName, printerFile);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((EditText) activity.findViewById(R.id.printerName)).setText(printerName);
            ((EditText) activity.findViewById(R.id.documentFolder)).setText(folder.getPath());
            ((EditText) activity.findViewById(R.id.fileExtension)).setText(extension);
            activity.findViewById(R.id.buttonSave).performClick();
            activity.findViewById(R.id.buttonStartService).performClick();

            // The host's part: it runs the service that the app asked for
            Intent started = shadowOf(activity).getNextStartedService();
            ServiceController<ZenratoPrintService> service =
                    Robolectric.buildService(ZenratoPrintService.class, started).create().startCommand(0, 1);
            System.out.println("AppLauncher: watching " + folder + " for " + extension + " files, printer "
                    + printerName + ", for " + seconds + " s; the printer's bytes go to " + output);
            HostPrinter.runUntil(() -> false, seconds * 1000L);
            service.destroy();
            printer.stop();
            System.out.println("AppLauncher: the printer received " + printer.bytes().length + " bytes");
        }
    }
}
