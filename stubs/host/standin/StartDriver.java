// The host's part of the start, under Robolectric (on a device, Android does this): registers the
// stand-in media provider over a music folder and the stand-in album-art server, grants the storage
// permission as a device where the user allowed it would, launches the manifest's launcher activity,
// lets the splash screen move on, prints the activity that shows and the rows of its first tab,
// closes the drawer the app opens on its first launch (Back, as the user would) and saves a PNG of
// the screen as target/start.png. Run with: mvn -B -Pstart test [-Dmusic=<folder>]
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.art.ArtServer;
import standin.media.MediaStoreSetup;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartDriver {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaStoreSetup.register(new File(System.getProperty("music", "stubs/music")).getAbsoluteFile());
        ArtServer art = ArtServer.start(new File("stubs/art"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_base_url", art.baseUrl()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Activity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        System.out.println("Showing: " + activity.getClass().getSimpleName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            activity = launch(next);
        }
        System.out.println("Showing: " + activity.getClass().getSimpleName());

        ListView firstTab = null;
        for (int i = 0; i < 100 && (firstTab == null || firstTab.getCount() == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            firstTab = firstTabList(activity);
        }
        if (firstTab != null) {
            for (int i = 0; i < firstTab.getCount(); i++) {
                List<String> texts = new ArrayList<>();
                collectTexts(firstTab.getAdapter().getView(i, null, firstTab), texts);
                System.out.println("  row " + i + ": " + String.join(" | ", texts));
            }
        }

        // The app opens its drawer on the first launch; Back closes it, as the user would. Drawing
        // frames, as a device's display does, lets the drawer's animation run to its end.
        activity.onBackPressed();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 40; i++) {
            decor.draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
        art.stop();
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The list of the pager's first page, once its fragment exists. */
    private static ListView firstTabList(Activity activity) {
        if (!(activity instanceof FragmentActivity)) {
            return null;
        }
        for (Fragment host : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            for (Fragment page : host.getChildFragmentManager().getFragments()) {
                // the pager tags its pages "android:switcher:<pager id>:<position>"
                if (String.valueOf(page.getTag()).endsWith(":0") && page.getView() != null) {
                    return findList(page.getView());
                }
            }
        }
        return null;
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
