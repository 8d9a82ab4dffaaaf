package standin.media;

import android.content.pm.ProviderInfo;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * Registers the stand-in media provider with Robolectric. It lives with the tests because
 * Robolectric is on the test class path only; Robolectric drops the registration after each test.
 */
public class MediaStoreSetup {

    /** Registers a MediaStoreProvider for authority "media" over the music folder and returns it. */
    public static MediaStoreProvider register(File musicFolder) {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        return Robolectric.buildContentProvider(MediaStoreProvider.class).create(info).get().setMusicFolder(musicFolder);
    }
}
