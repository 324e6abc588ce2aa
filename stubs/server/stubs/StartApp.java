package stubs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import id.dalrevia.guru.MainActivity;
import id.dalrevia.guru.TestHost;

/**
 * Stand-in for the device's launcher (Robolectric is the host here): starts the replacement
 * backends with the data in stubs/server/seed.json, opens MainActivity as the launcher does,
 * prints the texts of its first screen and saves a screenshot to target/start.png.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer.start();
        Store.load(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), "UTF-8"));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        View root = activity.getWindow().getDecorView();
        // The chooser shows its cached content with loading dots ("Memuat") until the server's content is in.
        TestHost.loaded(activity);
        System.out.println("=== First screen ===\n" + String.join("\n", TestHost.texts(activity)));
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        Files.createDirectories(Paths.get("target"));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
