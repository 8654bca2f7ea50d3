/*
 * Runs one JsonRequest over HTTP on an AsyncTask worker and hands the result back on the main
 * thread. doInBackground may add app_tag and device_locale parameters. It tries executeGet when
 * useGet is set and uses executePost when GET is off or throws. Both methods store the response
 * text in the request through setBody. onPostExecute then calls onComplete directly when
 * closeOnFinish is set, and otherwise hands the request to JsonResponseParser.
 */
package com.cyrolia.facemix.base.baseD;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;

import com.cyrolia.facemix.base.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * Only the first request passed to execute is used.
 */
public class JsonRequestTask extends AsyncTask<JsonRequest, Integer, JsonRequest> {
	private Context context = null;
    
    /**
     * When non-empty, adds app_tag and device_locale parameters to the request before sending.
     */
    private String tag = "";
    
    /**
     * Thrown for any HTTP status other than 200, so doInBackground handles it like an I/O failure.
     */
    static class ServerException extends Exception {
        public ServerException(String message) {
            super(message);
        }
    }

    /**
     * Shared by the GET and POST calls of this task and replaced by the client's store after each
     * successful call, so cookies from a GET attempt go along with the POST fallback.
     */
    private CookieStore cookieStore = new BasicCookieStore();
    
    public JsonRequestTask(Context context, String tag) {
        this.context = context;
        this.tag = tag;
    }

    /*
     * GET Method로 HTTP 통신
     */
    public JsonRequest executeGet(JsonRequest... requests) throws IOException, ServerException {
        // A new client per call, shut down in the finally block, so no connection outlives the
        // call.
        DefaultHttpClient client = new DefaultHttpClient();

        try {
            client.setCookieStore(cookieStore);
            
            HttpParams httpParameters = client.getParams();

            // Connection and socket timeouts are both 12 seconds; a timeout surfaces as an
            // IOException.
            int timeoutConnection = 12000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

            int timeoutSocket = 12000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            // The GET carries only the URL; parameters added to the request, including app_tag and
            // device_locale, go out only with POST.
            HttpGet get = new HttpGet(requests[0].getUrl());

            HttpResponse execute = client.execute(get);
            StatusLine statusLine = execute.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                throw new ServerException("Invalid response from server: " + statusLine.toString());
            }

            HttpEntity entity = execute.getEntity();
            InputStream content = entity.getContent();
            // Lines are joined with "\n", so the stored body ends with a newline; JSON parsing
            // ignores that whitespace.
            BufferedReader reader = new BufferedReader(new InputStreamReader(content, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            content.close();
            
            cookieStore = client.getCookieStore();
            
            String result = sb.toString();
            
            LogUtil.debug("[result xml]\n" + result);
            
            // Overwrites any request body with the response, which JsonResponseParser later reads.
            requests[0].setBody(result);
        } finally {
            client.getConnectionManager().shutdown();
        }

        return requests[0];
    }

    /*
     * POST Method로 HTTP 통신
     */
    public JsonRequest executePost(JsonRequest... requests) throws IOException, ServerException {
        requests[0].getNames().size();
        
        DefaultHttpClient client = new DefaultHttpClient();
        try {
        	// A request body set by the caller supplies the form fields; otherwise the params
        	// added with addParam are used.
        	ArrayList<NameValuePair> postParameters = requests[0].getParams();
            
            client.setCookieStore(cookieStore);

            HttpParams httpParameters = client.getParams();

            int timeoutConnection = 12000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

            int timeoutSocket = 12000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpPost post = new HttpPost(requests[0].getUrl());

            // Fields are sent URL-encoded as UTF-8.
            UrlEncodedFormEntity form = new UrlEncodedFormEntity(postParameters, HTTP.UTF_8);
            post.setEntity(form);

            HttpResponse execute = client.execute(post);
            
            StatusLine statusLine = execute.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                throw new ServerException("Invalid response from server: " + statusLine.toString());
            }

            HttpEntity entity = execute.getEntity();
            InputStream content = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(content, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            
            content.close();
            
            cookieStore = client.getCookieStore();
            
            String result = sb.toString();
            
            LogUtil.debug("[result xml]\n" + result);
            
            requests[0].setBody(result);
        } finally {
            client.getConnectionManager().shutdown();
        }

        return requests[0];
    }

    @Override
    public JsonRequest doInBackground(JsonRequest... requests) {
    	
        // Preset to the request itself, so a failed POST still returns a request and onPostExecute
        // still runs its completion path.
        JsonRequest response = requests[0];
        
        if (tag != null && tag.length() > 0) {
            requests[0].addParam("app_tag", tag);
            // context must be non-null when a tag is given; the locale string looks like "en_US".
            Configuration config = context.getResources().getConfiguration();

            String locale = config.locale.toString();
            requests[0].addParam("device_locale", locale);
        }
        
        // useGet이면 GET으로 통신하고, 아니거나 실패하면 POST로 통신한다.
        if (requests[0].useGet) {
            // A successful GET returns at once; an IOException or ServerException falls through to
            // the POST below.
            try {
                /*
                 * HTTP 통신으로 웹 서버로부터 XML 데이터를 가져와서
                 * JsonRequest 타입으로 반환한다.
                 */
                return executeGet(requests);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ServerException e) {
                e.printStackTrace();
            }
        }
        
        try {
            response = executePost(requests);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ServerException e) {
            e.printStackTrace();
        }

        // When POST fails the request comes back as sent (result unset), so onComplete still runs.
        return response;
    }
    
    @Override
    public void onCancelled() {
        super.onCancelled();
    }
    
    @Override
    public void onPostExecute(JsonRequest result) {
        // 통신에 실패한 경우
        if (result == null) {
            return;
        }
        
        if (result.closeOnFinish) {
            result.onComplete();
        } else {
            // The parser calls onComplete itself, so both branches end in onComplete on the main
            // thread.
            JsonResponseParser.parseResponse(context, result);
        }
        
    }
}
