/*
 * Serves the rows of an AzIndex to a list view: header rows as single text views and card rows as
 * three cells, each bound to the index's item for that row and column. Each cell is one column's
 * share of the screen width with a matching image height; it loads its image through bindImage and
 * opens its item's screen when tapped. The two view types keep a recycled header from being reused
 * as a card row, and the reverse.
 */
package com.taldelin.tablet.adapters;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taldelin.R;
import com.taldelin.support.AppState.ContentSection;
import com.taldelin.support.adapter.CardAdapterBase;
import com.taldelin.support.model.ContentItem;
import com.taldelin.support.model.PackageItem;
import com.taldelin.tablet.DetailPageActivity;
import com.taldelin.tablet.ProductInfoCardActivity;
import com.taldelin.tablet.model.AzIndex;
import com.taldelin.util.DeviceUtils;

/**
 * The A to Z list of a content tab, laid out by its AzIndex: a header row for each letter, then
 * rows of cards (collection_page_layout). A tapped feature opens its product card and a tapped
 * section its detail page, as the other grids do.
 */
public class AzAdapter extends CardAdapterBase {
	/**
	 * Every card row has three cells; in portrait the index returns null for the third, which
	 * hides it.
	 */
	private static final int[] CELLS = {R.id.first, R.id.second, R.id.third};
	private final FragmentActivity activity;
	private final AzIndex index;
	/**
	 * The next ImageTag id, counting up from idBase, one for each image view this adapter
	 * inflates.
	 */
	private int nextImageId;

	/**
	 * The cards open by their items' own type: the section passed does not always match it
	 * (category A to Z tabs index features).
	 */
	public AzAdapter(FragmentActivity activity, ContentSection section, AzIndex index, int idBase) {
		this.activity = activity;
		this.index = index;
		this.nextImageId = idBase;
	}

	@Override
	public int getCount() {
		return index == null ? 0 : index.getRowCount();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is a header row and type 1 a card row, matching the two inflated layouts.
		return index.getHeader(position) != null ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String letter = index.getHeader(position);
		if (letter != null) {
			TextView header = (TextView) (convertView != null ? convertView
					: LayoutInflater.from(activity).inflate(R.layout.az_header_row, parent, false));
			header.setText(letter);
			return header;
		}
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(activity).inflate(R.layout.collection_page_layout, parent, false);
			for (int cell : CELLS) {
				row.findViewById(cell).findViewById(R.id.topimg).setVisibility(View.GONE);
				// Tags are set once for each inflated row, so a recycled row keeps the ids from
				// its first binding.
				row.findViewById(cell).findViewById(R.id.imageView).setTag(new ImageTag(nextImageId++, -1));
			}
		}
		// E.g. 1200 px gives 400 px cells in landscape and 600 px cells in portrait.
		int width = DeviceUtils.screenWidth / index.getColumns();
		for (int column = 0; column < CELLS.length; column++) {
			// The image index position*3+column is unique per cell, e.g. row 4, column 1 gives 13.
			bindCell(row.findViewById(CELLS[column]), index.getItem(position, column), position * CELLS.length + column, width);
		}
		return row;
	}

	private void bindCell(View cell, final Object item, int imageIndex, int width) {
		if (item == null) {
			// Empty cells are hidden, not removed, so the row keeps its three children for reuse.
			cell.setVisibility(View.GONE);
			return;
		}
		cell.setVisibility(View.VISIBLE);
		cell.getLayoutParams().width = width;
		// Anything that is not a ContentItem is treated as a PackageItem.
		final boolean feature = item instanceof ContentItem;
		String imageUrl = feature ? ((ContentItem) item).imageUrl : ((PackageItem) item).imageUrl;
		((TextView) cell.findViewById(R.id.textView)).setText(feature ? ((ContentItem) item).title : ((PackageItem) item).title);
		ImageView image = (ImageView) cell.findViewById(R.id.imageView);
		// The height follows the width, e.g. 400 px gives 224 px.
		image.getLayoutParams().height = (int) (width / 1.778f);
		ProgressBar progress = (ProgressBar) cell.findViewById(R.id.ProgressBar);
		bindImage(image, progress, imageUrl, imageIndex);
		// The listener is replaced on every bind, so a recycled cell opens the item it shows now.
		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent;
				if (feature) {
					intent = new Intent(activity, ProductInfoCardActivity.class);
					intent.putExtra("com.taldelin.data.featureInfo", (ContentItem) item);
					// Brings an existing product card to the front instead of stacking another
					// one.
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				} else {
					intent = new Intent(activity, DetailPageActivity.class);
					intent.putExtra("com.taldelin.data.sectionContent", (PackageItem) item);
				}
				activity.startActivity(intent);
			}
		});
	}
}
