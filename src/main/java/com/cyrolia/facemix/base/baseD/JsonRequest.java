/*
 * Base class for one request to a JSON endpoint. Callers set a URL plus form parameters or a raw
 * "k=v&k=v" body; JsonRequestTask sends them and stores the response text back with setBody, so
 * the body field holds the request first and the response afterwards. JsonResponseParser then
 * calls onData, processResult and onComplete, which subclasses supply. handleResult counts only
 * "1" as success and then reports progress 50 to the listener.
 */
package com.cyrolia.facemix.base.baseD;

import android.content.Context;

import com.cyrolia.facemix.base.util.LogUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public abstract class JsonRequest {
    
    /**
     * When true, JsonRequestTask calls onComplete directly and skips response parsing.
     */
    public boolean closeOnFinish = false;

    public boolean enabled = true;
    
    /**
     * When true, JsonRequestTask tries GET first and falls back to POST on failure.
     */
    public boolean useGet = false;
    
    /**
     * Only parseItem changes these two flags.
     */
    protected boolean success = true;
    protected boolean resultOk = false;
    
    // parsing을 위한 tag와 value
    protected String tag = null;
    protected String value = null;

    // 결과 코드를 위한 변수. webserver -> user
    protected String result = null; //[result value]
    protected String resultString = null; //[result string]

    private ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
    private ArrayList<String> names = new ArrayList<String>();
    private String body = "";
    protected OnProgressListener listener = null;
    
    private String url = null;
    
    public JsonRequest(OnProgressListener l) {
        listener = l;
        params.clear();
        names.clear();
    }
    
    public void addParam(String key, String value) {
        params.add(new BasicNameValuePair(key, value));
        LogUtil.verbose(" + PostAdd : [" + key + ":" + value + "]");
    }

    public void setBody(String value) {
        body = value;
    }
    public String getBody() {
        return body;
    }
    
    /**
     * A non-empty body takes precedence over params. Example: "a=1&b=2&c&d=&e=1=2" yields (a,1),
     * (b,2), (e,1): pieces without a value are dropped, and only the first two parts of e survive.
     * Otherwise the live params list itself is returned.
     */
    public ArrayList<NameValuePair> getParams() {
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        if (body.length() > 0) {
        	
        	String[] tmps = body.split("&");
            for (String tmp : tmps) {
                String[] values = tmp.split("=");
                if (values.length >= 2) {
                    nameValuePairs.add(new BasicNameValuePair(values[0], values[1]));
                }
            }

        } else {
        	nameValuePairs = params;
		}
        
        return nameValuePairs;
    }
    public ArrayList<String> getNames() {
        return names;
    }
    public void setUrl(String value) {
        url = value;
        LogUtil.debug("setUrl : " + value);
    }
    public String getUrl() {
        return url;
    }
    
    /**
     * A null context is only logged and parsing goes on; item values that are null or the text
     * "null" are read as empty.
     */
    public void parseItem(Context context, XmlItem item, boolean include) {
        if (context == null) {
            LogUtil.error("[ItemParse] context is null");
        }

        tag = item.name;
        value = (item.value != null && !"null".equals(item.value)) ? item.value : "";

        // result "1" sets resultOk and clears success, "0" leaves both flags unchanged, and any
        // other value clears success.
        if (tag.equals("result")) {
        	if("1".equals(value)){
        		success = false;
        		resultOk = true;
        	} else if("0".equals(value)){
        	} else{
        		success = false;
        	}
            result = value;

        } else if (tag.equals("result_string")) {
            resultString = value;
            
        }
    }
    
    public abstract void onComplete();

    /** Receives the parsed JSON body (JsonResponseParser.parseResponse). */
    public void onData(JSONObject json) {
    }

    /**
     * Stores both values before deciding, so callers see the server's result even when it is not
     * "1".
     */
    public boolean handleResult(Context context, String resultValue, String message) {
        result = resultValue;
        resultString = message;
        
        if (!"1".equals(result)) {
            return false;
        }
        
        if (listener != null) {
            listener.onProgress(50);
        }
        
        return true;
    }    

    /**
     * Override point for subclasses; by default it only delegates to handleResult.
     */
    public boolean processResult(Context context, String key, String value) {
    	return handleResult(context, key, value);
    }    
    
}
