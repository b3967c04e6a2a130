/*
 * Runs FileDownloader on single intents against a local TestServer and checks the files it leaves
 * and the local broadcasts it sends, named by the text after each action's last dot. Intents are
 * handled synchronously through Robolectric, except in the cancel case. There a separate thread
 * plays the worker while the test thread delivers the cancel. Cases cover saving to a file or into
 * a folder, keeping an existing file, refusing content types and error answers, missing parameters
 * and cancelling.
 */
package com.valnetia.taksemanisgula.pecellele;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String EXTRA = "com.valnetia.taksemanisgula.pecellele.extra.";
    final Application app = RuntimeEnvironment.getApplication();
    final TestServer server = new TestServer();
    final Broadcasts broadcasts = new Broadcasts(FileDownloader.BROADCAST_DOWNLOADING,
            FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_DOWNLOADED,
            FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED);

    public FileDownloaderTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * The caller extra means nothing to the downloader; it is checked to come back on the
     * DOWNLOADED broadcast.
     */
    static Intent download(String url, String toPath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", url);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putExtra("caller", "kept");
        return intent;
    }

    void handle(Intent intent) {
        // Creates the service and handles the intent on the test thread.
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
    }

    @Test
    public void downloadsToAFileAndIntoAFolder() throws Exception {
        byte[] body = "ID3 some audio bytes".getBytes("UTF-8");
        String url = server.serve("/music/song.mp3", 200, "audio/mpeg", body);
        File file = new File(app.getCacheDir(), "named.mp3");
        File folder = app.getFilesDir();

        // Downloads once to a file path and once into a folder; in a folder the file takes the
        // url's last path segment, song.mp3.
        for (String toPath : new String[] {file.getPath(), folder.getPath()}) {
            broadcasts.received.clear();
            handle(download(url, toPath));

            assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), broadcasts.actions());
            // The body is 20 bytes, which the single progress broadcast reports as the total.
            assertEquals(body.length, broadcasts.last(FileDownloader.BROADCAST_PROGRESS)
                    .getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
            Intent done = broadcasts.last(FileDownloader.BROADCAST_DOWNLOADED);
            assertEquals("kept", done.getStringExtra("caller"));
            // The finished broadcast's TO_PATH names the file that was actually written.
            File saved = new File(done.getStringExtra(EXTRA + "TO_PATH"));
            assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
        }
        assertEquals(new File(folder, "song.mp3"),
                new File(broadcasts.last(FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(EXTRA + "TO_PATH")));
    }

    @Test
    public void keepsAnExistingFileWithoutARequestWhenNotOverwriting() throws Exception {
        String url = server.serve("/a.mp3", 200, "audio/mpeg", new byte[] {1, 2});
        File file = new File(app.getCacheDir(), "a.mp3");
        Files.write(file.toPath(), new byte[] {9});
        Intent intent = download(url, file.getPath());
        // With OVERWRITE false and the file present, only DOWNLOADED is sent, no request is made
        // and the single byte stays.
        intent.putExtra(EXTRA + "OVERWRITE", false);

        handle(intent);

        assertEquals(Arrays.asList("DOWNLOADED"), broadcasts.actions());
        assertEquals(0, server.requests.get());
        assertArrayEquals(new byte[] {9}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void refusesUnacceptableContentTypesAndErrorAnswers() {
        String page = server.serve("/page", 200, "text/html; charset=utf-8", new byte[] {1});
        String missing = server.serve("/missing.mp3", 404, "text/plain", new byte[] {1});
        for (String url : new String[] {page, missing}) {
            broadcasts.received.clear();
            Intent intent = download(url, new File(app.getCacheDir(), "x.mp3").getPath());
            // The page is refused even though its type carries a charset parameter, and the 404 is
            // refused too, each after DOWNLOADING has been sent.
            intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));

            handle(intent);

            assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), broadcasts.actions());
        }
    }

    @Test
    public void reportsMissingParameters() {
        // With no url and no path, only ERROR is sent, with the invalid-parameters message, and no
        // DOWNLOADING.
        handle(new Intent(app, FileDownloader.class));

        assertEquals(Arrays.asList("ERROR"), broadcasts.actions());
        assertEquals(app.getString(R.string.error_invalid_parameters),
                broadcasts.last(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void cancelStopsTheRunningDownloadAndLeavesNoPartialFile() throws Exception {
        server.gate = new CountDownLatch(1);
        String url = server.serve("/long.mp3", 200, "audio/mpeg", new byte[8 << 20]);
        File file = new File(app.getCacheDir(), "long.mp3");
        Intent intent = download(url, file.getPath());
        intent.putExtra(FileDownloader.EXTRA_TIMESTAMP, 200L);
        FileDownloader service = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
        // IntentService's worker thread
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        // Waits for the first progress broadcast so the transfer is under way.
        broadcasts.await(FileDownloader.BROADCAST_PROGRESS);

        // With no extras, a cancel stops whatever is running.
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
        // onStartCommand runs on the test thread, so the cancel must take hold here while the
        // worker is still inside the download.
        service.onStartCommand(cancel, 0, 2);
        // Releases the held response so the worker runs on and stops.
        server.gate.countDown();

        worker.join(10000);
        // The queued cancel request reaches the worker after the download.
        service.onHandleIntent(cancel);
        assertFalse(broadcasts.actions().contains("ERROR"));
        assertTrue(broadcasts.actions().contains("CANCELLED"));
        assertFalse(broadcasts.actions().toString(), broadcasts.actions().contains("DOWNLOADED"));
        // The download ends cancelled, not failed or finished, and the partial file is gone.
        assertFalse(file.exists());

        Intent again = download(url, file.getPath());
        again.putExtra(EXTRA + "OVERWRITE", false);
        // Even with OVERWRITE false, a second request is made and the whole 8 MiB is written,
        // since no file was left to keep.
        handle(again);
        assertEquals(2, server.requests.get());
        assertEquals(8 << 20, file.length());
    }
}
