/*
 * Installs one process-wide CookieManager, so every HTTP request made through the URL classes
 * shares cookies.
 */
package com.mobile.androidapprecharge;

import java.net.CookieHandler;
import java.net.CookieManager;

public class AppSetup
{
    // Process-wide setup before the first request: keep the server's session cookie.
    public static void init()
    {
        // The check keeps an existing handler and its cookies when this is called again.
        if (CookieHandler.getDefault() == null)
            CookieHandler.setDefault(new CookieManager());
    }
}
