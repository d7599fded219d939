/*
 * Process-wide cache of account data: session, settings, favorites, a content map, profile,
 * preferences, menu sections, tiles and a set of channel entries. Most getters create an empty
 * object on first use and return the stored instance itself, so callers edit shared state
 * directly. Channel entries follow one path: replaceEntries stores a code-keyed map, loadEntries
 * splits it into a grid list and a sorted list, and loadByAffiliate reloads those lists from a
 * filtered copy. A one-permit semaphore guards only hasEntries, reset and replaceEntries.
 */
package com.taldelin.account;

import android.annotation.SuppressLint;

import com.MAXGo.R;
import com.taldelin.HBOApplication;
import com.taldelin.device.PrefsStore;
import com.taldelin.device.SessionCache;
import com.taldelin.support.AppConfig;
import com.taldelin.support.model.ChannelEntry;
import com.taldelin.support.model.ContentItem;
import com.taldelin.support.model.Favorite;
import com.taldelin.support.model.MediaItem;
import com.taldelin.support.model.MenuItem;
import com.taldelin.support.model.ProfileStore;
import com.taldelin.support.model.SettingsStore;
import com.taldelin.support.model.UserSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class AccountManager {
	/**
	 * volatile lets the double-checked test in getInstance see a fully built instance from another
	 * thread.
	 */
	private static volatile AccountManager instance = null;

	private SessionState session = null;
	private UserSettings settings = null;
	private List<Favorite> favorites = null;

	private HashMap<String, ContentItem> contentById = null;

	private ProfileStore profile = null;
	private SettingsStore preferences = null;

	private ArrayList<String> providerCodes;

	private HashMap<String, ChannelEntry> entriesByCode;
	private ArrayList<ChannelEntry> gridEntries;
	private ArrayList<ChannelEntry> listEntries;
	private ChannelEntry selectedEntry;
	private ChannelEntry defaultEntry;
	/**
	 * One permit and not reentrant, so a method holding it must not call another method that
	 * acquires it.
	 */
	private Semaphore lock = null;

	private List<MediaItem> tiles;
	private List<MenuItem> sections;

	private AccountManager() {
		lock = new Semaphore(1);
	}

	/**
	 * The outer check skips locking once the instance exists; the inner check stops two waiting
	 * threads from both constructing one.
	 */
	public static AccountManager getInstance() {
		if (instance == null) {
			synchronized (AccountManager.class) {
				if (instance == null) {
					instance = new AccountManager();
				}
			}
		}
		return instance;
	}

	public void addFavorite(Favorite fav) {
		if (favorites == null) {
			favorites = new ArrayList<Favorite>();
		}
		favorites.add(fav);
	}

	/**
	 * Returns null when no list exists or index is at or past the end.
	 */
	public Favorite getFavorite(int index) {
		Favorite fav = null;

		if (favorites != null && index < favorites.size()) {
			fav = favorites.get(index);
		}
		return fav;
	}

	/**
	 * Removes only the first favorite whose id equals tuneKey and returns its former index, else
	 * -1; ids [x, y, y] with tuneKey y remove index 1, return 1 and leave one y.
	 */
	public int removeFavorite(String tuneKey) {
		int index = -1;

		if (favorites != null) {
			for (int i = 0; i < favorites.size(); i++) {
				if (favorites.get(i).id.equals(tuneKey)) {
					index = i;
					favorites.remove(index);
					break;
				}
			}
		}
		return index;
	}

	/**
	 * removeAll matches by Favorite equality, not by id, and drops every equal element.
	 */
	public void removeFavorites(List<Favorite> favs) {
		if (favorites != null) {
			favorites.removeAll(favs);
		}
	}

	/**
	 * Finds the first favorite with id tuneKey; with remove true it also deletes it, and the
	 * result still reports that it was present.
	 */
	public boolean hasFavorite(String tuneKey, boolean remove) {

		if (favorites != null) {
			for (int i = 0; i < favorites.size(); i++) {
				if (favorites.get(i).id.equals(tuneKey)) {
					if (remove) {
						favorites.remove(i);
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Stores the caller's list itself, so later edits through either reference show in both.
	 */
	public void setFavorites(List<Favorite> favorites) {
		this.favorites = favorites;
	}

	public List<Favorite> getFavorites() {
		if (favorites == null) {
			favorites = new ArrayList<Favorite>();
		}
		return favorites;
	}

	public void setContent(HashMap<String, ContentItem> contentById) {
		this.contentById = contentById;
	}

	public HashMap<String, ContentItem> getContent() {
		if (contentById == null) {
			contentById = new HashMap<String, ContentItem>();
		}
		return contentById;
	}

	/**
	 * Empties the map in place, so a map obtained earlier from getContent also becomes empty; the
	 * field stays non-null.
	 */
	public void clearContent() {
		if (contentById != null) {
			contentById.clear();
		}
	}

	public void setSession(SessionState se) {
		session = se;
	}

	public SessionState getSession() {
		if (session == null) {
			session = new SessionState();
		}
		return session;
	}

	public void setSettings(UserSettings se) {
		settings = se;
	}

	public UserSettings getSettings() {
		if (settings == null) {
			settings = new UserSettings();
		}
		return settings;
	}

	/**
	 * Saves at once; a null argument throws NullPointerException at save.
	 */
	public void setProfile(ProfileStore p) {
		profile = p;

		profile.save();
	}

	/**
	 * Only the first call loads from the stored USER_PROFILE string; later calls return the cached
	 * object without reloading.
	 */
	public ProfileStore getProfile() {
		if (profile == null) {
			profile = new ProfileStore();

			profile.load(PrefsStore.getString(HBOApplication.getInstance(), "USER_PROFILE"));
		}
		return profile;
	}

	/**
	 * Drops the cache and overwrites the stored entry, so the next getProfile builds a new store
	 * from the overwritten value.
	 */
	public void clearProfile() {
		profile = null;

		PrefsStore.putStrings(HBOApplication.getInstance(), new String[] { "USER_PROFILE" },
				new String[] { "" });
	}

	public List<MenuItem> getSections() {
		if (sections == null) {
			sections = new ArrayList<MenuItem>();
		}
		return sections;
	}

	public void setTiles(List<MediaItem> tiles) {
		this.tiles = tiles;
	}

	public List<MediaItem> getTiles() {
		if (tiles == null) {
			tiles = new ArrayList<MediaItem>();
		}
		return tiles;
	}
	
	public void clearTiles() {
		if (tiles != null) {
			tiles.clear();
		}
	}

	public void clearSections() {
		if (sections != null) {
			sections.clear();
		}
	}

	public void setPreferences(SettingsStore preferences) {
		this.preferences = preferences;
	}

	public SettingsStore getPreferences() {
		if (preferences == null) {
			preferences = new SettingsStore();
		}
		return preferences;
	}

	public void setDefaultEntry(ChannelEntry channelEntry) {
		defaultEntry = channelEntry;
	}

	public ChannelEntry getDefaultEntry() {
		if (defaultEntry == null) {
			defaultEntry = new ChannelEntry();
		}
		return defaultEntry;
	}

	/**
	 * Private, so only replaceEntries sets this map.
	 */
	private void setEntriesByCode(HashMap<String, ChannelEntry> entriesByCode) {
		this.entriesByCode = entriesByCode;
	}

	public HashMap<String, ChannelEntry> getEntriesByCode() {
		if (entriesByCode == null) {
			entriesByCode = new HashMap<String, ChannelEntry>();
		}
		return entriesByCode;
	}

	public ArrayList<ChannelEntry> getGridEntries() {
		if (gridEntries == null) {
			gridEntries = new ArrayList<ChannelEntry>();
		}
		return gridEntries;
	}

	public ArrayList<ChannelEntry> getListEntries() {
		if (listEntries == null) {
			listEntries = new ArrayList<ChannelEntry>();
		}
		return listEntries;
	}

	public void setSelectedEntry(ChannelEntry channelEntry) {
		selectedEntry = channelEntry;
	}

	public ChannelEntry getSelectedEntry() {
		if (selectedEntry == null) {
			selectedEntry = new ChannelEntry();
		}
		return selectedEntry;
	}

	private void addListEntry(ChannelEntry channelEntry) {
		if (listEntries == null) {
			listEntries = new ArrayList<ChannelEntry>();
		}
		listEntries.add(channelEntry);
	}

	private void addGridEntry(ChannelEntry channelEntry) {
		if (gridEntries == null) {
			gridEntries = new ArrayList<ChannelEntry>();
		}
		gridEntries.add(channelEntry);
	}

	private void addAllListEntries(Collection<ChannelEntry> c) {
		if (listEntries == null) {
			listEntries = new ArrayList<ChannelEntry>();
		}
		listEntries.addAll(c);
	}

	/**
	 * Keeps codes unique in first-seen order; the contains check makes each add linear in the list
	 * size.
	 */
	private void addProviderCode(String code) {
		if (providerCodes == null) {
			providerCodes = new ArrayList<String>();
		}
		if (!providerCodes.contains(code)) {
			providerCodes.add(code);
		}
	}

	/**
	 * Not created lazily: this is null until replaceEntries adds a code, and null again after
	 * reset.
	 */
	public List<String> getProviderCodes() {
		return providerCodes;
	}

	/**
	 * Reads under the lock so the check cannot run while replaceEntries is swapping the map.
	 */
	public boolean hasEntries() {
		boolean result = false;

		lock.acquireUninterruptibly();

		result = entriesByCode != null && !entriesByCode.isEmpty();

		lock.release();

		return result;
	}

	/**
	 * Clears each collection before dropping it, so lists and maps handed out earlier are emptied,
	 * not just detached. The selected and default entries are only nulled, and their getters then
	 * return a new empty ChannelEntry.
	 */
	public void reset() {
		lock.acquireUninterruptibly();

		if (providerCodes != null) {
			providerCodes.clear();
			providerCodes = null;
		}

		if (entriesByCode != null) {
			entriesByCode.clear();
			entriesByCode = null;
		}

		if (gridEntries != null) {
			gridEntries.clear();
			gridEntries = null;
		}

		if (listEntries != null) {
			listEntries.clear();
			listEntries = null;
		}

		if (selectedEntry != null) {
			selectedEntry = null;
		}

		if (defaultEntry != null) {
			defaultEntry = null;
		}

		lock.release();
	}

	/**
	 * Filters into a new map, so the guest and other removals in loadEntries leave the stored map
	 * intact. Matching ignores case, entries with a null affiliateCode never match, and a null
	 * affiliate throws.
	 */
	public void loadByAffiliate(String affiliate) {
		HashMap<String, ChannelEntry> entriesByAffiliate = new HashMap<String, ChannelEntry>();

		// getEntriesByCode creates an empty map when none exists, so with no entries both lists
		// end up empty.
		Set<Map.Entry<String, ChannelEntry>> splitterEntries = AccountManager
				.getInstance().getEntriesByCode().entrySet();

		for (Map.Entry<String, ChannelEntry> entry : splitterEntries) {
			if (affiliate.equalsIgnoreCase(entry.getValue().affiliateCode)) {
				entriesByAffiliate.put(entry.getKey(), entry.getValue());
			}
		}
		loadEntries(entriesByAffiliate);
	}

	/**
	 * Rebuilds both lists from the given map and removes the guest and other codes from that same
	 * map. Steps: drop the old lists, pull out the orphan entries, split the rest by priority,
	 * sort the list, then append the orphans.
	 */
	private void loadEntries(HashMap<String, ChannelEntry> entriesByCode) {

		if (gridEntries != null) {
			gridEntries.clear();
			gridEntries = null;
		}

		if (listEntries != null) {
			listEntries.clear();
			listEntries = null;
		}

		// Read once per load; when it is off, no entry reaches the grid even with priority sort
		// on.
		boolean registrationProviderGrid = AppConfig.getInstance().isEnabled(
				AppConfig.FeatureFlag.REGISTRATION_PROVIDER_GRID);

		ChannelEntry channelEntry = null;

		// guest and "other" entries are appended after the sorted list
		ArrayList<ChannelEntry> orphanEntries = new ArrayList<ChannelEntry>();

		if (entriesByCode
				.containsKey(HBOApplication.getInstance().getString(R.string.c_affiliate_code_hbo_guest))) {
			channelEntry = entriesByCode.remove(HBOApplication.getInstance().getString(R.string.c_affiliate_code_hbo_guest));
			orphanEntries.add(channelEntry);
		}

		if (entriesByCode.containsKey(HBOApplication.getInstance().getString(R.string.c_affiliate_code_other))) {
			channelEntry = entriesByCode.remove(HBOApplication.getInstance().getString(R.string.c_affiliate_code_other));
			orphanEntries.add(channelEntry);
		}

		// With priority sort on, entries are visited in ascending priority; otherwise every
		// remaining entry goes to the list.
		if (AppConfig.getInstance().isPrioritySortEnabled()) {
			ArrayList<ChannelEntry> prioritizedEntries = new ArrayList<ChannelEntry>(
					entriesByCode.values());
			Collections.sort(prioritizedEntries, this.new ByPriorityComparator());

			for (Iterator<ChannelEntry> iterator = prioritizedEntries
					.iterator(); iterator.hasNext();) {
				channelEntry = iterator.next();

				// at most 16 prioritized entries go to the grid
				if (channelEntry.priority != -1
						&& getGridEntries().size() < 16
						&& registrationProviderGrid) {
					addGridEntry(channelEntry);
				} else {
					addListEntry(channelEntry);
				}
			}

			prioritizedEntries.clear();
		} else {
			addAllListEntries(entriesByCode.values());
		}

		// Collections.sort is stable, so the key sort keeps name order among equal keys: (b,Z),
		// (a,y), (a,X) sort by name to (a,X), (a,y), (b,Z), and the key sort keeps that order.
		Collections.sort(getListEntries(), this.new ByNameComparator());
		Collections.sort(getListEntries(), this.new ByKeyComparator());

		// Appended after sorting, so guest and then other stay at the end of the list.
		addAllListEntries(orphanEntries);
	}

	public void replaceEntries(HashMap<String, ChannelEntry> splitterEntries,
			boolean pushEntries) {
		// reset takes and releases the permit itself, so it must run before the acquire below;
		// calling it while holding the permit would block forever.
		reset();

		lock.acquireUninterruptibly();

		// Stored before loadEntries, so its guest and other removals also change the stored map,
		// which is the same object.
		setEntriesByCode(splitterEntries);

		loadEntries(splitterEntries);

		// loadEntries always creates listEntries through its sort call, so this loop never sees
		// null; grid entries are not visited.
		for (Iterator<ChannelEntry> iterator = listEntries.iterator(); iterator
				.hasNext();) {
			ChannelEntry provider = iterator.next();

			if (pushEntries) {
				// With pushEntries true, each list entry, guest and other included, is put back
				// into the passed map under its own code.
				splitterEntries.put(provider.code, provider);
			}

			addProviderCode(provider.affiliateCode);
		}

		// The stored map is then replaced by what SessionCache.getEntries returns; the passed map
		// is no longer held here.
		setEntriesByCode(SessionCache.getEntries());

		lock.release();
	}

	/**
	 * Orders entries by ascending priority; only the sign of the result matters, so 2 and -1 serve
	 * as greater and less.
	 */
	private class ByPriorityComparator implements Comparator {

		private final int GREATER_RESULT = 2;
		private final int EQUAL_RESULT = 0;
		private final int LESS_RESULT = -1;

		@Override
		public int compare(Object a, Object b) {
			return comparePriority((ChannelEntry) a, (ChannelEntry) b);
		}

		public int comparePriority(ChannelEntry c1, ChannelEntry c2) {
			int result = EQUAL_RESULT;

			if (c1.priority > c2.priority)
				result = GREATER_RESULT;
			else if (c1.priority < c2.priority)
				result = LESS_RESULT;

			return result;
		}

	}

	/**
	 * Orders entries by the natural order of sortKey.
	 */
	private class ByKeyComparator implements Comparator {

		@Override
		public int compare(Object a, Object b) {
			return compareKeys((ChannelEntry) a, (ChannelEntry) b);
		}

		public int compareKeys(ChannelEntry c1, ChannelEntry c2) {
			return c1.sortKey.compareTo(c2.sortKey);
		}

	}

	/**
	 * Compares names lower-cased with the default locale, so differences in case alone do not
	 * change the order.
	 */
	private class ByNameComparator implements Comparator {

		@Override
		@SuppressLint("DefaultLocale")
		public int compare(Object a, Object b) {
			return compareNames((ChannelEntry) a, (ChannelEntry) b);
		}

		@SuppressLint("DefaultLocale")
		public int compareNames(ChannelEntry c1, ChannelEntry c2) {
			return c1.name.toLowerCase().compareTo(c2.name.toLowerCase());
		}

	}

}
