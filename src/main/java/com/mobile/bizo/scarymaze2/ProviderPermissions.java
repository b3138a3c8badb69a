/*
 * Holds the permission string for accessing the app's multi-provider data.
 */
package com.mobile.bizo.scarymaze2;

public final class ProviderPermissions {

    public static final class DataAccess {
        public static final String ACCESS_DATA = "com.mobile.bizo.scarymaze2.multiprovider.ACCESS_DATA";
    }
}
