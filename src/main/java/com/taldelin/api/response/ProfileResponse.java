/*
 * Wraps the AccountInfo mapped from an account answer, so a listener can read it alongside the
 * status fields HttpTask stamps on.
 */
package com.taldelin.api.response;

import com.taldelin.support.model.AccountInfo;

/**
 * Answer 38: the signed-in user's account record.
 */
public class ProfileResponse extends ServiceResponse {
	private final AccountInfo accountInfo;

	public ProfileResponse(AccountInfo accountInfo) {
		this.accountInfo = accountInfo;
	}

	public AccountInfo getAccountInfo() {
		return accountInfo;
	}
}
