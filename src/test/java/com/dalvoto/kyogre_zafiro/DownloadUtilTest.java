/*
 * Drives DownloadUtil's shared singleton against ListServer over localhost. Each request gets a
 * Recorder listener whose future completes on the first success or failure, and the test thread
 * blocks on it. The main looper is pumped only where waitFor polls for the first progress report
 * before cancelling. The three tests cover list fetching from an unreachable host, a served file
 * and a missing file, then a full ROM download with progress and the move, then a cancel
 * mid-stream.
 */
package com.dalvoto.kyogre_zafiro;

import static com.dalvoto.kyogre_zafiro.ListServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadUtilTest {
    @Rule
    public final ListServer server = new ListServer();

    /** What a listener is told: the result, null for a failure, and the progress reports. */
    private static class Recorder implements DownloadUtil.OnDownloadListener {
        /**
         * CopyOnWriteArrayList because onDownloading runs on an OkHttp thread while the test
         * thread reads the list.
         */
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        final CompletableFuture<String> result = new CompletableFuture<>();

        @Override
        public void onDownloadSuccess(String message) {
            // complete has no effect once the future is done, so only the first outcome is kept.
            result.complete(message);
        }

        @Override
        public void onDownloading(int percent) {
            progress.add(percent);
        }

        @Override
        public void onDownloadFailed() {
            // null marks a failure, which the tests check with assertNull.
            result.complete(null);
        }

        String await() throws Exception {
            // Throws TimeoutException after 10 seconds, failing the test instead of hanging if no
            // callback arrives.
            return result.get(10, TimeUnit.SECONDS);
        }
    }

    private static String url(String name) {
        // Prefixes the check_network_url resource, the address ListServer binds to, so requests
        // reach the stub server.
        return RuntimeEnvironment.getApplication().getString(R.string.check_network_url) + name;
    }

    private static Recorder download() {
        Recorder recorder = new Recorder();
        // Downloads into ALL_FILES/downloads first and then moves into ALL_FILES/ROMS, both under
        // external storage.
        DownloadUtil.get().download(url("sky_racer.gba"), "/ALL_FILES/downloads", "/ALL_FILES/ROMS", "sky_racer.gba", recorder);
        return recorder;
    }

    private static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    @Test
    public void listBodyIsHandedOverAndFailuresReported() throws Exception {
        Recorder unreachable = new Recorder();
        DownloadUtil.get().getJsonList(url("games.json"), unreachable);
        // No server is running yet, so the connection fails and onFailure reports null.
        assertNull(unreachable.await());

        server.start();
        Recorder list = new Recorder();
        DownloadUtil.get().getJsonList(url("games.json"), list);
        String served = new String(Files.readAllBytes(Paths.get("stubs/server/games.json")), "UTF-8");
        // The expected text is the stub file with its newlines removed.
        assertEquals(served.replace("\n", ""), list.await());

        Recorder missing = new Recorder();
        DownloadUtil.get().getJsonList(url("missing.json"), missing);
        // The missing file gets a 404, which getJsonList turns into a failure.
        assertNull(missing.await());
    }

    @Test
    public void downloadReportsProgressAndMovesFileIntoRomFolder() throws Exception {
        server.start();
        Recorder recorder = download();
        File rom = storage("ALL_FILES/ROMS/sky_racer.gba");
        // Success hands back the final path, not the temporary one.
        assertEquals(rom.getPath(), recorder.await());
        // The last report must reach 100, which needs the body's length to be known.
        assertEquals(100, (int) recorder.progress.get(recorder.progress.size() - 1));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/sky_racer.gba")), Files.readAllBytes(rom.toPath()));
        // The temporary file is gone because it was renamed, not copied.
        assertFalse(storage("ALL_FILES/downloads/sky_racer.gba").exists());
    }

    @Test
    public void cancelledDownloadFailsAndLeavesNoFile() throws Exception {
        server.start();
        // Throttling keeps the body streaming long enough for the cancel to land mid-download.
        server.slowDownloads = true;
        Recorder recorder = download();
        // The first progress report shows bytes are being written, so the cancel hits the read
        // loop.
        waitFor(() -> !recorder.progress.isEmpty());
        DownloadUtil.get().cancelDownload();
        assertNull(recorder.await());
        // The partial file is deleted by the failure path, and the ROM folder never got a copy.
        assertFalse(storage("ALL_FILES/downloads/sky_racer.gba").exists());
        assertFalse(storage("ALL_FILES/ROMS/sky_racer.gba").exists());
    }
}
