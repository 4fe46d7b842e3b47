/*
 * Gives the tests stored podcasts, a silent audio file, the opened player screen and a way to run
 * queued service starts. Robolectric only records startService calls, so runStartedServices
 * replays them on one controller per service class. Those controllers are kept until
 * destroyServices tears them down, and waitFor lets the player's thread and the main looper
 * progress until a condition holds.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.quarotor.branded.model.Podcast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.realm.Realm;

/** Test helpers: stored data, an audio file, the open player screen and the started services. */
public class Fixtures {

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public static Podcast storePodcast(String podcastId, String playlistId, String url) {
        // The title is "Episode " plus the id and the show is fixed, which is what the screen test
        // checks.
        Podcast podcast = new Podcast(podcastId, playlistId, "Episode " + podcastId, "Morning Show", new Date(1785542400000L), null, url);
        // Copies the podcast into the default Realm; the returned object is the unmanaged
        // original.
        Realm.getDefaultInstance().executeTransaction(realm -> realm.copyToRealm(podcast));
        return podcast;
    }

    // a silent 16-bit mono WAV file of the given length, as a file URL
    public static String audioFile(int seconds) throws IOException {
        File file = File.createTempFile("audio", ".wav");
        file.deleteOnExit();
        // 8000 samples per second at 2 bytes each, so 60 seconds is 960000 data bytes.
        int rate = 8000, size = seconds * rate * 2;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // WAV fields are little-endian and DataOutputStream writes big-endian, hence
            // reverseBytes; the RIFF size counts the 36 header bytes after this field plus the
            // data.
            out.writeInt(Integer.reverseBytes(36 + size));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // Two 16-bit fields packed in one int, low half first: PCM format 1 and one channel.
            out.writeInt(Integer.reverseBytes(1 | 1 << 16));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * 2));
            // Block align of 2 bytes and 16 bits per sample; the byte rate above is the rate times
            // 2.
            out.writeInt(Integer.reverseBytes(2 | 16 << 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(size));
            out.write(new byte[size]);
        }
        return Uri.fromFile(file).toString();
    }

    public static PodcastPlayerFragment openScreen() {
        FragmentActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // show commits its transaction later, so the looper is idled before the fragment is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        return (PodcastPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("player");
    }

    // runs each service start that was requested, in order, on one instance per service class
    @SuppressWarnings("unchecked")
    public <T extends Service> T runStartedServices(Class<T> serviceClass) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> started = classOf(intent);
            final Intent first = intent;
            // The first intent for a class builds and creates that service once; every intent, the
            // first included, then goes through startCommand on the same instance.
            services.computeIfAbsent(started.getName(), name -> Robolectric.buildService(started, first).create())
                    .withIntent(intent).startCommand(0, 1);
        }
        // The requested class must have been started at least once.
        return (T) services.get(serviceClass.getName()).get();
    }

    public void destroyServices() {
        services.values().forEach(ServiceController::destroy);
        services.clear();
    }

    private static Class<? extends Service> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // lets the main looper and the player's own thread run until the condition holds
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 4000 rounds, each advancing the main looper by 100 ms and sleeping 5 ms so
        // the player thread can work; the final check fails the test if the condition never held.
        for (int i = 0; i < 4000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }
}
