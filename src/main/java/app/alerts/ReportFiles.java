/*
 * Opens a PDF in another app or copies it into a downloads area, returning false or null instead
 * of throwing on failure. Below API level 29 the copy goes to the app's own external downloads
 * folder. From 29 on it goes through the MediaStore downloads collection as a pending entry that
 * is released once the bytes are written.
 */
package app.alerts;

import kotlin.io.FilesKt;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;
import kotlin.text.Regex;

public final class ReportFiles {
    public static final ReportFiles instance = new ReportFiles();

    public final boolean openPdf(Context ctx, String path) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(path, "path");
        try {
            File file = new File(path);
            // Only an existing regular file is offered; directories and missing paths return
            // false.
            if (!file.isFile()) {
                return false;
            }
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".atualizacao", file);
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(uri, "application/pdf");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // When no app can view PDFs, false is returned instead of letting startActivity throw.
            if (intent.resolveActivity(ctx.getPackageManager()) == null) {
                return false;
            }
            Intent createChooser = Intent.createChooser(intent, "Abrir relatório");
            createChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(createChooser);
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    public final String savePdfToDownloads(Context ctx, String path, String nome) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(nome, "nome");
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        // Every character outside ASCII letters, digits, dot, underscore and hyphen is replaced by
        // an underscore. relatorio.pdf is used only when the name comes out empty.
        String fileName = new Regex("[^A-Za-z0-9._-]").replace(nome, "_");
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
                FilesKt.copyTo(file, target, true, ConstantsKt.DEFAULT_BUFFER_SIZE);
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
                        ByteStreamsKt.copyTo(fileInputStream, outputStream, ConstantsKt.DEFAULT_BUFFER_SIZE);
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(fileInputStream, th);
                        throw th;
                    }
                    CloseableKt.closeFinally(fileInputStream, null);
                } catch (Throwable th2) {
                    CloseableKt.closeFinally(outputStream, th2);
                    throw th2;
                }
                CloseableKt.closeFinally(outputStream, null);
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
