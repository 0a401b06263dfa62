/*
 * Copies, moves, deletes and checks audio files in one music folder on shared storage, answering
 * the named calls that handleCall receives. Each file operation runs on the single background
 * executor through runAsync and executeTask, and its return value, or null, is then posted back on
 * the activity's UI thread. From API level 29 on, files are written and moved through MediaStore
 * content URIs. Below that level, plain File paths are used and each change is followed by a media
 * scan. Successful saves and moves reply with a map of uri, path and a readability flag built by
 * buildResult.
 */
package app.alerts;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;
import kotlin.io.FilesKt;

public final class MusicFolderPlugin {
    /**
     * Shared instance that the static entry points delegate to; the class has no instance fields,
     * so every call sees the same behaviour.
     */
    public static final MusicFolderPlugin instance = new MusicFolderPlugin();
    /**
     * One worker thread, so file tasks run one after another in arrival order and a save never
     * overlaps a move or delete.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Supported extensions are keyed in lower case without a dot. saveFile looks up getExtension's
     * result here, and any extension that is not listed makes the save return null.
     */
    public static final Map mimeTypes =
            MapsKt.mapOf(TuplesKt.to("mp3", "audio/mpeg"), TuplesKt.to("m4a", "audio/mp4"), TuplesKt.to("aac", "audio/aac"), TuplesKt.to("ogg", "audio/ogg"), TuplesKt.to("wav", "audio/x-wav"), TuplesKt.to("flac", "audio/flac"));

    public static final void sendResult(MethodChannel.Result result, Object value) {
        result.success(value);
    }

    public static final String getStringArg(MethodCall call, String key) {
        // A missing or null argument becomes an empty string, so the helpers below test length
        // rather than null.
        String value = call.argument(key);
        return value == null ? "" : value;
    }

    /**
     * Routes by the call's method name. The four file operations go to the executor,
     * precisaPermissao is answered at once, and a null or unknown name gets notImplemented. The
     * application context does the file work, while the activity is only needed to get back to the
     * UI thread.
     */
    public static final void handleCall(final Context context, final Activity activity, final MethodCall call, final MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "salvar":
                    runAsync(call, activity, result, new app.callbacks.Callback0() {
                        public final Object invoke() {
                            return MusicFolderPlugin.saveMusic(context, call);
                        }
                    });
                    return;

                case "mover":
                    runAsync(call, activity, result, new app.callbacks.Callback0() {
                        public final Object invoke() {
                            return MusicFolderPlugin.moveMusic(context, call);
                        }
                    });
                    return;

                case "apagar":
                    runAsync(call, activity, result, new app.callbacks.Callback0() {
                        public final Object invoke() {
                            return MusicFolderPlugin.deleteMusic(context, call);
                        }
                    });
                    return;

                case "existe":
                    runAsync(call, activity, result, new app.callbacks.Callback0() {
                        public final Object invoke() {
                            return MusicFolderPlugin.fileExists(context, call);
                        }
                    });
                    return;

                case "precisaPermissao":
                    // Answers true only below API level 29, where saves go through direct file
                    // paths instead of MediaStore.
                    if (instance.requiresScopedStorage()) {
                        result.success(false);
                    } else {
                        result.success(true);
                    }
                    return;
            }
        }
        result.notImplemented();
    }

    /**
     * Reads origem as the source file path and nome, ext and pasta as the target name, extension
     * and folder; absent arguments arrive as empty strings.
     */
    public static final Object saveMusic(Context context, MethodCall call) {
        MusicFolderPlugin musicFolderPlugin = instance;
        Intrinsics.checkNotNull(context);
        return musicFolderPlugin.saveFile(context, new File(getStringArg(call, "origem")), getStringArg(call, "nome"), getStringArg(call, "ext"), getStringArg(call, "pasta"));
    }

    /**
     * Passes both uri and path of the existing entry; renameMusic uses the uri on API 29 and above
     * and the path below it.
     */
    public static final Object moveMusic(Context context, MethodCall call) {
        MusicFolderPlugin musicFolderPlugin = instance;
        Intrinsics.checkNotNull(context);
        return musicFolderPlugin.renameMusic(context, getStringArg(call, "uri"), getStringArg(call, "path"), getStringArg(call, "nome"), getStringArg(call, "ext"), getStringArg(call, "pasta"));
    }

    /**
     * A non-empty uri takes precedence inside deleteAt, and path is used only when uri is empty.
     */
    public static final Object deleteMusic(Context context, MethodCall call) {
        MusicFolderPlugin musicFolderPlugin = instance;
        Intrinsics.checkNotNull(context);
        return musicFolderPlugin.deleteAt(context, getStringArg(call, "uri"), getStringArg(call, "path"));
    }

    /**
     * Same rule as deleteMusic: a non-empty uri is checked through the content resolver, otherwise
     * the path is read directly.
     */
    public static final Object fileExists(Context context, MethodCall call) {
        MusicFolderPlugin musicFolderPlugin = instance;
        Intrinsics.checkNotNull(context);
        return musicFolderPlugin.existsAt(context, getStringArg(call, "uri"), getStringArg(call, "path"));
    }

    /**
     * Only queues the task, so handleCall returns before any file work is done and executeTask
     * sends the reply later.
     */
    public static final void runAsync(final MethodCall call, final Activity activity, final MethodChannel.Result result, final app.callbacks.Callback0 task) {
        executor.execute(new Runnable() {
            public final void run() {
                MusicFolderPlugin.executeTask(task, call, activity, result);
            }
        });
    }

    public static final void executeTask(app.callbacks.Callback0 task, MethodCall call, Activity activity, final MethodChannel.Result result) {
        Object value;
        // Any exception from the task, including checked ones rethrown through sneakyThrow, is
        // logged and turned into a null reply, so the caller receives null rather than an error.
        try {
            value = task.invoke();
        } catch (Exception e) {
            Log.w("PastaMusicas", call.method + ": " + e);
            value = null;
        }
        final Object taskResult = value;
        // The result is delivered on the UI thread.
        activity.runOnUiThread(new Runnable() {
            public final void run() {
                MusicFolderPlugin.sendResult(result, taskResult);
            }
        });
    }

    /**
     * Returns null without touching storage when the extension is not in mimeTypes or the source
     * has length zero. File.length also gives 0 for a missing file, so a wrong origem path ends
     * here too.
     */
    public final Map saveFile(Context context, File source, String name, String ext, String folder) {
        String mimeType = (String) mimeTypes.get(getExtension(ext));
        if (mimeType != null) {
            if (source.length() <= 0) {
                return null;
            }
            if (requiresScopedStorage()) {
                return copyViaMediaStore(context, source, name, ext, folder, mimeType);
            }
            return copyToLegacyStorage(context, source, name, ext, folder);
        }
        return null;
    }

    public final Map copyToLegacyStorage(Context context, File source, String name, String ext, String folder) {
        try {
            // uniqueFile creates the folder if needed and picks a name that does not yet exist, so
            // a second save of the same song gets a " (1)" suffix instead of overwriting the
            // first.
            File uniqueFile = uniqueFile(buildRelativePath(folder), buildFileName(name, ext));
            // Copies into a temporary ".parte" file first and renames it only when complete.
            File partFile = new File(uniqueFile.getPath() + ".parte");
            try {
                FilesKt.copyTo(source, partFile, true, ConstantsKt.DEFAULT_BUFFER_SIZE);
                // A short copy and a failed rename both count as failure, and the catch then
                // deletes the part file so no half-written file is left behind.
                if (partFile.length() != source.length() || !partFile.renameTo(uniqueFile)) {
                    throw new IOException("copia incompleta");
                }
            } catch (Exception e) {
                partFile.delete();
                throw e;
            }
            // The scan adds the new file to the media index; uri stays empty in the reply because
            // this branch has no content URI.
            MediaScannerConnection.scanFile(context, new String[]{uniqueFile.getPath()}, null, null);
            String path = uniqueFile.getPath();
            Intrinsics.checkNotNullExpressionValue(path, "getPath(...)");
            return buildResult("", path);
        } catch (Throwable th) {
            // Failures leave as unchecked throws, so executeTask's catch turns them into a null
            // reply.
            throw sneakyThrow(th);
        }
    }

    public final Map copyViaMediaStore(Context context, File source, String name, String ext, String folder, String mimeType) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // Rows go into the audio collection of the primary external volume.
            Uri contentUri = MediaStore.Audio.Media.getContentUri("external_primary");
            ContentValues contentValues = new ContentValues();
            MusicFolderPlugin musicFolderPlugin = instance;
            contentValues.put("_display_name", musicFolderPlugin.buildFileName(name, ext));
            contentValues.put("mime_type", mimeType);
            contentValues.put("relative_path", musicFolderPlugin.buildRelativePath(folder));
            contentValues.put("is_pending", 1);
            // A null insert is turned into an IOException below, and the outer catch rethrows it.
            Uri insert = contentResolver.insert(contentUri, contentValues);
            if (insert != null) {
                try {
                    OutputStream openOutputStream = contentResolver.openOutputStream(insert);
                    Intrinsics.checkNotNull(openOutputStream);
                    long copied;
                    try {
                        FileInputStream fileInputStream = new FileInputStream(source);
                        try {
                            copied = ByteStreamsKt.copyTo(fileInputStream, openOutputStream, ConstantsKt.DEFAULT_BUFFER_SIZE);
                        } catch (Throwable th) {
                            CloseableKt.closeFinally(fileInputStream, th);
                            throw th;
                        }
                        CloseableKt.closeFinally(fileInputStream, null);
                    } catch (Throwable th2) {
                        CloseableKt.closeFinally(openOutputStream, th2);
                        throw th2;
                    }
                    CloseableKt.closeFinally(openOutputStream, null);
                    // Compares the bytes actually copied with the source length. For example,
                    // 3000000 copied of 3145728 throws, and the catch below deletes the inserted
                    // row.
                    if (copied != source.length()) {
                        throw new IOException("copia incompleta: " + copied + " de " + source.length());
                    }
                    // The entry stays pending until the copy is complete.
                    ContentValues release = new ContentValues();
                    release.put("is_pending", 0);
                    contentResolver.update(insert, release, null, null);
                    String uri = insert.toString();
                    Intrinsics.checkNotNullExpressionValue(uri, "toString(...)");
                    // The path is read back from the row's data column and may be empty, in which
                    // case buildResult reports the file as not readable.
                    return buildResult(uri, getPathFromUri(context, insert));
                } catch (Exception e) {
                    // Deleting the row is best-effort: a failure here is ignored so that the
                    // original exception is the one rethrown.
                    try {
                        contentResolver.delete(insert, null, null);
                    } catch (Exception ignored) {
                    }
                    throw e;
                }
            } else {
                throw new IOException("insert nulo");
            }
        } catch (Throwable th3) {
            throw sneakyThrow(th3);
        }
    }

    /**
     * A non-empty uri is deleted through the content resolver and counts as success only when at
     * least one row was removed; otherwise path is deleted as a plain file.
     */
    public final boolean deleteAt(Context context, String uri, String path) {
        boolean deleted;
        if (uri.length() > 0) {
            deleted = context.getContentResolver().delete(Uri.parse(uri), null, null) > 0;
        } else {
            deleted = new File(path).delete();
        }
        // Only a path-based delete is followed by a scan, which drops the file from the media
        // index.
        if (uri.length() == 0) {
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        }
        // Runs in both branches; with an empty path the parent is null and no folder is touched.
        removeEmptyFolder(path);
        return deleted;
    }

    public final Map buildResult(String uri, String path) {
        // legivel is true only when the path opens and holds at least one byte, so an empty path
        // always gives false.
        return MapsKt.mapOf(TuplesKt.to("uri", uri), TuplesKt.to("path", path), TuplesKt.to("legivel", isReadable(path)));
    }

    public final String buildRelativePath(String folder) {
        // Every target lives under one fixed folder inside the Music directory. The same relative
        // form serves as the MediaStore relative_path and, in uniqueFile, is joined to external
        // storage.
        String base = Environment.DIRECTORY_MUSIC + "/ACMEFONE/";
        // A blank folder puts files straight into the base. Otherwise a sanitized
        // subfolder is appended, and Playlist is used if sanitizing leaves nothing.
        if (StringsKt.isBlank(folder)) {
            return base;
        }
        return base + sanitizeName(folder, "Playlist") + "/";
    }

    public final String buildFileName(String name, String ext) {
        // The name falls back to Musica when sanitizing leaves it empty, and the extension is
        // always in lower case.
        return sanitizeName(name, "Musica") + '.' + getExtension(ext);
    }

    public final String getExtension(String ext) {
        // Locale.ROOT keeps the lowering independent of the device language, so the mimeTypes
        // lookup gives the same answer on every device.
        String lowerCase = StringsKt.trim(ext, '.').toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        return lowerCase;
    }

    // Replaces characters not allowed in file names, collapses whitespace and limits the length to 80.
    public final String sanitizeName(String name, String fallback) {
        String result;
        // The class covers backslash, slash, colon, asterisk, question mark, double quote, angle
        // brackets, pipe, hash, percent and control characters; each is replaced by a space before
        // whitespace runs are collapsed.
        String replaced = new Regex("[\\\\/:*?\"<>|#%\\p{Cntrl}]").replace(name, " ");
        String collapsed = new Regex("\\s+").replace(replaced, " ");
        String trimmed = StringsKt.trim(StringsKt.take(StringsKt.trim(StringsKt.trim(collapsed).toString(), '.'), 80)).toString();
        // When nothing is left, the fallback is returned, so callers never build a file name with
        // an empty base.
        if (trimmed.length() == 0) {
            result = fallback;
        } else {
            result = trimmed;
        }
        return result;
    }

    /**
     * Resolves relativePath under external storage, creating the folder if needed, and throws
     * IOException when it can neither find nor create it.
     */
    public final File uniqueFile(String relativePath, String fileName) {
        try {
            File file = new File(Environment.getExternalStorageDirectory(), relativePath);
            if (file.isDirectory() || file.mkdirs()) {
                File candidate = new File(file, fileName);
                int i = 1;
                // Retries with a counter placed before the last dot, first " (1)", then " (2)" and
                // so on, until no file with that name exists.
                while (candidate.exists()) {
                    candidate = new File(file, StringsKt.substringBeforeLast(fileName, '.', fileName) + " (" + i + ")." + StringsKt.substringAfterLast(fileName, '.', fileName));
                    i++;
                }
                return candidate;
            }
            throw new IOException("nao criou " + file);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * On API 29 and above, the existing MediaStore row named by uriString gets a new display name
     * and relative path in place. The uri stays the same, and only the path is read back.
     */
    public final Map renameMusic(Context context, String uriString, String path, String name, String ext, String folder) {
        if (requiresScopedStorage()) {
            Uri uri = Uri.parse(uriString);
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues();
            MusicFolderPlugin musicFolderPlugin = instance;
            contentValues.put("_display_name", musicFolderPlugin.buildFileName(name, ext));
            contentValues.put("relative_path", musicFolderPlugin.buildRelativePath(folder));
            // Zero updated rows means nothing moved, so null is returned and the old folder is
            // left alone.
            if (contentResolver.update(uri, contentValues, null, null) <= 0) {
                return null;
            }
            // path is the old location, so its folder is removed if the move left it empty.
            removeEmptyFolder(path);
            Intrinsics.checkNotNull(uri);
            return buildResult(uriString, getPathFromUri(context, uri));
        }
        File file = new File(path);
        // Below API 29 the file is renamed to a fresh unique name in the target folder, and a
        // failed rename returns null.
        File target = uniqueFile(buildRelativePath(folder), buildFileName(name, ext));
        if (!file.renameTo(target)) {
            return null;
        }
        // Both paths are scanned so the index forgets the old file and picks up the new one.
        MediaScannerConnection.scanFile(context, new String[]{file.getPath(), target.getPath()}, null, null);
        removeEmptyFolder(path);
        String targetPath = target.getPath();
        Intrinsics.checkNotNullExpressionValue(targetPath, "getPath(...)");
        return buildResult("", targetPath);
    }

    public final boolean requiresScopedStorage() {
        return Build.VERSION.SDK_INT >= 29;
    }

    public final String getPathFromUri(Context context, Uri uri) {
        // Reads the _data column of the first row; a null cursor, no row or a null value all give
        // an empty string.
        Cursor query = context.getContentResolver().query(uri, new String[]{"_data"}, (String) null, (String[]) null, (String) null);
        if (query != null) {
            String string;
            try {
                if (query.moveToFirst()) {
                    string = query.getString(0);
                } else {
                    string = null;
                }
            } catch (Throwable th) {
                CloseableKt.closeFinally(query, th);
                throw th;
            }
            CloseableKt.closeFinally(query, null);
            if (string != null) {
                return string;
            }
        }
        return "";
    }

    public final boolean existsAt(Context context, String uri, String path) {
        // Without a uri, existence means the path is readable and holds at least one byte.
        if (uri.length() == 0) {
            return isReadable(path);
        }
        try {
            // Opening for read throws when the entry cannot be opened, and that case and a null
            // descriptor both count as not existing.
            ParcelFileDescriptor openFileDescriptor = context.getContentResolver().openFileDescriptor(Uri.parse(uri), "r");
            if (openFileDescriptor == null) {
                return false;
            }
            boolean exists;
            try {
                // A stat size of zero gives false, so an empty entry counts as missing.
                exists = openFileDescriptor.getStatSize() != 0;
            } catch (Throwable th) {
                CloseableKt.closeFinally(openFileDescriptor, th);
                throw th;
            }
            CloseableKt.closeFinally(openFileDescriptor, null);
            return exists;
        } catch (Exception unused) {
            return false;
        }
    }

    public final boolean isReadable(String path) {
        try {
            // An empty path is false at once. Otherwise one byte is read, and read returns -1 on a
            // zero-length file, so an empty file counts as not readable.
            if (path.length() > 0) {
                FileInputStream fileInputStream = new FileInputStream(path);
                int read;
                try {
                    read = fileInputStream.read();
                } catch (Throwable th) {
                    CloseableKt.closeFinally(fileInputStream, th);
                    throw th;
                }
                CloseableKt.closeFinally(fileInputStream, null);
                if (read >= 0) {
                    return true;
                }
            }
            return false;
        } catch (Exception unused) {
            return false;
        }
    }

    // Deletes the file's folder when it sits directly inside the app's music folder.
    public final void removeEmptyFolder(String path) {
        File grandParent;
        try {
            File parent = new File(path).getParentFile();
            // The grandparent-name test limits deletion to subfolders of the base folder and never
            // touches the base itself. File.delete refuses a directory that still has entries, so
            // only an empty folder is actually removed. Exceptions are swallowed, so this cleanup
            // never changes the caller's result.
            if (parent != null && (grandParent = parent.getParentFile()) != null && Intrinsics.areEqual(grandParent.getName(), "ACMEFONE")) {
                parent.delete();
            }
        } catch (Exception unused) {
        }
    }

    public final void attachToEngine(FlutterEngine engine, final Activity activity) {
        Intrinsics.checkNotNullParameter(engine, "engine");
        Intrinsics.checkNotNullParameter(activity, "activity");
        // The application context is captured for file work, and the activity is kept for posting
        // replies on the UI thread.
        final Context applicationContext = activity.getApplicationContext();
        new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "ervox/pasta_musicas").setMethodCallHandler((call, result) -> handleCall(applicationContext, activity, call, result));
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at run time, so the original Throwable, checked or not,
        // propagates unchanged. The RuntimeException return type exists only so that callers can
        // write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
