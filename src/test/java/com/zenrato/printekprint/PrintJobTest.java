package com.zenrato.printekprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

/** Files put into the watched folder reach the paired printer through the service. */
@RunWith(RobolectricTestRunner.class)
public class PrintJobTest {

    private static final byte[] INIT = {0x1B, 0x78, 0x00, 0x1B, 0x32, 0x1B, 0x43, 0x48, 0x18, 0x0D, 0x0D, 0x0A,
            0x1B, 0x2B, 0x30, 0x1B, 0x28, 0x47, 0x01, 0x00, 0x01};
    private static final byte[] BLANK_BAND = {0x1B, 0x28, 0x76, 0x02, 0x00, 0x30, 0x00};
    private static final byte[] BAND_HEADER = {0x1B, 0x2E, 0x01, 0x14, 0x14, 0x18, (byte) 0xA0, 0x05};
    private static final byte[] CR_LF = {0x0D, 0x0A};
    private static final byte[] END = {0x0D, 0x0C, 0x1B, 0x40};
    // 11.6 inch at 180 dpi gives 2088 rows: 87 bands of 24 rows, 180 bytes a row
    private static final int BANDS = 87;
    private static final int BAND_BYTES = 180 * 24;

    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();
    private File m_documents;
    private Configuration m_configuration;
    private ServiceController<ZenratoPrintService> m_service;

    @Before
    public void setUp() throws Exception {
        HostPrinter.resetApp();
        m_documents = m_temp.newFolder("documents");
        m_configuration = Configuration.getInstance(App.getContext());
        m_configuration.load();
        m_configuration.setPrinterName(HostPrinter.NAME);
        m_configuration.setDocumentFolder(m_documents.getPath());
    }

    @After
    public void tearDown() {
        if (m_service != null) {
            m_service.destroy();
        }
    }

    /** Saves the settings and starts the service by intent, as MainActivity's Start does. */
    private void startService(String extension) {
        m_configuration.setFileExtension(extension);
        m_configuration.save();
        Intent intent = new Intent(App.getContext(), ZenratoPrintService.class);
        m_service = Robolectric.buildService(ZenratoPrintService.class, intent).create().startCommand(0, 1);
    }

    private HostPrinter connectedPrinter(String extension) throws Exception {
        HostPrinter printer = new HostPrinter(HostPrinter.NAME, null);
        startService(extension);
        assertTrue(HostPrinter.appConnected(8000));
        return printer;
    }

    /** Puts a finished file into the watched folder at once. */
    private File drop(File file) throws Exception {
        return Files.move(file.toPath(), m_documents.toPath().resolve(file.getName())).toFile();
    }

    private File text(String name, String content) throws Exception {
        File file = m_temp.newFile(name);
        Files.writeString(file.toPath(), content);
        return file;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static List<Integer> bands(int first, int last) {
        return IntStream.rangeClosed(first, last).boxed().collect(Collectors.toList());
    }

    private static int expect(byte[] data, int at, byte[] expected) {
        assertArrayEquals(expected, Arrays.copyOfRange(data, at, at + expected.length));
        return at + expected.length;
    }

    /** Reads the raster jobs byte by byte and returns the bands of each that carry dots. */
    private static List<List<Integer>> rasterJobs(byte[] data) {
        List<List<Integer>> jobs = new ArrayList<>();
        int at = 0;
        while (at < data.length) {
            at = expect(data, at, INIT);
            List<Integer> dotted = new ArrayList<>();
            for (int band = 0; band < BANDS; band++) {
                if (Arrays.equals(BLANK_BAND, Arrays.copyOfRange(data, at, at + BLANK_BAND.length))) {
                    at += BLANK_BAND.length;
                    continue;
                }
                at = expect(data, at, BAND_HEADER);
                int decoded = 0;
                while (decoded < BAND_BYTES) {
                    int counter = data[at++] & 0xFF;
                    decoded += counter < 128 ? counter + 1 : 257 - counter;
                    at += counter < 128 ? counter + 1 : 1;
                }
                assertEquals(BAND_BYTES, decoded);
                at = expect(data, at, CR_LF);
                dotted.add(band);
            }
            at = expect(data, at, END);
            jobs.add(dotted);
        }
        return jobs;
    }

    private static List<List<Integer>> awaitJobs(HostPrinter printer, int count) throws Exception {
        assertTrue(HostPrinter.runUntil(() -> {
            try {
                return rasterJobs(printer.bytes()).size() == count;
            } catch (Throwable incomplete) {
                return false;
            }
        }, 30000));
        return rasterJobs(printer.bytes());
    }

    private String foregroundText() {
        Notification notification = shadowOf(m_service.get()).getLastForegroundNotification();
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void theLoopConnectsOnlyToThePrinterPairedUnderItsName() throws Exception {
        startService(".txt");
        assertTrue(HostPrinter.runUntil(
                () -> "Dascom Printer Service: Printer not connected".equals(foregroundText()), 3000));

        HostPrinter printer = new HostPrinter("Another printer", null);
        HostPrinter.runUntil(() -> false, 6000);
        assertFalse(BluetoothConnect.getInstance().isConnected());

        shadowOf(printer.device).setName(HostPrinter.NAME);
        assertTrue(HostPrinter.appConnected(8000));
        assertTrue(BluetoothConnect.getInstance().isConnected());
    }

    @Test
    public void anImageIsPrintedAsOneRasterJob() throws Exception {
        HostPrinter printer = connectedPrinter(".png");
        // Half the paper's size, so the rectangle's rows 130 to 229 become rows 260 to 459
        BufferedImage image = new BufferedImage(720, 1044, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 720, 1044);
        graphics.setColor(Color.BLACK);
        graphics.fillRect(100, 130, 200, 100);
        // A file that can't be decoded yet stays queued and is printed once it is written
        File png = drop(text("page.png", "partly written"));
        HostPrinter.runUntil(() -> false, 6000);
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        ImageIO.write(image, "png", encoded);
        Files.write(png.toPath(), encoded.toByteArray());

        assertEquals(List.of(bands(10, 19)), awaitJobs(printer, 1));
    }

    @Test
    public void aPdfIsPrintedPageByPageWithTheLandscapePageTurned() throws Exception {
        m_configuration.setAutoRotate(true);
        HostPrinter printer = connectedPrinter(".pdf");
        File pdf = m_temp.newFile("document.pdf");
        try (PDDocument document = new PDDocument()) {
            PDPage portrait = new PDPage(PDRectangle.A4);
            PDPage landscape = new PDPage(new PDRectangle(842, 595));
            document.addPage(portrait);
            document.addPage(landscape);
            // A bar 100 to 200 points below the top, and one along the landscape page's left edge
            fill(document, portrait, 100, PDRectangle.A4.getHeight() - 200, 200, 100);
            fill(document, landscape, 0, 0, 100, 595);
            document.save(pdf);
        }
        drop(pdf);

        List<List<Integer>> jobs = awaitJobs(printer, 2);
        assertEquals(bands(10, 20), jobs.get(0));
        // Turned 90°, the left edge runs along the top of the paper
        assertEquals(bands(0, 10), jobs.get(1));
    }

    private static void fill(PDDocument document, PDPage page, float x, float y, float w, float h) throws Exception {
        try (PDPageContentStream content = new PDPageContentStream(document, page)) {
            content.addRect(x, y, w, h);
            content.fill();
        }
    }

    @Test
    public void aTextFileIsPrintedAsTextOrRaw() throws Exception {
        HostPrinter printer = connectedPrinter(".txt");
        drop(text("letter.txt", "Hello\nWorld\n"));
        byte[] textMode = bytes("\u001B@Hello\r\nWorld\r\n\r\f");
        assertTrue(HostPrinter.runUntil(() -> Arrays.equals(textMode, printer.bytes()), 12000));

        m_configuration.setRawMode(true);
        drop(text("raw.txt", "A\tB\n"));
        byte[] both = bytes("\u001B@Hello\r\nWorld\r\n\r\f\u001B@A\tB\n\r\f");
        assertTrue(HostPrinter.runUntil(() -> Arrays.equals(both, printer.bytes()), 12000));
    }

    @Test
    public void aPrintedFileIsDeletedOnlyWhenThatIsSet() throws Exception {
        HostPrinter printer = connectedPrinter(".txt");
        File kept = drop(text("kept.txt", "kept\n"));
        assertTrue(HostPrinter.runUntil(() -> Arrays.equals(bytes("\u001B@kept\r\n\r\f"), printer.bytes()), 12000));
        // The setting is read just after the job is sent
        Thread.sleep(1000);

        m_configuration.setDeleteFileAfterPrinting(true);
        File gone = drop(text("gone.txt", "gone\n"));
        assertTrue(HostPrinter.runUntil(() -> !gone.exists(), 15000));
        assertTrue(kept.exists());
        // The kept file was printed once only
        assertArrayEquals(bytes("\u001B@kept\r\n\r\f\u001B@gone\r\n\r\f"), printer.bytes());

        // A file that doesn't reach the printer, gone from the link, is kept
        printer.stop();
        File unsent = drop(text("unsent.txt", "unsent\n"));
        assertFalse(HostPrinter.runUntil(() -> !unsent.exists(), 9000));
    }

    @Test
    public void aQueuedFileThatIsGoneDoesNotHoldUpTheNext() throws Exception {
        connectedPrinter(".txt");
        Files.delete(drop(text("gone.txt", "gone\n")).toPath());
        assertTrue(HostPrinter.runUntil(() -> !BluetoothConnect.getInstance().isConnected(), 8000));
        // The printer takes a new connection, as a phone's would
        ShadowBluetoothDevice.reset();
        HostPrinter printer = new HostPrinter(HostPrinter.NAME, null);
        drop(text("next.txt", "next\n"));
        assertTrue(HostPrinter.runUntil(() -> Arrays.equals(bytes("\u001B@next\r\n\r\f"), printer.bytes()), 30000));
    }

    private static Object field(Object service, String name) throws Exception {
        Field field = ZenratoPrintService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(service);
    }

    @Test
    public void oneWorkerWatchesTheFolderUntilTheServiceStops() throws Exception {
        startService(".txt");
        ZenratoPrintService service = m_service.get();
        Thread worker = (Thread) field(service, "m_workerThread");
        // Start pressed again
        m_service.startCommand(0, 2);
        assertSame(worker, field(service, "m_workerThread"));

        m_service.destroy();
        m_service = null;
        worker.join(10000);
        drop(text("late.txt", "late\n"));
        Thread.sleep(500);
        assertTrue(((List<?>) field(service, "m_fileList")).isEmpty());
    }
}
