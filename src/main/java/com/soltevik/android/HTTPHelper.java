package com.soltevik.android;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.HttpEntity;

/**
 * Static wrappers around one shared AsyncHttpClient. Every call resets the timeout to 8000 ms
 * before sending. When the system property ilead.server is set (like http://127.0.0.1:8089), it
 * replaces the scheme and host of every URL.
 */
public abstract class HTTPHelper {

    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.setTimeout(8000);
        client.get(server(url), params, responseHandler);
    }

    public static void post(Context context, String url, HttpEntity entity, AsyncHttpResponseHandler responseHandler) {
    	client.setTimeout(8000);
        // This overload sends the entity as JSON.
        client.post(context, server(url), entity, "application/json", responseHandler);
    }
    
    public static void post(String url, RequestParams parms, AsyncHttpResponseHandler responseHandler) {
    	client.setTimeout(8000);
        client.post(server(url), parms, responseHandler);
    }

    private static String server(String url) {
        String server = System.getProperty("ilead.server");
        return server == null ? url : url.replaceFirst("^[a-z]+://[^/]+", server);
    }

}
