/*
 * Declares the callbacks a request result passes through: a successful response, optionally
 * followed by a Runnable, or an error.
 */
package com.android.volley;

public  interface ResultDelivery {
	
	/**
	 * volley封装的post response信息
	 */
    public void postResponse(Request<?> request,Response<?> response);
    
    public void postResponse(Request<?> request,Response<?> response,Runnable runnable);
    
    
    public void postError(Request<?> request,VolleyError volleyError);
	
}
