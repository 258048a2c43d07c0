/*
 * Holds the app's printer and document settings in memory, stores them in the "PREFS" shared
 * preferences file, and sets up the PlugPDF library when the single instance is first built.
 * getInstance creates that instance on its first call; the context given to later calls is
 * ignored. Fields keep Java defaults until load copies the stored values in. Setters change only
 * memory until save writes every field back and commits. The paper-size methods derive pixel sizes
 * from fixed constants and the page length.
 */
package com.zenrato.printekprint;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.epapyrus.plugpdf.core.PlugPDF;
import com.epapyrus.plugpdf.core.PlugPDFException;

public class Configuration {

    private static final String TAG = "Zenrato Print";
    protected static Configuration instance;
    protected SharedPreferences m_sharedPreferences;
    protected Context m_context = null;

    protected String m_printerName;
    protected String m_printerMACAddress;
    protected String m_documentFolder;
    protected boolean m_deleteFileAfterPrinting;
    protected String m_fileExtension;
    protected boolean m_serviceAutostart;
    protected boolean m_autorotateDocument;
    protected boolean m_rawMode;
    protected Float mPageLength;

    private Configuration() {
        m_sharedPreferences = m_context.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
    }

    private Configuration(Context context) {
        m_context = context;
        m_sharedPreferences = m_context.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        // The boolean from initPDF is discarded, so construction finishes even when the licence
        // check fails.
        initPDF(m_context);
    }

    /**
     * Synchronized so that two threads making the first call at the same moment still create only
     * one instance, which then keeps the first caller's context.
     */
    public static synchronized Configuration getInstance(Context context) {
        if(instance == null) {
            instance = new Configuration(context);
        }
        return instance;
    }

    protected boolean initPDF(Context context) {
        // Returns true only when both PlugPDF calls complete without throwing. Each licence
        // failure type logs its own message, and any other exception logs its message or "Unknown
        // Error!".
        boolean ret = false;
        try {
            PlugPDF.init(context, "YOUR_PLUGPDF_LICENSE_KEY");
            PlugPDF.enableUncaughtExceptionHandler();
            Log.d(TAG, "PlugPDF initiated");
            ret = true;
        } catch (PlugPDFException.LicenseWrongProductVersion e) {
            Log.d(TAG, "LicenseWrongProductVersion");
        } catch (PlugPDFException.LicenseTrialTimeOut e) {
            Log.d(TAG, "LicenseTrialTimeOut");
        } catch (PlugPDFException.LicenseUnusableOS e) {
            Log.d(TAG, "LicenseUnusableOS");
        } catch (PlugPDFException.LicenseMismatchAppID e) {
            Log.d(TAG, "LicenseMismatchAppID");
        } catch (PlugPDFException.InvalidLicense e){
            Log.d(TAG, "Invalid License");
        }catch (Exception e) {
            Log.d(TAG, (e.getMessage() == null) ? "Unknown Error!" : e.getMessage());
        }
        return ret;
    }

    public String getPrinterName() {
        return m_printerName;
    }

    public void setPrinterName(String m_printerName) {
        this.m_printerName = m_printerName;
    }

    public String getPrinterMACAddress() {
        return m_printerMACAddress;
    }

    public void setPrinterMACAddress(String m_printerMACAddress) {
        this.m_printerMACAddress = m_printerMACAddress;
    }

    public String getDocumentFolder() {
        return m_documentFolder;
    }

    public void setDocumentFolder(String m_documentFolder) {
        this.m_documentFolder = m_documentFolder;
    }

    public String getFileExtension() {
        return m_fileExtension;
    }

    public void setFileExtension(String m_fileExtension) {
        this.m_fileExtension = m_fileExtension;
    }

    public boolean getDeleteFileAfterPrinting() {
        return m_deleteFileAfterPrinting;
    }

    public void setDeleteFileAfterPrinting(boolean m_deleteFileAfterPrinting) {
        this.m_deleteFileAfterPrinting = m_deleteFileAfterPrinting;
    }

    public boolean getServiceAutostart() {
        return m_serviceAutostart;
    }

    public void setServiceAutostart(boolean m_serviceAutostart) {
        this.m_serviceAutostart = m_serviceAutostart;
    }

    public boolean getAutoRotate() {
        return m_autorotateDocument;
    }

    public void setAutoRotate(boolean m_rotateDocument) {
        this.m_autorotateDocument = m_rotateDocument;
    }

    public boolean getRawMode() { return m_rawMode; }

    public void setRawMode(boolean m_rawMode) { this.m_rawMode = m_rawMode; }

    public void load() {
        // Keys that are missing give empty strings, false for the booleans, and 11.6 for the page
        // length.
        m_printerMACAddress = m_sharedPreferences.getString("PrinterMACAddress", "");
        m_printerName = m_sharedPreferences.getString("PrinterName", "");
        m_documentFolder = m_sharedPreferences.getString("DocumentFolder", "");
        m_fileExtension = m_sharedPreferences.getString("FileExtension", "");
        m_deleteFileAfterPrinting = m_sharedPreferences.getBoolean("DeleteFileAfterPrinting", false);
        m_autorotateDocument = m_sharedPreferences.getBoolean("AutoRotate", false);
        m_serviceAutostart = m_sharedPreferences.getBoolean("ServiceAutostart", false);
        m_rawMode = m_sharedPreferences.getBoolean("RawMode", false);
        // Reads the stored value directly and bypasses the check in setPageLength, so a stored
        // non-positive length is kept as it is.
        mPageLength = m_sharedPreferences.getFloat("PageLength", 11.6f);
    }

    /**
     * commit writes synchronously and returns true only when the preferences were saved.
     */
    public boolean save() {
        SharedPreferences.Editor editor = m_sharedPreferences.edit();
        editor.putString("PrinterMACAddress", m_printerMACAddress);
        editor.putString("PrinterName", m_printerName);
        editor.putString("DocumentFolder", m_documentFolder);
        editor.putString("FileExtension", m_fileExtension);
        editor.putBoolean("DeleteFileAfterPrinting", m_deleteFileAfterPrinting);
        editor.putBoolean("ServiceAutostart", m_serviceAutostart);
        editor.putBoolean("AutoRotate", m_autorotateDocument);
        editor.putBoolean("RawMode", m_rawMode);
        // load or setPageLength must run before save; otherwise getPageLength returns null and
        // unboxing it for putFloat throws a NullPointerException.
        editor.putFloat("PageLength", getPageLength());
        return editor.commit();
    }

    /**
     * Width in dots equals the fixed dots per line, 1440.
     */
    public int getPaperWidth() {
        return getDotPerLine();
    }

    public int getPaperHeight() {
        // With the default length, 180 × 11.6 = 2088 after truncation to int. A page length that
        // was never set makes this throw a NullPointerException.
        return (int) (180f * getPageLength());
    }

    public int getDotPerLine() {
        return 1440;
    }

    /**
     * Fixed value of 24, which does not come from the stored settings.
     */
    public int getNeedles() {
        return 24;
    }

    public Float getPageLength() {
        return mPageLength;
    }

    public void setPageLength(Float pageLength) {
        // Any length of zero or below falls back to the default, so both 0 and -2 become 11.6.
        if(pageLength <= 0) {
            mPageLength = 11.6f;
        }else{
            mPageLength = pageLength;
        }
    }

}
