/*
 * Starts the app through start(), then prints whether the startup dialog shows, the pager's
 * section titles, the three footer labels and each My documents row. It then draws the activity's
 * window into a bitmap, draws the dialog's own window centred over it when shown, and writes the
 * picture as PNG.
 */
package com.welvibex.premset;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app as Android would (PremsetApplication, then
 * PremsetMainActivity) against the document service stand-in, prints what
 * the screen shows and saves it as target/premset-start.png.
 * Not a test: run it by name, as the README says.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PremsetStart extends PremsetAppBase {

    @Test
    public void run() throws IOException {
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Startup dialog shown: " + (dialog != null && dialog.isShowing()));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            System.out.println("Section " + i + ": " + pager.getAdapter().getPageTitle(i));
        }
        for (int id : new int[] {R.id.footer_btn_download_catalog, R.id.footer_btn_download_leaflet, R.id.footer_btn_my_documents}) {
            System.out.println("Footer button: " + ((Button) activity.findViewById(id)).getText());
        }
        ListView documents = (ListView) activity.findViewById(R.id.myDocumentList);
        for (int i = 0; i < documents.getAdapter().getCount(); i++) {
            // A new row view is asked of the adapter for each position, so the rows print without
            // the list being laid out.
            View row = documents.getAdapter().getView(i, null, documents);
            System.out.println("My documents: " + text(row, R.id.myDocumentsTitleTextView) + " | "
                    + text(row, R.id.myDocumentsRefTextView) + " | " + text(row, R.id.myDocumentsDateTextView)
                    + " | " + text(row, R.id.myDocumentsSizeTextView));
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Under the NATIVE graphics mode drawing produces real pixels in the bitmap.
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // The offset centres the dialog: a 480-wide screen and a 300-wide dialog shift it by
            // 90.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/premset-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/premset-start.png");
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
