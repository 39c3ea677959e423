package com.brirolio.misclib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Shows the pages of a PDF of the external files dir in an ImageView, one at a time, at the
 * screen width. With paging, a tap shows the next page (after the last one, the first). The
 * renderer stays open until close().
 */
public class PDF {
    private static PdfRenderer renderer;
    private static int page;

    public static void init(final ImageView iv, String file, boolean paging) {
        close();
        try {
            renderer = new PdfRenderer(ParcelFileDescriptor.open(Misc.givefile(file), ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (IOException e) {
            return;
        }
        page = 0;
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        affiche(iv);
        if (paging) iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page++;
                affiche(iv);
            }
        });
    }

    private static void affiche(ImageView iv) {
        if (renderer == null || renderer.getPageCount() == 0) return;
        page = page % renderer.getPageCount();
        PdfRenderer.Page p = renderer.openPage(page);
        Bitmap bmp = Bitmap.createBitmap(Misc.width, Misc.width * p.getHeight() / p.getWidth(), Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        p.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        p.close();
        iv.setImageBitmap(bmp);
    }

    public static void close() {
        if (renderer != null) renderer.close();
        renderer = null;
    }
}
