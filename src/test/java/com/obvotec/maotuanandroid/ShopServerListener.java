package com.obvotec.maotuanandroid;

import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.nio.file.Paths;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import shop.ShopServer;

/**
 * The host's part, for the whole test run (surefire's listener): starts the shop stand-in on
 * 127.0.0.1, ports 80 and 443, with the seed named by -Dshop.seed, and stops it at the end.
 * Like Android, URLConnection.getContent() hands back the stream for every content type (the JDK
 * would turn an image into an ImageProducer).
 */
public class ShopServerListener extends RunListener {
    private ShopServer server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        URLConnection.setContentHandlerFactory(mimetype -> new ContentHandler() {
            @Override
            public InputStream getContent(URLConnection connection) throws IOException {
                return connection.getInputStream();
            }
        });
        server = new ShopServer(Paths.get(System.getProperty("shop.seed")));
        server.start(80, 443);
    }

    @Override
    public void testRunFinished(Result result) {
        server.stop();
    }
}
