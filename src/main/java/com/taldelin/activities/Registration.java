/*
 * Hosts CreateUserFragment in registration_container.
 */
package com.taldelin.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.taldelin.R;
import com.taldelin.fragments.CreateUserFragment;

/**
 * The registration step of sign-in (also for an account whose verification is pending): the
 * profile form, whose valid submit completes the sign-in.
 */
public class Registration extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);
		// After a recreation the fragment manager restores the form itself, so adding it again
		// would stack a second form.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.registration_container, new CreateUserFragment()).commit();
		}
	}
}
