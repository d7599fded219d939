/*
 * Serializable record of the product shown or played, made mostly of public fields. Its methods
 * work on audioLanguage: getAlternateLanguage() names the other of the two languages, and
 * switchLanguage() turns such a name back into an ISO code. getPageName() builds the metrics name.
 * Both language methods name a language through languageName(), so the name a screen shows is
 * exactly the name switchLanguage() expects back.
 */
package com.taldelin.support.deeplink;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.support.model.AssetSchedule;
import com.taldelin.support.model.CastMember;
import com.taldelin.support.model.MusicCredit;
import com.taldelin.support.model.TriviaItem;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * The product shown or played: a film or an episode with its description, credits, schedule,
 * languages, video keys per language and previews. Read from the server's JSON by field name.
 */
public class ContentItem implements Serializable {
	public String title;
	public String displayTitle;
	public String episodeTitle;
	public String seriesTitle;
	public String season;
	public String episode;
	public String description;
	public String availability;
	public String rating;
	public String runtime;
	public String releaseYear;
	public String image;
	public String preferredImage;
	public String assetId;
	public String offeringId;
	public String contentId;
	public String itemType;
	public String alternateType;
	public String metadata;
	public String director;
	public String cast;
	public String writer;
	public String producer;
	public String executiveProducer;
	public String creator;
	public List<CastMember> castAndCrew;
	public List<CastMember> producers;
	public List<CastMember> directors;
	public List<CastMember> writers;
	public List<MusicCredit> music;
	public List<TriviaItem> trivia;
	public AssetSchedule schedule;
	public ShareInfo shareInfo;
	/** The titles related to this one, as lists show them. */
	public List<com.taldelin.support.model.ContentItem> relatedContent;
	public String previewUrl;
	public String prerollUrl;
	public String videoType;
	/** The ISO code of the language played (R.string.c_english_iso or c_spanish_iso). */
	public String audioLanguage;
	public boolean hasAlternateLanguage;
	public boolean bilingual;
	/**
	 * The English and Spanish keys pick the title, offering and media to play in each language;
	 * Preview carries the same three keys for a preview.
	 */
	public String englishTKey;
	public String spanishTKey;
	public String englishOfferingTKey;
	public String spanishOfferingTKey;
	public String englishMediaTKey;
	public String spanishMediaTKey;
	public Preview englishPreview;
	public Preview spanishPreview;
	/** Running time in seconds. */
	public int duration;
	public String durationMinutes;
	public long bookmarkSeconds;

	/** The keys and length (seconds) of a preview in one language. */
	public static class Preview implements Serializable {
		public String duration;
		public String tKey;
		public String offeringTKey;
		public String mediaTKey;
	}

	public String getTitle() {
		return title;
	}

	/** The name, in its own language, of the language not being played. */
	public String getAlternateLanguage() {
		// Only the Spanish code counts as playing Spanish; English, null or any other value names
		// Spanish as the alternate.
		return languageName(isoCode(R.string.c_spanish_iso).equals(audioLanguage) ? R.string.c_english_iso
				: R.string.c_spanish_iso);
	}

	/** Plays the language whose name is given (as getAlternateLanguage shows it). */
	public void switchLanguage(String language) {
		// Any name other than the Spanish language name, compared ignoring case, sets the English
		// code, so an unknown name selects English.
		audioLanguage = isoCode(languageName(R.string.c_spanish_iso).equalsIgnoreCase(language) ? R.string.c_spanish_iso
				: R.string.c_english_iso);
	}

	/** The metrics page name: the series and episode, or the title alone. */
	public String getPageName() {
		// Example: seriesTitle "Show" with episodeTitle "Pilot" gives "Show: Pilot"; a null or
		// empty seriesTitle gives the title alone.
		return seriesTitle == null || seriesTitle.length() == 0 ? title : seriesTitle + ": " + episodeTitle;
	}

	private static String isoCode(int id) {
		return HBOApplication.getAppContext().getString(id);
	}

	private static String languageName(int id) {
		// The Locale is built from the ISO code and asked for its name in that same language, not
		// in the device's language.
		Locale locale = new Locale(isoCode(id));
		return locale.getDisplayLanguage(locale);
	}
}
