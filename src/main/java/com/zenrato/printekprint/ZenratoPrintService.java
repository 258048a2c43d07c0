/*
 * Runs an Android foreground service whose worker thread polls a queue of file names every 5 s and
 * sends the first queued file to a Bluetooth printer. onCreate loads the Configuration and sets up
 * the shared BluetoothConnect singleton; onStartCommand starts a single worker together with a
 * PrintFileObserver that shares m_fileList, and onDestroy ends the loop through the stop flag.
 * printFile chooses a renderer from the configured extension: PDF pages and images are scaled to
 * the paper, turned into a dithered 1-bit raster and wrapped in printer commands by bitmapToESC2,
 * while text goes out as raw or line-rebuilt bytes through sendByteBuffer. The print methods write
 * to BluetoothConnect's output stream; connect(), close() and closeStream() work on a separate
 * socket and stream held in this class.
 */
package com.zenrato.printekprint;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.artifex.mupdf.MuPDFCore;
import com.epapyrus.plugpdf.core.PDFDocument;
import com.zenrato.printekprint.utils.BitArray;
import com.zenrato.printekprint.utils.RunLengthEncoding;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZenratoPrintService extends Service{

    /**
     * The running, not-connected and stopped notifications all use this id, so each one replaces
     * whichever was shown before.
     */
    private static final int NOTIFICATION_ID_SERVICE_RUNNING = 565656;

    /**
     * Socket used by connect(), isConnected() and close(); the worker loop and the print methods
     * use bluetoothConnect's socket and streams instead.
     */
    private BluetoothSocket m_bluetoothSocket = null;
    private Thread m_workerThread;
    private NotificationManager m_NotificationManager;
    private Configuration m_configuration;
    private PrintFileObserver m_printFileObserver;
    /**
     * Queue of file names relative to the document folder, handed to every PrintFileObserver
     * created here; the worker reads and removes only its first entry. A CopyOnWriteArrayList lets
     * the observer and the worker thread touch it without a shared lock.
     */
    private CopyOnWriteArrayList<String> m_fileList;

    /**
     * Set by onDestroy and checked by the worker once at the top of each pass, so the loop can end
     * only after the current print job and the 5 s pause.
     */
    protected boolean stop = false;
    private final IBinder mBinder = new LocalBinder();
    private String TAG = "Zenrato Print";
    private OutputStream outStream = null;
    private Context context;
    private NotificationManagerCompat notificationManagerCompat;
    private InputStream inStream = null;

    private static final int NOTIFICATION_ID_NO_CONNECTION = 111;
    private static final int NOTIFICATION_ID_PRINT_IN_PROGRESS = 5424;
    private String CHANNEL_ONE_ID = "CHANNEL_ONE_ID";
    private String CHANNEL_ONE_NAME = "CHANNEL_ONE_ID";

    /**
     * Process-wide connection holder; its mmSocket, outputStreamNew and inputStreamNew carry every
     * byte the print methods send or read back.
     */
    private BluetoothConnect bluetoothConnect = BluetoothConnect.getInstance();

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get the LocalBinder, whose getService() returns this instance directly, so
        // binding only works for clients in the same process.
        return mBinder;
    }

    @Override
    public void onCreate() {

        // The configuration is loaded before setup because setup takes the printer name from it.
        // The framework runs onCreate once before any onStartCommand, so the worker always finds
        // these fields set.
        context = this;
        m_configuration = Configuration.getInstance(ZenratoPrintService.this);
        m_configuration.load();
        m_fileList = new CopyOnWriteArrayList<String>();
        bluetoothConnect.setup(context, m_configuration.getPrinterName());
        notificationManagerCompat = NotificationManagerCompat.from(this);
        m_NotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    }

    // Called when the service is started
    // Thread Warteschleife wird erzeugt und Monitorprozess für Dateie wird gestartet
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Promotes the service to the foreground on every start command, before the guard below,
        // so a repeated start also restores the "running" text.
        startForeground();
        // A further start command while the worker runs starts no second one
        if (m_workerThread != null && m_workerThread.isAlive()) {
            return START_STICKY;
        }

        // The observer gets the configured folder and the same m_fileList instance the worker
        // polls.
        m_printFileObserver = new PrintFileObserver(m_configuration.getDocumentFolder(), context, m_fileList);

        m_workerThread = new Thread("ZenratoPrintService") {
            @Override
            public void run() {

                Log.i(TAG, "ZenratoPrint Service Started! ");
                m_printFileObserver.startWatching();

                //Warteschleife startet
                while(!stop){

                    // While the link is down, a pass only updates the foreground notification and
                    // tries to connect again; no file is printed in that pass.
                    if(!bluetoothConnect.isConnected()){
                        Log.e(TAG, "Keine VERBINDUNG!");
                        showNotificationServiceStart(NOTIFICATION_ID_SERVICE_RUNNING, "Dascom Printer Service: Printer not connected");
                        bluetoothConnect.connect();
                    } else {

                        // The printer is reported as not connected although a socket exists: that
                        // socket is closed, and the queue is still processed in this same pass.
                        if(!bluetoothConnect.isPrinterConnected() && bluetoothConnect.mmSocket != null){
                            try {
                                bluetoothConnect.mmSocket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        //Es kann nur eine Datei bearbeitet werden
                        if (m_fileList.size() > 0) {

                            // Only the head of the queue is handled per pass. Every ".tmp" in the
                            // path is removed, so a queued "scan.pdf.tmp" is printed as "scan.pdf"
                            // once that file exists; until then the else branch runs.
                            String printFile = m_configuration.getDocumentFolder() + "/" + m_fileList.get(0);
                            printFile = printFile.replace(".tmp", "");
                            if (new File(printFile).exists()) {
                                Boolean ist = printFile(printFile);
                                Log.i(TAG, "ist :" + ist.toString());

                                // A failed print leaves the entry at the head, so it is tried
                                // again after the 5 s pause and later files wait until it succeeds
                                // or disappears.
                                if (ist) {
                                    m_fileList.remove(0);
                                    // Für den Fall, dass die Dateien gelöscht werden sollen
                                    try {
                                        if (m_configuration.getDeleteFileAfterPrinting()) {
                                            // Deletion waits 2 s and its result is only logged;
                                            // the entry has already left the queue, so a file that
                                            // can't be deleted is not printed again.
                                            Thread.sleep(2000);
                                            File fdelete = new File(printFile);
                                            Log.i(TAG, "Path to delete: " + printFile);
                                            boolean deleted = fdelete.delete();
                                            Log.i(TAG, "File deleted: " + deleted);
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "Fehler beim L\ufffdschen der Quelldatei: " + e.toString());
                                        e.printStackTrace();
                                    }
                                }
                            }
                            //VERSUCHE DEN SOCKET ZÜRÜCKZUSETZEN
                            else{
                                // A file that is gone under its observed name too leaves the queue
                                if (!new File(m_configuration.getDocumentFolder() + "/" + m_fileList.get(0)).exists())
                                    m_fileList.remove(0);
                                // Whenever the stripped file is missing, the connection's socket
                                // is closed and the worker waits 1 s, even if the entry was just
                                // dropped; any exception here is only logged.
                                try{
                                    Log.e(TAG, "SOCKET wird geschlossen!");
                                    bluetoothConnect.mmSocket.close();
                                    Thread.sleep(1000);}
                                catch(Exception e){Log.e(TAG, "Fehler beim Schlie\ufffden vom Socket!");}
                            }
                        }
                    }

                    //Pause für 5sec für Dateiprüfung
                    try{
                        // 5 s between passes. The old observer is stopped, and a fresh one on the
                        // same folder and list is created and started.
                        Thread.sleep(5000);

                        m_printFileObserver.stopWatching();
                        m_printFileObserver = new PrintFileObserver(m_configuration.getDocumentFolder(),context,m_fileList);
                        m_printFileObserver.startWatching();

                    }catch(Exception e){
                        Log.e(TAG, "Fehler bei Sleep");
                    }
                }

                // Runs once stop is seen. The folder is no longer watched. The output stream is
                // closed only while connected; the socket is closed whenever one exists.
                m_printFileObserver.stopWatching();
                try {

                    if (bluetoothConnect.isConnected())
                        bluetoothConnect.outputStreamNew.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(bluetoothConnect.mmSocket != null)
                    try {
                        bluetoothConnect.mmSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }



        };

        m_workerThread.start();

        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent, which this method never reads.
        return START_STICKY;
    }

    private void startForeground()
    {
        // On Android 8.0 and later a notification needs an existing channel, so the channel is
        // created before the first notification; creating it again with the same id on later
        // starts adds no second channel.
        createNotificationChannel();
        showNotificationServiceStart(NOTIFICATION_ID_SERVICE_RUNNING, "Service is running background");
    }

    private void createNotificationChannel(){

        // Below Android 8.0 no channel is created and the channel id given to the builders is
        // ignored.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {

            //Android Kanal für Notification ab 8.0
            NotificationChannel channel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("test");
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // High importance with a null sound: the channel may show heads-up notifications but
            // plays no sound.
            channel.setSound(null, null);

            NotificationManager manger = getSystemService(NotificationManager.class);
            manger.createNotificationChannel(channel);
        }

    }

    //Erzeugt die Notification für die Hauptanwendung
    private void showNotificationServiceStart(int NotificationId, String txtNotification){

        //Verarbeitet die Rudkehr zur App
        Intent intent = new Intent(this, MainActivity.class);
        Intent[] intents = {intent};
        // Tapping the notification opens MainActivity in a fresh task, clearing any task it had
        // before.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        //Erzeugter Intent in der PendingIntent um die MainActivity startet
        PendingIntent pendingIntent = PendingIntent.getActivities(this, 0 , intents, 0);


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ONE_ID)
            .setSmallIcon(R.drawable.gears)
            .setContentTitle("Dascom Printer Service")
            .setContentText(txtNotification)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true);

        // Calling startForeground again with the same id replaces the shown foreground
        // notification; this is how the worker's "not connected" text takes over from the
        // "running" text.
        startForeground(NotificationId, mBuilder.build());

    }

    private void showNotificationServiceStop(int NotificationId, String txtNotification){

        //Verarbeitet die Rudkehr zur App
        Intent intent = new Intent(this, MainActivity.class);
        Intent[] intents = {intent};
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        //Erzeugter Intent in der PendingIntent um die MainActivity startet
        PendingIntent pendingIntent = PendingIntent.getActivities(this, 0 , intents, 0);


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ONE_ID)
                .setSmallIcon(R.drawable.gears)
                .setContentTitle("Dascom Printer Service")
                .setContentText(txtNotification)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // Goes through NotificationManagerCompat.notify rather than startForeground, under the
        // same id the running notification uses.
        notificationManagerCompat.notify(NotificationId, mBuilder.build());

    }

    //Prüft, ob dieser Service bereits läuft
    private boolean isMyServiceRunning() {
        return isMyServiceRunning(this);
    }

    /**
     * Walks every running service the ActivityManager reports and matches by fully qualified class
     * name; returns false when none matches.
     */
    public static boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ZenratoPrintService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    // Called when the service is stopped
    @Override
    public void onDestroy() {
        // Only signals the worker and does not wait for it to end. The 2 s sleep blocks the
        // calling thread, and the worker may still be sleeping or printing when onDestroy returns.
        stop=true;
        showNotificationServiceStop(NOTIFICATION_ID_SERVICE_RUNNING, "Background service stopped");
        Log.i(TAG, "onDestroy Stopping Print Service");
        try{Thread.sleep(2000);}catch(Exception e){}
    }

    // Local Binder
    public class LocalBinder extends Binder {
        /**
         * Returns the live service so a client bound in this process can call its public methods
         * directly.
         */
        ZenratoPrintService getService() {
            return ZenratoPrintService.this;
        }
    }

    /**
     * Posts a small alert-icon notification under the caller's id; calling hideStatusNotification
     * with the same id removes it.
     */
    public void showStatusNotification(int notificationId, String title, String text) {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_dialog_alert)
                .setContentTitle(title)
                .setContentText(text);

        m_NotificationManager.notify(notificationId, mBuilder.build());
    }

    public void hideStatusNotification(int notificationId) {
        m_NotificationManager.cancel(notificationId);
    }


    /**
     * Druckt ein Bilddokument.
     *
     * @param filePath Pfad und Dateiname des Dokuments
     * @return true, wenn die Daten fehlerfrei an den Drucker gesendet wurden
     */
    private boolean printImageDocument(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_8888 decoding gives full 8-bit colour channels for the gray conversion in
        // getBytesFromBitmap.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        //erzeug eine Bitmap-Darstellung von dem Bild welches gedruckt werden soll
        Bitmap image = BitmapFactory.decodeFile(filePath, options);
        // A file that can't be decoded (yet) is not printed and stays queued
        if (image == null) {
            return false;
        }

        //Ermittelt das Seitenverhältnis von dem Bild
        float imgWidth = image.getWidth();
        float imgHeight = image.getHeight();
        // Each side is divided by the matching paper side and the larger quotient is kept, so
        // dividing both sides by it fits the image inside the paper with its aspect kept. Example:
        // 2000x1000 on 1000x2000 paper gives 2 and 0.5, so 2, and the image becomes 1000x500; an
        // image smaller than the paper gets a quotient below 1 and is enlarged.
        float imgRatioW = imgWidth / m_configuration.getPaperWidth();
        float imgRatioH = imgHeight / m_configuration.getPaperHeight();
        float paperRatio = imgRatioW;

        //Auswählen welches Verhältnis größer ist
        if (!(paperRatio > imgRatioH)) {
            paperRatio = imgRatioH;
        }

        // The int casts truncate, so the scaled size can be one dot smaller than the exact fit.
        int myWidth = (int) (imgWidth / paperRatio);
        int myHeight = (int) (imgHeight / paperRatio);
        Bitmap scaledImage = Bitmap.createScaledBitmap(image, myWidth, myHeight, true);
        Log.i(TAG,"PageWidth " + image.getWidth() + " PageHeight: " + image.getHeight());
        // Raster rows are packed paper-width dots wide, so the line length in bytes passed on is
        // the paper width divided by 8.
        return bitmapToESC2(getBytesFromBitmap(scaledImage),(m_configuration.getPaperWidth()/8));
    }

    //PDF-Dokument als Dateiname ermitteln
    //Bestimme Verhaten beim rotieren der Seite
    private boolean printPDFDocumentBackUp(String filePath) {
        try {
            // open the input file
            PDFDocument doc = new PDFDocument(filePath,"");


            // Pages are rendered and sent one after another; a page that fails stops the job with
            // false, and the earlier pages have already gone to the printer.
            for (int i = 0; i < doc.getPageCount(); i++) {

                boolean rotation = false;
                // Rotation applies only when auto-rotate is configured and the page is wider than
                // tall.
                if (m_configuration.getAutoRotate()) {
                    if (doc.getPageSize(i).x > doc.getPageSize(i).y)
                        rotation = true;
                    else
                        rotation = false;
                }
                else
                    rotation = false;
                Bitmap image = null;
                if (rotation) {
                    // In this branch pageHeight holds the scaled x extent and pageWidth the scaled
                    // y extent, and the fit is computed for the rotated page. Example: an 800x600
                    // page gives 2000 and 1500; on 750x1500 paper the quotients are 2 and 1.33, so
                    // 2, and the page is drawn at 1000x750.
                    float pageHeight = doc.getPageSize(i).x * 2.5f;
                    float pageWidth = doc.getPageSize(i).y * 2.5f;

                    //Ermittelt das Seitenverhältnis von dem Bild
                    float imgRatioW = pageWidth / m_configuration.getPaperWidth();
                    float imgRatioH = pageHeight / m_configuration.getPaperHeight();

                    float paperRatio = imgRatioW;
                    if (!(paperRatio > imgRatioH)) {
                        paperRatio = imgRatioH;
                    }

                    int myWidth = (int) (pageHeight / paperRatio);
                    int myHeight = (int) (pageWidth / paperRatio);
                    Log.d("----------bitmap 1", myWidth + "/" + myHeight);
                    image = Bitmap.createBitmap(myWidth, myHeight, Bitmap.Config.ARGB_8888);
                    doc.drawPage(i, image, myWidth, myHeight, 0, 0, myWidth, myHeight);
                    Matrix matrix = new Matrix();
                    // Positive degrees turn the image clockwise, so the 1000x750 rendering becomes
                    // 750x1000 and its width now fits the paper width.
                    matrix.postRotate(90f);

                    image = Bitmap.createBitmap(image,0,0,myWidth,myHeight,matrix,false);

                }
                else {
                    // Here too pageHeight is the scaled x extent and pageWidth the scaled y
                    // extent, so the fit matches printImageDocument: a 600x800 page becomes
                    // 1500x2000 and on 750x1500 paper is drawn at 750x1000.
                    float pageHeight = doc.getPageSize(i).x * 2.5f;
                    float pageWidth = doc.getPageSize(i).y * 2.5f;
                    Log.d("----------bitmap 2-1", doc.getPageSize(i).x + "/" + doc.getPageSize(i).y);

                    //Ermittelt das Seitenverhältnis von dem Bild
                    float imgRatioW = pageHeight / m_configuration.getPaperWidth();
                    float imgRatioH = pageWidth / m_configuration.getPaperHeight();

                    float paperRatio = imgRatioW;
                    if (!(paperRatio > imgRatioH)) {
                        paperRatio = imgRatioH;
                    }

                    int myWidth = (int) (pageHeight / paperRatio);
                    int myHeight = (int) (pageWidth / paperRatio);
                    Log.d("----------bitmap 2", myWidth + "/" + myHeight);
                    image = Bitmap.createBitmap(myWidth, myHeight, Bitmap.Config.ARGB_8888);

                    doc.drawPage(i, image, myWidth, myHeight, 0, 0, myWidth, myHeight);

                }

                Log.d("----------bitmap 3xy ",image.getWidth()+"/"+image.getHeight());
                // Each page goes through bitmapToESC2 on its own, so every page ends with CR, form
                // feed and ESC @.
                if (!bitmapToESC2(getBytesFromBitmap(image),(m_configuration.getPaperWidth()/8))) {
                    Log.e(TAG,"Fehler in printPDFDocument:bitmapToESC2");
                    // Requests a garbage collection after the large page bitmaps; the VM may
                    // ignore the request.
                    System.gc();
                    return false;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Fehler in printPDF-Dokument" + ex.toString());
            ex.printStackTrace();
            return false;
        }
        System.gc();
        return true;
    }

    /**
     * Prints the bitmap as bands 24 dots high: for each column of a band, three bytes cover rows
     * i..i+7, i+8..i+15 and i+16..i+23, and each band is sent as position, graphics header, band
     * data and the ESC J command.
     */
    public boolean printImgES2(Bitmap d, int x, int y)
    {
        int i, k, c;
        int width = d.getWidth();
        int height = d.getHeight();
        // Three bytes per column, one for each group of eight rows in the band.
        byte[] dot = new byte[width * 3];
        // ESC * 39 mit Breite der Grafikzeile
        byte[] bs = new byte[]{0x1B, (byte)'*', (byte)39, (byte)(width & 0xff), (byte)((width >> 8) & 0xff)};
        byte[] b = {0x1B, (byte)'J', (byte)24};
        // ESC $ - horizontale Position
        byte[] pos = {0x1B, (byte)'$', (byte)(x & 0xff), (byte)((x >> 8) & 0xff)};

        // The height is rounded up to whole bands: 50 rows give (50 + 23) / 24 * 24 = 72, so three
        // bands, and rows past the bitmap read as blank in calculateChar.
        int lines = (height + 23) / 24 * 24;

        for (i = 0; i < lines; i+=24)
        {

            try {
                c = 0;
                for (k = 0; k < width; k++)
                {
                    for(int j = i; j < i+24; j+=8){
                        dot[c++]=calculateChar(d,k,j);
                    }
                }
                bluetoothConnect.outputStreamNew.write(pos);
                bluetoothConnect.outputStreamNew.write(bs);
                bluetoothConnect.outputStreamNew.write(dot);
                bluetoothConnect.outputStreamNew.write(b);
            } catch (IOException ex) {
                // A write failure ends the job at once; bands already written stay sent.
                return false;
            }
        }

        return true;

    }

    /**
     * Returns a new array one element longer with b at the end and leaves the input unchanged;
     * every call copies the whole array.
     */
    public static byte[] appandByte(byte[] a, byte b) {
        int aLen = a.length;
        byte[] result= new byte[aLen+1];
        System.arraycopy(a, 0, result, 0, aLen);
        result[aLen] = b;

        return result;
    }

    /**
     * Packs eight vertically adjacent pixels from row y downward into one byte, top pixel in bit
     * 7. Example: only rows y and y+2 dark gives 0x80 | 0x20 = 0xA0. Rows at or past the height
     * count as blank, which pads the last band.
     */
    protected byte calculateChar(Bitmap d,int x,int y){
        byte c = 0x00;
        int h = d.getHeight();
        for(int j=0;j<8;j++){
            byte indx = (byte) (y + j >= h ? 0 : isPrintPoint(d.getPixel(x,y + j)));
            c |= indx << (7-j);
        }
        return c;
    }

    /**
     * Renders each page with MuPDFCore at the same fitted size used by the other renderers, prints
     * it as 24-dot bands through printImgES2, and sends a form feed and a flush after every page.
     */
    private boolean printPDFDocument(String filePath) {


        MuPDFCore core;
        try {
            // Strips every ".tmp" from the path, the same way the worker does before calling
            // printFile.
            String path = filePath.replace(".tmp", "");
            core = new MuPDFCore(path) ;
            int pageCount = core.getTotalPages();
            for (int i = 0; i < pageCount; i++) {

                core.gotoPage(i);
                // Page size times 2.5, then the larger of the two paper quotients, as in
                // printImageDocument.
                float imgRatioW = core.pageWidth * 2.5f / m_configuration.getPaperWidth();
                float imgRatioH = core.pageHeight * 2.5f / m_configuration.getPaperHeight();
                float paperRatio = imgRatioW;
                if (!(paperRatio > imgRatioH)) {
                    paperRatio = imgRatioH;
                }

                int myWidth = (int) (core.pageWidth * 2.5f / paperRatio);
                int myHeight = (int) (core.pageHeight * 2.5f / paperRatio);

                Bitmap pageImage = core.getPageBitmap(myWidth, myHeight);
                if (!printImgES2(pageImage,0,0)) {
                    Log.e(TAG, "Fehler in printPDFDocument:bitmapToESC2");
                    System.gc();
                    return false;
                }

                // Byte 12 is the ASCII form feed, sent after each page.
                byte[] b= {12};
                bluetoothConnect.outputStreamNew.write(b);
                bluetoothConnect.outputStreamNew.flush();

            }

        } catch (Exception ex) {
            Log.e(TAG, "Fehler in printPDF-Dokument" + ex.toString());
            ex.printStackTrace();
            return false;
        }
        System.gc();
        return true;
    }

    private boolean printTextDocument(String filename) {

        // Raw mode sends the file's bytes unchanged between a fixed prefix and suffix; otherwise
        // each line is rebuilt from characters.
        if (m_configuration.getRawMode()) {
            try {
                File file = new File(filename);
                int fileSize = (int) file.length();
                // Four extra bytes hold the two-byte prefix and the CR and form-feed suffix; a
                // 10-byte file is sent as 14 bytes.
                byte[] bytes = new byte[fileSize + 4];
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                // Dateiinhalt in ein Array einlesen
                buf.read(bytes, 2, fileSize);
                buf.close();

                // Kommandoinitialisierung des Druckers voranstellen
                bytes[0] = (byte) 27;
                bytes[1] = (byte) 64;

                //Kommandos am Ende dem Drucker mitgeben um Daten auszudrucken
                bytes[fileSize + 2] = (byte) 0x0D;
                bytes[fileSize + 3] = (byte) 12;

                return sendByteBuffer(bytes);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "File not found" + e);
                return false;
            } catch (IOException e) {
                Log.e(TAG, "Exception while reading file " + e);
                return false;
            } catch (Exception e) {
                Log.e(TAG, "Unknown Exception" + e);
                return false;
            }
        } else {
            // readLine drops each line's ending and CR LF is written in its place, so files with
            // LF or CR LF endings print the same way.
            List<Byte> listByte = new ArrayList<Byte>();
            listByte.clear();

            // ESC @ - 0x1B @ Init printer
            listByte.add(Byte.parseByte("1B", 16));
            listByte.add(Byte.parseByte("40", 16));

            try {
                BufferedReader rd = new BufferedReader(new FileReader(filename));

                String str;
                while ((str = rd.readLine()) != null) {
                    for (int i = 0; i < str.length(); i++) {
                        // FileReader decodes with the platform default charset, and each char is
                        // cast to byte, keeping only its low 8 bits: 'ä' (U+00E4) becomes 0xE4,
                        // while characters above U+00FF lose their high bits.
                        listByte.add((byte) str.charAt(i));
                    }
                    // CR-LF
                    listByte.add(Byte.parseByte("0D", 16));
                    listByte.add(Byte.parseByte("0A", 16));
                }

                // Formfeed am Schluß
                listByte.add(Byte.parseByte("0D", 16));
                listByte.add(Byte.parseByte("0C", 16));

                rd.close();
                // Umwandeln der Liste in Bytes für den Transfer
                byte[] bytes = new byte[listByte.size()];
                for (int i = 0; i < listByte.size(); i++)
                    bytes[i] = listByte.get(i);

                return sendByteBuffer(bytes);

            } catch (FileNotFoundException e) {
                Log.e(TAG, "File not found" + e);
                return false;
            } catch (IOException e) {
                Log.e(TAG, "Exception while reading file" + e);
                return false;
            } finally {
                // Runs on success and on failure, emptying the list after the bytes have been
                // handed to sendByteBuffer.
                listByte.clear();
            }
        }
    }


    //Druckt die Datei abhängig von der konfigurierten Dateierweiterung
    private boolean printFile(String Filename) {

        boolean ret;
        // Prüfe die konfigurierte Extension des zu druckenden Files
        if(m_configuration.getFileExtension().equalsIgnoreCase(".pdf")) {
            ret = printPDFDocumentBackUp(Filename);
        } else if(m_configuration.getFileExtension().equalsIgnoreCase(".txt")) {
            ret = printTextDocument(Filename);
        } else {
            ret = printImageDocument(Filename);
        }
        // Requests a collection after each job, since the renderers allocate large bitmaps and
        // byte lists.
        System.gc();
        return ret;
    }


    //Überprüft den Status der Bluetoothverbindung
    private boolean isConnected() {
        // Reports the state of the socket opened by connect(), not of bluetoothConnect's socket.
        if (m_bluetoothSocket != null) {
            return m_bluetoothSocket.isConnected();
        } else {
            return false;
        }
    }

    //Construct a new Bluetooth local device
    public boolean connect() {
        // getRemoteDevice rejects lower-case hex digits with IllegalArgumentException, which is
        // caught below and turned into false.
        String m_Mac = m_configuration.getPrinterMACAddress().toUpperCase();
        Method method;

        //MAC-Adresse muss Großgeschrieben sein!
        BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (m_BluetoothAdapter != null && m_BluetoothAdapter.isEnabled()) {

          Log.i(TAG, "Bluetooth adapter found and enabled on phone. ");
          BluetoothDevice m_dascom = null;
          // A running discovery scan slows Bluetooth connections, so it is cancelled before the
          // connection attempt.
          if (m_BluetoothAdapter.isDiscovering() == true) {
              m_BluetoothAdapter.cancelDiscovery();
          }

          Log.i(TAG, "Bluetooth connecting to " + m_Mac + "...");

          try{
              m_dascom = m_BluetoothAdapter.getRemoteDevice(m_Mac);
            }catch (IllegalArgumentException e){
            Log.e(TAG, "Failed to get remote device with MAC address."+ "Wrong format? MAC address must be upper case. ", e );
            return false;
            }

          m_dascom.getUuids();

          Log.i(TAG, "Creating RFCOMM socket...");
          try {
              // The hidden createInsecureRfcommSocket(int) is looked up by reflection and called
              // for channel 1; that socket is closed right away and replaced by a standard RFCOMM
              // socket for the Serial Port Profile UUID, which is the one connected below. Any
              // reflection failure or IOException returns false before a connection is attempted.
              method = m_dascom.getClass().getMethod("createInsecureRfcommSocket", new Class[] {int.class});
              m_bluetoothSocket = (BluetoothSocket) method.invoke(m_dascom, 1);
              m_bluetoothSocket.close();
              // SPP UUID service
              UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
              m_bluetoothSocket = m_dascom.createRfcommSocketToServiceRecord(uuid);

              Log.i(TAG, "RFCOMM socket created.");

          } catch (NoSuchMethodException e) {
              Log.i(TAG, "Could not invoke createRfcommSocket.");
              e.printStackTrace();
              return false;
          } catch (IllegalArgumentException e) {
              Log.i(TAG, "Bad argument with createRfcommSocket.");
              e.printStackTrace();
              return false;
          } catch (IllegalAccessException e) {
              Log.i(TAG, "Illegal access with createRfcommSocket.");
              e.printStackTrace();
              return false;
          } catch (InvocationTargetException e) {
              Log.i(TAG, "Invocation target exception: createRfcommSocket.");
              e.printStackTrace();
              return false;
          } catch (IOException e) {
              Log.i(TAG, "Error getting socket");
              e.printStackTrace();
              return false;
          }

          Log.i(TAG, "Got socket for device " + m_bluetoothSocket.getRemoteDevice());

          Log.i(TAG, "Connecting socket...");

          try {

              // connect() blocks until the link is up or fails; on failure the socket is closed
              // and false is returned.
              m_bluetoothSocket.connect();

              Log.i(TAG, "Socket connected.");

              try {

                  // Errors while getting the streams are only logged, so connect() still returns
                  // true and outStream or inStream can stay null.
                  outStream = m_bluetoothSocket.getOutputStream();
                  inStream = m_bluetoothSocket.getInputStream();

              } catch (IOException e) {
                  Log.e(TAG, "Fehler beim Erzeugen vom OutputStream");
              }

          } catch (IOException e) {

              try {

                  Log.e(TAG, "Failed to connect socket. ", e );
                  m_bluetoothSocket.close();
                  Log.e(TAG, "Socket closed because of an error. ", e );
                  return false;

              } catch (IOException e1) {
                  Log.e(TAG, "Also failed to close socket. ", e1 );
                  return false;
              }
          }
        } else {
          Log.e(TAG, "Bluetooth adapter NOT FOUND or NOT ENABLED!");
          return false;
        }

        return true;
    }

    /**
     * Writes in 1024-byte chunks, flushing after each. A failed chunk ends the transfer and gives
     * false. Example: 2500 bytes go out as 1024, 1024 and 452. An empty buffer writes nothing.
     */
    public boolean sendByteBuffer(byte[] buffer){

        int bufferSize = buffer.length;
        Log.i(TAG, "Byte-Gr\ufffd\ufffde: " + bufferSize);

        int cnt = 0;
        int bytes = 0;
        int length = 0;


        //Send Bytes in chunks
        while( bytes != bufferSize){

            //Prüft ob Rest von Bytes noch gedruckt werden soll
            if((bufferSize-(1024 * cnt)-1024) < 0){
                length = bufferSize - (1024 * cnt);
            }else{
                length = 1024;
            }

            try {

                bluetoothConnect.outputStreamNew.write(buffer,(1024*cnt),length);
                bluetoothConnect.outputStreamNew.flush();

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            bytes += length;
            cnt += 1;
        }
        return true;
    }

    /**
     * Wraps a packed 1-bit raster in the printer command stream and sends it: a fixed setup
     * sequence, then 24-row blocks that are either skipped as blank or sent run-length encoded
     * behind a header, then CR, form feed and ESC @, all written in 4096-byte chunks. Returns
     * false if a write or the pause between chunks fails.
     */
    public boolean bitmapToESC2(byte[] bitmap, int biteperline) {

        List<Byte> listByte = new ArrayList<Byte>();
        byte[] bytes = null;
        int bytes_in = 0;
        boolean result = true;

        // Initialisierung: 1B 78 00 1B 32 1B 43 48 18 0D 0D 0A
        listByte.clear();
        listByte.add(Byte.parseByte("1B", 16));
        listByte.add(Byte.parseByte("78", 16));
        listByte.add(Byte.parseByte("00", 16));
        listByte.add(Byte.parseByte("1B", 16));
        listByte.add(Byte.parseByte("32", 16));
        listByte.add(Byte.parseByte("1B", 16));
        listByte.add(Byte.parseByte("43", 16));
        listByte.add(Byte.parseByte("48", 16));
        listByte.add(Byte.parseByte("18", 16));
        listByte.add(Byte.parseByte("0D", 16));
        listByte.add(Byte.parseByte("0D", 16));
        listByte.add(Byte.parseByte("0A", 16));

        // ESC + 0x30
        listByte.add(Byte.parseByte("1B", 16));
        listByte.add(Byte.parseByte("2B", 16));
        listByte.add(Byte.parseByte("30", 16));

        //Drucksubroutine
        //  ESC ( G
        listByte.add(Byte.parseByte("1B", 16));
        listByte.add(Byte.parseByte("28", 16));
        listByte.add(Byte.parseByte("47", 16));

        // The dot count per line is split into high and low byte: 72 bytes per line is 576 dots,
        // so nH = 2 and nL = 64.
        int nH = (biteperline * 8) / 256;
        int nL = (biteperline * 8) % 256;
        listByte.add(Byte.parseByte("01", 16));
        listByte.add(Byte.parseByte("00", 16));
        listByte.add(Byte.parseByte("01", 16));

        // Bytes eines Blocks aus 24 Bitmap-Zeilen
        int lineSizeBitmap_byte = (nH * 256 + nL + 7) / 8 * 24;
        List<Byte> listBThis24Bitlines = new ArrayList<Byte>();
        // true, solange der aktuelle Block keine gesetzten Punkte enthält
        boolean bThisLineIsBlack = true;

        // Kopf vor jedem gedruckten Block: ESC . 01 14 14 18 nL nH
        List<Byte> listHeader = new ArrayList<Byte>();
        listHeader.add(Byte.parseByte("1B", 16));
        listHeader.add(Byte.parseByte("2E", 16));
        listHeader.add(Byte.parseByte("01", 16));
        listHeader.add(Byte.parseByte("14", 16));
        listHeader.add(Byte.parseByte("14", 16));
        listHeader.add(Byte.parseByte("18", 16));
        // The header ends with the dot count as low byte, then high byte.
        listHeader.add((byte) nL);
        listHeader.add((byte) nH);

        for (int i = 0; i < bitmap.length; i++) {

            // Blocks are cut by position in the array: with 1728-byte blocks, indexes 0..1727 form
            // the first one, and the block buffer is emptied whenever a new block starts.
            if (i % lineSizeBitmap_byte == 0) {
                listBThis24Bitlines.clear();
            }

            if (bitmap[i] != 0)
                bThisLineIsBlack = false;

            listBThis24Bitlines.add(bitmap[i]);

            // Block vollständig
            if ((i + 1) % lineSizeBitmap_byte == 0) {

                if (bThisLineIsBlack) {
                    // Leeren Block überspringen: ESC ( v 0x02 0x00 0x30 0x00
                    listByte.add(Byte.parseByte("1B", 16));
                    listByte.add(Byte.parseByte("28", 16));
                    listByte.add(Byte.parseByte("76", 16));
                    listByte.add(Byte.parseByte("02", 16));
                    listByte.add(Byte.parseByte("00", 16));
                    listByte.add(Byte.parseByte("30", 16));
                    listByte.add(Byte.parseByte("00", 16));


                } else {
                    listByte.addAll(listHeader);
                    // The block's bytes follow the header run-length encoded, and CR LF closes the
                    // block.
                    listByte.addAll(RunLengthEncoding.encode(listBThis24Bitlines));
                    listByte.add(Byte.parseByte("0D", 16));
                    listByte.add(Byte.parseByte("0A", 16));
                }
                // The flag is reset only at block ends, so a single nonzero byte anywhere in a
                // block sends the whole block.
                bThisLineIsBlack = true;
            }

        }

        // CR and form feed end the page, and ESC @ resets the printer for the next job.
        listByte.add(Byte.parseByte("0D", 16));
        listByte.add(Byte.parseByte("0C", 16));

        // Init printer
        listByte.add(Byte.parseByte("1B", 16));
        listByte.add(Byte.parseByte("40", 16));

        // Umwandeln der Liste in ein Array in Bytes für den Transfer
        bytes = new byte[listByte.size()];
        for (int i = 0; i < listByte.size(); i++) {
            bytes[i] = listByte.get(i);
        }

        Log.i(TAG, "RAW-Bytes: " + bitmap.length);
        Log.i(TAG, "Printer-Bytes: " + bytes.length);

        bytes_in = 0;
        int cnt = 0;
        int length;

        //Send Bytes in Chunks
        while( bytes_in != bytes.length){

            //Prüft ob Rest von Bytes noch gedruckt werden soll
            if((bytes.length-(4096 * cnt)-4096) < 0){
                length = bytes.length - (4096 * cnt);
            }else{
                length = 4096;
            }

            try {

                bluetoothConnect.outputStreamNew.write(bytes,(cnt*4096),length);
                bluetoothConnect.outputStreamNew.flush();

                // Bytes the printer sent back, up to 1024 per chunk, are read and only logged;
                // they do not change the result.
                if(bluetoothConnect.inputStreamNew.available() > 0){
                    byte[] cache = new byte[1024];
                    bluetoothConnect.inputStreamNew.read(cache,0,1024);
                    Log.e(TAG, "HIERRRRRRRRRRRRRRRRRRR: " + cache.toString());
                }

                Log.i(TAG, "Schreibe in den Puffer");

                // Pauses 100 ms after every chunk; an interrupted sleep ends the transfer with
                // false, just like a write error.
                try{Thread.sleep(100);}catch (Exception e){e.printStackTrace(); result = false; break;}

            } catch (IOException e) {
                e.printStackTrace();
                result = false;
                break;
            }
            bytes_in += length;
            cnt += 1;
        }

        try {
            // The final flush runs even after a failed chunk; its errors are only logged and leave
            // the result unchanged.
            bluetoothConnect.outputStreamNew.flush();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Two lower-case hex digits and a semicolon per byte: {0x1B, 0x40} gives "1b;40;", and a
     * negative byte such as -1 gives "ff;".
     */
    public static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for (byte b : a)
            sb.append(String.format("%02x", b) + ";");
        return sb.toString();
    }

    /**
     * Closes connect()'s output stream and then its socket; an IOException is swallowed, and one
     * from the stream skips closing the socket.
     */
    public void close() {

        Log.i(TAG, "Bluetooth closing... ");

        try {
            if (this.outStream != null) {
                this.outStream.close();
            }
            if (m_bluetoothSocket != null) {
                m_bluetoothSocket.close();
            }
            Log.i(TAG, "BT closed");
        } catch (IOException e) {

        }
    }

    /**
     * Closes only connect()'s output stream; the socket stays open.
     */
    public void closeStream() {

        try {
            if (this.outStream != null) {
                this.outStream.close();
            }

            Log.i(TAG, "Stream closed");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    /**
     * Scales a pixel by a threshold taken from m_matrix at (row mod 8, col mod 8) times luminance,
     * raised to at least 1. Example: row 9, column 2 and luminance 0.5 give 15 * 0.5 = 7, so the
     * pixel is multiplied by 7.
     */
    private int newPixel(int pixel, int row, int col, double luminace) {
        int threshold = (int) (m_matrix[row % 8][col % 8] * luminace);
        int i = threshold < 1 ? 1 : threshold;
        int j = pixel * i;

        return j;
    }
    /**
     * 8x8 table with entries from 1 to 20, read only by newPixel.
     */
    protected int[][] m_matrix = {
            {1, 16, 4, 20, 1, 18, 5, 20},
            {11, 6, 15, 10, 12, 6, 16, 10},
            {3, 20, 2, 19, 4, 20, 2, 18},
            {14, 8, 12, 7, 15, 9, 13, 8},
            {1, 17, 5, 20, 1, 17, 4, 20},
            {12, 7, 15, 10, 11, 6, 15, 10},
            {4, 20, 2, 18, 3, 20, 2, 18},
            {15, 9, 13, 8, 14, 9, 12, 7}
    };
    /**
     * Gray threshold for isPrintPoint: pixels darker than 200 are printed.
     */
    private int mGray = 200;

    /**
     * Follows getBytesFromBitmap step for step: the same gray conversion, dithering table and bit
     * layout.
     */
    private byte[] getBytesFromBitmapBackUp(Bitmap bmp) {
        //canvas için pixel arrayi üretelim.
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);

        int cols = bmp.getWidth();
        int rows = bmp.getHeight();

        if (cols % 8 != 0)
            cols = cols / 8;
        if (rows % 24 != 0)
            rows = rows / 24;

        int gray;
        BitArray bitmap_bit;
        // RGB to Gray
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++) {
                int col = pixels[i + j * w];
                int r = Color.red(col);
                int g = Color.green(col);
                int b = Color.blue(col);

                gray = (int) ((b*0.11) + (r*0.30) + (g*0.59));

                int pix = transformBrithtness(gray);

                pixels[i + j * w] = pix;
            }

        //Ammount of Bits (Bits = Image-Heigh (x) * Image-With ) / 8
        int nLByte = m_configuration.getPaperHeight();
        int nHByte = m_configuration.getPaperWidth();

        //Convert from Bitmap to a 1 with  (Heigh*With) Length
        bitmap_bit = new BitArray(nLByte*nHByte);

        int[][] bayer = {{0, 32, 8, 40, 2, 34, 10, 42},      /* 8x8 Bayer ordered dithering  */
                {48, 16, 56, 24, 50, 18, 58, 26},     /* pattern.  Each input pixel   */
                {12, 44, 4, 36, 14, 46, 6, 38},       /* is scaled to the 0..63 range */
                {60, 28, 52, 20, 62, 30, 54, 22},     /* before looking in this table */
                {3, 35, 11, 43, 1, 33, 9, 41},        /* to determine the action.     */
                {51, 19, 59, 27, 49, 17, 57, 25},
                {15, 47, 7, 39, 13, 45, 5, 37},
                {63, 31, 55, 23, 61, 29, 53, 21}};

        int dotPerLine = m_configuration.getPaperWidth();
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++)
                bitmap_bit.set(i+j*dotPerLine, pixels[i+j*w] >> 2 < bayer[i%8][j%8]);

        return bitmap_bit.toByteArray();
    }

    /**
     * Turns the bitmap into a 1-bit raster paper-width dots wide: each pixel becomes gray and is
     * then ordered-dithered against the 8x8 table. Pixel (i, j) lands at bit i + j * paper width,
     * so rows keep the paper width whatever the bitmap's width.
     */
    private byte[] getBytesFromBitmap(Bitmap bmp) {
        //canvas için pixel arrayi üretelim.
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);

        int cols = bmp.getWidth();
        int rows = bmp.getHeight();

        if (cols % 8 != 0)
            cols = cols / 8;
        if (rows % 24 != 0)
            rows = rows / 24;

        int gray;
        BitArray bitmap_bit;
        // RGB to Gray
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++) {
                int col = pixels[i + j * w];
                int r = Color.red(col);
                int g = Color.green(col);
                int b = Color.blue(col);

                // Weighted sum of the channels, truncated: pure red (255, 0, 0) gives 76, white
                // gives about 255.
                gray = (int) ((b*0.11) + (r*0.30) + (g*0.59));

                // transformBrithtness hands back this gray or one more.
                int pix = transformBrithtness(gray);

                pixels[i + j * w] = pix;
            }

        //Ammount of Bits (Bits = Image-Heigh (x) * Image-With ) / 8
        int nLByte = m_configuration.getPaperHeight();
        int nHByte = m_configuration.getPaperWidth();

        //Convert from Bitmap to a 1 with  (Heigh*With) Length
        bitmap_bit = new BitArray(nLByte*nHByte);

        int[][] bayer = {{0, 32, 8, 40, 2, 34, 10, 42},      /* 8x8 Bayer ordered dithering  */
                {48, 16, 56, 24, 50, 18, 58, 26},     /* pattern.  Each input pixel   */
                {12, 44, 4, 36, 14, 46, 6, 38},       /* is scaled to the 0..63 range */
                {60, 28, 52, 20, 62, 30, 54, 22},     /* before looking in this table */
                {3, 35, 11, 43, 1, 33, 9, 41},        /* to determine the action.     */
                {51, 19, 59, 27, 49, 17, 57, 25},
                {15, 47, 7, 39, 13, 45, 5, 37},
                {63, 31, 55, 23, 61, 29, 53, 21}};

        int dotPerLine = m_configuration.getPaperWidth();
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                // The gray is shifted down to 0..63 and the bit is set when it is below the table
                // entry, so darker pixels set more bits. Example: gray 100 gives 25, which is
                // below 32 at [0][1] but not below 0 at [0][0].
                bitmap_bit.set(i + j * dotPerLine, pixels[i + j*w] >> 2 < bayer[i % 8][j % 8]);
            }
        }

        return bitmap_bit.toByteArray();
    }

    /**
     * Computes 255 minus (255 minus lum) through a double; the truncation can land one below, so
     * the result is lum or lum + 1, and lum 0 gives 0.
     */
    private int transformBrithtness(int lum) {
        int l = (int)((1.0 - ((double)lum)/255.0)*255);
        l = 255 - l;
        return l;
    }

    /**
     * Reads the RGB bits of an ARGB int and ignores alpha; the gray sum decides. Black
     * (0xFF000000) gives 0, below 200, so 1; white stays far above 200, so 0.
     */
    protected byte isPrintPoint(int pointColor){
        byte ret = 0x00;
        int b = (pointColor & 0x0000FF);
        int g = (pointColor & 0x00FF00) >> 8;
        int r = (pointColor & 0xFF0000) >> 16;
        int gray = (int) ((r*0.30) + (g*0.59) + (b*0.11));

        ret = (byte)(gray < mGray?1:0);
        return ret;
    }

    private void saveByteArray(byte[] bytes) {
        // Writes to a fixed name in the document folder, replacing the previous dump each time.
        saveByteArray(bytes, "/bytearray.hex");
    }
    private void saveByteArray(byte[] bytes,String filename) {
        FileOutputStream fos;

        try
        {
            // FileOutputStream truncates an existing file; write errors are only logged.
            String path = m_configuration.getDocumentFolder() + "/"+ filename;

            fos = new FileOutputStream(path);

            fos.write(bytes);
            fos.flush();
            fos.close();


        }
        catch(Exception e)
        {
            Log.e(TAG,"Fehler beim Speichern des ByteArrays!");
        }

    }

    /**
     * Sets one bit per pixel in row-major order with the bitmap's own width: only exact white or
     * fully transparent pixels stay clear, so near-white pixels are printed.
     */
    private byte[] getBytesFromBitmapMonochrome(Bitmap bmp) {
        int[] pix = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pix, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());

        BitArray bitmap_bit = new BitArray(bmp.getWidth() * bmp.getHeight());

        byte[] bmpBytes = new byte[pix.length / 8];
        for (int k = 0; k < pix.length; k++) {
            if (pix[k] == Color.WHITE || pix[k] == Color.TRANSPARENT) {
                bitmap_bit.set(k, false);
            } else
                bitmap_bit.set(k, true);
        }

        return bitmap_bit.toByteArray();
    }

    //Grau-Stufen hinzugefügt
    public Bitmap toGrayscale(Bitmap bmpOriginal)
    {
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);

        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        Bitmap bmpGrayscale = bmpOriginal.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setColorFilter(f);
        Canvas c = new Canvas(bmpGrayscale);
        c.drawBitmap(bmpGrayscale, 0, 0, paint);
        return bmpGrayscale;
    }

    public Bitmap scaleBitmap(Bitmap img){
        int width = img.getWidth();
        int height = img.getHeight();
        int newWidth = m_configuration.getDotPerLine();
        // The width is set to the configured dots per line and the height follows in integer
        // arithmetic: a 1000x1500 image with 576 dots becomes 576 x (576 * 1500 / 1000) = 576x864.
        int newHeight = newWidth * height / width;
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resized = Bitmap.createBitmap(img, 0, 0, width, height, matrix, true);
        return resized;
    }

    /**
     * Verändert die Größe von einem Bild
     *
     * @param sourceImage Das Bild
     * @param maxWidth neue Breite
     * @param maxHeigh neue Höhe
     * @return Bitmap
     */
    public static Bitmap scaleToFill(Bitmap sourceImage, int maxWidth, int maxHeigh) {

        // The smaller ratio is kept, so the result fits inside both limits with its aspect kept:
        // 400x200 into 200x200 gives ratios 1 and 0.5, so 0.5, and a 200x100 image. The false flag
        // scales without bilinear filtering.
        float ratioHeight = (float) maxHeigh / sourceImage.getHeight();
        float ratioWidth = (float) maxWidth / sourceImage.getWidth();
        float scaleRatio = ratioHeight;

        if (ratioHeight > ratioWidth) {
            scaleRatio = ratioWidth;
        }

        int width = (int) (sourceImage.getWidth() * scaleRatio);
        int height = (int) (sourceImage.getHeight() * scaleRatio);
        @SuppressWarnings("deprecation")
        Bitmap resizedImage = Bitmap.createScaledBitmap(sourceImage, width, height, false);
        return resizedImage;
    }

    //Um die Seite in Points anpassen zu können
    /**
     * DSSetLegUnit  -  text and graphics
     * This sets the unit of measurement (ESC ( U).
     *
     * @return 0x1B 0x28 0x55 0x01 0x00 0x0A
     */
    public byte[] DSSetLegUnit() {
        int ret_len = 6;
        byte[] ret_buf = new byte[ret_len];
        ret_buf[0] = 0x1B;
        ret_buf[1] = 0x28;
        ret_buf[2] = 0x55;
        ret_buf[3] = 0x01;
        ret_buf[4] = 0x00;
        ret_buf[5] = 0x0A;
        return ret_buf;
    }

    /**
     * DSSetPageLen  - text only
     * This sets the page length in LEG units(points).
     *
     * @param lenInch Seitenlänge in Zoll
     * @return [0] ESC   - 0x1b
     * [1] '('  - 0x28
     * [2] 'C'  - 0x43
     * [3] p_L  - 0x02
     * [4] p_H  - 0x00
     * [5] cheight low
     * [6] cheight high
     */
    public byte[] DSSetPageLenByUnit(double lenInch) {
        byte[] ret_buf = null;
        int ret_len = 7;
        int cheight;
        // Converts inches to 1/360-inch units, rounding up: 11 inches give 3960, sent as low byte
        // 0x78 and high byte 0x0F. Values of 65536 and above lose their upper bits.
        cheight = (int) (Math.ceil(lenInch * 360.0));
        ret_buf = new byte[ret_len];
        ret_buf[0] = 0x1b;
        ret_buf[1] = 0x28;
        ret_buf[2] = 0x43;
        ret_buf[3] = 0x02;
        ret_buf[4] = 0x00;
        ret_buf[5] = (byte) (cheight & 0xff);
        ret_buf[6] = (byte) ((cheight >> 8) & 0xff);
        return ret_buf;
    }


    public byte[] DSSetPageLen(double lenInch) {
        int cheight;
        // Unlike DSSetPageLenByUnit this truncates: 11.5 inches give 4140, sent as 0x2C, 0x10, and
        // a length under 1/360 inch becomes 0.
        cheight = (int) (lenInch * 360.0);
        byte[] ret_buf = new byte[5];
        ret_buf[0] = 0x1d;
        ret_buf[1] = 0x04;
        ret_buf[2] = 0x0c;
        ret_buf[3] = (byte) (cheight & 0xff);
        ret_buf[4] = (byte) ((cheight >> 8) & 0xff);
        return ret_buf;
    }

}
