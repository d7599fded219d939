/*
 * Keeps the signed-in user's state in one lazily created singleton whose nested Profile, User,
 * Subscription and Account objects are made once and then changed in place. setAccountInfo copies
 * the name, token and subscriber flag from the server record into them, clearSession empties them,
 * and reset drops the page-level state. Because the nested objects are final and never replaced,
 * references callers hold stay valid across sign-outs. Series passes are a set of keys, checked
 * against one key and, if asked, against the episode list last set.
 */
package com.taldelin.data;

import com.taldelin.support.AppSettings;
import com.taldelin.support.deeplink.AffiliateInfo;
import com.taldelin.support.deeplink.ContentItem;
import com.taldelin.support.model.AccountInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The signed-in user's session: the account record from the server, the subscription, the chosen
 * TV provider, series passes, the product being shown and the loaded home page.
 */
public class UserSession {
	private static UserSession instance;

	/**
	 * Starts as an empty record rather than null, so readers such as User.getUserId never meet a
	 * null record.
	 */
	private AccountInfo accountInfo = new AccountInfo();
	private String session;
	private final Profile profile = new Profile();
	private final User user = new User();
	private final Subscription subscription = new Subscription();
	private final Account account = new Account();
	private AffiliateInfo affiliate = new AffiliateInfo();
	private final Map<String, AffiliateInfo> affiliateMap = new HashMap<String, AffiliateInfo>();
	private final Set<String> seriesPasses = new HashSet<String>();
	/**
	 * A copy of the list last passed to setEpisodes, or null; isSeriesPassed walks it only when
	 * asked about any episode.
	 */
	private List<com.taldelin.support.model.ContentItem> episodes;
	private ContentItem currentItem;
	private ContentItem selectedItem;
	private final UserData userData = new UserData();

	/** The signed-in profile. */
	public static class Profile {
		public String name;
		public boolean kidsProfile;

		public boolean isKidsProfile() {
			return kidsProfile;
		}
	}

	/** The signed-in user as the servers know them. */
	public class User {
		/**
		 * User is an inner class, so getUserId reads whatever record the session holds at that
		 * moment; getEntitlements hands out this set itself, and clearSession empties it in place.
		 */
		private final Set<String> entitlements = new HashSet<String>();
		private boolean liveNowRestricted;

		/** The account's user key. */
		public String getUserId() {
			return accountInfo.getTkey();
		}

		/** The content packages the user may watch, as the server grants them. */
		public Collection<String> getEntitlements() {
			return entitlements;
		}

		public boolean isLiveNowRestricted() {
			return liveNowRestricted;
		}
	}

	/**
	 * The user's subscription. It is active only when the server's answer for the account says so;
	 * a new session has none.
	 */
	public static class Subscription {
		private boolean active;

		public boolean hasActiveSubscription() {
			return active;
		}

		public void setActive(boolean active) {
			this.active = active;
		}
	}

	/** Account-wide settings. */
	public static class Account {
		/** Parental controls are on while the account requires a PIN. */
		public boolean isParentalControlsEnabled() {
			return AppSettings.getInstance().isParentalEnabled();
		}
	}

	public static synchronized UserSession getInstance() {
		if (instance == null) {
			instance = new UserSession();
		}
		return instance;
	}

	/** The account record; an empty one until the server sends it. */
	public AccountInfo getAccountInfo() {
		return accountInfo;
	}

	/**
	 * Copies only three values out of the record; the kids flag and entitlements stay as they
	 * were, and a token set earlier through setSession is overwritten.
	 */
	public void setAccountInfo(AccountInfo accountInfo) {
		this.accountInfo = accountInfo;
		profile.name = accountInfo.getUserName();
		session = accountInfo.getSessionToken();
		subscription.active = accountInfo.isSubscriber();
	}

	/** The session token of the account. */
	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	/** Ends the session: account, subscription, profile, provider and passes are forgotten. */
	public void clearSession() {
		// Empties the shared objects in place and ends with reset, so the product and page state
		// go too; affiliateMap is kept.
		session = null;
		accountInfo = new AccountInfo();
		subscription.active = false;
		profile.name = null;
		profile.kidsProfile = false;
		user.entitlements.clear();
		user.liveNowRestricted = false;
		affiliate = new AffiliateInfo();
		seriesPasses.clear();
		reset();
	}

	public Profile getProfile() {
		return profile;
	}

	public User getUser() {
		return user;
	}

	public Subscription getSubscription() {
		return subscription;
	}

	public Account getAccount() {
		return account;
	}

	/** The TV provider chosen for sign-in. */
	public AffiliateInfo getAffiliate() {
		return affiliate;
	}

	public void setAffiliate(AffiliateInfo affiliate) {
		this.affiliate = affiliate;
	}

	/** The known TV providers by affiliate code. */
	public Map<String, AffiliateInfo> getAffiliateMap() {
		return affiliateMap;
	}

	/**
	 * True when the series (or season) has a series pass; with anyEpisode, also when one of the
	 * episodes last set has one.
	 */
	public boolean isSeriesPassed(String tKey, boolean anyEpisode) {
		// Example: with passes {E2} and episodes [E1, E2] set, isSeriesPassed("S1", false) is
		// false, while isSeriesPassed("S1", true) is true because E2 matches.
		if (seriesPasses.contains(tKey)) {
			return true;
		}
		if (anyEpisode && episodes != null) {
			for (com.taldelin.support.model.ContentItem episode : episodes) {
				if (seriesPasses.contains(episode.tKey)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Records whether the series has a pass, as the server reports it. */
	public void setSeriesPassed(String tKey, boolean passed) {
		if (passed) {
			seriesPasses.add(tKey);
		} else {
			seriesPasses.remove(tKey);
		}
	}

	/** The episodes of the season on screen. */
	public void setEpisodes(List<com.taldelin.support.model.ContentItem> episodes) {
		// Copies the list, so later changes to the caller's list do not change what isSeriesPassed
		// sees; null clears it.
		this.episodes = episodes == null ? null : new ArrayList<com.taldelin.support.model.ContentItem>(episodes);
	}

	/** The product being shown or played. */
	public ContentItem getCurrentItem() {
		return currentItem;
	}

	/** Makes the product the current and the selected one. */
	public void setCurrentItem(ContentItem item) {
		// Setting the current item also selects it; clearSelection and clearNavigation later undo
		// the two separately.
		currentItem = item;
		selectedItem = item;
	}

	/** The product the user picked, until the selection is cleared. */
	public ContentItem getSelectedItem() {
		return selectedItem;
	}

	public void clearSelection() {
		selectedItem = null;
	}

	/** Forgets the product navigated to. */
	public void clearNavigation() {
		currentItem = null;
	}

	public UserData getUserData() {
		return userData;
	}

	/** Forgets the page data of the screen being left: its episodes and selection. */
	public void clear() {
		// Leaves the current product in place; reset is the variant that also forgets it.
		episodes = null;
		clearSelection();
	}

	/** Back to the home screen: page data and the current product are forgotten. */
	public void reset() {
		clear();
		clearNavigation();
	}
}
