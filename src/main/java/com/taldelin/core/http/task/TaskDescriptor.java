/*
 * Carries a URL, an optional Intent and an int state as a Parcelable. attachIntent moves the state
 * to ready, while markPending and markIdle set it directly and leave any attached intent in place.
 * The parcel constructor restores all three fields in the order writeToParcel wrote them.
 */
package com.taldelin.core.http.task;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * state is STATE_IDLE, STATE_PENDING or STATE_READY.
 */
public class TaskDescriptor implements Parcelable {
    public static final int STATE_IDLE = 0;
    public static final int STATE_PENDING = 1;
    public static final int STATE_READY = 2;

    /**
     * Rebuilds instances through the parcel constructor, and newArray returns a typed array.
     */
    public static final Parcelable.Creator CREATOR = new TaskDescriptorCreator();

    private String url;
    private Intent intent;
    private int state;

    /**
     * A new descriptor starts pending with no intent.
     */
    public TaskDescriptor(String url) {
        this.url = url;
        this.intent = null;
        this.state = STATE_PENDING;
    }

    public String getUrl() {
        return url;
    }

    public int getState() {
        return state;
    }

    public void markPending() {
        state = STATE_PENDING;
    }

    public void markIdle() {
        state = STATE_IDLE;
    }

    /**
     * The only setter of intent outside parcel reading; the state becomes ready even when intent
     * is null.
     */
    public void attachIntent(Intent intent) {
        this.intent = intent;
        state = STATE_READY;
    }

    public boolean isPending() {
        return state == STATE_PENDING;
    }

    public boolean isReady() {
        return state == STATE_READY;
    }

    /**
     * Both pending and ready count as active; only idle does not.
     */
    public boolean isActive() {
        return state != STATE_IDLE;
    }

    public Intent getIntent() {
        return intent;
    }

    private static class TaskDescriptorCreator implements Parcelable.Creator {
        TaskDescriptorCreator() {
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return createTask(source);
        }

        @Override
        public Object[] newArray(int size) {
            return createTaskArray(size);
        }

        public TaskDescriptor createTask(Parcel source) {
            return new TaskDescriptor(source);
        }

        public TaskDescriptor[] createTaskArray(int size) {
            return new TaskDescriptor[size];
        }
    }

    /**
     * All three fields come from the parcel.
     */
    public TaskDescriptor(Parcel inParcel) {
        readFromParcel(inParcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order must match readFromParcel: string, parcelable, then int; swapping any two
        // would misread the rest.
        parcel.writeString(url);
        parcel.writeParcelable(intent, flags);
        parcel.writeInt(state);
    }

    public void readFromParcel(Parcel source) {
        url = source.readString();
        // Uses the loader that loaded Intent to build the parcelable, and a null written above
        // reads back as null.
        intent = source.readParcelable(Intent.class
                .getClassLoader());
        state = source.readInt();
    }
}
