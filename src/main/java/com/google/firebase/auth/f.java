/*
 * Five accessors that d_2 implements; g, h and i may return null.
 */
package com.google.firebase.auth;

import android.net.Uri;
import android.support.annotation.Nullable;

public interface f {

    String a();

    String b();

    @Nullable
    String g();

    @Nullable
    Uri h();

    @Nullable
    String i();

}
