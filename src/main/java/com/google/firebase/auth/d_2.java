/*
 * Abstract type that implements f and leaves its profile data to subclasses. Each concrete
 * operation gets the object from f().a() and hands it this plus the caller's argument. Every
 * operation that takes an argument, except b(boolean), first passes that argument to a static call
 * in com.google.android.gms.common.internal.b_2. Results come back as com.google.android.gms.h.f
 * values typed by Void, b_2 or e.
 */
package com.google.firebase.auth;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

public abstract class d_2 implements f {

    @NonNull
    public com.google.android.gms.h.f<Void> a(@NonNull UserProfileChangeRequest request) {
        com.google.android.gms.common.internal.b_2.a(request);
        return f().a().a(this, request);
    }

    public com.google.android.gms.h.f<Void> a(@NonNull a_2 provider) {
        com.google.android.gms.common.internal.b_2.a(provider);
        return f().a().a(this, provider);
    }

    public com.google.android.gms.h.f<b_2> a(@NonNull String token) {
        com.google.android.gms.common.internal.b_2.a(token);
        return f().a().a(this, token);
    }

    @NonNull
    public abstract d_2 a(@NonNull List<? extends f> userInfos);

    public abstract d_2 a(boolean anonymous);

    @Override
    @NonNull
    public abstract String a();

    @NonNull
    public com.google.android.gms.h.f<b_2> b(@NonNull a_2 credential) {
        com.google.android.gms.common.internal.b_2.a(credential);
        return f().a().b(this, credential);
    }

    @NonNull
    public com.google.android.gms.h.f<Void> b(@NonNull String email) {
        com.google.android.gms.common.internal.b_2.a(email);
        return f().a().b(this, email);
    }

    @NonNull
    public com.google.android.gms.h.f<e> b(boolean forceRefresh) {
        // No static call comes first here; forceRefresh goes straight to the a overload.
        return f().a().a(this, forceRefresh);
    }

    @Override
    @NonNull
    public abstract String b();

    @NonNull
    public com.google.android.gms.h.f<Void> c(@NonNull String newPassword) {
        com.google.android.gms.common.internal.b_2.a(newPassword);
        return f().a().c(this, newPassword);
    }

    public abstract boolean c();

    @Nullable
    public abstract List<String> d();

    public abstract void d(@NonNull String languageCode);

    @NonNull
    public abstract List<? extends f> e();

    @NonNull
    public abstract com.google.firebase.b_2 f();

    @Override
    @Nullable
    public abstract String g();

    @Override
    @Nullable
    public abstract Uri h();

    @Override
    @Nullable
    public abstract String i();

    /**
     * j and k send only this, to the a and b overloads respectively.
     */
    @NonNull
    public com.google.android.gms.h.f<Void> j() {
        return f().a().a(this);
    }

    @NonNull
    public com.google.android.gms.h.f<Void> k() {
        return f().a().b(this);
    }

    @NonNull
    public abstract String l();
}
