/*
 * Binds a list of ContentItem episodes to episode_row views and opens the tapped episode's product
 * card. setEpisodes swaps the list and refreshes the view; a null list shows no rows.
 */
package com.taldelin.tablet.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taldelin.R;
import com.taldelin.support.adapter.CardAdapterBase;
import com.taldelin.support.model.ContentItem;
import com.taldelin.tablet.ProductInfoCardActivity;

import java.util.List;

/**
 * The episode list of the series page: one row per episode with its image, title and number. A tap
 * opens the episode's product card, as a grid tile does.
 */
public class EpisodeAdapter extends CardAdapterBase {
	private final Context context;
	private List<ContentItem> episodes;
	/**
	 * The next ImageTag id, starting at 0 and raised once for each inflated row.
	 */
	private int nextImageId;

	public EpisodeAdapter(Context context, List<ContentItem> episodes) {
		this.context = context;
		this.episodes = episodes;
	}

	public void setEpisodes(List<ContentItem> episodes) {
		this.episodes = episodes;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return episodes == null ? 0 : episodes.size();
	}

	@Override
	public Object getItem(int position) {
		return episodes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(context).inflate(R.layout.episode_row, parent, false);
			// Each row is tagged once when it is inflated; recycled rows keep their tag.
			row.findViewById(R.id.imageView).setTag(new ImageTag(nextImageId++, -1));
		}
		final ContentItem episode = episodes.get(position);
		((TextView) row.findViewById(R.id.titleText)).setText(episode.title);
		((TextView) row.findViewById(R.id.episodeText)).setText(episode.episodeNumber > 0
				? context.getString(R.string.episode_short) + " " + episode.episodeNumber : "");
		ImageView image = (ImageView) row.findViewById(R.id.imageView);
		ProgressBar progress = (ProgressBar) row.findViewById(R.id.ProgressBar);
		// The list position serves as the image index.
		bindImage(image, progress, episode.imageUrl, position);
		// Set on every bind, so a recycled row opens the episode it shows now.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, ProductInfoCardActivity.class);
				intent.putExtra("com.taldelin.data.featureInfo", episode);
				// Reuses an open product card by bringing it to the front.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				context.startActivity(intent);
			}
		});
		return row;
	}
}
