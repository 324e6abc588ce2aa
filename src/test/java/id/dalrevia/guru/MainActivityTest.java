/*
 * Launches MainActivity under Robolectric and checks the portal chooser it builds from server-side
 * content. The single test first writes three things to Store: a home configuration, a hosted PNG,
 * and a pair of banners. It then starts the launcher activity and reads back the visible texts.
 * Next it waits for the banner card's image to appear. Finally it draws one tile's icon with
 * native graphics and samples two of its pixels.
 */
package id.dalrevia.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;

import stubs.Store;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void backends() throws Exception {
        // Runs before every test, so each test's Store writes build on whatever backend state
        // TestHost.backends() prepares.
        TestHost.backends();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startsOnThePortalChooserWithTheServersContent() throws Exception {
        // Texts for the chooser header and footer. Only portalTitle is waited for by name below,
        // through TestHost.shows.
        JSONObject home = new JSONObject().put("portalCount", "4 PORTAL").put("portalTitle", "Pilih portal sekolahmu")
                .put("portalSubtitle", "Masuk sesuai peran").put("solutionsTitle", "Solusi lain").put("footer", "Aman");
        // An 8x4 blank bitmap, compressed losslessly to PNG, gives the banner real bytes that a
        // bitmap decoder can read.
        Bitmap picture = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The PNG is stored Base64-encoded under the same host and path that the banner's imageUrl
        // names.
        Store.save("hostedFiles", new JSONObject().put("host", "learning.example").put("path", "/media/ppdb.png").put("type", "image/png")
                .put("data", Base64.getEncoder().encodeToString(png.toByteArray())));
        JSONObject banner = new JSONObject().put("badge", "INFO").put("title", "PPDB dibuka").put("imageUrl", "https://learning.example/media/ppdb.png");
        // The home banner list has two entries; the second has enabled set to false, so its title
        // must not reach the screen.
        Store.save("appContent", new JSONObject().put("configuration", new JSONObject().put("portalHome", home)
                .put("portalBanners", new JSONObject().put("home", new JSONArray().put(banner).put(new JSONObject().put("title", "Usang").put("enabled", false))))
                .put("quickActions", new JSONArray().put(new JSONObject().put("title", "Ringkasan").put("action", "today")))));
        // Starts with a MAIN/LAUNCHER intent, as a home-screen launch would; setup() carries the
        // activity through to resumed and visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        TestHost.shows(activity, "Pilih portal sekolahmu");
        List<String> texts = TestHost.texts(activity);
        // All four portal tiles and the enabled banner title must be present; the assertion
        // message carries the full text list.
        for (String portal : new String[]{"Guru", "Siswa", "Sekolah", "Guru BK", "PPDB dibuka"}) assertTrue(texts + "", texts.contains(portal));
        assertFalse(texts.contains("Usang"));
        // The banner title's parent is taken as the card; the wait below ends once its first child
        // is a visible ImageView.
        View card = (View) TestHost.find(activity.getWindow().getDecorView(), "PPDB dibuka").getParent();
        TestHost.until(() -> ((ViewGroup) card).getChildAt(0) instanceof ImageView && ((ViewGroup) card).getChildAt(0).getVisibility() == View.VISIBLE);

        // The school tile's icon: an opaque front tile under the accent gradient of its roof.
        View icon = ((ViewGroup) TestHost.find(activity.getWindow().getDecorView(), "Sekolah").getParent()).getChildAt(0);
        Bitmap drawn = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
        icon.draw(new Canvas(drawn));
        // size is the icon's shorter side, so both sample points fall inside a centred square. For
        // example, a 100x120 icon gives size 100, a top offset of 10, and sample rows 95 and 40.
        int size = Math.min(icon.getWidth(), icon.getHeight());
        // At 85% of the way down the square, the pixel must be fully opaque.
        assertEquals(255, Color.alpha(drawn.getPixel(icon.getWidth() / 2, (icon.getHeight() - size) / 2 + size * 85 / 100)));
        // At 30% of the way down, the red channel must stay under 128.
        assertTrue(Color.red(drawn.getPixel(icon.getWidth() / 2, (icon.getHeight() - size) / 2 + size * 30 / 100)) < 128);
    }
}
