/*
 * Process-wide flag holder that screens read to decide flow and layout. Sign-in and session flags
 * live only in memory. Auto-login and the PIN requirement are read from PreferenceStore in the
 * constructor and written back only by save(), and the accepted privacy policy version lives only
 * in the preferences. Layout answers come from DeviceUtils and the current resource Configuration
 * on every call, so they follow rotation without caching. Many feature methods return constants,
 * which fixes this build's behaviour in one place.
 */
package com.taldelin.support;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.core.ThemeHelper;
import com.taldelin.data.UserSession;
import com.taldelin.login.NetworkUtils;
import com.taldelin.login.PreferenceStore;
import com.taldelin.util.DeviceUtils;

import java.util.EnumSet;

/**
 * The app's flags: sign-in and session state, the features this build has, and the layout the
 * screen calls for. Auto-login, the PIN requirement and the accepted privacy policy version are
 * kept in the preferences.
 */
public class AppSettings {
	private static final String KEY_AUTO_LOGIN = "autoLogin";
	private static final String KEY_PIN_REQUIRED = "pinRequired";
	private static final String KEY_PRIVACY_VERSION = "privacyVersion";

	/** Features a build can switch on. */
	public enum FeatureFlags {
		REGISTRATION_EMAIL_CONFIRMATION, REGISTRATION_ZIP_CODE, REGISTRATION_CITY_COUNTRY, BUSINESS_INTELLIGENCE_REPORTING
	}

	private static AppSettings instance;

	/** This build's features: all of them. */
	private final EnumSet<FeatureFlags> features = EnumSet.allOf(FeatureFlags.class);

	private boolean loggedIn;
	private boolean active;
	private boolean restartPending;
	private boolean vipSession;
	private String vipToken;
	private boolean privacyAccepted;
	private boolean autoLogin;
	private boolean pinRequired;
	private boolean restricted;
	private boolean settingsChanged;
	private boolean skippedHome;
	private boolean returningHome;
	private boolean loading;
	private boolean pendingPageLoad;
	private boolean screenLocked;
	private String externalPlaybackUrl = "";
	private int bookmarkSeconds;

	/**
	 * Synchronized, so threads racing on first use share one instance and the preferences are read
	 * only once.
	 */
	public static synchronized AppSettings getInstance() {
		if (instance == null) {
			instance = new AppSettings();
		}
		return instance;
	}

	private AppSettings() {
		// Both flags default to false when their key has never been stored.
		autoLogin = PreferenceStore.getBoolean(KEY_AUTO_LOGIN, false);
		pinRequired = PreferenceStore.getBoolean(KEY_PIN_REQUIRED, false);
	}

	// ---- sign-in and session

	public boolean isLoggedIn() {
		return loggedIn;
	}

	/**
	 * A sign-in makes the session active; a first sign-in also records the account's privacy
	 * policy version as the accepted one.
	 */
	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
		// Signing in sets active, but signing out leaves it as it was; only setActive(false) or
		// clear() turn it off.
		active = active || loggedIn;
		// An empty stored version marks the first sign-in, so later sign-ins never overwrite a
		// version accepted earlier; setPrivacyAccepted(true) is the path that updates it.
		if (loggedIn && getPrivacyVersion().length() == 0) {
			storePrivacyVersion();
		}
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/** Set when the app restarted itself; the home screen then relaunches through the launcher. */
	public void setRestarted(boolean restarted) {
		restartPending = restarted;
	}

	public boolean isRestartPending() {
		return restartPending;
	}

	public boolean isVipUser() {
		return vipSession;
	}

	public void setVipSession(boolean vipSession) {
		this.vipSession = vipSession;
	}

	public void setVipToken(String vipToken) {
		this.vipToken = vipToken;
	}

	/** Sign-in opened from a provider's own link rather than from the provider list; not in this build. */
	public boolean isAffiliateFlow() {
		return false;
	}

	public boolean isProviderChosen() {
		return UserSession.getInstance().getAffiliate().code != null;
	}

	/** Accounts always get the registration step; no build skips it. */
	public boolean shouldSkipRegistration() {
		return false;
	}

	/** Accepting stores the account's current privacy policy version as the accepted one. */
	public void setPrivacyAccepted(boolean accepted) {
		privacyAccepted = accepted;
		// Declining only clears the in-memory flag; the stored version is left as it was.
		if (accepted) {
			storePrivacyVersion();
		}
	}

	/** The privacy policy version the user accepted, "" before the first sign-in. */
	public String getPrivacyVersion() {
		// Read from the preferences on every call instead of being cached, so a write by
		// storePrivacyVersion() shows up at once.
		return PreferenceStore.getString(HBOApplication.getAppContext(), KEY_PRIVACY_VERSION);
	}

	private void storePrivacyVersion() {
		String version = UserSession.getInstance().getAccountInfo().getPrivacyVersion();
		// A null account version is stored as "", which getPrivacyVersion() reports like no
		// acceptance, so the next sign-in stores the version again.
		PreferenceStore.putStrings(HBOApplication.getAppContext(), new String[] { KEY_PRIVACY_VERSION },
				new String[] { version == null ? "" : version });
	}

	public boolean isOnline() {
		return NetworkUtils.isConnected();
	}

	/**
	 * This setter and setPinRequired() change memory only; save() must follow for the values to
	 * survive a process restart.
	 */
	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	public void setPinRequired(boolean pinRequired) {
		this.pinRequired = pinRequired;
	}

	/** Parental controls are on while a PIN is required. */
	public boolean isParentalEnabled() {
		return pinRequired;
	}

	public boolean isRestricted() {
		return restricted;
	}

	public void setRestricted(boolean restricted) {
		this.restricted = restricted;
	}

	/** Every account carries all four rating rows (movies and TV, primary and sub-accounts). */
	public boolean isFullAccount() {
		return true;
	}

	public void setSettingsChanged(boolean settingsChanged) {
		this.settingsChanged = settingsChanged;
	}

	/** A signed-in, registered account has a profile name. */
	public boolean hasProfile() {
		// loggedIn is checked first and short-circuits the session lookup, so a signed-out user
		// never has a profile, whatever the cached account info says.
		return loggedIn && UserSession.getInstance().getAccountInfo().isRegistered();
	}

	// ---- features of this build

	public boolean isEnabled(FeatureFlags flag) {
		return features.contains(flag);
	}

	/**
	 * Pages are restored from saved category state codes only where phone tabs host them; this
	 * program has none, so every layout resolves the menu.
	 */
	public boolean isStateManagementEnabled() {
		return false;
	}

	public boolean isSeriesPassEnabled() {
		return true;
	}

	public boolean isSeasonPageEnabled() {
		return true;
	}

	public boolean isActionBarEnabled() {
		return true;
	}

	/** True once, the first time the kids lock shows; the hint is not shown again. */
	public boolean isKidsLockHintEnabled() {
		// Reading the flag also sets it, so a call made only to test it uses up the hint. Every
		// later call returns false while the preference stays set.
		boolean first = !PreferenceStore.getBoolean("kidsLockHintShown", false);
		if (first) {
			PreferenceStore.putBoolean("kidsLockHintShown", true);
		}
		return first;
	}

	public boolean isKidsProfileEnabled() {
		return true;
	}

	public boolean isSharingResetNeeded() {
		return true;
	}

	/** Tablets keep the chosen settings section when the settings screen stops; phones start over. */
	public boolean isSettingsSectionRetained() {
		return usesTabletLayout();
	}

	/** The sign-in status is a header on tablets and a footer button on phones. */
	public boolean isHeaderEnabled() {
		return usesTabletLayout();
	}

	public boolean isSignInFooterEnabled() {
		return isPhone();
	}

	public boolean isSingleTab() {
		return false;
	}

	public boolean isRenderingEnabled() {
		return ThemeHelper.getInstance().isGlSupported();
	}

	public boolean isSecondaryNavigationEnabled() {
		return true;
	}

	/** Protected streams are drawn on a secure surface. */
	public boolean isSecureSurfaceRequired() {
		return true;
	}

	public boolean isConvivaEnabled() {
		return true;
	}

	public boolean isTvPlatform() {
		// Leanback is the platform feature that TV devices declare, so this holds on such devices
		// whatever their screen size.
		return HBOApplication.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
	}

	// ---- layout

	public boolean isTablet() {
		return DeviceUtils.isTablet();
	}

	public boolean isPhone() {
		return !isTablet();
	}

	public boolean usesTabletLayout() {
		return isTablet();
	}

	public boolean isPortrait() {
		return !isLandscape();
	}

	public boolean isLandscape() {
		return DeviceUtils.isLandscape();
	}

	/** Ten-inch and larger screens. */
	public boolean isLargeLayout() {
		// Size buckets rise from small through normal and large to xlarge, so >= XLARGE picks only
		// the largest. isSmallScreen() is its exact complement, so a LARGE screen counts as small
		// and as compact at the same time.
		return screenSize() >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/** Seven-inch tablets. */
	public boolean isCompactLayout() {
		return screenSize() == Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public boolean isSmallScreen() {
		return screenSize() < Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/** Large screens give images a fixed height instead of one from the column width. */
	public boolean isFixedHeightMode() {
		return isLargeLayout();
	}

	public boolean isWideScreen() {
		// Uses the width of the current orientation: a tablet 800 dp wide in portrait and 1280 dp
		// wide in landscape is wide only in landscape.
		return configuration().screenWidthDp >= 960;
	}

	public boolean isWideScreenAllowed() {
		return true;
	}

	public float getScale() {
		// density is pixels per dp, for example 2.0 on a 320 dpi screen, where 48 dp becomes 96
		// px.
		return HBOApplication.getAppContext().getResources().getDisplayMetrics().density;
	}

	private static int screenSize() {
		// The mask keeps only the size bits of screenLayout and drops the other layout bits packed
		// into the same int.
		return configuration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	private static Configuration configuration() {
		return HBOApplication.getAppContext().getResources().getConfiguration();
	}

	// ---- app state

	/** The environment label set in the resources; empty in production. */
	public String getEnvironmentLabel() {
		return HBOApplication.getAppContext().getString(R.string.environment_label);
	}

	public boolean isProduction() {
		// Production is recognised only by an empty environment label, so any non-empty label
		// string marks a non-production build.
		return TextUtils.isEmpty(getEnvironmentLabel());
	}

	/** The home category is not offered outside the home network; this build has no such limit. */
	public boolean isOutOfHome() {
		return false;
	}

	public void setSkippedHome(boolean skippedHome) {
		this.skippedHome = skippedHome;
	}

	public void setReturningHome(boolean returningHome) {
		this.returningHome = returningHome;
	}

	/** The home screen closes when it was skipped for another category and not returned to on purpose. */
	public boolean shouldExit() {
		// For example, skippedHome true and returningHome false gives true; after
		// setReturningHome(true) the home screen stays open.
		return skippedHome && !returningHome;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public void setPendingPageLoad(boolean pendingPageLoad) {
		this.pendingPageLoad = pendingPageLoad;
	}

	/** A page load was held back by a launch request; the home screen refreshes on its next resume. */
	public boolean needsRefresh() {
		return pendingPageLoad;
	}

	public void setScreenLocked(boolean screenLocked) {
		this.screenLocked = screenLocked;
	}

	public boolean isDataLoaded() {
		return UserSession.getInstance().getUserData().isLoaded();
	}

	public String getAppPackageName() {
		return HBOApplication.getAppContext().getPackageName();
	}

	public void setExternalPlaybackUrl(String url) {
		// null is stored as "", so getExternalStreamUrl() never returns null.
		externalPlaybackUrl = url == null ? "" : url;
	}

	/** The stream URL entered in the settings, "" when none. */
	public String getExternalStreamUrl() {
		return externalPlaybackUrl;
	}

	/** The server's bookmark of the current video in seconds. */
	public int getBookmarkSeconds() {
		return bookmarkSeconds;
	}

	public void setBookmarkSeconds(int bookmarkSeconds) {
		this.bookmarkSeconds = bookmarkSeconds;
	}

	/** "tv", "tablet" or "phone". */
	public String getDeviceType() {
		// TV is checked first, so a large-screen TV device reports "tv" rather than "tablet".
		return isTvPlatform() ? "tv" : isTablet() ? "tablet" : "phone";
	}

	/** Forgets the signed-in state. */
	public void clear() {
		// Auto-login, the PIN requirement and the navigation flags such as skippedHome and loading
		// are not touched, and the stored preferences are not rewritten.
		loggedIn = false;
		active = false;
		vipSession = false;
		vipToken = null;
		privacyAccepted = false;
		restricted = false;
		settingsChanged = false;
		bookmarkSeconds = 0;
	}

	/** Stores auto-login and the PIN requirement. */
	public void save() {
		// Each key is written on its own; the privacy version is stored separately by
		// storePrivacyVersion().
		PreferenceStore.putBoolean(KEY_AUTO_LOGIN, autoLogin);
		PreferenceStore.putBoolean(KEY_PIN_REQUIRED, pinRequired);
	}
}
