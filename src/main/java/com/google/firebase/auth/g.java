/*
 * Writes and reads the parceled form of UserProfileChangeRequest as five numbered fields: 1
 * version, 2 display name, 3 photo URL string, and 4 and 5 the two delete flags. The writer places
 * the fields between a start value and a closing call. The reader loops until the parcel position
 * reaches the bound held in end, matching each field by number, so it does not depend on field
 * order.
 */
package com.google.firebase.auth;

import android.os.Parcel;
import android.os.Parcelable;

public class g implements Parcelable.Creator {

    static void a(
            UserProfileChangeRequest userProfileChangeRequest, Parcel parcel, int flags) {
        int start = com.google.android.gms.common.internal.safeparcel.b_2.a(parcel);
        com.google.android.gms.common.internal.safeparcel.b_2.a(parcel, 1, userProfileChangeRequest.a);
        // The Uri is not written; the read side rebuilds it from field 3 through the constructor.
        com.google.android.gms.common.internal.safeparcel.b_2.a(parcel, 2, userProfileChangeRequest.a(), false);
        com.google.android.gms.common.internal.safeparcel.b_2.a(parcel, 3, userProfileChangeRequest.b(), false);
        com.google.android.gms.common.internal.safeparcel.b_2.a(parcel, 4, userProfileChangeRequest.d());
        com.google.android.gms.common.internal.safeparcel.b_2.a(parcel, 5, userProfileChangeRequest.e());
        // Must come last, because it takes the start value returned by the first call.
        com.google.android.gms.common.internal.safeparcel.b_2.a(parcel, start);
    }

    public UserProfileChangeRequest a(Parcel parcel) {
        int end = com.google.android.gms.common.internal.safeparcel.a_2.b(parcel);
        String displayName = null;
        String photoUrlString = null;
        boolean deleteName = false;
        boolean deletePhoto = false;
        // Defaults stand when a field is absent, so a parcel without field 1 yields version 0 and
        // one without field 4 yields deleteName false.
        int version = 0;

        while (parcel.dataPosition() < end) {
            int header = com.google.android.gms.common.internal.safeparcel.a_2.a(parcel);
            switch (com.google.android.gms.common.internal.safeparcel.a_2.a(header)) {
                case 1:
                    version = com.google.android.gms.common.internal.safeparcel.a_2.g(parcel, header);
                    break;
                case 2:
                    displayName = com.google.android.gms.common.internal.safeparcel.a_2.q(parcel, header);
                    break;
                case 3:
                    photoUrlString = com.google.android.gms.common.internal.safeparcel.a_2.q(parcel, header);
                    break;
                case 4:
                    deleteName = com.google.android.gms.common.internal.safeparcel.a_2.c(parcel, header);
                    break;
                case 5:
                    deletePhoto = com.google.android.gms.common.internal.safeparcel.a_2.c(parcel, header);
                    break;
                // Field numbers other than 1 to 5 reach this branch and are not stored.
                default:
                    com.google.android.gms.common.internal.safeparcel.a_2.b(parcel, header);
                    break;
            }
        }
        // The loop exits only at or past end, so this throws only when reading went past the
        // bound.
        if (parcel.dataPosition() != end) {
            throw new com.google.android.gms.common.internal.safeparcel.a_2.a_3(
                    "Overread allowed size end=" + end,
                    parcel);
        }
        return new UserProfileChangeRequest(version, displayName, photoUrlString, deleteName, deletePhoto);
    }

    public UserProfileChangeRequest[] a(int size) {
        return new UserProfileChangeRequest[size];
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return a(parcel);
    }

    /**
     * The raw Creator methods forward to the typed ones, so newArray returns an array of
     * UserProfileChangeRequest.
     */
    @Override
    public Object[] newArray(int size) {
        return a(size);
    }
}
