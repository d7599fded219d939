/*
 * Passes provider to the superclass constructor and keeps, for a(), whatever the static call
 * handed the token returns.
 */
package com.google.firebase.auth;

import android.support.annotation.NonNull;

public class c_2 extends com.google.firebase.c_2 {

    private final String a;

    public c_2(@NonNull String token, @NonNull String provider) {
        super(provider);
        this.a = com.google.android.gms.common.internal.b_2.a(token);
    }

    @NonNull
    public String a() {
        return a;
    }
}
