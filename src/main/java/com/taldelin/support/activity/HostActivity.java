/*
 * Single-method interface for screens whose page can be refreshed without being recreated.
 */
package com.taldelin.support.activity;

/**
 * A screen that can bring its page up to date in place, e.g. after the audio language of its
 * product was switched.
 */
public interface HostActivity {
	void refreshPage();
}
