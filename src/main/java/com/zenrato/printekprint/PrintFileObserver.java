package com.zenrato.printekprint;

import android.content.Context;
import android.os.FileObserver;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the document folder and queues the bare name of each new file whose name, without
 * ".tmp", ends with the configured file extension. The service joins the name to the folder.
 */
public class PrintFileObserver extends FileObserver {

    private static final String TAG = "Zenrato Print";
    private Context m_context;
    private CopyOnWriteArrayList<String> m_fileList;

    public PrintFileObserver(String folder, Context context, CopyOnWriteArrayList<String> fileList) {
        super(folder, FileObserver.CREATE);
        m_context = context;
        m_fileList = fileList;
    }

    @Override
    public void onEvent(int event, String path) {
        if ((event & FileObserver.CREATE) == 0 || path == null) {
            return;
        }
        String extension = Configuration.getInstance(m_context).getFileExtension().toLowerCase();
        // The service makes a new observer on the same list each pass, so a name is queued once.
        if (path.replace(".tmp", "").toLowerCase().endsWith(extension) && m_fileList.addIfAbsent(path)) {
            Log.i(TAG, "File queued: " + path);
        }
    }
}
