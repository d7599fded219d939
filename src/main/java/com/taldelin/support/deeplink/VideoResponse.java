/*
 * Mutable record of one playback, with public fields and no logic; contentItem links back to the
 * product being played.
 */
package com.taldelin.support.deeplink;

/**
 * What playback runs with: the stream of the video request joined with the played title's keys,
 * language and metadata (built by PlaybackMetricsReporter.buildResponse).
 */
public class VideoResponse {
	public String streamUrl;
	public String captionUrl;
	public String prerollUrl;
	public String ticket;
	public String thumbnail;
	public String title;
	public String itemType;
	public String contentId;
	public String language;
	public String videoType;
	public String convivaVideoType;
	public String rating;
	public String streamId;
	public String seriesTitle;
	public String season;
	public String episode;
	public String tKey;
	public String offeringTKey;
	public String mediaTKey;
	public String playLocation;
	public String assetId;
	public int duration;
	public long startPositionSeconds;
	/** Where a cast device resumes, -1 when unset. */
	public long resumePositionSeconds = -1;
	public boolean bilingual;
	public ContentItem contentItem;
	/**
	 * Created eagerly, so image.url can be set without first creating an Image.
	 */
	public Image image = new Image();

	/** The poster shown while casting. */
	public static class Image {
		public String url;
	}
}
