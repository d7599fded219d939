/*
 * Wraps one token string set at construction; a() returns it unchanged, null included.
 */
package com.google.firebase.auth;

import android.support.annotation.Nullable;

public class e {

    private String a;

    public e(String token) {
        this.a = token;
    }

    @Nullable
    public String a() {
        return a;
    }
}
