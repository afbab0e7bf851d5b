/*
 * Exactly one of these methods runs for each FetchTask request.
 */
package com.mobile.androidapprecharge;

// What FetchTask hands the answer to, on the main thread.
public interface ResponseCallback
{
    void onResponse(String responseData);
    void onFailure();
}
