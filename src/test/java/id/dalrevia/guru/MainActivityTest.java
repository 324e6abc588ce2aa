package id.dalrevia.guru;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.Store;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void backends() throws Exception {
        TestHost.backends();
    }

    @Test
    public void startsOnThePortalChooserWithTheServersContent() throws Exception {
        JSONObject home = new JSONObject().put("portalCount", "4 PORTAL").put("portalTitle", "Pilih portal sekolahmu")
                .put("portalSubtitle", "Masuk sesuai peran").put("solutionsTitle", "Solusi lain").put("footer", "Aman");
        Store.save("appContent", new JSONObject().put("configuration", new JSONObject().put("portalHome", home)
                .put("quickActions", new JSONArray().put(new JSONObject().put("title", "Ringkasan").put("action", "today")))));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        TestHost.shows(activity, "Pilih portal sekolahmu");
        List<String> texts = TestHost.texts(activity);
        for (String portal : new String[]{"Guru", "Siswa", "Sekolah", "Guru BK"}) assertTrue(texts + "", texts.contains(portal));
    }
}
