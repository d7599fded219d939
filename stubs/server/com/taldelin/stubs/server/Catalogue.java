/**
 * Stand-in for the backend's catalogue service: reads the catalogue data file (titles, series,
 * collections, categories, navigation, home and settings pages) and shapes it into the JSON the
 * app reads, with the keys of each title (offering, video, preview) derived from its title key.
 */
package com.taldelin.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class Catalogue {
	private final JSONObject data;
	private final JSONObject titles;
	private final JSONObject series;
	private final JSONObject collections;
	/** Video key to {title key, offering key, "full" or "preview"}. */
	private final Map<String, String[]> videos = new HashMap<>();
	/** Offering key to title key. */
	private final Map<String, String> offerings = new HashMap<>();

	Catalogue(JSONObject data) throws JSONException {
		this.data = data;
		titles = data.getJSONObject("titles");
		series = data.getJSONObject("series");
		collections = data.getJSONObject("collections");
		for (Iterator<String> keys = titles.keys(); keys.hasNext();) {
			String key = keys.next();
			JSONObject title = titles.getJSONObject(key);
			// For title key K: video VK maps to {K, OK, full} and offering OK to K; bilingual adds
			// VSK and OSK; a preview adds PK with offering POK, which is not put in offerings.
			videos.put("V" + key, new String[] { key, "O" + key, "full" });
			offerings.put("O" + key, key);
			if (title.optBoolean("bilingual")) {
				videos.put("VS" + key, new String[] { key, "OS" + key, "full" });
				offerings.put("OS" + key, key);
			}
			if (title.optBoolean("hasPreview")) {
				videos.put("P" + key, new String[] { key, "PO" + key, "preview" });
			}
		}
		for (Iterator<String> keys = series.keys(); keys.hasNext();) {
			String key = keys.next();
			JSONArray seasons = series.getJSONObject(key).getJSONArray("seasons");
			for (int s = 0; s < seasons.length(); s++) {
				JSONArray episodes = seasons.getJSONObject(s).getJSONArray("episodes");
				for (int e = 0; e < episodes.length(); e++) {
					// Episodes are numbered by their place in the season's array from 1, and each
					// episode's title gets its series key and season number; an episode key absent
					// from titles throws.
					titles.getJSONObject(episodes.getString(e)).put("series", key)
							.put("seasonNumber", seasons.getJSONObject(s).getInt("seasonNumber")).put("episodeNumber", e + 1);
				}
			}
		}
	}

	JSONObject values() throws JSONException {
		return data.getJSONObject("values");
	}

	/** The navigation tree, each element's path made a URL on base. */
	JSONArray navigation(String base) throws JSONException {
		JSONArray tree = new JSONArray(data.getJSONArray("navigation").toString());
		withUrls(tree, base);
		return tree;
	}

	private static void withUrls(JSONArray elements, String base) throws JSONException {
		for (int i = 0; elements != null && i < elements.length(); i++) {
			JSONObject element = elements.getJSONObject(i);
			if (element.has("path")) {
				element.put("url", base + element.remove("path"));
			}
			withUrls(element.optJSONArray("children"), base);
		}
	}

	String page(String node) {
		return data.optJSONObject("pages").optString(node, null);
	}

	boolean isFree(String key) {
		return titles.optJSONObject(key).optBoolean("free");
	}

	int duration(String key) {
		return titles.optJSONObject(key).optInt("duration");
	}

	String[] video(String videoKey) {
		return videos.get(videoKey);
	}

	/** The title an offering key belongs to, null for none. */
	String titleOfOffering(String offeringKey) {
		return offerings.get(offeringKey);
	}

	/** The series a series or season key belongs to, null for none. */
	JSONObject seriesOf(String key) {
		// S200-1 and S200 both give series S200; only a trailing dash and digits are cut.
		return series.optJSONObject(key.replaceFirst("-\\d+$", ""));
	}

	/** The titles (features) and sections of a category, by state code or category path. */
	JSONObject category(String path, String base) throws JSONException {
		JSONObject categories = data.getJSONObject("categories");
		for (Iterator<String> keys = categories.keys(); keys.hasNext();) {
			String key = keys.next();
			// Key CA.movies matches path CA.movies and also CACA.movies, the part before the first
			// dot put in front of the key.
			if (key.equals(path) || (key.substring(0, key.indexOf('.')) + key).equals(path)) {
				JSONObject category = categories.getJSONObject(key);
				JSONObject answer = new JSONObject().put("shareInfo", new JSONObject().put("shareable", true));
				if (category.has("features")) {
					answer.put("features", cards(keys(category.getJSONArray("features")), base));
				}
				if (category.has("sections")) {
					answer.put("sections", sections(keys(category.getJSONArray("sections")), base));
				}
				return answer;
			}
		}
		return null;
	}

	/** The keys of the titles whose title holds the keyword, ignoring case. */
	List<String> search(String keyword) throws JSONException {
		List<String> keys = new ArrayList<>();
		for (Iterator<String> it = titles.keys(); keyword != null && it.hasNext();) {
			String key = it.next();
			if (titles.getJSONObject(key).getString("title").toLowerCase().contains(keyword.toLowerCase())) {
				keys.add(key);
			}
		}
		return keys;
	}

	List<String> home() throws JSONException {
		return keys(data.getJSONArray("home"));
	}

	/** Every series and collection. */
	List<String> packages() {
		List<String> keys = new ArrayList<>();
		for (Iterator<String> it = series.keys(); it.hasNext();) {
			keys.add(it.next());
		}
		for (Iterator<String> it = collections.keys(); it.hasNext();) {
			keys.add(it.next());
		}
		return keys;
	}

	JSONArray cards(List<String> keys, String base) throws JSONException {
		JSONArray cards = new JSONArray();
		for (String key : keys) {
			cards.put(card(key, base));
		}
		return cards;
	}

	JSONArray sections(List<String> keys, String base) throws JSONException {
		JSONArray sections = new JSONArray();
		for (String key : keys) {
			sections.put(section(key, base));
		}
		return sections;
	}

	/** A card (the app's support.model.ContentItem) of a title, series, collection or home page tile. */
	JSONObject card(String key, String base) throws JSONException {
		JSONObject card = new JSONObject().put("tKey", key).put("contentId", "C" + key).put("imageKey", key)
				.put("imageUrl", base + "/images/" + key + ".png").put("thumbnailUrl", base + "/images/" + key + ".png");
		JSONObject tile = data.getJSONObject("tiles").optJSONObject(key);
		if (tile != null) {
			return card.put("title", tile.getString("title")).put("itemType", tile.getString("itemType"));
		}
		// Lookup order is tile, series, collection, then title; a key in none of them makes
		// getJSONObject throw.
		JSONObject group = series.has(key) ? series.getJSONObject(key) : collections.optJSONObject(key);
		if (group != null) {
			return card.put("title", group.getString("title")).put("category", group.optString("category"))
					.put("itemType", series.has(key) ? "CATEGORY" : "PACKAGE");
		}
		JSONObject title = titles.getJSONObject(key);
		card.put("title", title.getString("title")).put("offeringKey", "O" + key).put("videoTKey", "V" + key)
				.put("category", title.optString("category")).put("rating", title.optString("rating"))
				.put("hasPreview", title.optBoolean("hasPreview")).put("itemType", title.has("series") ? "EPISODE" : "FEATURE");
		if (title.has("series")) {
			String seriesTitle = series.getJSONObject(title.getString("series")).getString("title");
			int season = title.getInt("seasonNumber");
			card.put("altTitle", seriesTitle).put("seriesTitle", seriesTitle).put("seasonNumber", season)
					.put("seasonName", "Season " + season).put("seasonTitle", seriesTitle + " | Season " + season)
					.put("episodeNumber", title.getInt("episodeNumber"));
		}
		return card;
	}

	/** A section (the app's PackageItem): a series, a collection or a single title. */
	JSONObject section(String key, String base) throws JSONException {
		JSONObject card = card(key, base);
		JSONObject section = new JSONObject().put("tKey", key).put("contentId", "C" + key).put("title", card.get("title"))
				.put("category", card.optString("category")).put("imageUrl", card.get("imageUrl"))
				.put("imageXlUrl", base + "/images/" + key + "-xl.png");
		if (titles.has(key)) {
			return section.put("type", "ASSET").put("featureInfo", card);
		}
		List<String> members = new ArrayList<>();
		if (series.has(key)) {
			JSONArray seasons = series.getJSONObject(key).getJSONArray("seasons");
			for (int s = 0; s < seasons.length(); s++) {
				members.addAll(keys(seasons.getJSONObject(s).getJSONArray("episodes")));
			}
		} else {
			members.addAll(keys(collections.getJSONObject(key).getJSONArray("items")));
		}
		return section.put("type", series.has(key) ? "CATEGORY" : "PACKAGE").put("contentItems", cards(members, base));
	}

	/**
	 * A series page: the seasons of a series (CATEGORY), one season such as "S200-1" (BUNDLE) or a
	 * collection as one entry (PACKAGE); null when the key is no such product.
	 */
	JSONArray seasons(String key, String productType, String base) throws JSONException {
		JSONArray list = new JSONArray();
		String seriesKey = key == null ? "" : key.replaceFirst("-\\d+$", "");
		// S200 with CATEGORY gives every season; S200-2 with BUNDLE gives season 2 only; S200 with
		// BUNDLE or S200-2 with CATEGORY gives nothing, so null.
		boolean whole = "CATEGORY".equals(productType) && seriesKey.equals(key);
		if (series.has(seriesKey) && (whole || "BUNDLE".equals(productType) && !seriesKey.equals(key))) {
			JSONObject show = series.getJSONObject(seriesKey);
			JSONArray seasons = show.getJSONArray("seasons");
			for (int s = 0; s < seasons.length(); s++) {
				int number = seasons.getJSONObject(s).getInt("seasonNumber");
				if (whole || key.equals(seriesKey + "-" + number)) {
					list.put(card(seriesKey, base).put("tKey", seriesKey + "-" + number).put("altTitle", show.getString("title"))
							.put("seasonNumber", number).put("seasonName", "Season " + number)
							.put("seriesPassAvailable", show.optBoolean("seriesPassAvailable"))
							.put("episodes", cards(keys(seasons.getJSONObject(s).getJSONArray("episodes")), base)));
				}
			}
		} else if ("PACKAGE".equals(productType) && collections.has(seriesKey)) {
			list.put(card(key, base).put("altTitle", collections.getJSONObject(key).getString("title"))
					.put("episodes", cards(keys(collections.getJSONObject(key).getJSONArray("items")), base)));
		}
		return list.length() == 0 ? null : list;
	}

	/** A product (the app's support.deeplink.ContentItem), null for an unknown title. */
	JSONObject product(String key, String base) throws JSONException {
		if (key == null || !titles.has(key)) {
			return null;
		}
		JSONObject product = new JSONObject(titles.getJSONObject(key).toString());
		JSONObject card = card(key, base);
		if (product.has("series")) {
			product.put("episodeTitle", product.getString("title")).put("title", card.get("seriesTitle"))
					.put("seriesTitle", card.get("seriesTitle")).put("season", card.get("seasonName"))
					.put("episode", String.valueOf(card.get("episodeNumber")));
		}
		List<String> related = new ArrayList<>();
		for (Iterator<String> it = titles.keys(); it.hasNext();) {
			String other = it.next();
			if (!other.equals(key) && titles.getJSONObject(other).optString("category").equals(product.optString("category"))) {
				related.add(other);
			}
		}
		product.put("relatedContent", cards(related, base));
		product.put("displayTitle", product.get("title")).put("metadata", product.get("title"))
				.put("image", card.get("imageUrl")).put("preferredImage", base + "/images/" + key + "-xl.png")
				.put("assetId", "A" + key).put("offeringId", "O" + key).put("contentId", "C" + key)
				.put("itemType", card.get("itemType")).put("audioLanguage", "en")
				.put("englishTKey", "V" + key).put("englishOfferingTKey", "O" + key).put("englishMediaTKey", "D" + key)
				.put("durationMinutes", String.valueOf(product.optInt("duration") / 60))
				.put("shareInfo", new JSONObject().put("shareable", true));
		if (product.optBoolean("bilingual")) {
			product.put("hasAlternateLanguage", true).put("spanishTKey", "VS" + key).put("spanishOfferingTKey", "OS" + key)
					.put("spanishMediaTKey", "DS" + key);
		}
		if (product.optBoolean("hasPreview")) {
			JSONObject preview = new JSONObject().put("tKey", "P" + key).put("offeringTKey", "PO" + key)
					.put("mediaTKey", "PD" + key).put("duration", "120");
			product.put("englishPreview", preview).put("spanishPreview", preview)
					.put("previewUrl", base + "/streams/P" + key + ".mp4");
		}
		return product;
	}

	static List<String> keys(JSONArray array) throws JSONException {
		List<String> keys = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			keys.add(array.getString(i));
		}
		return keys;
	}
}
