/*
 * Writes a TaskDescriptor to a Parcel and reads it back through CREATOR, checking that the URL and
 * the attached intent's action survive. A new descriptor starts out pending, and the copy read
 * after an intent was attached reports ready.
 */
package com.taldelin.core.http.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskDescriptorTest {
	@Test
	public void parcelRoundTripKeepsUrlIntentAndState() {
		TaskDescriptor task = new TaskDescriptor("http://localhost/task");
		assertTrue(task.isPending());
		task.attachIntent(new Intent("com.taldelin.TASK"));

		Parcel parcel = Parcel.obtain();
		task.writeToParcel(parcel, 0);
		// Rewinds the parcel so reading starts at the first byte written.
		parcel.setDataPosition(0);
		TaskDescriptor copy = (TaskDescriptor) TaskDescriptor.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		assertEquals("http://localhost/task", copy.getUrl());
		assertEquals("com.taldelin.TASK", copy.getIntent().getAction());
		assertTrue(copy.isReady());
	}
}
