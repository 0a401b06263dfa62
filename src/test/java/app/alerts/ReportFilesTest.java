package app.alerts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import media.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportFilesTest {
    final Application app = RuntimeEnvironment.getApplication();

    File pdf() throws Exception {
        File file = new File(app.getCacheDir(), "relatorio.pdf");
        Files.write(file.toPath(), "%PDF-1.4 relatorio".getBytes());
        return file;
    }

    @Test
    public void openPdfOffersTheFileToAViewerThroughTheProvider() throws Exception {
        File file = pdf();
        assertFalse(ReportFiles.instance.openPdf(app, file.getPath()));
        ComponentName viewer = new ComponentName("leitor.pdf", "leitor.pdf.Ver");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        assertFalse(ReportFiles.instance.openPdf(app, file.getPath() + ".nada"));
        assertNull(shadowOf(app).getNextStartedActivity());

        assertTrue(ReportFiles.instance.openPdf(app, file.getPath()));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.jallerex.ervox.atualizacao" + file.getAbsolutePath()), view.getData());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void savePdfToDownloadsCopiesUnderACleanName() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        assertNull(ReportFiles.instance.savePdfToDownloads(app, "/nao/existe.pdf", "x.pdf"));
        File file = pdf();
        assertEquals("Downloads/relat_rio_mar_o_2024.pdf", ReportFiles.instance.savePdfToDownloads(app, file.getPath(), "relatório março/2024.pdf"));
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/relat_rio_mar_o_2024.pdf");
        assertEquals("%PDF-1.4 relatorio", new String(Files.readAllBytes(saved.toPath())));
        try (Cursor row = app.getContentResolver().query(Uri.parse("content://media/external/downloads/1"), new String[]{"is_pending"}, null, null, null)) {
            row.moveToFirst();
            assertEquals(0, row.getInt(0));
        }
    }
}
