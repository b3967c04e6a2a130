/*
 * Exercises AudioCacheService under Robolectric against a local TestServer serving a 3000-byte
 * track. Tests reach the service both through action intents and through the CacheController view
 * of the object its LocalBinder returns. A test sends intents whose action and extra names are
 * built from PACKAGE, lets Host run the services they start, and compares the statuses of the
 * recorded local broadcasts with an expected list. Cases cover downloading with progress and
 * autoplay, cancelling, deleting, saving and loading the cache file, switching and merging files,
 * and dropping the least recently used file.
 */
package com.valnetia.taksemanisgula.pecellele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String PACKAGE = "com.valnetia.taksemanisgula.pecellele.";
    final Application app = RuntimeEnvironment.getApplication();
    final TestServer server = new TestServer();
    final byte[] body = new byte[3000];
    /**
     * url is built in a field initializer, so it depends on server being declared and created
     * above it.
     */
    final String url = server.serve("/tracks/one.mp3", 200, "audio/mpeg", body);
    final Broadcasts broadcasts = new Broadcasts(AudioCacheService.ACTION_STATUS_CHANGE,
            AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.ACTION_ALREADY_IN_CACHE,
            AudioCacheService.ACTION_DELETED, AudioCacheService.ACTION_ERROR, AudioCacheService.ACTION_SAVED,
            AudioCacheService.ACTION_LOADED, "autoplay");
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    CacheController cache;
    int startId;

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh service.
     */
    public AudioCacheServiceTest() throws Exception {
        newInstance();
    }

    @After
    public void stopServer() {
        server.close();
    }

    @SuppressWarnings("unchecked")
    void newInstance() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // service is replaced by what its binder hands out, and cache is that same object typed as
        // CacheController.
        service = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        cache = service;
    }

    List<String> start(String action, String... extras) {
        send(action, extras);
        return runServices();
    }

    void send(String action, String... extras) {
        Intent intent = new Intent(PACKAGE + "AudioCache.action." + action);
        // extras alternate name and value: start("DOWNLOAD", "FROM_URI", url) puts url under
        // PACKAGE + "extra.FROM_URI". An odd count of extras throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(PACKAGE + "extra." + extras[i], extras[i + 1]);
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    List<String> runServices() {
        Host.runStartedServices();
        // actions() idles the main looper first, so received is complete and lines up index by
        // index with the names.
        List<String> actions = broadcasts.actions();
        List<String> result = new ArrayList<>();
        for (int i = 0; i < actions.size(); i++) {
            String status = broadcasts.received.get(i).getStringExtra(AudioCacheService.EXTRA_STATUS);
            // A broadcast carrying EXTRA_STATUS reports that status; any other broadcast reports
            // the text after the last dot of its action.
            result.add(status != null ? status : actions.get(i));
        }
        // Clearing here makes each call report every broadcast since the previous one, including
        // those sent by direct binder calls.
        broadcasts.received.clear();
        return result;
    }

    @Test
    public void downloadsIntoTheCacheWithProgressAndAutoplay() {
        List<Integer> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
        // An IntentFilter only matches an intent whose categories it lists, so DEFAULT is added
        // for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progress.add(n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, filter);
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);

        Intent download = new Intent(PACKAGE + "AudioCache.action.DOWNLOAD").putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(PACKAGE + "extra.AUTOPLAY", true).putExtra(PACKAGE + "extra.AUTOPLAY_INTENT", autoplay);
        controller.withIntent(download).startCommand(0, ++startId);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED"), runServices());

        File file = new File(cache.getFilePath(url));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertEquals(body.length, file.length());
        // Expects one progress broadcast, with the notification's maximum equal to the 3000-byte
        // body.
        assertEquals(Arrays.asList(body.length), progress);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second request for a cached url is answered from the cache and leaves no notification
        // showing.
        assertEquals(Arrays.asList("READY", "ALREADY_IN_CACHE"), start("DOWNLOAD", "FROM_URI", url));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void cancelsARunningDownloadAndDownloadsItAgainWhole() throws Exception {
        server.gate = new CountDownLatch(1);
        // 8 << 20 is 8,388,608 bytes; the gate holds them back until the cancel is in place.
        String longUrl = server.serve("/long.mp3", 200, "audio/mpeg", new byte[8 << 20]);
        cache.downloadFile(longUrl);
        // The download runs on the downloader's own worker thread, and the cancel queues behind it.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // Hands the download intent the service started to the downloader by hand, through
        // onStartCommand as the host would.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        Broadcasts.until(() -> cache.getCacheItem(longUrl).status == CacheItem.Status.DOWNLOADING);

        cache.cancelDownload(longUrl);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The host's answer to stopSelf, which drops the queued cancel intent.
        downloader.onDestroy();
        server.gate.countDown();
        Field worker = IntentService.class.getDeclaredField("mServiceLooper");
        worker.setAccessible(true);
        ((Looper) worker.get(downloader)).getThread().join(10000);
        Broadcasts.idle();

        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(longUrl).status);
        assertTrue(shadowOf(service).isForegroundStopped());

        // Downloading again makes a second server request and yields the full 8 MiB, so nothing
        // partial was kept from the first try.
        assertTrue(start("DOWNLOAD", "FROM_URI", longUrl).contains("DOWNLOADED"));
        assertEquals(2, server.requests.get());
        assertEquals(8 << 20, new File(cache.getFilePath(longUrl)).length());
        assertTrue(cache.hasCachedFile(longUrl));
    }

    @Test
    public void deletesACachedFile() {
        cache.downloadFile(url);
        runServices();
        File file = new File(cache.getFilePath(url));

        send("DELETE", "FROM_URI", url);
        // Uses await because the deletion's broadcast arrives from a worker thread.
        broadcasts.await(AudioCacheService.ACTION_DELETED);

        assertFalse(file.exists());
        assertFalse(cache.hasCachedFile(url));
        // The item stays tracked, back at READY, without a file.
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(url).status);
    }

    @Test
    public void savesAndLoadsTheCacheFile() {
        cache.setItemFlag(url, true);
        cache.setItemState(url, CacheItem.Status.DOWNLOADED);
        assertEquals(Arrays.asList("DOWNLOADED", "SAVED"), start("SAVE_CACHE", "FILENAME", "c.json"));
        Intent onlyIfChanged = new Intent(PACKAGE + "AudioCache.action.SAVE_CACHE")
                .putExtra(PACKAGE + "extra.FILENAME", "c.json").putExtra(PACKAGE + "extra.ONLY_IF_CHANGED", true);
        controller.withIntent(onlyIfChanged).startCommand(0, ++startId);
        // With nothing changed since the save, ONLY_IF_CHANGED leaves no further service to run.
        assertNull(shadowOf(app).getNextStartedService());

        AudioCacheService.putCacheMap("c.json", null);
        // A fresh service tracks nothing until setCurrentFile loads c.json, which restores the
        // cached flag.
        newInstance();
        assertFalse(cache.isTracked(url));
        cache.setCurrentFile("c.json");
        assertEquals(Arrays.asList("LOADED"), runServices());
        assertTrue(cache.hasCachedFile(url));

        assertEquals(Arrays.asList("ERROR"), start("LOAD_CACHE", "FILENAME", "missing.json"));
    }

    @Test
    public void switchesFilesAndMergesAnother() {
        cache.setCurrentFile("one.json");
        cache.setItemFlag(url, true);
        runServices();
        // Switching writes the items of one.json to its file and starts two.json empty, so url is
        // no longer tracked.
        cache.setCurrentFile("two.json");
        runServices();
        assertTrue(app.getFileStreamPath("one.json").exists());
        assertFalse(cache.isTracked(url));

        // Merging one.json brings its items in and deletes the file.
        service.requestMerge("one.json");
        assertEquals(Arrays.asList("LOADED"), runServices());
        assertTrue(cache.hasCachedFile(url));
        assertFalse(app.getFileStreamPath("one.json").exists());

        // Merging a file that was already merged, or one that never existed, even twice, must
        // leave no service queued and add no item under the empty uri.
        for (String merged : new String[] {"one.json", "none.json", "none.json"}) {
            service.requestMerge(merged);
            runServices();
        }
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(cache.isTracked(""));
    }

    @Test
    public void recordsADownloadThatEndsAfterASwitch() throws Exception {
        cache.setCurrentFile("old.json");
        runServices();
        cache.downloadFile(url);
        // The switch comes before the download runs, yet the download's result is expected in
        // old.json rather than in the new file.
        cache.setCurrentFile("new.json");

        assertTrue(runServices().contains("DOWNLOADED"));
        AudioCacheService.putCacheMap("old.json", null);
        assertTrue(AudioCacheLoader.read(app, "old.json").isCached(url));
        assertFalse(cache.isTracked(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void binderAnswersFromTheMapAndChangesIt() {
        cache.setItemProgressState(url, 40, CacheItem.Status.DOWNLOADING);
        cache.setItemProgress(url, 60);
        cache.setItemFlag(url, true);
        CacheItem item = cache.getCacheItem(url);
        // The later progress, 60, replaces 40, while the status stays DOWNLOADING.
        assertEquals(Arrays.asList(60, CacheItem.Status.DOWNLOADING, true), Arrays.asList(item.progress, item.status, item.cached));
        assertTrue(cache.isTracked(url));
        // A url tracked only through these calls has no file path or file name.
        assertEquals("", cache.getFilePath(url));
        assertEquals("", cache.getFileName(url));
        assertFalse(cache.isTracked("other"));
    }

    @Test
    public void dropsTheLeastRecentlyUsedFilePastTheCapacity() {
        cache.downloadFile(url);
        runServices();
        File file = new File(cache.getFilePath(url));
        // Adds getDefaultCacheSize() new urls, one more item than the capacity, so the downloaded
        // url, the one used longest ago, is evicted.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            cache.setItemState("http://127.0.0.1/" + i, CacheItem.Status.READY);
        }
        assertFalse(file.exists());
        assertEquals(url, broadcasts.last(AudioCacheService.ACTION_DELETED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(cache.isTracked(url));
        // Its file and its tracking go, yet getCacheItem still answers with an item.
        assertNotNull(cache.getCacheItem(url));
    }
}
