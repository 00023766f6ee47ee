package com.welvibex.premset;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.welvibex.premset.database.DatabaseHelper;
import com.welvibex.premset.database.DatabaseManager;
import com.welvibex.premset.listeners.UpdateListener;
import com.welvibex.premset.model.MyDocument;
import com.welvibex.premset.webservice.UpdateManager;
import com.welvibex.premset.webservice.controllers.MyDocumentsUpdateController;
import com.welvibex.premset.webservice.tasks.UpdateMyDocumentsTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The document list update at the first start, and the incremental update. */
public class DocumentsUpdateTest extends PremsetAppBase {

    private void addToIndex(String... lines) throws IOException {
        Files.write(new File(serviceFolder, "index.txt").toPath(),
                (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }

    @Test
    public void firstStartFetchesListIntoMyDocuments() {
        start();
        MyDocument brochure = DatabaseManager.getInstance().getDocument(1003);
        assertEquals("Premset brochure", brochure.getDocTitle());
        assertEquals("PMSED311003EN", brochure.getReference());
        assertEquals(29255141, brochure.getFileId());
        assertEquals(158, brochure.getFileSize());
        assertEquals(5, DatabaseManager.getInstance().getDocTypes().size());
        // the catalogue (file 29255139) is not listed
        assertEquals(5, ((ListView) activity.findViewById(R.id.myDocumentList)).getAdapter().getCount());
    }

    @Test
    public void listOf250DocumentsTakesSeveralRequests() throws IOException {
        String[] lines = new String[244];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = (3000 + i) + "\tDocument " + i + "\t3\tBrochure\tREF" + i + "\t2014-01-01\t" + (4000 + i);
        }
        addToIndex(lines);
        start();
        assertEquals(250, DatabaseManager.getInstance().getDocumentsMap().size());
    }

    @Test
    public void failedUpdateShowsToast() {
        service.stop();
        controller = Robolectric.buildActivity(PremsetMainActivity.class).setup();
        waitFor(() -> "Cannot do update.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(DatabaseManager.getInstance().getDocumentsMap().isEmpty());
    }

    @Test
    public void malformedAnswerEndsUpdateWithToast() throws IOException {
        addToIndex("2001\tBroken \u0001 title\t2\tLeaflet\tREF\t2015-01-01\t29255140");
        controller = Robolectric.buildActivity(PremsetMainActivity.class).setup();
        waitFor(() -> "Cannot do update.".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        new UpdateMyDocumentsTask(new MyDocumentsUpdateController()).execute();
        waitFor(() -> "Cannot do update.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void documentsAskedBeforeDatabaseIsReadyAreLoadedLater() throws Exception {
        start();
        clear(DatabaseHelper.class, "instance");
        clear(DatabaseManager.class, "instance");
        assertTrue(DatabaseManager.getInstance().getDocumentsMap().isEmpty());
        waitFor(() -> DatabaseManager.getInstance().isDatabaseReady());
        assertEquals(6, DatabaseManager.getInstance().getDocumentsMap().size());
    }

    @Test
    public void networkComingUpStartsFirstUpdate() {
        ConnectivityManager connectivity = (ConnectivityManager) PremsetApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        controller = Robolectric.buildActivity(PremsetMainActivity.class).setup();
        waitFor(() -> DatabaseManager.getInstance().isDatabaseReady());
        assertFalse(UpdateManager.getInstance().isUpdating(UpdateListener.UpdatedElement.MY_DOCUMENTS));
        assertTrue(DatabaseManager.getInstance().getDocumentsMap().isEmpty());

        // the activity listens while it is resumed
        controller.pause();
        Intent connectivityChange = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        assertTrue(shadowOf(PremsetApplication.getInstance()).getReceiversForIntent(connectivityChange).isEmpty());
        controller.resume();
        assertEquals(1, shadowOf(PremsetApplication.getInstance()).getReceiversForIntent(connectivityChange).size());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        controller.get().sendBroadcast(connectivityChange
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
        waitFor(() -> DatabaseManager.getInstance().getDocumentsMap().size() == 6);
    }

    @Test
    public void incrementalUpdateStoresDocumentsSinceLastUpdate() throws IOException {
        start();
        addToIndex("2001\tOld leaflet\t2\tLeaflet\tOLD\t2014-01-01\t29255140",
                "2002\tNew leaflet & guide\t2\tLeaflet\t\t2015-01-01\t29255140");
        DatabaseManager.getInstance().saveValue("lastUpdate", "2014-06-10");
        new UpdateMyDocumentsTask(new MyDocumentsUpdateController()).execute();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        waitFor(() -> today.equals(DatabaseManager.getInstance().getValue("lastUpdate")));
        assertNull(DatabaseManager.getInstance().getDocument(2001, false));
        // a text the parser hands over in pieces, and an empty one
        assertEquals("New leaflet & guide", DatabaseManager.getInstance().getDocument(2002, false).getDocTitle());
        assertEquals("", DatabaseManager.getInstance().getDocument(2002, false).getReference());
    }
}
