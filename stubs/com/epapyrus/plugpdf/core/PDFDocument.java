package com.epapyrus.plugpdf.core;

import android.graphics.Bitmap;
import android.graphics.PointF;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the PlugPDF library's document, which no registry serves. Apache PDFBox reads and
 * renders the pages.
 */
public class PDFDocument {

    private final PDDocument m_document;
    private final PDFRenderer m_renderer;

    public PDFDocument(String path, String password) throws IOException {
        m_document = Loader.loadPDF(new File(path), password);
        m_renderer = new PDFRenderer(m_document);
    }

    public int getPageCount() {
        return m_document.getNumberOfPages();
    }

    /** Page size in points, as the page is shown (its rotation applied). */
    public PointF getPageSize(int page) {
        PDPage pdPage = m_document.getPage(page);
        PDRectangle box = pdPage.getCropBox();
        if (pdPage.getRotation() % 180 != 0) {
            return new PointF(box.getHeight(), box.getWidth());
        }
        return new PointF(box.getWidth(), box.getHeight());
    }

    /**
     * Renders the page at pageWidth x pageHeight on white and copies its patch x, y, w, h into the
     * bitmap.
     */
    public void drawPage(int page, Bitmap bitmap, int pageWidth, int pageHeight, int x, int y, int w, int h) throws IOException {
        PointF size = getPageSize(page);
        BufferedImage image = new BufferedImage(pageWidth, pageHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        // PDFBox clears the page with the background colour before it draws
        graphics.setBackground(Color.WHITE);
        graphics.clearRect(0, 0, pageWidth, pageHeight);
        m_renderer.renderPageToGraphics(page, graphics, pageWidth / size.x, pageHeight / size.y);
        graphics.dispose();
        bitmap.setPixels(image.getRGB(x, y, w, h, null, 0, w), 0, w, 0, 0, w, h);
    }
}
