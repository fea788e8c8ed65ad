package de.obrinix.iwdl.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinaryFileDownloadTaskTest {

    @Test
    public void downloadsTheFileAndTellsTheListenerOnTheMainThread() throws Exception {

        final byte[] body = "binary content".getBytes(StandardCharsets.UTF_8);
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/file.bin", exchange -> {

            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        try {

            final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file.bin";
            final File localFile = File.createTempFile("download", ".bin");
            final List<Object> told = new ArrayList<>();

            final BinaryFileDownloadTask task = new BinaryFileDownloadTask(url, body.length, localFile.getPath(), (fileURL, fileSize, fileLocalPath) -> {

                told.addAll(Arrays.asList(fileURL, fileSize, fileLocalPath, Looper.myLooper() == Looper.getMainLooper()));
            });
            task.execute();
            task.get();
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(Arrays.asList(url, (long) body.length, localFile.getPath(), true), told);
            assertArrayEquals(body, Files.readAllBytes(localFile.toPath()));

        } finally {

            server.stop(0);
        }
    }
}
