/*
 * The start: ERVOX in its host, Robolectric (the application from the manifest, then MainActivity),
 * with the Flutter (Dart) side played from standard input, one command a line:
 *   <channel> <method> [json arguments]   sends a method call and prints its reply
 *   listen <event channel>                prints that channel's events from then on
 * Calls that native code makes towards Dart, and the web requests the app makes (caught on this
 * machine by localnet), are printed too. Run it with ./start.
 */
import android.os.Looper;

import com.jallerex.ervox.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import localnet.https.Handler;
import media.MediaStoreProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DartSide {
    private int requestsShown;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(DartSide.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor().getDartMessenger();
        for (String channel : new String[]{"ervox/linphone", "ervox/pasta_musicas", "ervox/sms", "ervox/wifi"}) {
            new MethodChannel(dart, channel).setMethodCallHandler((call, result) -> {
                System.out.println("call towards Dart on " + channel + ": " + call.method + " " + call.arguments);
                result.success(null);
            });
        }
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            if (words[0].equals("listen")) {
                dart.setMessageHandler(words[1], (event, reply) ->
                        System.out.println("event on " + words[1] + ": " + ((List<?>) event).get(0)));
                new MethodChannel(dart, words[1]).invokeMethod("listen", null);
            } else {
                Object arguments = words.length > 2 ? toJava(new JSONTokener(words[2]).nextValue()) : null;
                new MethodChannel(dart, words[0]).invokeMethod(words[1], arguments, new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        System.out.println(words[0] + " " + words[1] + " -> " + result);
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        System.out.println(words[0] + " " + words[1] + " -> error " + code + ": " + message);
                    }

                    @Override
                    public void notImplemented() {
                        System.out.println(words[0] + " " + words[1] + " -> not implemented");
                    }
                });
            }
            settle();
        }
    }

    /** Lets the main thread and the app's worker threads run, then prints the new requests. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        List<String> requests = Handler.requests();
        synchronized (requests) {
            for (; requestsShown < requests.size(); requestsShown++) {
                System.out.println("request caught: " + requests.get(requestsShown));
            }
        }
    }

    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
