/*
 * Reads the server's address and the saved user type for screens.
 */
package com.mobile.androidapprecharge;

import android.content.Context;

import com.vmarecharge.app.R;

public class AppUtils
{
    // The recharge server's address, ending in "/": the base_url setting.
    public static String getBaseUrl(Context context)
    {
        return context.getString(R.string.base_url);
    }
    // User2 accounts have no wallet.
    public static boolean shouldHideWallet(Context context)
    {
        // A missing Usertype gives null, which never equals "User2", so the wallet stays shown
        // before sign-in.
        return "User2".equals(context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("Usertype", null));
    }
}
