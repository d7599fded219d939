/*
 * Splits a list of package items into rows of cards, two per row in portrait and three in
 * landscape, following the shared DeviceUtils.isLandscape flag. getCount turns the item count into
 * a row count. getView inflates or reuses a row, sizes its columns through layoutColumns, then
 * fills each slot with a title and an image taken from ImageCache or fetched through the base
 * class. layoutColumns must run before the images are sized, because it stores the column width
 * that computeSize reads. Tapping a card reads the item index held in the slot's tag and opens
 * DetailPageActivity for that item.
 */
package com.taldelin.tablet.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.taldelin.R;
import com.taldelin.cache.ImageCache;
import com.taldelin.core.ConnectionState;
import com.taldelin.support.AppSettings;
import com.taldelin.support.adapter.CardAdapterBase;
import com.taldelin.support.model.PackageItem;
import com.taldelin.tablet.DetailPageActivity;
import com.taldelin.util.DeviceUtils;

import java.util.List;

public class CollectionsPageAdapter extends CardAdapterBase implements OnClickListener {
	
	private static final String TAG = "CollectionsPageAdapter";
	
	private Context context;
	/**
	 * Reassigned on every getView call, so it only refers to the row bound most recently.
	 */
	private CollectionsViewHolder viewHolder;
	/**
	 * Each newly inflated row takes the current value as its id base and advances it by 5, so the
	 * image ids base+1 to base+3 of one row don't collide with the next row's ids.
	 */
	private int idBase;
	private int portraitColumns = 2;
	private int landscapeColumns = 3;
	private List<PackageItem> items;
	/**
	 * Only "Collections", in any letter case, shows each slot's title and top image. Any other
	 * value hides them. A null value throws inside the try block, so neither branch runs.
	 */
	private String sectionName;
	private static final double ASPECT_RATIO = 1.778; // WIDTH/HEIGHT
	/**
	 * Column width in pixels. layoutColumns writes it and computeSize reads it, so it always
	 * reflects the orientation that was laid out last.
	 */
	private int columnWidth;
	
	public CollectionsPageAdapter(Context context, List<PackageItem> items,  int idBase, String sectionName) {
		this.context = context;
		this.idBase = idBase;
		this.items = items;
		this.sectionName= sectionName;
		
    }
	
	/**
	 * Returns a row count, not an item count. Landscape rounds count/3 up: 7 items give 2 + 1 = 3
	 * rows. Portrait adds count % 2, which is 0 or 1, so it also rounds up: 7 items give 3 + 1 = 4
	 * rows. A null or empty list gives 0.
	 */
	@Override
	public int getCount() {
		int result = 0;
		if (this.items != null && this.items.size() > 0) {
			int count = this.items.size();
			
			if (DeviceUtils.isLandscape) {
				result = (count / landscapeColumns) + (count % landscapeColumns > 0 ? 1 : 0);
			}
			else {
				result = (count / portraitColumns) + (count % portraitColumns);
			}			
		}
		
		return result;
	} // end getCount   .
	 

	@Override
	public Object getItem(int position) {
		return null;
	}

	
	@Override
	public long getItemId(int position) {
		return position;
	}

	
	 	/**
	 	 * position is a page number, and slot k shows item position * columns + k. A row is
	 	 * inflated only when there is nothing to recycle. A recycled row gets its holder back from
	 	 * the view tag.
	 	 */
	 	@Override
	 	public View getView(int position, View convertView, ViewGroup parent) {
	 		View result = convertView;

	 		if (convertView == null) {
	 			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	 			result = inflater.inflate(R.layout.collection_page_layout, null);
	 			this.viewHolder = new CollectionsViewHolder();
	 			this.viewHolder.idBase = this.idBase;
	 			this.idBase += 5;

	 			this.viewHolder.firstLayout = (RelativeLayout)result.findViewById(R.id.first);
	 			this.viewHolder.secondLayout = (RelativeLayout)result.findViewById(R.id.second);
	 			this.viewHolder.thirdLayout = (RelativeLayout)result.findViewById(R.id.third);

	 			this.viewHolder.firstImage = (ImageView)this.viewHolder.firstLayout.findViewById(R.id.imageView);
	 			this.viewHolder.secondImage = (ImageView)this.viewHolder.secondLayout.findViewById(R.id.imageView);
	 			this.viewHolder.thirdImage = (ImageView)this.viewHolder.thirdLayout.findViewById(R.id.imageView);

	 			// The index field of each tag is overwritten by loadImage with the item now shown,
	 			// and the tag is handed to fetchImage.
	 			this.viewHolder.firstImage.setTag(new ImageTag(this.viewHolder.idBase + 1, -1));
	 			this.viewHolder.secondImage.setTag(new ImageTag(this.viewHolder.idBase + 2, -1));
	 			this.viewHolder.thirdImage.setTag(new ImageTag(this.viewHolder.idBase + 3, -1));

	 			this.viewHolder.firstTitle = (TextView)this.viewHolder.firstLayout.findViewById(R.id.textView);
	 			this.viewHolder.secondTitle = (TextView)this.viewHolder.secondLayout.findViewById(R.id.textView);
	 			this.viewHolder.thirdTitle = (TextView)this.viewHolder.thirdLayout.findViewById(R.id.textView);
	 			this.viewHolder.firstProgress = (ProgressBar)this.viewHolder.firstLayout.findViewById(R.id.ProgressBar);
	 			this.viewHolder.secondProgress = (ProgressBar)this.viewHolder.secondLayout.findViewById(R.id.ProgressBar);
	 			this.viewHolder.thirdProgress = (ProgressBar)this.viewHolder.thirdLayout.findViewById(R.id.ProgressBar);

	 			// Removing the title if section is not Collection
	 			try{
	 				// A null sectionName or a slot without a topimg view raises a
	 				// NullPointerException. It is caught, and the remaining lines of this block
	 				// are skipped, so those views keep their layout defaults.
	 				if(sectionName.equalsIgnoreCase("Collections")){	 					
	 					this.viewHolder.firstLayout.findViewById(R.id.topimg).setVisibility(View.VISIBLE);
	 					this.viewHolder.secondLayout.findViewById(R.id.topimg).setVisibility(View.VISIBLE);
	 					this.viewHolder.thirdLayout.findViewById(R.id.topimg).setVisibility(View.VISIBLE);
	 					
	 					this.viewHolder.firstTitle.setVisibility(View.VISIBLE);
	 					this.viewHolder.secondTitle.setVisibility(View.VISIBLE);
	 					this.viewHolder.thirdTitle.setVisibility(View.VISIBLE);
	 				}else{	 					
	 					this.viewHolder.firstLayout.findViewById(R.id.topimg).setVisibility(View.GONE);
	 					this.viewHolder.secondLayout.findViewById(R.id.topimg).setVisibility(View.GONE);
	 					this.viewHolder.thirdLayout.findViewById(R.id.topimg).setVisibility(View.GONE);
	 					
	 					this.viewHolder.firstTitle.setVisibility(View.GONE);
	 					this.viewHolder.secondTitle.setVisibility(View.GONE);
	 					this.viewHolder.thirdTitle.setVisibility(View.GONE);
	 				}
	 			}catch(NullPointerException e){
	 			}
	 			
	 			// One listener serves all three slots. onClick tells them apart by the Integer
	 			// item index stored in each slot's tag during binding.
	 			this.viewHolder.firstLayout.setOnClickListener(this);
	 			this.viewHolder.secondLayout.setOnClickListener(this);
	 			this.viewHolder.thirdLayout.setOnClickListener(this);

	 			result.setTag(this.viewHolder);
	 		}
	 		else {
	 			this.viewHolder = (CollectionsViewHolder)result.getTag();
	 		}

	 		// Runs on fresh and recycled rows alike, because the orientation may have changed
	 		// since the row was built. It may show the third slot, which the code below can hide
	 		// again when no item remains for it.
	 		this.layoutColumns(this.viewHolder);

	 		if (DeviceUtils.isLandscape) {
	 			// we have landscape mode (3 columns)
	 			int firstItemIndex = position * this.landscapeColumns; // position == page number
	 			int secondItemIndex = firstItemIndex + 1;
	 			int thirdItemIndex = firstItemIndex + 2;

	 			if (this.items != null) {
	 				// Slots past the end of the list are hidden. For example, with 7 items, page 2
	 				// shows only index 6 in the first slot.
	 				if (firstItemIndex < this.items.size()) {
	 					this.viewHolder.firstTitle.setText(this.items.get(firstItemIndex).title);
	 					this.loadImage(this.viewHolder.firstImage, this.viewHolder.firstProgress, firstItemIndex);
	 					this.viewHolder.firstLayout.setVisibility(View.VISIBLE);
	 					this.viewHolder.firstLayout.setTag(Integer.valueOf(firstItemIndex));
	 				}
	 				else {
	 					this.viewHolder.firstLayout.setVisibility(View.GONE);
	 				}

	 				if (secondItemIndex < this.items.size()) {
	 					this.viewHolder.secondTitle.setText(this.items.get(secondItemIndex).title);
	 					this.loadImage(this.viewHolder.secondImage, this.viewHolder.secondProgress, secondItemIndex);
	 					this.viewHolder.secondLayout.setVisibility(View.VISIBLE);
	 					this.viewHolder.secondLayout.setTag(Integer.valueOf(secondItemIndex));
	 				}
	 				else {
	 					this.viewHolder.secondLayout.setVisibility(View.GONE);
	 				}

	 				if (thirdItemIndex < this.items.size()) {
	 					this.viewHolder.thirdTitle.setText(this.items.get(thirdItemIndex).title);
	 					this.loadImage(this.viewHolder.thirdImage, this.viewHolder.thirdProgress, thirdItemIndex);
	 					this.viewHolder.thirdLayout.setVisibility(View.VISIBLE);
	 					this.viewHolder.thirdLayout.setTag(Integer.valueOf(thirdItemIndex));
	 				}
	 				else {
	 					this.viewHolder.thirdLayout.setVisibility(View.GONE);
	 				}
	 			}
	 		}
	 		else {
	 			// we have portrait mode (2 columns)

	 			int firstItemIndex = position * this.portraitColumns; // position == page number
	 			int secondItemIndex = firstItemIndex + 1;

	 			// No bounds check is needed here, because getCount keeps 2 * position below the
	 			// item count for every valid page. With 7 items, pages run 0 to 3, and page 3
	 			// starts at index 6.
	 			this.viewHolder.firstTitle.setText(this.items.get(firstItemIndex).title);
	 			this.loadImage(this.viewHolder.firstImage, this.viewHolder.firstProgress, firstItemIndex);
	 			this.viewHolder.firstLayout.setVisibility(View.VISIBLE);
	 			this.viewHolder.firstLayout.setTag(Integer.valueOf(firstItemIndex));

	 			if (secondItemIndex < this.items.size()) { 
	 				this.viewHolder.secondTitle.setText(this.items.get(secondItemIndex).title);
	 				this.loadImage(this.viewHolder.secondImage, this.viewHolder.secondProgress, secondItemIndex);
	 				this.viewHolder.secondLayout.setVisibility(View.VISIBLE);
	 				this.viewHolder.secondLayout.setTag(Integer.valueOf(secondItemIndex));
	 			}
	 			else {
	 				this.viewHolder.secondLayout.setVisibility(View.GONE);
	 			}				
	 		}
	 		
	 		return result;
	 	} // end getView    .
	 	
	 	/**
	 	 * Gives each slot a width of screenWidth / columns and chains the slots with RIGHT_OF so
	 	 * they sit side by side; a 1280-pixel landscape screen gives 426-pixel columns. Portrait
	 	 * hides the third slot and lays out two.
	 	 */
	 	private void layoutColumns(CollectionsViewHolder holder) {
	 		if (DeviceUtils.isLandscape) {
	 			if (holder.thirdLayout.getVisibility() == View.GONE) {
	 				holder.thirdLayout.setVisibility(View.VISIBLE);
	 			}

	 			this.columnWidth = DeviceUtils.screenWidth / this.landscapeColumns;

	 			LayoutParams firstParams = new LayoutParams(this.columnWidth, LayoutParams.WRAP_CONTENT);
	 			holder.firstLayout.setLayoutParams(firstParams);

	 			LayoutParams secondParams = new LayoutParams(this.columnWidth, LayoutParams.WRAP_CONTENT);
	 			secondParams.addRule(RelativeLayout.RIGHT_OF, R.id.first);
	 			holder.secondLayout.setLayoutParams(secondParams);

	 			LayoutParams thirdParams = new LayoutParams(this.columnWidth, LayoutParams.WRAP_CONTENT);
	 			thirdParams.addRule(RelativeLayout.RIGHT_OF, R.id.second);
	 			holder.thirdLayout.setLayoutParams(thirdParams);
	 		}
	 		else {
	 			this.columnWidth = DeviceUtils.screenWidth / portraitColumns;

	 			holder.thirdLayout.setVisibility(View.GONE);

	 			LayoutParams firstParams = new LayoutParams(this.columnWidth, LayoutParams.WRAP_CONTENT);
	 			holder.firstLayout.setLayoutParams(firstParams);

	 			LayoutParams secondParams = new LayoutParams(this.columnWidth, LayoutParams.WRAP_CONTENT);
	 			secondParams.addRule(RelativeLayout.RIGHT_OF, R.id.first);
	 			holder.secondLayout.setLayoutParams(secondParams);
	 		}		
	 		this.sizeImage(holder.firstLayout, holder.firstImage);
	 		this.sizeImage(holder.secondLayout, holder.secondImage);
	 		this.sizeImage(holder.thirdLayout, holder.thirdImage);
	 	} // end layoutColumns     .

	 	/**
	 	 * Places the image below the slot's topimg view, centred, with its height taken from
	 	 * computeSize. FIT_XY with adjustViewBounds off stretches the bitmap to exactly these
	 	 * bounds and ignores its own aspect ratio.
	 	 */
	 	private void sizeImage(RelativeLayout layout, ImageView image) {
	 		LayoutParams params = new LayoutParams(this.computeSize(Dimension.WIDTH), this.computeSize(Dimension.HEIGHT));
	 		params.addRule(RelativeLayout.BELOW, layout.findViewById(R.id.topimg).getId());
	 		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
	 		image.setLayoutParams(params);
	 		image.setScaleType(ScaleType.FIT_XY);
	 		image.setAdjustViewBounds(false);
	 	} // end sizeImage     .

	 	@Override
	 	public void onClick(View view) {
	 		// The tag is the Integer item index set during binding. The item travels to
	 		// DetailPageActivity as an Intent extra, so PackageItem must be serializable or
	 		// parcelable for this call to compile.
	 		int index = ((Integer)view.getTag()).intValue();

	 		Intent intent = new Intent(this.context, DetailPageActivity.class);
	 		PackageItem pi = this.items.get(index);
	 		intent.putExtra("com.taldelin.data.sectionContent", pi);

	 		this.context.startActivity(intent);

	 	} // end onClick     .

	 	/**
	 	 * If ImageCache holds a bitmap for the item's URL, it is shown and the spinner is hidden.
	 	 * Otherwise the placeholder and spinner are shown and the base class is asked to fetch the
	 	 * URL. Both branches first record the item index in the tag, so a recycled view knows
	 	 * which item it now shows.
	 	 */
	 	private void loadImage(ImageView image, ProgressBar progress, int index) {
	 		PackageItem detail = this.items.get(index);
	 		Bitmap bitmap = ImageCache.getInstance().get(detail.imageUrl);

	 		if (bitmap != null) { 			
	 			((ImageTag)image.getTag()).index = index;
	 			image.setImageBitmap(bitmap);
	 			progress.setVisibility(View.GONE);
	 		}
	 		else {
	 			((ImageTag)image.getTag()).index = index;
	 			image.setImageBitmap(this.getPlaceholderBitmap());
	 			progress.setVisibility(View.VISIBLE);
	 			super.fetchImage(image, detail.imageUrl, (ImageTag)image.getTag(), progress); 			
	 		}
	 	} // end loadImage     .

	 	private enum Dimension {
	 		WIDTH,
	 		HEIGHT		
	 	} // end Dimension nested class   .
	 	
	 	/**
	 	 * Width is always MATCH_PARENT. Height is a fixed 209 dp only when connected and
	 	 * fixed-height mode is on. Otherwise it is columnWidth / 1.778, truncated: a 426-pixel
	 	 * column gives 239 pixels and a 400-pixel column gives 224.
	 	 */
	 	private int computeSize(Dimension dimension) {
	 		int result = LayoutParams.MATCH_PARENT;

	 		switch (dimension) {
	 			case WIDTH: {
	 				// do nothing
	 				break;
	 			}
	 			case HEIGHT: {
	 				if (ConnectionState.getInstance().isConnected() && AppSettings.getInstance().isFixedHeightMode()) {
	 					result = DeviceUtils.dpToPx(209);
	 				}
	 				else {
	 					int width = this.columnWidth;
	 					int height = (int)(width / CollectionsPageAdapter.ASPECT_RATIO);
	 					result = height;
	 				}

	 				break;
	 			}
	 		}

	 		return result;
	 	} // end computeSize   .

	 	/**
	 	 * Caches the views of one row's three slots, plus the id base taken when the row was
	 	 * inflated.
	 	 */
	 	class CollectionsViewHolder {
	 		private RelativeLayout firstLayout;
	 		private RelativeLayout secondLayout;
	 		private RelativeLayout thirdLayout;
	 		private ImageView firstImage;
	 		private ImageView secondImage;
	 		private ImageView thirdImage;
	 		private TextView firstTitle;
	 		private TextView secondTitle;
	 		private TextView thirdTitle;
	 		private ProgressBar firstProgress;
	 		private ProgressBar secondProgress;
	 		private ProgressBar thirdProgress;
	 		private int idBase;
	 	} // end nested class CollectionsViewHolder   .
	
} // end CollectionsPageAdapter class    .
