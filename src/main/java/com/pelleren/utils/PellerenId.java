/*
 * Reads the platform's per-device id from secure settings, falling back to a random UUID when the
 * setting is empty.
 */
package com.pelleren.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * A device id: the device's ANDROID_ID, else a random UUID. The caller keeps it.
 */
public class PellerenId {
    private final Context context;

    public PellerenId(Context context) {
        this.context = context;
    }

    public String get() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Null or empty both trigger the fallback. Each such call then returns a different random
        // value, which is why the result must be stored.
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
        }
        return id;
    }
}
