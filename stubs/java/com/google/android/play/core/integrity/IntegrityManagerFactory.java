package com.google.android.play.core.integrity;

import android.content.Context;

/** Stand-in for the Play Integrity API (a Google service that cannot run here). */
public final class IntegrityManagerFactory {
    private IntegrityManagerFactory() {
    }

    public static IntegrityManager create(Context context) {
        return new IntegrityManager(context.getPackageName());
    }
}
