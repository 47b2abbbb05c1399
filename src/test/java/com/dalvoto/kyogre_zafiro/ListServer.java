package com.dalvoto.kyogre_zafiro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The list server for tests: once started, serves stubs/server at the address that the url strings
 * name. A path set in failingPath answers 500; slowDownloads throttles the ROM files; the network
 * check answers once checkGate is open.
 */
class ListServer extends ExternalResource {
    private final MockWebServer server = new MockWebServer();
    /**
     * Checked before anything else, so it fails even the root path; null matches nothing, since
     * equals(null) is false.
     */
    volatile String failingPath;
    volatile boolean slowDownloads;
    /**
     * A latch of 0 lets the root path answer at once; a test swaps in a latch of 1 to hold the
     * answer until countDown.
     */
    volatile CountDownLatch checkGate = new CountDownLatch(0);

    ListServer start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String path = request.getPath();
                if (path.equals(failingPath)) {
                    return new MockResponse().setResponseCode(500);
                }
                // Relative to the working directory: "/games.json" maps to
                // stubs/server/games.json.
                File file = new File("stubs/server" + path);
                if (path.equals("/")) {
                    // The root path is the network check; await blocks this server thread, not the
                    // app.
                    checkGate.await();
                    return new MockResponse();
                } else if (!file.isFile()) {
                    return new MockResponse().setResponseCode(404);
                }
                try {
                    MockResponse response = new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
                    // 512 bytes every 100 ms, so a 5120-byte file takes about a second.
                    return slowDownloads ? response.throttleBody(512, 100, TimeUnit.MILLISECONDS) : response;
                } catch (IOException e) {
                    // An unreadable stub turns into a 500 answer.
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        // Fixed port, so it must match the address in the url resources; failing to bind throws
        // IOException out of start.
        server.start(InetAddress.getByName("127.0.0.1"), 8765);
        return this;
    }

    /** Robolectric's network infos have no type name, which the app's network check reads. */
    @Override
    protected void before() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // TYPE_WIFI infos are named WIFI and every other type MOBILE.
        for (NetworkInfo info : manager.getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName",
                    info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }

    @Override
    protected void after() {
        try {
            server.shutdown();
        } catch (IOException e) {
            // Turns a shutdown error into a test failure, since after cannot throw checked
            // exceptions.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the app's background work makes the condition true. */
    static void waitFor(BooleanSupplier condition) {
        // Ten-second real-time deadline; the condition is checked first, so one already true
        // returns without idling.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Advances the main looper by 20 ms so runnables posted from network threads, delayed
            // ones included, get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // A short real sleep lets OkHttp and server threads make progress between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
