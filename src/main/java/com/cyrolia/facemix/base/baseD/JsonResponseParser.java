/*
 * Parses a request's stored response text as JSON, passes it to onData, resets the result fields,
 * and finishes with onComplete even when parsing throws.
 */
package com.cyrolia.facemix.base.baseD;

import android.content.Context;

import org.json.JSONObject;

public class JsonResponseParser {
	
    public static void parseResponse(Context context, JsonRequest data) {
        JSONObject json = null;
        try {
            json = new JSONObject(data.getBody());
            data.onData(json);
            
            // 기본값을 -1로 설정한다.
            data.result = "-1";
            data.resultString = "";

            // Both keys must be present and non-null to reach processResult; otherwise result
            // stays "-1".
            if (!json.isNull("result") && !json.isNull("result_string")) {
                data.processResult(context, json.getString("result"), json.getString("result_string"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        
        data.onComplete();
    }
    
}
