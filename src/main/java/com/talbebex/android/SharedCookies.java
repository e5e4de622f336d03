/*
 * Keeps one java.net.CookieManager in a lazily created single instance, so every caller of
 * getInstance shares the same cookie store.
 */
package com.talbebex.android;

import java.net.CookieManager;

public class SharedCookies {
    CookieManager cookieManager;

    private SharedCookies() {
        if (SharedCookies.InstanceHolder.INSTANCE != null)
            throw new IllegalStateException("Already instantiated");

        cookieManager = new CookieManager();
    }


    private static class InstanceHolder {
        private final static SharedCookies INSTANCE = new SharedCookies();
    }

    public static SharedCookies getInstance()
    {
        return InstanceHolder.INSTANCE;
    }
}
