/*
 * Serializable record of a sign-in provider, with public fields and no logic; its flags say
 * whether it has sub-accounts and whether it inherits parental controls.
 */
package com.taldelin.support.deeplink;

import java.io.Serializable;

/**
 * A TV provider the user signs in through: its code, name, sign-in page, logo and the size of its
 * sign-in page.
 */
public class AffiliateInfo implements Serializable {
	public String code;
	public String provider;
	public String loginUrl;
	public String description;
	public String manageParentalControlsUrl;
	public String logoUrl;
	public int width;
	public int height;
	public boolean hasSubAccounts;
	public boolean inheritParentalControls;
}
