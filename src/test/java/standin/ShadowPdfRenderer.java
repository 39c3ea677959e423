// Stand-in for the device's PDF engine (pdfium, native code that Robolectric lacks) behind android.graphics.pdf.PdfRenderer:
// the document is read and its pages drawn by Apache PDFBox. Registered as a shadow in robolectric.properties.
package standin;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Backs PdfRenderer and its pages with one PDFBox document per renderer; ShadowPage reaches it
 * through the renderer it was built with.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    /**
     * The real renderer, passed to each Page's constructor so the page can find this shadow again.
     */
    @RealObject private PdfRenderer real;
    /**
     * Loaded in the constructor and closed by close; every page reads from it.
     */
    private PDDocument doc;

    // the real renderer owns the descriptor and closes it with itself; here it is left open, as closing one fails
    // under Robolectric on this JVM (its FileDescriptor interceptor needs java.io opened to it)
    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The whole file is read into memory from the descriptor before parsing, so nothing reads
        // the descriptor again.
        doc = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return doc.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Indexes 0 to getPageCount() - 1 are accepted; for a three-page document, 3 is rejected.
        if (index < 0 || index >= getPageCount()) throw new IllegalArgumentException("Invalid page index");
        // The Page(PdfRenderer, int) constructor is called by reflection, and that call lands in
        // ShadowPage's constructor.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        try {
            // An error while closing the document is ignored.
            doc.close();
        } catch (IOException e) {
        }
    }

    /**
     * Left empty, so nothing runs when the renderer is collected.
     */
    @Implementation
    protected void finalize() {
    }

    /** A page: its size in points (1/72 inch), drawn scaled to fill the bitmap. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer renderer;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer r, int i) {
            // The renderer's shadow is looked up to reach its document.
            renderer = Shadow.extract(r);
            index = i;
        }

        private PDRectangle box() {
            // The page's media box, read again from the document on every size query.
            return renderer.doc.getPage(index).getMediaBox();
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            // Points are rounded to whole pixels, so a page 595.28 wide reports 595.
            return Math.round(box().getWidth());
        }

        @Implementation
        protected int getHeight() {
            return Math.round(box().getHeight());
        }

        @Implementation
        protected void render(Bitmap dest, Rect clip, Matrix transform, int mode) {
            try {
                // The scale is bitmap width over page width in points, so a 595-point page drawn
                // into a 1190-pixel bitmap renders at 2; clip, transform and mode are ignored.
                BufferedImage img = new PDFRenderer(renderer.doc).renderImage(index, (float) dest.getWidth() / getWidth());
                // Only the overlap of image and bitmap is copied, so an image a pixel larger or
                // smaller than the bitmap after rounding cannot overrun either one.
                int w = Math.min(dest.getWidth(), img.getWidth()), h = Math.min(dest.getHeight(), img.getHeight());
                int[] px = img.getRGB(0, 0, w, h, null, 0, w);
                // getRGB returns ARGB ints in rows of width w, the same layout setPixels takes
                // with stride w.
                dest.setPixels(px, 0, w, 0, 0, w, h);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * A page holds nothing of its own to release.
         */
        @Implementation
        protected void close() {
        }

        @Implementation
        protected void finalize() {
        }
    }
}
