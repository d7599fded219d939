/*
 * Serializable account record with private fields. Most fields have only getters, so only the four
 * ratings, the PIN and lastUpdated can change once the object is built.
 */
package com.taldelin.support.model;

import java.io.Serializable;

/**
 * The signed-in user's account record (answer 38): status, tokens, affiliate and the parental
 * ratings and PIN. error is set when the server knows no signed-in user.
 */
public class AccountInfo implements Serializable {
	private String error;
	private String affiliateCode;
	private String lastPage;
	/**
	 * status and the four rating fields start as empty strings, so their getters return "" rather
	 * than null unless another value was set.
	 */
	private String status = "";
	private String sessionToken;
	private String tkey;
	private String userName;
	private boolean registered;
	private boolean fetchRequired;
	private boolean cached;
	private boolean subscriber;
	private String privacyVersion;
	private String subMoviesRating = "";
	private String subTvRating = "";
	private String primaryMoviesRating = "";
	private String primaryTvRating = "";
	private String pin;
	private String lastUpdated;

	public String getError() {
		return error;
	}

	public String getAffiliateCode() {
		return affiliateCode;
	}

	public String getLastPage() {
		return lastPage;
	}

	public String getStatus() {
		return status;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public String getTkey() {
		return tkey;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isRegistered() {
		return registered;
	}

	public boolean isFetchRequired() {
		return fetchRequired;
	}

	public boolean isCached() {
		return cached;
	}

	/** True when the account holds an active subscription. */
	public boolean isSubscriber() {
		return subscriber;
	}

	public String getPrivacyVersion() {
		return privacyVersion;
	}

	public String getSubMoviesRating() {
		return subMoviesRating;
	}

	/**
	 * Ratings are kept separately for sub and primary, each for films and for TV, giving four
	 * independent values that are read and set one by one.
	 */
	public void setSubMoviesRating(String rating) {
		subMoviesRating = rating;
	}

	public String getSubTvRating() {
		return subTvRating;
	}

	public void setSubTvRating(String rating) {
		subTvRating = rating;
	}

	public String getPrimaryMoviesRating() {
		return primaryMoviesRating;
	}

	public void setPrimaryMoviesRating(String rating) {
		primaryMoviesRating = rating;
	}

	public String getPrimaryTvRating() {
		return primaryTvRating;
	}

	public void setPrimaryTvRating(String rating) {
		primaryTvRating = rating;
	}

	/** The PIN the next parental-controls save sends. */
	public String getPin() {
		return pin;
	}

	/**
	 * The PIN is stored exactly as given, with no check on its form.
	 */
	public void setPin(String pin) {
		this.pin = pin;
	}

	public void setLastUpdated(String time) {
		lastUpdated = time;
	}
}
