package com.epapyrus.plugpdf.core;

import android.content.Context;

/**
 * Stand-in for the PlugPDF library, which no registry serves. Its licence check always refuses.
 */
public final class PlugPDF {

    private PlugPDF() {}

    public static void init(Context context, String licenseKey) {
        throw new PlugPDFException.InvalidLicense("The PlugPDF stand-in accepts no licence key");
    }

    public static void enableUncaughtExceptionHandler() {}
}
