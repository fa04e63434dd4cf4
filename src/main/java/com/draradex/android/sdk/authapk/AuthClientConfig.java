package com.draradex.android.sdk.authapk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.List;

/**
 * The app's credentials for the licence check, read from the meta-data of its manifest's
 * application element (META_CLIENT_ID, META_API_KEY), with the features and SDK version to be
 * licensed.
 */
public class AuthClientConfig {
    public static final String META_CLIENT_ID = "com.draradex.android.sdk.clientId";
    public static final String META_API_KEY = "com.draradex.android.sdk.apiKey";

    public String clientId;
    public String apiKey;
    public final List<String> features;
    public final String sdkVersion;

    public AuthClientConfig(Context context, List<String> features, String sdkVersion) {
        this.features = features;
        this.sdkVersion = sdkVersion;

        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;

            if (metaData != null) {
                clientId = metaData.getString(META_CLIENT_ID);
                apiKey = metaData.getString(META_API_KEY);
            }

        } catch (PackageManager.NameNotFoundException e) {
            // no manifest entry: the config stays invalid
        }
    }

    /**
     * Valid when both the client id and the api key are given.
     */
    public boolean isValid() {
        return clientId != null && clientId.trim().length() > 0 && apiKey != null && apiKey.trim().length() > 0;
    }
}
