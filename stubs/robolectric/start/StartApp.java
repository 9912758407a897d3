// The app's start on this machine: a stand-in for the phone that runs MainActivity under Robolectric
// (with the stand-ins of stubs/ running) and writes a PNG of each tab to target/tab-<n>.png.
// Run it with the README's start command; it is not one of the tests.
package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import ru.syderix.AppTestBase;
import ru.syderix.MainActivity;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {
    @Test public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        String[] tabs = {"VPN", "Устройство", "Пользователи"};
        for (int i = 0; i < tabs.length; i++) {
            click(root, tabs[i]);
            ShadowLooper.idleMainLooper();
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            try (FileOutputStream output = new FileOutputStream("target/tab-" + (i + 1) + ".png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
        }
    }

    private static boolean click(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (click(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }
}
