/*
 * Builds the header-list URL from BASE_URL, choosing the script by AppConfig.storeType: 1 and 2
 * each select their own script, and any other value selects the default one.
 */
package com.cyrolia.facemix.api;

import com.cyrolia.facemix.core.AppConfig;

public class ApiUrls {

    public static String BASE_URL = "http://promo.example";

    private ApiUrls() {}

    public enum ApiEndpoint {
        GET_HEADER	   // 헤더 리스트
    }

    public static String getHeaderUrl(ApiEndpoint endpoint) {
        switch (endpoint) {
            case GET_HEADER:
                if (AppConfig.storeType == 1)
                    return BASE_URL + "/faceblender/header_amazon.php";
                else if (AppConfig.storeType == 2)
                    return BASE_URL + "/faceblender/header_v3_tstore.php";
                return BASE_URL + "/faceblender/header_v4.php";

            default:
                // Unreachable while GET_HEADER is the only constant; a null endpoint throws
                // NullPointerException at the switch instead.
                return null;
        }
    }
}
