/*
 * Holds app-wide mutable state in static fields: ad and interstitial settings, promo link lists,
 * the chosen filter, a shared HamProcessing instance and a cached install id. applyConfig copies
 * values from a JSON object into these fields and lists, then sets configLoaded; loadDefaultConfig
 * feeds it a JSON string built into the code. The remaining helpers pick an output image size from
 * the display, share a JPEG through a FileProvider, and map a level number to a scale factor. No
 * access to the fields is synchronized.
 */
package com.cyrolia.facemix.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.hamsoft.face.blender.HamProcessing;
import com.cyrolia.facemix.R;
import com.cyrolia.facemix.base.baseC.AppLink;
import com.cyrolia.facemix.base.util.JsonUtils;
import com.cyrolia.facemix.base.util.LogUtil;
import com.cyrolia.facemix.base.util.InstallIdUtils;
import com.cyrolia.facemix.morph.MorphInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {
    public static String TAG = "FaceBlender";

    ///
    // 설정/기준값들...
    ///
    public static int interstitialCount = 0;
    public static boolean proEnabled = false;
    public static boolean adsEnabled = false;
    public static int launchCount = 0;
    public static String cachedUid = "";
    ///

    ///////////////////////////////////////////
    public static int interstitialThreshold = 0;
    public static int interstitialRate = 3;
    public static boolean configLoaded = false;
    ///////////////////////////////////////////

    public static long lastSaveTime;
    /**
     * Read by ApiUrls.getHeaderUrl: 1 and 2 each select their own header script, and any other
     * value, including this default 0, selects the general one.
     */
    public static int storeType = 0; // 아마존 : 1, TStore : 2

    public static List<AppLink> moreAppsList = new ArrayList<>();
    public static List<AppLink> sideBannerList = new ArrayList<>();

    public static List<AppLink> promoList = new ArrayList<>();

    public static MorphInfo currentFilter = null;
    public static List<MorphInfo> filterList = new ArrayList<>();
    public static int pbType = 0;

    public static int adPage1 = 12;
    public static int adPage2 = 12;
    public static int adPage3 = 12;

    ///////////////////////////////////////////

    public static int thumbnailSize = 105;

    /**
     * Stays null until initProcessor runs, so readers must call that first.
     */
    public static HamProcessing hamProcessor = null;

    ///


    public static void initProcessor() {
        // Creates the processor on the first call only; later calls keep the same instance.
        if (hamProcessor == null)
            hamProcessor = new HamProcessing();
    }


    ///////////////////////////////////////////////////////////////////////////////////

    public static String getUid(Context context) {
        // An empty string means no id is cached yet, so InstallIdUtils is asked under the key
        // "uid.faceblender" and the result is kept for all later calls; if it comes back empty,
        // the next call asks again.
        if (cachedUid.length() == 0)
            cachedUid = InstallIdUtils.getOrCreateInstallId(context, "uid.faceblender");
        return cachedUid;
    }
    ///////////////////////////////////////////////////////////////////////////////////

    @SuppressLint("NewApi")
    public static Point getOutputSize(Activity activity) {

        // Starting values only: displaySize is overwritten from the display below, and outputSize
        // by the tier chosen from it.
        Point displaySize = new Point(720, 720);
        Point outputSize = new Point(480, 640);

        WindowManager wm = activity.getWindowManager();
        // API 13 and later fill the Point through getSize; older versions fall back to the
        // separate width and height getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Display display = wm.getDefaultDisplay();
            display.getSize(displaySize);
        } else {
            Display display = wm.getDefaultDisplay();
            displaySize.x = display.getWidth();
            displaySize.y = display.getHeight();
        }

        // The shorter screen side picks a 3:4 portrait tier: 1080x1920 gives 1080 >= 960, so
        // 600x800; 720x1280 gives 540x720; 480x800 gives 480x640.
        int length = Math.min(displaySize.x, displaySize.y);
        if (length >= 960)
            outputSize.set(600, 800);
        else if (length >= 700)
            outputSize.set(540, 720);
        else
            outputSize.set(480, 640);

        LogUtil.log("=====getOutputSize [%d/%d]",
                outputSize.x, outputSize.y);

        return outputSize;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // 디폴트 config 설정들...
    ///////////////////////////////////////////////////////////////////////////////////
    private static void loadDefaultConfig() {
        try {
            // Applies the built-in JSON so the settings and link lists get values without any
            // download; a parse error only prints the stack trace and leaves every field as it
            // was.
            applyConfig(new JSONObject("{\"spbicon_4\":\"http:\\/\\/promo.example\\/common\\/icon96_facewarp.png\",\"spbicon_3\":\"http:\\/\\/promo.example\\/common\\/icon96_animalmorph.png\",\"spbicon_2\":\"http:\\/\\/promo.example\\/common\\/icon96_facemixo.png\",\"ma_uri5\":\"market:\\/\\/details?id=com.example.face.follow\",\"spbicon_1\":\"http:\\/\\/promo.example\\/common\\/icon96_facepaste.jpg\",\"ma_uri3\":\"market:\\/\\/details?id=com.example.face.mixo\",\"ma_uri4\":\"market:\\/\\/details?id=com.example.animal.morph\",\"pb_type\":0,\"ma_uri1\":\"market:\\/\\/details?id=com.example.face.paste\",\"ma_uri2\":\"market:\\/\\/details?id=com.example.photo.surgery\",\"adpage_3\":12,\"adpage_1\":12,\"adpage_2\":12,\"spbtitle_4\":\"Face Warp - Plastic Surgery\",\"ma_uri0\":\"market:\\/\\/details?id=com.example.photo.selfie\",\"spbtitle_1\":\"Face Paste\",\"spbtitle_0\":\"Beauty Selfie\",\"spbicon_0\":\"http:\\/\\/promo.example\\/common\\/icon96_beautyselfie.jpg\",\"spbtitle_3\":\"Zooface - GIF Animal Morph\",\"spbtitle_2\":\"Mixo - Face affinity score\",\"inters_thres\":4,\"ma_title5\":\"Face Warp - Plastic Surgery\",\"inters_rate\":2,\"spburi_1\":\"market:\\/\\/details?id=com.example.face.paste\",\"ma_title3\":\"Mixo - Face affinity score\",\"spburi_0\":\"market:\\/\\/details?id=com.example.photo.selfie\",\"ma_title4\":\"Zooface - GIF Animal Morph\",\"spburi_3\":\"market:\\/\\/details?id=com.example.animal.morph\",\"ma_title1\":\"Face Paste\",\"spburi_2\":\"market:\\/\\/details?id=com.example.face.mixo\",\"ma_title2\":\"Body Plastic Surgery\",\"ma_icon1\":\"http:\\/\\/promo.example\\/common\\/icon96_facepaste.jpg\",\"spb_count\":5,\"spburi_4\":\"market:\\/\\/details?id=com.example.face.follow\",\"ma_title0\":\"Beauty Selfie\",\"ma_icon0\":\"http:\\/\\/promo.example\\/common\\/icon96_beautyselfie.jpg\",\"ma_icon3\":\"http:\\/\\/promo.example\\/common\\/icon96_facemixo.png\",\"ma_icon2\":\"http:\\/\\/promo.example\\/common\\/icon96_photosurgery.png\",\"ma_icon4\":\"http:\\/\\/promo.example\\/common\\/icon96_animalmorph.png\",\"ma_icon5\":\"http:\\/\\/promo.example\\/common\\/icon96_facewarp.png\",\"ma_count\":6}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // 로딩된 json 을 기반으로 설정...
    ///////////////////////////////////////////////////////////////////////////////////
    public static void applyConfig(JSONObject jObj) {
        // The fallback passed for adpage_1 and adpage_2 is 2, not the 12 these fields start with,
        // so a config without those keys lowers them.
        adPage1 = JsonUtils.getIntOrDefault(jObj, "adpage_1", 2);
        adPage2 = JsonUtils.getIntOrDefault(jObj, "adpage_2", 2);
        adPage3 = JsonUtils.getIntOrDefault(jObj, "adpage_3", 12);

        pbType = JsonUtils.getIntOrDefault(jObj, "pb_type", 0);
        // Set from inters_thres and inters_rate; the built-in config gives 4 and 2 here.
        interstitialThreshold = JsonUtils.getIntOrDefault(jObj, "inters_thres", 6);
        interstitialRate = JsonUtils.getIntOrDefault(jObj, "inters_rate", 3);

        // side package info.
        JsonUtils.parseMaLinks(jObj, moreAppsList);
        // Together with the parseMaLinks call above and parseSpbLinks below, this fills the three
        // shared lists in place; this code never reassigns the list objects, so references held
        // elsewhere see the new links.
        JsonUtils.parsePbLinks(jObj, sideBannerList);
        JsonUtils.parseSpbLinks(jObj, promoList);

        // Set last, after every field and list above has been written, so code that checks it on
        // the same thread finds them filled.
        configLoaded = true;
    }

    public static void shareImage(Activity parent, String path){
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);

        File shareFile = new File(path);
        // The authority is the package name plus ".provider" and must match the FileProvider
        // declared for the app; a file outside the paths that provider exposes makes getUriForFile
        // throw IllegalArgumentException.
        Uri contentUri = FileProvider.getUriForFile(parent, parent.getApplicationContext().getPackageName() + ".provider", shareFile);

        share.putExtra(Intent.EXTRA_STREAM, contentUri);
        share.setType("image/jpeg");

        // Shows the system chooser titled with the send_to string rather than sending straight to
        // one app.
        parent.startActivity (Intent.createChooser(share, parent.getResources().getText(R.string.send_to)));
    }

    // scale fitter
    public static float getScaleForLevel(int level) {
        // Levels 2 to 8 map to scales falling from 0.39 to 0.21; every other level, including 0,
        // 1, negatives and anything above 8, gets 0.45.
        switch (level) {
            case 2:
                return 0.39f;
            case 3:
                return 0.34f;
            case 4:
                return 0.30f;
            case 5:
                return 0.27f;
            case 6:
                return 0.25f;
            case 7:
                return 0.23f;
            case 8:
                return 0.21f;
            default:
                return 0.45f;
        }
    }
}
