/*
 * Describes a profile edit as a display name, a photo URL string, two flags asking to delete each
 * one, and a version number. The nested builder turns a null argument into the matching delete
 * flag. g writes and reads the five stored values by field number, and the Uri is rebuilt from the
 * string each time an object is constructed.
 */
package com.google.firebase.auth;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public class UserProfileChangeRequest extends AbstractSafeParcelable {

    public static final Parcelable.Creator<UserProfileChangeRequest> CREATOR = new g();

    private String b;
    private String c;
    private boolean d;
    private boolean e;
    public final int a;

    /**
     * Derived from c and never parceled; a null or empty c gives null here.
     */
    private Uri f;

    UserProfileChangeRequest(int version,
                             String displayName,
                             String photoUrlString,
                             boolean deleteName,
                             boolean deletePhoto) {
        this.a = version;
        this.b = displayName;
        this.c = photoUrlString;
        this.d = deleteName;
        this.e = deletePhoto;
        f = TextUtils.isEmpty(photoUrlString) ? null : Uri.parse(photoUrlString);

    }

    @Nullable
    public String a() {
        return b;
    }

    public String b() {
        return c;
    }

    @Nullable
    public Uri c() {
        return f;
    }

    public boolean d() {
        return d;
    }

    public boolean e() {
        return e;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        g.a(this, dest, flags);
    }

    /**
     * Builds {@link UserProfileChangeRequest} objects; a null value marks the field to be cleared.
     */
    public static class a_2 {

        private String a;
        private Uri b;
        private boolean c;
        private boolean d;

        /**
         * A null Uri only sets the delete flag and keeps any earlier Uri, so a(uri).a((Uri) null)
         * builds with both the URL and deletePhoto true.
         */
        public a_2 a(@Nullable Uri photoUri) {
            if (photoUri == null) {
                d = true;
            } else {
                this.b = photoUri;
            }
            return this;
        }

        public a_2 a(@Nullable String displayName) {
            if (displayName == null) {
                c = true;
            } else {
                this.a = displayName;
            }
            return this;
        }

        /**
         * Always stamps version 1 and passes the Uri as a string, which the constructor parses
         * back into a Uri.
         */
        public UserProfileChangeRequest a() {
            return new UserProfileChangeRequest(1, a, b == null ? null : b.toString(),
                    c, d);
        }
    }

}
