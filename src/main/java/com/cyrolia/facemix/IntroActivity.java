/*
 * A startup screen that copies two stored flags into AppConfig and fetches header configuration
 * from the server. fetchIntroData sends a JsonRequest through JsonRequestTask. When data arrives,
 * onData stores it in AppPrefs with a timestamp and applies it to AppConfig. Pressing back ends
 * the whole process, not just this activity.
 */
package com.cyrolia.facemix;

import android.app.Activity;
import android.os.Bundle;

import com.cyrolia.facemix.api.ApiUrls;
import com.cyrolia.facemix.core.AppConfig;
import com.cyrolia.facemix.core.AppPrefs;
import com.cyrolia.facemix.base.baseD.JsonRequest;
import com.cyrolia.facemix.base.baseD.JsonRequestTask;
import com.cyrolia.facemix.base.util.LogUtil;

import org.json.JSONObject;

public class IntroActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        loadSocialSettings();
        fetchIntroData();
    }

    /**
     * Copies the stored "s_facebook" and "s_twitter" values into the static AppConfig fields as
     * shown, before any network result arrives.
     */
    private void loadSocialSettings() {
        AppPrefs rds = new AppPrefs(getApplicationContext());
        AppConfig.proEnabled = rds.getBoolean("s_facebook");
        AppConfig.adsEnabled = rds.getBoolean("s_twitter");
    }

    private void fetchIntroData() {
        JsonRequest client = new JsonRequest(null) {
            // Stores the raw response and the time it arrived under "intro_data" and "intro_date"
            // before applyConfig reads it.
            public void onData(JSONObject result) {
                AppPrefs prefs = new AppPrefs(IntroActivity.this.getApplicationContext());
                prefs.setLong("intro_date", System.currentTimeMillis());
                prefs.setString("intro_data", result.toString());
                LogUtil.debug("onData : " + result.toString());
                AppConfig.applyConfig(result);
            }

            @Override
            public void onComplete() {
            }
        };
        client.setUrl(ApiUrls.getHeaderUrl(ApiUrls.ApiEndpoint.GET_HEADER));
        // The request carries the user id from AppConfig.getUid, and its result reaches the onData
        // callback above.
        new JsonRequestTask(this, AppConfig.getUid(this)).execute(new JsonRequest[]{client});
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Killing the process after the normal back handling ends every activity and also clears
        // static state such as AppConfig's fields.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
