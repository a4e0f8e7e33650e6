package com.bradeza.onelytics;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole app.
 */
public class VolleySingleton {

    private static final String API_URL = "https://www.googleapis.com";
    /**
     * When this system property is set, requests to API_URL go to its address instead, such as a
     * local stand-in of the API. It is read at each request.
     */
    private static final String API_URL_PROPERTY = "googleapis.url";

    private static VolleySingleton mInstance;
    private final RequestQueue mRequestQueue;

    private VolleySingleton(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                String apiUrl = System.getProperty(API_URL_PROPERTY);
                if (apiUrl != null && originalUrl.startsWith(API_URL)) {
                    return apiUrl + originalUrl.substring(API_URL.length());
                }
                return originalUrl;
            }
        }));
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VolleySingleton(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
