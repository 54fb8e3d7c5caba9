package com.obvotec.maotuanandroid;

import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.Security;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import shop.ShopServer;

/**
 * The host's part, for the whole test run (surefire's listener): starts the shop stand-in on
 * 127.0.0.1, port 443, with the seed named by -Dshop.seed, and stops it at the end.
 * URLs behave as on Android: characters outside ASCII are sent percent-encoded, and
 * URLConnection.getContent() hands back the stream for every content type (the JDK would send
 * raw bytes, and turn an image into an ImageProducer). A test takes the network away for the
 * next request to a path by setting the system property shop.offline to that path.
 */
public class ShopServerListener extends RunListener {
    private ShopServer server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        // The hosts file is read through an interruptible channel, so a lookup on a Volley thread
        // whose queue is being stopped fails: that failure must not stand for the next requests.
        Security.setProperty("networkaddress.cache.negative.ttl", "0");
        URL https = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null
                : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        if (url.getPath().equals(System.getProperty("shop.offline"))) {
                            System.clearProperty("shop.offline");
                            throw new IOException("offline");
                        }
                        // A URL made in the JDK's own handler's context keeps that handler.
                        return new URL(https, encode(url.toExternalForm())).openConnection();
                    }
                });
        URLConnection.setContentHandlerFactory(mimetype -> new ContentHandler() {
            @Override
            public InputStream getContent(URLConnection connection) throws IOException {
                return connection.getInputStream();
            }
        });
        server = new ShopServer(Paths.get(System.getProperty("shop.seed")));
        server.start(443);
    }

    private static String encode(String url) {
        StringBuilder encoded = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            encoded.append(b >= 0 ? String.valueOf((char) b) : String.format("%%%02X", b & 0xff));
        }
        return encoded.toString();
    }

    @Override
    public void testRunFinished(Result result) {
        server.stop();
    }
}
