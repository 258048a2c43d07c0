package com.zenrato.printekprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The file helper and the settings holder as a caller uses them. */
@RunWith(RobolectricTestRunner.class)
public class FileHelperTest {

    private File m_folder;

    @Before
    public void setUp() throws Exception {
        HostPrinter.resetApp();
        m_folder = FileHelperFactory.makeFile("/zenrato", "lines.txt", 3).getParentFile();
    }

    @Test
    public void textFilesAreWrittenReadAndCut() {
        FileHelperFactory helper = new FileHelperFactory(new File(m_folder, "lines.txt"));
        helper.writetofileOnlyOneLine("old\n");
        helper.writetofileOnlyOneLine("one\n");
        helper.writetofile("two\nthree\n");
        assertEquals("onetwothree", helper.readfiletostring());
        assertArrayEquals(new String[]{"one", "two", "three"}, helper.readfiletostringArray());
        assertEquals(List.of("one", "two", "three"), helper.readfiletolistarray());
        assertEquals(3, helper.zeilenindatei());

        assertTrue(helper.deletelastlinefromfile(3));
        assertEquals(List.of("one", "two"), helper.readfiletolistarray());
        assertFalse(helper.deletelastlinefromfile(5));
        assertEquals(List.of("one", "two"), helper.readfiletolistarray());
    }

    @Test
    public void foldersAreMadeAndListedByExtension() throws Exception {
        File dcim = FileHelperFactory.makeFile("shots", "a.png", 1);
        File pictures = FileHelperFactory.makeFile("shots", "a.png", 2);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "shots/a.png"), dcim);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "shots/a.png"), pictures);
        assertTrue(dcim.getParentFile().isDirectory() && pictures.getParentFile().isDirectory());
        // Without a file name, the folder itself, which the factory's helper lists
        assertEquals(dcim.getParentFile(), FileHelperFactory.makeFile("shots", null, 1));
        Files.createFile(dcim.toPath());
        assertArrayEquals(new String[]{"a.png"}, FileHelperFactory.makeFile("shots", 1).getFileListWithExtencion(".png"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "zenrato"), m_folder);
        assertTrue(m_folder.isDirectory());

        FileHelperFactory helper = new FileHelperFactory(m_folder);
        assertArrayEquals(new String[]{"no files end with : .pdf"}, helper.getFileListWithExtencion(".pdf"));
        Files.createFile(new File(m_folder, "scan.pdf").toPath());
        Files.createFile(new File(m_folder, "note.txt").toPath());
        assertArrayEquals(new String[]{"scan.pdf"}, helper.getFileListWithExtencion(".pdf"));
        assertArrayEquals(new String[]{"Directory does not exists"},
                new FileHelperFactory(new File(m_folder, "missing")).getFileListWithExtencion(".pdf"));
    }

    @Test
    public void propertiesAreAddedChangedAndKept() {
        FileHelperFactory helper = new FileHelperFactory(new File(m_folder, FileHelperFactory.PROPERTIES));
        assertEquals("no file", helper.getProperties("printer"));
        assertTrue(helper.setProperties("printer", "DP-550"));
        assertTrue(helper.setProperties("folder", "/sdcard/print"));
        assertTrue(helper.setProperties("printer", "DP-560"));
        assertEquals("DP-560", helper.getProperties("printer"));
        assertEquals("/sdcard/print", helper.getProperties("folder"));
    }

    @Test
    public void licenseCheckRefusesLinesThatDoNotMatch() throws Exception {
        File license = new File(m_folder, "license.txt");
        // Empty lines and lines that start with "[" are passed over
        Files.writeString(license.toPath(), "[License]\n\n3031323334353637\n41424344\n");
        assertFalse(new FileHelperFactory(license).licenseCheck("", "Zenrato"));
        assertFalse(new FileHelperFactory(license).licenseCheck("0123", "Zenrato"));
    }

    @Test
    public void theRefusedPdfLicenceIsLoggedAndNotPassed() {
        ShadowLog.clear();
        Configuration configuration = Configuration.getInstance(App.getContext());
        assertTrue(ShadowLog.getLogsForTag("Zenrato Print").stream().anyMatch(log -> log.msg.equals("Invalid License")));
        assertFalse(configuration.initPDF(App.getContext()));
    }
}
