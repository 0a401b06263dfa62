/*
 * Catches the app's web requests on this machine: with -Djava.protocol.handler.pkgs=localnet (the
 * start and the test command set it), every https URL opens here instead of going out. Each
 * request is kept as "GET <url>" and answered 200 with an empty body. The list lives in the
 * system properties, so that every class loader (Robolectric makes its own) reads the same one.
 */
package localnet.https;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Handler extends URLStreamHandler {
    @SuppressWarnings("unchecked")
    public static List<String> requests() {
        return (List<String>) System.getProperties()
                .computeIfAbsent("localnet.requests", key -> Collections.synchronizedList(new ArrayList<String>()));
    }

    @Override
    protected URLConnection openConnection(URL url) {
        return new HttpURLConnection(url) {
            @Override
            public void connect() {
                if (!connected) {
                    connected = true;
                    responseCode = 200;
                    requests().add(getRequestMethod() + " " + url);
                }
            }

            @Override
            public InputStream getInputStream() {
                connect();
                return new ByteArrayInputStream(new byte[0]);
            }

            @Override
            public int getResponseCode() {
                connect();
                return responseCode;
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }
        };
    }
}
