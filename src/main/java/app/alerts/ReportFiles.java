/*
 * Opens a PDF in another app or copies it into a downloads area, returning false or null instead
 * of throwing on failure. Below API level 29 the copy goes to the app's own external downloads
 * folder. From 29 on it goes through the MediaStore downloads collection as a pending entry that
 * is released once the bytes are written.
 */
package app.alerts;

import a6.i_2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import P5.l_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import Y5.f_2;

public final class ReportFiles {
    public static final ReportFiles instance = new ReportFiles();

    public final boolean openPdf(Context ctx, String path) {
        l_2.e(ctx, "ctx");
        l_2.e(path, "path");
        try {
            File file = new File(path);
            // Only an existing regular file is offered; directories and missing paths return
            // false.
            if (!file.isFile()) {
                return false;
            }
            Uri uri = FileProvider.h(ctx, ctx.getPackageName() + ".atualizacao", file);
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(uri, "application/pdf");
            intent.addFlags(268435457);
            // When no app can view PDFs, false is returned instead of letting startActivity throw.
            if (intent.resolveActivity(ctx.getPackageManager()) == null) {
                return false;
            }
            Intent createChooser = Intent.createChooser(intent, "Abrir relatório");
            createChooser.addFlags(268435457);
            ctx.startActivity(createChooser);
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    public final String savePdfToDownloads(Context ctx, String path, String nome) {
        l_2.e(ctx, "ctx");
        l_2.e(path, "path");
        l_2.e(nome, "nome");
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        // Every character outside ASCII letters, digits, dot, underscore and hyphen is replaced by
        // an underscore. relatorio.pdf is used only when the name comes out empty.
        String fileName = new f_2("[^A-Za-z0-9._-]").b(nome, "_");
        if (fileName.length() == 0) {
            fileName = "relatorio.pdf";
        }
        if (Build.VERSION.SDK_INT < 29) {
            try {
                File externalFilesDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (externalFilesDir == null) {
                    return null;
                }
                // The result of mkdirs is ignored; a missing folder shows up as a copy exception
                // and the method returns null.
                externalFilesDir.mkdirs();
                File target = new File(externalFilesDir, fileName);
                i_2.b(file, target, true, 0, 4, null);
                return target.getAbsolutePath();
            } catch (Exception unused) {
                return null;
            }
        } else {
            ContentResolver contentResolver = ctx.getContentResolver();
            Uri uri = null;
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("_display_name", fileName);
                contentValues.put("mime_type", "application/pdf");
                contentValues.put("is_pending", 1);
                uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                if (uri == null) {
                    return null;
                }
                OutputStream outputStream = contentResolver.openOutputStream(uri);
                // A null stream is turned into an exception so that the catch below deletes the
                // inserted row.
                if (outputStream == null) {
                    throw new IllegalStateException("sem saida");
                }
                try {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    try {
                        a6.a_2.b(fileInputStream, outputStream, 0, 2, null);
                    } catch (Throwable th) {
                        a6.b_2.a(fileInputStream, th);
                        throw th;
                    }
                    a6.b_2.a(fileInputStream, null);
                } catch (Throwable th2) {
                    a6.b_2.a(outputStream, th2);
                    throw th2;
                }
                a6.b_2.a(outputStream, null);
                // The same values object is cleared and reused, so only is_pending is sent in the
                // update.
                contentValues.clear();
                contentValues.put("is_pending", 0);
                contentResolver.update(uri, contentValues, null, null);
                // The return value is a display label built from the name, not a file path.
                return "Downloads/" + fileName;
            } catch (Exception unused) {
                // uri is still null when the insert itself failed, so there is no row to delete.
                if (uri != null) {
                    try {
                        contentResolver.delete(uri, null, null);
                    } catch (Exception ignored) {
                    }
                }
                return null;
            }
        }
    }
}
