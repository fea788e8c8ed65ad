/*
 * Downloads from a one-shot HTTP server on the loopback address. It checks the written bytes, the
 * request's Basic Authorization header, and that the listener is told on the main thread. A server
 * thread answers one connection; the test thread starts the task, waits for it, runs the main
 * looper so the listener is called, then joins the server before reading what it collected.
 */
package de.obrinix.iwdl.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinaryFileDownloadTaskTest {

    @Test
    public void downloadsTheFileAndTellsTheListenerOnTheMainThread() throws Exception {

        final byte[] body = "binary content".getBytes(StandardCharsets.UTF_8);
        // Port 0 picks a free port, and a backlog of 1 is enough for the single connection.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final List<String> requestLines = new ArrayList<>();
        final Thread serving = new Thread(() -> {

            try (Socket socket = server.accept()) {

                final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                // Header lines end at the first empty line; any request body is not read.
                for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {

                    requestLines.add(line);
                }
                // An exact Content-Length together with Connection: close lets the client stop
                // reading after the body.
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                socket.getOutputStream().write(body);

            } catch (IOException e) {

                throw new UncheckedIOException(e);
            }
        });
        serving.start();

        try {

            final String url = "http://127.0.0.1:" + server.getLocalPort() + "/file.bin";
            final File localFile = File.createTempFile("download", ".bin");
            final List<Object> told = new ArrayList<>();

            // The expected size is passed in. The listener receives the URL, the size as a long
            // and the local path, and records whether it ran on the main looper.
            final BinaryFileDownloadTask task = new BinaryFileDownloadTask(url, body.length, localFile.getPath(), (fileURL, fileSize, fileLocalPath) -> {

                told.addAll(Arrays.asList(fileURL, fileSize, fileLocalPath, Looper.myLooper() == Looper.getMainLooper()));
            });
            task.execute();
            // Waits for the background work to finish; the listener is then queued but has not run
            // yet.
            task.get();
            // Runs the queued main-thread work, which is where the listener is called.
            shadowOf(Looper.getMainLooper()).idle();
            // Joining makes the server's list of header lines complete and visible before it is
            // checked.
            serving.join();

            assertEquals(Arrays.asList(url, (long) body.length, localFile.getPath(), true), told);
            assertArrayEquals(body, Files.readAllBytes(localFile.toPath()));
            // The header value must be the Base64 form of the credentials the task sends.
            assertTrue(requestLines.toString(), requestLines.contains("Authorization: Basic " + Base64.getEncoder().encodeToString("USERNAME:PASSWORD".getBytes())));

        } finally {

            // Closed even when the test fails, so the port is freed.
            server.close();
        }
    }
}
