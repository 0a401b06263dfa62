/*
 * Saves, renames or moves, deletes and checks audio files under the device's Music/ERVOX folder,
 * optionally inside a playlist subfolder, for a Flutter method channel. Except precisaPermissao,
 * every call is queued on one shared single-thread executor, so file work runs one job at a time
 * off the UI thread, and the result is posted back on the activity's UI thread. From API 29 on,
 * entries are MediaStore rows addressed by content URIs; below that, plain files under external
 * storage are changed and the media scanner is told. Replies are maps of uri, path and a readable
 * flag, booleans, or null when an operation fails.
 */
package app.linphone;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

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

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;
import kotlin.io.FilesKt;

/**
 * Músicas em Music/ERVOX[/<playlist>]/.
 * Canal "ervox/pasta_musicas": apagar, existe, salvar e mover (executados numa thread de
 * plano de fundo) e precisaPermissao.
 */
public final class MusicFilesPlugin {
    /**
     * Holds the instance methods that the static dispatch helpers call.
     */
    public static final MusicFilesPlugin instance = new MusicFilesPlugin();

    /**
     * One thread, so channel operations never overlap; for example, uniqueFile's exists check
     * cannot race with another save made through this channel.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Keys are lower-case and have no dot; lookups go through extensionOf, so ".MP3" finds "mp3".
     * Any other extension makes saveToMusic return null.
     */
    public static final Map mimeTypes = MapsKt.mapOf(
            TuplesKt.to("mp3", "audio/mpeg"),
            TuplesKt.to("m4a", "audio/mp4"),
            TuplesKt.to("aac", "audio/aac"),
            TuplesKt.to("ogg", "audio/ogg"),
            TuplesKt.to("wav", "audio/x-wav"),
            TuplesKt.to("flac", "audio/flac"));

    /**
     * The application context is captured for file and resolver work; the activity is kept only to
     * post replies on its UI thread.
     */
    public final void registerChannel(FlutterEngine engine, final Activity activity) {
        Intrinsics.checkNotNullParameter(engine, "engine");
        Intrinsics.checkNotNullParameter(activity, "activity");
        Context ctx = activity.getApplicationContext();

        new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "ervox/pasta_musicas").setMethodCallHandler((call, result) -> handleMethodCall(ctx, activity, call, result));
    }

    /**
     * The four file operations reply asynchronously, so this method returns before result is
     * answered.
     */
    public static final void handleMethodCall(Context ctx, Activity activity, MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        String str = call.method;
        if (str != null) {
            switch (str) {
                case "mover":
                    runInBackground(call, activity, result, () -> moveMusicFromCall(ctx, call));
                    return;
                case "salvar":
                    runInBackground(call, activity, result, () -> saveMusic(ctx, call));
                    return;
                case "apagar":
                    runInBackground(call, activity, result, () -> deleteMusic(ctx, call));
                    return;
                case "existe":
                    runInBackground(call, activity, result, () -> musicExists(ctx, call));
                    return;
                case "precisaPermissao":
                    // Answered right away on the calling thread: true only below API 29, when the
                    // direct-file branch is in use.
                    result.success(!instance.usesScopedStorage());
                    return;
            }
        }
        result.notImplemented();
    }

    public static final Object saveMusic(Context ctx, MethodCall call) {
        // Missing arguments arrive as "", so a missing "origem" becomes File(""), whose length is
        // 0, and the save returns null.
        return instance.saveToMusic(ctx, new File(argString(call, "origem")), argString(call, "nome"),
                argString(call, "ext"), argString(call, "pasta"));
    }

    public static final Object moveMusicFromCall(Context ctx, MethodCall call) {
        return instance.moveMusic(ctx, argString(call, "uri"), argString(call, "path"), argString(call, "nome"),
                argString(call, "ext"), argString(call, "pasta"));
    }

    public static final Object deleteMusic(Context ctx, MethodCall call) {
        return instance.deleteFile(ctx, argString(call, "uri"), argString(call, "path"));
    }

    public static final Object musicExists(Context ctx, MethodCall call) {
        return instance.fileExists(ctx, argString(call, "uri"), argString(call, "path"));
    }

    /**
     * Copia o arquivo temporário para Music/ERVOX[/<playlist>]/ e devolve
     * {uri, path, legivel} (null se a extensão não é suportada ou o arquivo está vazio).
     */

    public final Map saveToMusic(Context ctx, File src, String nome, String ext, String playlist) {
        // Example: ext ".M4A" becomes "m4a" and maps to "audio/mp4"; "wma" has no entry, so
        // nothing is written.
        String mime = (String) mimeTypes.get(extensionOf(ext));
        if (mime == null || src.length() <= 0) {
            return null;
        }
        // API 29+ writes through MediaStore; older versions copy the file directly.
        if (usesScopedStorage()) {
            return insertViaMediaStore(ctx, src, nome, ext, playlist, mime);
        }
        return copyToPublic(ctx, src, nome, ext, playlist);
    }

    /**
     * Android 9 ou anterior: copia direto para Music/ERVOX/ na raiz do armazenamento externo,
     * passando por um arquivo ".parte".
     */
    public final Map copyToPublic(Context ctx, File src, String nome, String ext, String playlist) {
        try {
            // A name clash is resolved before writing, and bytes go to a ".parte" sibling, so the
            // final name never points to a partial file.
            File dest = uniqueFile(musicDir(playlist), fileName(nome, ext));
            File part = new File(dest.getPath() + ".parte");
            try {
                FilesKt.copyTo(src, part, true, ConstantsKt.DEFAULT_BUFFER_SIZE);
                // The rename happens only when the lengths match; a failed rename is reported as
                // an incomplete copy too.
                if (part.length() == src.length() && part.renameTo(dest)) {
                    // Lets the media index pick up the new file; the scan is asynchronous and has
                    // no callback.
                    MediaScannerConnection.scanFile(ctx, new String[]{dest.getPath()}, null, null);
                    String path = dest.getPath();
                    Intrinsics.checkNotNullExpressionValue(path, "getPath(...)");
                    // An empty uri tells Dart that this entry is a plain file path.
                    return resultMap("", path);
                }
                throw new IOException("copia incompleta");
            } catch (Exception e) {
                // The partial file is removed on any failure, then the exception is rethrown;
                // runAndReply turns it into a null reply.
                part.delete();
                throw e;
            }
        } catch (Throwable th) {
            // Rethrows checked exceptions such as IOException even though the method declares
            // none.
            throw sneakyThrow(th);
        }
    }

    /**
     * Android 10+: insere via MediaStore (mesma pasta). IS_PENDING mantém o
     * registro invisível enquanto os bytes são copiados — se algo falha, ele
     * some em vez de ficar um arquivo-fantasma.
     */
    public final Map insertViaMediaStore(Context ctx, File src, String nome, String ext, String playlist, String mime) {
        try {
            ContentResolver resolver = ctx.getContentResolver();
            // Audio collection on the primary external volume.
            Uri collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            ContentValues values = new ContentValues();
            // Uses the same fileName and musicDir as the direct-file branch, so relative_path is,
            // for example, "Music/ERVOX/Rock/".
            values.put("_display_name", instance.fileName(nome, ext));
            values.put("mime_type", mime);
            values.put("relative_path", instance.musicDir(playlist));
            // The row stays pending until the copy is checked below.
            values.put("is_pending", Integer.valueOf(1));
            Uri uri = resolver.insert(collection, values);
            if (uri == null) {
                throw new IOException("insert nulo");
            }
            try {
                OutputStream output = resolver.openOutputStream(uri);
                // A null stream fails here, and the exception reaches the cleanup that deletes the
                // row.
                Intrinsics.checkNotNull(output);
                long copied;
                try {
                    FileInputStream input = new FileInputStream(src);
                    try {
                        // copyTo returns the number of bytes copied; this count is compared with
                        // the source length after both streams are closed.
                        copied = ByteStreamsKt.copyTo(input, output, ConstantsKt.DEFAULT_BUFFER_SIZE);
                    } catch (Throwable th2) {
                        CloseableKt.closeFinally(input, th2);
                        throw th2;
                    }
                    CloseableKt.closeFinally(input, null);
                } catch (Throwable th3) {
                    CloseableKt.closeFinally(output, th3);
                    throw th3;
                }
                // Output is closed before the pending flag is cleared, so all bytes are flushed
                // before the entry becomes visible.
                CloseableKt.closeFinally(output, null);
                if (copied == src.length()) {
                    ContentValues release = new ContentValues();
                    release.put("is_pending", Integer.valueOf(0));
                    // Clearing is_pending publishes the finished entry.
                    resolver.update(uri, release, null, null);
                    String uriText = uri.toString();
                    Intrinsics.checkNotNullExpressionValue(uriText, "toString(...)");
                    // The path comes from the _data column and is "" when none is found.
                    return resultMap(uriText, instance.getPathFromUri(ctx, uri));
                }
                throw new IOException("copia incompleta: " + copied + " de " + src.length());
            } catch (Exception e) {
                // Deletion errors are ignored, so the original copy failure is the exception that
                // propagates.
                try {
                    resolver.delete(uri, null, null);
                } catch (Exception e2) {
                }
                throw e;
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Renomeia/move preservando o conteúdo —
     * Android 10+: atualizando os metadados do URI (DISPLAY_NAME + RELATIVE_PATH), sem
     * cópia; antes disso: renameTo do arquivo.
     */
    public final Map moveMusic(Context ctx, String uriStr, String atual, String novoNome, String ext, String playlist) {
        // Only metadata changes, so no bytes are copied; uriStr must be a content URI from an
        // earlier save.
        if (usesScopedStorage()) {
            android.net.Uri parse = Uri.parse(uriStr);
            ContentResolver resolver = ctx.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("_display_name", fileName(novoNome, ext));
            values.put("relative_path", musicDir(playlist));
            // Zero rows updated, for example for an unknown URI, gives null instead of an
            // exception.
            if (resolver.update(parse, values, null, null) <= 0) {
                return null;
            }
            // The old path is used only to try removing its playlist folder if it is now empty.
            deleteEmptyFolder(atual);
            Intrinsics.checkNotNull(parse);
            return resultMap(uriStr, getPathFromUri(ctx, parse));
        }
        File origem = new File(atual);
        // If the target name exists, the destination becomes "Name (1).ext", and so on.
        File destino = uniqueFile(musicDir(playlist), fileName(novoNome, ext));
        if (!origem.renameTo(destino)) {
            return null;
        }
        // Both paths are scanned, so the index drops the old entry and adds the new one.
        MediaScannerConnection.scanFile(ctx, new String[]{origem.getPath(), destino.getPath()}, null, null);
        deleteEmptyFolder(atual);
        String path = destino.getPath();
        Intrinsics.checkNotNullExpressionValue(path, "getPath(...)");
        return resultMap("", path);
    }

    /**
     * Com URI, apaga pelo ContentResolver; sem URI, apaga o arquivo e avisa o scanner.
     * Depois tenta remover a pasta da playlist, se ficou vazia.
     */
    public final boolean deleteFile(Context ctx, String uriStr, String caminho) {
        // A non-empty uri deletes through the resolver (true if at least one row was removed);
        // otherwise the file at caminho is deleted.
        boolean apagou = uriStr.length() > 0
                ? ctx.getContentResolver().delete(Uri.parse(uriStr), null, null) > 0
                : new File(caminho).delete();
        // Only file deletions need the scanner told; resolver deletions update the index
        // themselves.
        if (uriStr.length() == 0) {
            MediaScannerConnection.scanFile(ctx, new String[]{caminho}, null, null);
        }
        // Runs in both cases; an empty caminho has no parent folder, so nothing is removed.
        deleteEmptyFolder(caminho);
        return apagou;
    }

    /**
     * Com URI: abre o descritor só pra leitura e confere se não está vazio. Sem URI: tenta
     * ler o arquivo. Qualquer erro conta como "não existe".
     */
    public final boolean fileExists(Context ctx, String uriStr, String caminho) {
        // Without a URI, the check is whether the first byte of the path can be read.
        if (uriStr.length() == 0) {
            return isReadable(caminho);
        }
        try {
            ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(Uri.parse(uriStr), "r");
            if (pfd == null) {
                return false;
            }
            boolean naoVazio;
            try {
                // Size 0 counts as missing; getStatSize returns -1 when the size is unknown, which
                // counts as present.
                naoVazio = pfd.getStatSize() != 0;
            } catch (Throwable th) {
                CloseableKt.closeFinally(pfd, th);
                throw th;
            }
            CloseableKt.closeFinally(pfd, null);
            return naoVazio;
        } catch (Exception e) {
            // Any failure, including an unparsable or unknown URI, counts as not existing.
            return false;
        }
    }

    /** Remove a pasta do arquivo apagado/movido se ela fica direto sob ERVOX (só some se vazia). */
    public final void deleteEmptyFolder(String caminhoApagado) {
        try {
            // Example: ".../Music/ERVOX/Rock/a.mp3" has folder Rock and parent ERVOX, so a delete
            // is tried; ".../Music/ERVOX/a.mp3" has parent Music, so ERVOX itself is never
            // removed. A folder that still has files is not deleted.
            File folder = new File(caminhoApagado).getParentFile();
            if (folder != null) {
                File parent = folder.getParentFile();
                if (Intrinsics.areEqual(parent != null ? parent.getName() : null, "ERVOX")) {
                    folder.delete();
                }
            }
        } catch (Exception e) {
        }
    }

    public final String fileName(String base, String ext) {
        // Example: ("  My:Song ", ".MP3") gives "My Song.mp3"; a blank base gives "Musica.mp3".
        return sanitizeName(base, "Musica") + '.' + extensionOf(ext);
    }

    public final String extensionOf(String ext) {
        // Only leading and trailing dots are trimmed; Locale.ROOT keeps the lower-casing the same
        // under any device locale.
        String lowerCase = StringsKt.trim(ext, '.').toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        return lowerCase;
    }

    public final String musicDir(String playlist) {
        // A relative path with a trailing slash, used both as MediaStore relative_path and, below
        // API 29, under the external storage root.
        String base = Environment.DIRECTORY_MUSIC + "/ERVOX/";
        // A blank playlist gives "Music/ERVOX/"; "Rock/Pop" gives "Music/ERVOX/Rock Pop/".
        return StringsKt.isBlank(playlist) ? base : base + sanitizeName(playlist, "Playlist") + '/';
    }

    public final boolean usesScopedStorage() {
        // API 29 is Android 10.
        return Build.VERSION.SDK_INT >= 29;
    }

    /** Troca caracteres inválidos em nomes de arquivo por espaço, junta espaços e limita a 80 caracteres. */
    public final String sanitizeName(String name, String padrao) {
        // Path separators, reserved characters, '#', '%' and control characters are each replaced
        // by a space.
        String sub = new Regex("[\\\\/:*?\"<>|#%\\p{Cntrl}]").replace(name, " ");
        // Runs of whitespace shrink to one space, then both ends are trimmed.
        String trim = StringsKt.trim(new Regex("\\s+").replace(sub, " ")).toString();
        // Dots at both ends are stripped, then the name is cut to 80 characters; it is trimmed
        // again because the cut can leave a trailing space.
        String take = StringsKt.take(StringsKt.trim(trim, '.'), 80);
        String trim2 = StringsKt.trim(take).toString();
        // Example: "..." becomes "" and falls back to padrao.
        return trim2.length() == 0 ? padrao : trim2;
    }

    /**
     * Cria a pasta <pasta> na raiz do armazenamento externo e, se o nome já existir,
     * usa "nome (1).ext", "(2)" e assim por diante.
     */
    public final File uniqueFile(String pasta, String nomeArquivo) {
        try {
            String base;
            // The folder is resolved under the external storage root, and missing folders are
            // created; if that fails, an IOException is thrown.
            File dir = new File(Environment.getExternalStorageDirectory(), pasta);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("nao criou " + dir);
            }
            File file = new File(dir, nomeArquivo);
            int i = 1;
            while (file.exists()) {
                // Numbering starts at 1 and changes only the part before the last dot: "Song.mp3"
                // becomes "Song (1).mp3", then "Song (2).mp3".
                String str = StringsKt.substringBeforeLast(nomeArquivo, '.', nomeArquivo) + " (" + i + ").";
                base = StringsKt.substringAfterLast(nomeArquivo, '.', nomeArquivo);
                file = new File(dir, str + base);
                i++;
            }
            return file;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final boolean isReadable(String path) {
        try {
            // An empty path gives false without touching the filesystem.
            if (path.length() <= 0) {
                return false;
            }
            FileInputStream fis = new FileInputStream(path);
            boolean leu;
            try {
                // An empty file reads -1, so a zero-length file counts as unreadable.
                leu = fis.read() >= 0;
            } catch (Throwable th) {
                CloseableKt.closeFinally(fis, th);
                throw th;
            }
            CloseableKt.closeFinally(fis, null);
            return leu;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * legivel shows whether this process can read the path right now; an empty path gives false.
     */
    public final Map resultMap(String uri, String path) {
        return MapsKt.mapOf(
                TuplesKt.to("uri", uri),
                TuplesKt.to("path", path),
                TuplesKt.to("legivel", isReadable(path)));
    }

    public final String getPathFromUri(Context context, Uri uri) {
        // Only the _data column is requested; a null cursor or no row gives "".
        Cursor query = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
        if (query == null) {
            return "";
        }
        String str;
        try {
            str = query.moveToFirst() ? query.getString(0) : null;
        } catch (Throwable th) {
            CloseableKt.closeFinally(query, th);
            throw th;
        }
        CloseableKt.closeFinally(query, null);
        return str == null ? "" : str;
    }

    /** Executa a operação em plano de fundo; a resposta sai na thread principal. */
    public static final void runInBackground(final MethodCall call, final Activity activity, final MethodChannel.Result result, final app.callbacks.Callback0 block) {
        // Jobs are queued, and because there is one thread, replies come back in the order the
        // calls were submitted.
        executor.execute(() -> runAndReply(block, call, activity, result));
    }

    public static final void runAndReply(app.callbacks.Callback0 block, MethodCall call, Activity activity, final MethodChannel.Result result) {
        Object obj;
        try {
            // Any Exception, including a rethrown checked one, is logged and reported to Dart as a
            // null success, so this channel's file operations never send an error.
            obj = block.invoke();
        } catch (Exception e) {
            Log.w("PastaMusicas", call.method + ": " + e);
            obj = null;
        }
        final Object res = obj;
        // Flutter results must be answered on the main thread, so the reply is posted there.
        activity.runOnUiThread(() -> reportSuccess(result, res));
    }

    public static final String argString(MethodCall call, String key) {
        String str = call.argument(key);
        // A missing or null argument becomes "".
        return str == null ? "" : str;
    }

    public static final void reportSuccess(MethodChannel.Result result, Object obj) {
        result.success(obj);
    }

    /** Relança exceções verificadas sem declará-las na assinatura. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        // The generic cast is erased, so th is thrown unchanged; the RuntimeException return type
        // only lets callers write "throw sneakyThrow(th)".
        throw (T) th;
    }
}
