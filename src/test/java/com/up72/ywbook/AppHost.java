/*
 * Holds the host side of the tests: one BookServer at a time, a fake audio device and the
 * PlayService binding. The server and its upload directory are kept in static fields that tests
 * read back for the current URL and for the uploaded files. Each start replaces the previous
 * server and repoints Task.BASE_URL_PROPERTY, so tests start a server in their setup before
 * building any activity. idle and waitFor drive the main looper, since nothing posted there runs
 * on its own.
 */
package com.up72.ywbook;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.up72.ywbook.service.PlayService;
import com.up72.ywbook.task.Task;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubserver.BookServer;

/**
 * The host's part for the tests: the replacement server, the audio device (every track lasts
 * three minutes) and the PlayService binding.
 */
final class AppHost {

    /**
     * Length reported for every track, 180000 ms, which the players show as 03:00.
     */
    static final int TRACK_MS = 180000;

    static BookServer server;
    static Path uploads;

    static BookServer startServer(Path dataDir) throws IOException {
        // Only one server runs at a time; a restart stops the old one and moves the app to the new
        // URL and port.
        if (server != null) {
            server.stop();
        }
        // Each start gets a fresh temporary upload directory, so files one test sent are not seen
        // by the next.
        uploads = Files.createTempDirectory("uploads");
        server = new BookServer(dataDir, uploads, 0);
        System.setProperty(Task.BASE_URL_PROPERTY, server.url());
        return server;
    }

    static BookServer startServer() throws IOException {
        return startServer(Paths.get("stubs/server/data"));
    }

    /** serves a copy of the data whose server-data.json has text replaced by replacement */
    static BookServer startServerReplacing(String text, String replacement) throws IOException {
        Path data = Files.createTempDirectory("data");
        // The copy always starts from the shipped server-data.json, so one replacement never
        // carries over into a later call.
        String json = new String(Files.readAllBytes(Paths.get("stubs/server/data/server-data.json")), StandardCharsets.UTF_8);
        Files.write(data.resolve("server-data.json"), json.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
        return startServer(data);
    }

    static PlayService bindPlayService() {
        // A 100 ms preparation delay means a track becomes playable only after the looper clock
        // moves on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 100));
        Application application = RuntimeEnvironment.getApplication();
        PlayService service = Robolectric.setupService(PlayService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, PlayService.class), service.onBind(null));
        return service;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** runs the main looper until the condition holds (answers from the server come on it) */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times with a 20 ms sleep between rounds, about ten seconds, and fails
        // the test if the condition never holds.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    private AppHost() {
    }
}
