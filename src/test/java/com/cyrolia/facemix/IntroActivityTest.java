/*
 * Tests IntroActivity's startup against a local HTTP server that ApiUrls.BASE_URL is pointed at.
 * One test serves the real header config and checks that the JSON is stored in AppPrefs with a
 * timestamp and applied to AppConfig's numbers and link lists, and that back kills the process.
 * The other test records the POST body and answers first with HTML and then with HTTP 500, and
 * expects prefs and configLoaded to stay untouched. setUp clears the static lists and the loaded
 * flag, and tearDown restores the base URL, because both persist between tests.
 */
package com.cyrolia.facemix;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Process;

import com.cyrolia.facemix.api.ApiUrls;
import com.cyrolia.facemix.base.baseC.AppLink;
import com.cyrolia.facemix.core.AppConfig;
import com.cyrolia.facemix.core.AppPrefs;
import com.cyrolia.facemix.headerserver.HeaderConfigServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** IntroActivity posts to the header-config server and stores and applies the JSON it answers. */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    /**
     * Taken before any test changes the static base URL, so tearDown can put it back.
     */
    private final String baseUrl = ApiUrls.BASE_URL;
    private final AppPrefs prefs = new AppPrefs(Fixtures.app());

    @Before
    public void setUp() {
        Fixtures.resetStatics();
        AppConfig.configLoaded = false;
        AppConfig.moreAppsList.clear();
        AppConfig.sideBannerList.clear();
        // Cleared so the lists hold only what this run loads, letting assertLinks compare sizes
        // exactly.
        AppConfig.promoList.clear();
    }

    @After
    public void tearDown() {
        ApiUrls.BASE_URL = baseUrl;
    }

    private static IntroActivity startIntro() {
        Intent intent = new Intent().setClassName(Fixtures.app(), IntroActivity.class.getName());
        return Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
    }

    private static void assertLinks(JSONObject json, List<AppLink> links, String count, String icon, String title, String uri) throws Exception {
        // The count key gives the expected list size; for each index i, the three keys suffixed
        // with i must equal the link's fields in order.
        assertEquals(json.getInt(count), links.size());
        for (int i = 0; i < links.size(); i++) {
            assertEquals(json.getString(icon + i), links.get(i).title);
            assertEquals(json.getString(title + i), links.get(i).subtitle);
            assertEquals(json.getString(uri + i), links.get(i).link);
        }
    }

    @Test
    public void servedConfigIsStoredAndAppliedAndBackEndsTheProcess() throws Exception {
        prefs.setBoolean(AppPrefs.FACEBOOK_SHARED_KEY, true);
        // With the shared flag set, startup turns pro on and ads off at once, before any network
        // answer.
        AppConfig.adsEnabled = true;
        // Port 0 lets the system choose a free port.
        HeaderConfigServer server = HeaderConfigServer.start(0);
        try {
            ApiUrls.BASE_URL = "http://127.0.0.1:" + server.getPort();
            long before = System.currentTimeMillis();
            IntroActivity intro = startIntro();
            assertTrue(AppConfig.proEnabled);
            assertFalse(AppConfig.adsEnabled);
            // Each settle waits about a second (20 × 50 ms); up to 15 rounds are allowed for the
            // POST and its answer.
            for (int i = 0; i < 15 && prefs.getString(AppPrefs.INTRO_DATA_KEY).isEmpty(); i++) {
                Fixtures.settle();
            }

            // Parsing and re-serializing the served file gives the same text that the activity
            // stores.
            JSONObject served = new JSONObject(new String(Files.readAllBytes(Paths.get(HeaderConfigServer.DATA_FILE)), UTF_8));
            assertEquals(served.toString(), prefs.getString(AppPrefs.INTRO_DATA_KEY));
            long date = prefs.getLong(AppPrefs.INTRO_DATE_KEY);
            assertTrue(date >= before && date <= System.currentTimeMillis());
            assertTrue(AppConfig.configLoaded);
            assertEquals(served.getInt("adpage_1"), AppConfig.adPage1);
            assertEquals(served.getInt("inters_thres"), AppConfig.interstitialThreshold);
            assertLinks(served, AppConfig.moreAppsList, "ma_count", "ma_icon", "ma_title", "ma_uri");
            assertLinks(served, AppConfig.sideBannerList, "pb_count", "pb_icon", "pb_title", "pb_uri");
            assertLinks(served, AppConfig.promoList, "spb_count", "spbicon_", "spbtitle_", "spburi_");

            intro.onBackPressed();
            assertTrue(intro.isFinishing());
            // Robolectric records the kill instead of ending the test JVM.
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        } finally {
            server.stop();
        }
    }

    /** The request carries the install id and locale; a text answer or a non-200 answer changes nothing. */
    @Test
    public void textOrErrorAnswerChangesNothing() throws Exception {
        // The handler runs on the server's thread while the test reads the list.
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            boolean first = requests.size() == 1;
            // First a 200 whose body is not JSON, then a 500 that carries valid JSON; neither may
            // be stored.
            byte[] answer = (first ? "<html>Service unavailable</html>" : "{\"ma_count\":0}").getBytes(UTF_8);
            exchange.sendResponseHeaders(first ? 200 : 500, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            ApiUrls.BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort();
            for (int n = 1; n <= 2; n++) {
                startIntro();
                // Waits until the nth request has arrived, then settles once more so the answer is
                // handled before the next start.
                for (int i = 0; i < 15 && requests.size() < n; i++) {
                    Fixtures.settle();
                }
                Fixtures.settle();
            }
        } finally {
            server.stop(0);
        }

        String uid = new String(Files.readAllBytes(new File(Fixtures.app().getFilesDir(), "uid.faceblender").toPath()), UTF_8);
        // 36 characters is the length of a textual UUID.
        assertEquals(36, uid.length());
        // The body is form-encoded with the install id and Robolectric's default en_US locale.
        assertEquals("POST /faceblender/header_v4.php app_tag=" + uid + "&device_locale=en_US", requests.get(0));
        // Exactly one request per activity start.
        assertEquals(2, requests.size());
        assertEquals("", prefs.getString(AppPrefs.INTRO_DATA_KEY));
        assertEquals(0, prefs.getLong(AppPrefs.INTRO_DATE_KEY));
        assertFalse(AppConfig.configLoaded);
    }
}
