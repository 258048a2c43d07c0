package com.artifex.mupdf;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.epapyrus.plugpdf.core.PDFDocument;

/**
 * Stand-in for the MuPDF library's core, which no registry serves. It renders through the
 * PDFDocument stand-in, and so through Apache PDFBox.
 */
public class MuPDFCore {

    public float pageWidth;
    public float pageHeight;
    private final PDFDocument m_document;
    private int m_page;

    public MuPDFCore(String path) throws Exception {
        m_document = new PDFDocument(path, "");
    }

    public int getTotalPages() {
        return m_document.getPageCount();
    }

    public void gotoPage(int page) {
        m_page = page;
        PointF size = m_document.getPageSize(page);
        pageWidth = size.x;
        pageHeight = size.y;
    }

    public Bitmap getPageBitmap(int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        m_document.drawPage(m_page, bitmap, w, h, 0, 0, w, h);
        return bitmap;
    }
}
