/*
 * Drives the music-folder channel through the test Dart bridge: one temporary file is saved twice
 * under the same name, then checked, moved, deleted and checked again. Each step feeds the uri or
 * path from an earlier reply into the next call. The call helper builds the argument map, requires
 * a success reply and turns any non-map value into a one-entry map, so results such as null or
 * booleans compare as strings.
 */
package app.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jallerex.ervox.Dart;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicFilesPluginTest {
    private static final String CH = "ervox/pasta_musicas";
    private final Dart dart = new Dart();

    /**
     * keysAndValues is read in pairs, so an odd count throws on the missing last value.
     */
    private Map<?, ?> call(String method, String... keysAndValues) {
        Map<String, String> args = new java.util.HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        Dart.Reply reply = dart.call(CH, method, args);
        assertEquals(method, "success", reply.kind);
        // A Boolean true comes back as {v="true"} and a null as {v="null"}, which is why later
        // checks compare against "true", "false" and "null".
        return reply.value instanceof Map ? (Map<?, ?>) reply.value : Map.of("v", String.valueOf(reply.value));
    }

    @Test
    public void salvarMoverExisteApagar() throws Exception {
        File src = File.createTempFile("faixa", ".tmp");
        Files.write(src.toPath(), new byte[]{'I', 'D', '3', 1, 2, 3});
        String origem = src.getPath();

        // The expected path shows that the colon is dropped from "Samba: bom" and that pasta
        // becomes a subfolder under Music/ERVOX.
        Map<?, ?> first = call("salvar", "origem", origem, "nome", "Samba: bom", "ext", "mp3", "pasta", "Roda");
        assertTrue(first.toString(), String.valueOf(first.get("path")).endsWith("/Music/ERVOX/Roda/Samba bom.mp3"));
        assertEquals(true, first.get("legivel"));
        // Saving the same name again gets the " (1)" suffix instead of replacing the first file,
        // and ".MP3" is written as the lower-case "mp3" without the dot.
        Map<?, ?> second = call("salvar", "origem", origem, "nome", "Samba: bom", "ext", ".MP3", "pasta", "Roda");
        assertTrue(second.toString(), String.valueOf(second.get("path")).endsWith("/Music/ERVOX/Roda/Samba bom (1).mp3"));
        // An extension of txt makes salvar reply null instead of saving.
        assertEquals("null", call("salvar", "origem", origem, "nome", "x", "ext", "txt").get("v"));

        String uri = (String) first.get("uri");
        assertEquals("true", call("existe", "uri", uri).get("v"));
        // The move keeps the same uri but renames the file, and with no pasta argument it lands
        // directly in Music/ERVOX.
        Map<?, ?> moved = call("mover", "uri", uri, "path", (String) first.get("path"), "nome", "Outra", "ext", "mp3");
        assertEquals(uri, moved.get("uri"));
        assertTrue(moved.toString(), String.valueOf(moved.get("path")).endsWith("/Music/ERVOX/Outra.mp3"));
        assertEquals(true, moved.get("legivel"));
        assertFalse(new File((String) first.get("path")).exists());

        assertEquals("true", call("apagar", "uri", uri).get("v"));
        assertEquals("false", call("existe", "uri", uri).get("v"));
        assertFalse(new File((String) moved.get("path")).exists());
        // Once the entry is deleted, mover with the stale uri replies null.
        assertEquals("null", call("mover", "uri", uri, "nome", "Outra", "ext", "mp3").get("v"));
        assertEquals("false", call("precisaPermissao").get("v"));
    }
}
