/*
 * Process-wide holder of one Volley RequestQueue, built on the first getInstance call from the
 * application context, so later contexts are ignored. getInstance is synchronized, so concurrent
 * first calls still build only one queue.
 */
package com.dordarel.nata.common;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class NataVolley
{
    private static NataVolley instance = null;
    private final RequestQueue requestQueue;

    private NataVolley(Context context)
    {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized NataVolley getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new NataVolley(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request)
    {
        requestQueue.add(request);
    }
}
