/*
 * Binds a list of SectionContent items into recycled list rows that show an image, a title, a
 * subtitle and an optional series title. getView inflates a row once and keeps its views in a
 * ViewHolder stored as the row's tag, with a ViewTag on the image that holds the holder id and the
 * position being bound. loadImage looks in the singleton ImageCache and, on a miss, shows the
 * loading bitmap and a progress bar, then hands the work to the inherited loadBitmap. Titles and
 * subtitles are only filled in bundle mode, and a series title replaces the title for items that
 * are not of type PACKAGE.
 */
package com.taldelin.phone.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.MAXGo.R;
import com.taldelin.cache.ImageCache;
import com.taldelin.login.CardSizes;
import com.taldelin.login.DisplayUtils;
import com.taldelin.login.FontManager;
import com.taldelin.support.adapter.ContentAdapter;
import com.taldelin.support.deeplink.SectionContent;
import com.taldelin.support.views.ViewHolder;

import java.net.URLDecoder;
import java.util.List;

/**
 * Adapter for home page rows showing an image with a title, a subtitle and an
 * optional series title.
 */
public class HomePageAdapter extends ContentAdapter {
	private static final String TAG = "HomePageAdapter";
	private boolean showSeriesTitle;
	private List<SectionContent> episodes;
	private Context context;
	public boolean enabled = false;
	/**
	 * Starts at 5000 and goes up by one for each newly inflated row, so each holder gets its own
	 * id.
	 */
	private int tagCounter;
	private boolean bundleMode;

	public HomePageAdapter(Context context, List<SectionContent> episodes, boolean showSeriesTitle,
						   boolean bundleMode) {
		this.episodes = episodes;
		this.context = context;
		this.showSeriesTitle = showSeriesTitle;
		this.bundleMode = bundleMode;
		tagCounter = 5000;

	}

	public void setEpisodes(List<SectionContent> section) {
		episodes = section;
	}

	@Override
	public int getCount() {
		// A null list yields zero rows.
		return (episodes != null) ? episodes.size() : 0;
	}

	@Override
	public Object getItem(int pos) {
		// noop
		return "";
	}

	@Override
	public long getItemId(int pos) {
		// noop
		return 0;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		View rowView = null;
		String title = null;
		int alternateTitleVisibility;

		try {
			// A recycled row brings its holder along as the tag set in the inflate branch below.
			if (convertView != null) {
				rowView = convertView;
				viewHolder = (ViewHolder) rowView.getTag();
			} else {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.featured_episodes_list_supporting, null);
				viewHolder = new ViewHolder();
				viewHolder.id = tagCounter;
				tagCounter++;
				viewHolder.title = (TextView) rowView.findViewById(R.id.title);
				viewHolder.image = (ImageView) rowView.findViewById(R.id.image);
				viewHolder.progressBar = (ProgressBar) rowView.findViewById(R.id.ProgressBar01);
				viewHolder.title.setTypeface(FontManager.getTypeface());
				// Both text views start hidden, and only the bundle-mode branch shows them.
				viewHolder.title.setVisibility(View.GONE);
				if (showSeriesTitle) {
					// seriesTitle stays null when series titles are off, which is why the else
					// branch further down checks it for null.
					viewHolder.seriesTitle = (TextView) rowView.findViewById(R.id.series_title);
					viewHolder.seriesTitle.setTypeface(FontManager.getTypeface());
				}
				// Index -1 marks an image that no position has been bound to yet; loadImage
				// overwrites it.
				viewHolder.image.setTag(new ViewTag(viewHolder.id, -1));
				viewHolder.subTitle = (TextView) rowView.findViewById(R.id.sub_title);
				viewHolder.subTitle.setTypeface(FontManager.getTypeface());
				viewHolder.subTitle.setVisibility(View.GONE);
				rowView.setTag(viewHolder);
			}
			String subTitle = null;
			SectionContent content = episodes.get(pos);
			alternateTitleVisibility = (showSeriesTitle == true ? View.VISIBLE : View.GONE);

			loadImage(viewHolder.image, viewHolder.progressBar, pos);

			if (bundleMode) {
				if (content.type.equals("BUNDLE")) {
					title = content.bundleTitle;
					if (content.encodedSubTitle != null) {
						// An UnsupportedEncodingException here falls through to the catch below,
						// leaving the row only partly bound.
						subTitle = URLDecoder.decode(content.encodedSubTitle, "UTF-8");
					} else {
						subTitle = content.subTitle;
					}
				} else {
					title = content.title;
					subTitle = content.subTitle;
				}
				viewHolder.title.setText(title);
				viewHolder.title.setVisibility(View.VISIBLE);
				// PACKAGE items never show a subtitle, even when one is present.
				if (subTitle != null && !content.type.equals("PACKAGE")) {
					viewHolder.subTitle.setText(Html.fromHtml(subTitle));
					viewHolder.subTitle.setVisibility(View.VISIBLE);
				} else {
					viewHolder.subTitle.setVisibility(View.GONE);
				}
			}

			// When a series title is shown, bindSeriesTitle hides the main title, including one
			// set in bundle mode above.
			if (showSeriesTitle == true && !content.type.equals("PACKAGE")) {
				bindSeriesTitle(viewHolder, alternateTitleVisibility, content);
			} else {
				if (viewHolder.seriesTitle != null) {
					viewHolder.seriesTitle.setVisibility(View.GONE);
				}
			}
		} catch (Exception ex) {
		}

		// Any exception inside the try leaves the row as far as it was bound when it is returned.
		return rowView;
	}

	private void bindSeriesTitle(ViewHolder viewHolder, int alternateTitleVisibility,
			SectionContent content) {
		viewHolder.title.setVisibility(View.GONE);
		viewHolder.seriesTitle.setVisibility(alternateTitleVisibility);

		// The series title view shows content.title, not a separate series field.
		viewHolder.seriesTitle.setText(content.title);
	}

	/**
	 * Sets the image for the item
	 *
	 * @param image must be not null
	 * @param position
	 */
	private void loadImage(ImageView image, ProgressBar progressBar, int position) {
		Bitmap bitmap;
		SectionContent content;
		content = episodes.get(position);
		bitmap = ImageCache.getInstance().get(content.imageUrl);
		// A recycled bitmap counts as a cache miss and is loaded again.
		if ((bitmap != null) && (bitmap.isRecycled() == false)) {
			((ViewTag) image.getTag()).index = position;
			// The view is sized from the bitmap before the bitmap is set on it.
			resizeImageView(image, bitmap);
			image.setImageBitmap(bitmap);
			progressBar.setVisibility(View.GONE);
		} else {
			((ViewTag) image.getTag()).index = position;
			// loadBitmap gets the same ViewTag object whose index now holds this position.
			image.setImageBitmap(getLoadingBitmap());
			progressBar.setVisibility(View.VISIBLE);
			loadBitmap(image, content.imageUrl, (ViewTag) image.getTag(), progressBar);
		}

	}

	/**
	 * Returns the home placeholder bitmap, decoding and caching it when it is
	 * missing or recycled.
	 */
	@Override
	protected Bitmap getDefaultBitmap() {
		// The placeholder is cached under a fixed key, so it is decoded only once unless it gets
		// recycled.
		Bitmap bitmap = ImageCache.getInstance().get("default_home");
		if ((bitmap == null) || (bitmap.isRecycled() == true)) {
			bitmap = BitmapFactory.decodeResource(this.context.getResources(),
					R.drawable.picture_logo_placeholder_home);
			ImageCache.getInstance().put("default_home", bitmap);

		}
		return bitmap;
	}

	@Override
	protected void resizeImageView(ImageView image, Bitmap bitmap) {
		// Writes a static field that other card sizing may read: a 640x360 bitmap gives 360 / 640
		// = 0.5625.
		CardSizes.aspectRatio = ((float) bitmap.getHeight()) / bitmap.getWidth();

		// A 20 dp label in pixels: with density 2.0 this is 40.
		int labelHeight = (int) (20.0f * DisplayUtils.density);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
		layoutParams.height = CardSizes.getSize(CardSizes.ImageDimension.HEIGHT, labelHeight);
		layoutParams.width = CardSizes.getSize(CardSizes.ImageDimension.WIDTH, labelHeight);

		image.setLayoutParams(layoutParams);

	}
}
