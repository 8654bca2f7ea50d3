/*
 * Turns a flat JSON object into lists of AppLink entries, where a count key says how many indexed
 * entries follow, and reads optional integers with a fallback. Each parse method empties the
 * caller's list first, so a missing or null count leaves it empty, then fills it in index order
 * from 0 to count minus one.
 */
package com.cyrolia.facemix.base.util;

import com.cyrolia.facemix.base.baseC.AppLink;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container of static helper methods (JSON parsing)
 */
public class JsonUtils {
    /**
     * Example: spb_count 2 reads spbicon_0, spbtitle_0 and spburi_0, then the same keys ending in
     * _1; the icon key fills title and the title key fills subtitle.
     */
    public static void parseSpbLinks(JSONObject jsonObject, List<AppLink> links) {
        try {
            links.clear();
            if (jsonObject.isNull("spb_count"))
                return;

            int count = jsonObject.getInt("spb_count");
            for (int i = 0; i < count; i++) {
                AppLink apkLink = new AppLink();
                apkLink.title = jsonObject.getString("spbicon_" + i);
                apkLink.subtitle = jsonObject.getString("spbtitle_" + i);

                apkLink.link = jsonObject.getString("spburi_" + i);
                links.add(apkLink);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void parseMaLinks(JSONObject jsonObject, List<AppLink> links) {
        try {
            links.clear();
            if (jsonObject.isNull("ma_count"))
                return;

            int count = jsonObject.getInt("ma_count");
            for (int i = 0; i < count; i++) {
                AppLink apkLink = new AppLink();
                // These keys have no underscore before the index, unlike the spb family: ma_icon0,
                // ma_title0, ma_uri0.
                apkLink.title = jsonObject.getString("ma_icon" + i);
                apkLink.subtitle = jsonObject.getString("ma_title" + i);

                apkLink.link = jsonObject.getString("ma_uri" + i);
                links.add(apkLink);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void parsePbLinks(JSONObject jsonObject, List<AppLink> links) {
        try {
            links.clear();
            if (jsonObject.isNull("pb_count"))
                return;

            int count = jsonObject.getInt("pb_count");
            for (int i = 0; i < count; i++) {
                AppLink apkLink = new AppLink();
                apkLink.title = jsonObject.getString("pb_icon" + i);
                apkLink.subtitle = jsonObject.getString("pb_title" + i);

                apkLink.link = jsonObject.getString("pb_uri" + i);
                links.add(apkLink);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns defaultValue when the key is absent or JSON null, and also when the value can't be
     * read as an int, because getInt throws before the assignment.
     */
    public static int getIntOrDefault(JSONObject jsonObject, String key, int defaultValue) {
        try {
            if (!jsonObject.isNull(key))
                defaultValue = jsonObject.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }
}
