/*
 * Test helpers: resetSingletons clears the app's and Picasso's cached instances by reflection,
 * music copies the music fixtures into a folder and registers the media store over the copy, and
 * idleUntil polls a condition while advancing both real time and the main looper.
 */
package us.syvitro.musictagger;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.picasso.Picasso;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import app.media.util.AppPreferences;
import app.media.util.AppSettings;
import app.media.util.ThemeColors;
import standin.media.MediaStoreSetup;
import us.syvitro.musictagger.artwork.ArtworkLoader;

/**
 * Shared test setup. Robolectric keeps static fields between tests, so the app's singletons are
 * dropped before each test; the music is a fresh copy of stubs/music under the stand-in MediaStore.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void resetSingletons() throws Exception {
        // Each of these classes must declare a static field named instance, and Picasso one named
        // singleton, or getDeclaredField throws and the test fails in setUp.
        for (Class<?> type : new Class<?>[]{AppPreferences.class, AppSettings.class, ThemeColors.class, ArtworkLoader.class}) {
            setStatic(type, "instance", null);
        }
        setStatic(Picasso.class, "singleton", null);
        // A background task left from an earlier test then finds this test's preferences.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Copies stubs/music into the folder and registers the stand-in MediaStore over it. */
    public static File music(File folder) throws IOException {
        // A relative path, so the tests must run with the project root as their working directory.
        Path source = Paths.get("stubs/music");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The walk yields the source root first as an empty relative path, which resolves
                // to folder itself; converting to a string lets the target live on folder's file
                // system.
                Path target = folder.toPath().resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    // Files.copy fails if the target already exists, so folder must be new or
                    // empty, as temp.newFolder gives.
                    Files.copy(file, target);
                }
            }
        }
        MediaStoreSetup.register(folder);
        return folder;
    }

    /** Runs the main looper, giving background work (loaders, tasks) real time, until done holds. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each pass sleeps 20 ms of real time and then advances the paused looper by 20 ms, so
        // both threads and timed messages make progress; after 1500 passes it returns quietly even
        // if done never held, leaving the caller's assertion to fail.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) { // up to 30 s on a busy machine
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
