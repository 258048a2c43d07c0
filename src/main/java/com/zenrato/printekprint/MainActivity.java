package com.zenrato.printekprint;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Settings screen. Shows the saved settings, connects to the configured printer and starts or
 * stops the print service.
 */
public class MainActivity extends Activity {

    private static final String TAG = "Zenrato Print";
    private Configuration m_configuration;
    private EditText m_printerName;
    private EditText m_printerMACAddress;
    private EditText m_documentFolder;
    private EditText m_fileExtension;
    private EditText m_pageLength;
    private CheckBox m_deleteFileAfterPrinting;
    private CheckBox m_serviceAutostart;
    private CheckBox m_autoRotate;
    private CheckBox m_rawMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        m_configuration = Configuration.getInstance(getApplicationContext());
        m_configuration.load();

        m_printerName = findViewById(R.id.printerName);
        m_printerMACAddress = findViewById(R.id.printerMACAddress);
        m_documentFolder = findViewById(R.id.documentFolder);
        m_fileExtension = findViewById(R.id.fileExtension);
        m_pageLength = findViewById(R.id.pageLength);
        m_deleteFileAfterPrinting = findViewById(R.id.deleteFileAfterPrinting);
        m_serviceAutostart = findViewById(R.id.serviceAutostart);
        m_autoRotate = findViewById(R.id.autoRotate);
        m_rawMode = findViewById(R.id.rawMode);

        m_printerName.setText(m_configuration.getPrinterName());
        m_printerMACAddress.setText(m_configuration.getPrinterMACAddress());
        m_documentFolder.setText(m_configuration.getDocumentFolder());
        m_fileExtension.setText(m_configuration.getFileExtension());
        m_pageLength.setText(String.valueOf(m_configuration.getPageLength()));
        m_deleteFileAfterPrinting.setChecked(m_configuration.getDeleteFileAfterPrinting());
        m_serviceAutostart.setChecked(m_configuration.getServiceAutostart());
        m_autoRotate.setChecked(m_configuration.getAutoRotate());
        m_rawMode.setChecked(m_configuration.getRawMode());

        findViewById(R.id.buttonSave).setOnClickListener(v -> saveSettings());
        findViewById(R.id.buttonStartService).setOnClickListener(v -> startService(new Intent(this, ZenratoPrintService.class)));
        findViewById(R.id.buttonStopService).setOnClickListener(v -> stopService(new Intent(this, ZenratoPrintService.class)));

        BluetoothConnect bluetoothConnect = BluetoothConnect.getInstance();
        bluetoothConnect.setup(this, m_configuration.getPrinterName());
        bluetoothConnect.connect();

        if (m_configuration.getServiceAutostart() && !ZenratoPrintService.isMyServiceRunning(this)) {
            Log.i(TAG, "Service autostart");
            startService(new Intent(this, ZenratoPrintService.class));
        }
    }

    private void saveSettings() {
        m_configuration.setPrinterName(m_printerName.getText().toString());
        m_configuration.setPrinterMACAddress(m_printerMACAddress.getText().toString());
        m_configuration.setDocumentFolder(m_documentFolder.getText().toString());
        m_configuration.setFileExtension(m_fileExtension.getText().toString());
        m_configuration.setDeleteFileAfterPrinting(m_deleteFileAfterPrinting.isChecked());
        m_configuration.setServiceAutostart(m_serviceAutostart.isChecked());
        m_configuration.setAutoRotate(m_autoRotate.isChecked());
        m_configuration.setRawMode(m_rawMode.isChecked());
        // Text that is no number is handed on as 0, so setPageLength falls back to its default.
        float pageLength = 0f;
        try {
            pageLength = Float.parseFloat(m_pageLength.getText().toString());
        } catch (NumberFormatException e) {
            Log.d(TAG, "Page length is no number");
        }
        m_configuration.setPageLength(pageLength);
        m_configuration.save();
        Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
    }
}
