/*
 * Splits package items into rows of untitled banner images, one per row in portrait and two side
 * by side in landscape, following DeviceUtils.isLandscape. getView inflates or reuses a row,
 * resizes both images through configureViewHolder and computeSize, then loads each image from
 * ImageCache or through the base class fetch, with a placeholder shown meanwhile. Each slot's tag
 * holds its item index, or -1 for an empty landscape slot. A tap hands that value to openDetail,
 * which starts ProductInfoCardActivity.
 */
package com.taldelin.tablet.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout.LayoutParams;

import com.taldelin.R;
import com.taldelin.cache.ImageCache;
import com.taldelin.support.adapter.CardAdapterBase;
import com.taldelin.support.model.PackageItem;
import com.taldelin.tablet.ProductInfoCardActivity;
import com.taldelin.util.DeviceUtils;

import java.util.List;

public class ContentPageAdapter extends CardAdapterBase implements OnClickListener {
	
	private static final String TAG = "ContentPageAdapter";
	
	private Context context;
	/**
	 * Reassigned on every getView call; it refers to the row bound last.
	 */
	private ContentViewHolder viewHolder;
	/**
	 * Each inflated row takes this value as its id base and advances it by 5. The two images use
	 * base+1 and base+2.
	 */
	private int idBase;
	private int columns = 2;
	private List<PackageItem> items;
	
	public ContentPageAdapter(Context context, List<PackageItem> items, int idBase) {
		this.idBase = idBase;
		this.items = items;
		this.context = context;
    } // end constructor    .
	
	/**
	 * Portrait gives one row per item. Landscape pairs items and adds size % 2: 5 items give 2 + 1
	 * = 3 rows, and the last row has an empty right slot.
	 */
	@Override
	public int getCount() {
		int result = 0;
		if (this.items != null && this.items.size() > 0) {
			int size = this.items.size();
			result = size;
			if (DeviceUtils.isLandscape) {
				result = (size / this.columns) + (size % this.columns);				
			}
		}
		
		return result;
	} // end getCount    .

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * In landscape, position is a page showing items 2p and 2p+1. In portrait, position is the
	 * item index itself. configureViewHolder runs before binding on fresh and recycled rows alike,
	 * so both follow the current orientation.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = convertView;
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			result = inflater.inflate(R.layout.content_page_supporting, null);
			this.viewHolder = new ContentViewHolder();
			this.viewHolder.idBase = this.idBase;
			this.idBase += 5;
			
			this.viewHolder.leftLayout = (LinearLayout)result.findViewById(R.id.leftColumnChildLayout);
			this.viewHolder.rightLayout = (LinearLayout)result.findViewById(R.id.rightColumnChildLayout);
			this.viewHolder.leftImage = (ImageView)this.viewHolder.leftLayout.findViewById(R.id.imageView);
			this.viewHolder.rightImage = (ImageView)this.viewHolder.rightLayout.findViewById(R.id.imageView);
			this.viewHolder.leftImage.setTag(new ImageTag(this.viewHolder.idBase + 1, -1));
			this.viewHolder.rightImage.setTag(new ImageTag(this.viewHolder.idBase + 2, -1));
			this.viewHolder.leftProgress = (ProgressBar)this.viewHolder.leftLayout.findViewById(R.id.progressBar);
			this.viewHolder.rightProgress = (ProgressBar)this.viewHolder.rightLayout.findViewById(R.id.progressBar);
			result.setTag(this.viewHolder);

			// Wire up click listeners
			this.viewHolder.leftLayout.setOnClickListener(this);
			this.viewHolder.rightLayout.setOnClickListener(this);
		}
		else {
			this.viewHolder = (ContentViewHolder)result.getTag();
		}
		this.configureViewHolder(this.viewHolder);		
		
		if (DeviceUtils.isLandscape) {
			// we have landscape mode (two columns)
			int leftIndex = position * 2; // position == page number
			int rightIndex = leftIndex + 1;
			
			if (this.items != null) {
				if (leftIndex < this.items.size()) {					
					// One pixel of padding on the inner and bottom edges leaves a thin gap between
					// the columns and between rows.
					this.viewHolder.leftLayout.setPadding(0, 0, 1, 1);
					this.loadImage(this.viewHolder.leftImage, this.viewHolder.leftProgress, leftIndex);
					this.viewHolder.leftLayout.setTag(Integer.valueOf(leftIndex));
				}
				else{
					// An empty slot is painted black instead of being hidden. Its -1 tag,
					// autoboxed to Integer, lets onClick's cast succeed while openDetail ignores
					// the tap.
					this.viewHolder.leftImage.setImageDrawable(new ColorDrawable(Color.BLACK));					
					this.viewHolder.leftProgress.setVisibility(View.GONE);
					this.viewHolder.leftLayout.setTag(-1);
				}
				
				if (rightIndex < this.items.size()) {
					this.viewHolder.rightLayout.setPadding(1, 0, 0, 1);
					this.loadImage(this.viewHolder.rightImage, this.viewHolder.rightProgress, rightIndex);					
					this.viewHolder.rightLayout.setTag(Integer.valueOf(rightIndex));
				}
				else {
					this.viewHolder.rightImage.setImageDrawable(new ColorDrawable(Color.BLACK));
					this.viewHolder.rightProgress.setVisibility(View.GONE);
					this.viewHolder.rightLayout.setTag(-1);
				}
			}
		}
		else {
			// one column
			this.viewHolder.leftLayout.setPadding(0, 0, 0, 1);
			// configureViewHolder has already hidden the right slot in portrait, so only the left
			// slot is bound.
			this.loadImage(this.viewHolder.leftImage, this.viewHolder.leftProgress, position);
			this.viewHolder.leftLayout.setTag(Integer.valueOf(position));
		}
		
		return result;
	} // end getView    .  
	
	/**
	 * Returns without action for -1. Otherwise it sends the item's featureInfo and the item
	 * itself. REORDER_TO_FRONT brings an existing ProductInfoCardActivity forward instead of
	 * stacking a new one. The context must be an Activity, because it is cast.
	 */
	private void openDetail(int position) {

		if(position != -1){
			Intent intent = new Intent(this.context, ProductInfoCardActivity.class);
			intent.putExtra("com.taldelin.data.featureInfo", items.get(position).featureInfo); 
			intent.putExtra("com.taldelin.data.sectionContent", items.get(position));
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);					
			((Activity)this.context).startActivity(intent);
			
		}
	}
	

	/**
	 * Shows the right slot in landscape and hides it in portrait. It then gives both images a new
	 * width and height from computeSize for the current orientation.
	 */
	private void configureViewHolder(ContentViewHolder holder) {
		if (DeviceUtils.isLandscape) {
			// landscape (two columns)
			if (holder.rightLayout.getVisibility() == View.GONE) {
				// need to make it visible
				holder.rightLayout.setVisibility(View.VISIBLE);
			}			
		}
		else {
			// one column
			if (holder.rightLayout.getVisibility() == View.VISIBLE) {
				holder.rightLayout.setVisibility(View.GONE);
			}
		}
		
		holder.leftImage.setLayoutParams(new LayoutParams(this.computeSize(Dimension.WIDTH), this.computeSize(Dimension.HEIGHT)));
		holder.rightImage.setLayoutParams(new LayoutParams(this.computeSize(Dimension.WIDTH), this.computeSize(Dimension.HEIGHT)));
	} // end configureViewHolder     .
		
	@Override
	public void onClick(View view) {
		// Navigate to Product Info Card Screen        		
		this.openDetail(((Integer)view.getTag()).intValue());
	} // end onClick   .
	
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
	 
	@Override
	protected Bitmap getPlaceholderBitmap() {
		// Stores the decoded placeholder in ImageCache under a fixed key and checks that key
		// first. The resource is decoded again only when the cache no longer holds it.
		Bitmap result = ImageCache.getInstance().get("placeholder_featured");
		if (result == null) {
			result = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.placeholder_featured);
			ImageCache.getInstance().put("placeholder_featured", result);
		}
		return result;
	} // end getPlaceholderBitmap method    .
	
	@Override
	protected Bitmap getDefaultBitmap() {		
		// Uses the same caching scheme as the placeholder, under its own key.
		Bitmap result = ImageCache.getInstance().get("hbo_default_large");
		if (result == null) {
			result = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.hbo_default_large);			
			ImageCache.getInstance().put("hbo_default_large", result);
		}
		return result;		
	} // end getDefaultBitmap method    .
	
	private enum Dimension {
		WIDTH,
		HEIGHT		
	} // end Dimension nested class    .
	
	/**
	 * Width is half the screen in landscape and the full screen in portrait. Height is that width
	 * divided by 2.483 and truncated: a 1280-pixel landscape screen gives 640 by 257, and an
	 * 800-pixel portrait screen gives 800 by 322.
	 */
	private int computeSize(Dimension dimension) {
		int result = LayoutParams.MATCH_PARENT;
		
		switch (dimension) {
			case WIDTH: {
				if (DeviceUtils.isLandscape) {
					// Each column gets 1/2 the width of the screen
					result = (int)(DeviceUtils.screenWidth / 2.0);
				}
				else {
					// one column
					result = DeviceUtils.screenWidth; 
				}
				break;
			}
			case HEIGHT: {
				if (DeviceUtils.isLandscape) {
					// Each column gets 1/2 the width of the screen, with a 2.483 aspect ratio
					double width = (DeviceUtils.screenWidth / 2.0);
					result = (int)(width / 2.483);
				}
				else {
					// one column
					result = (int)(DeviceUtils.screenWidth / 2.483); 
				}
				
				break;
			}
		}
		
		return result;
	} // end computeSize      .
	
	/**
	 * Holds the views of a row's two slots, plus the id base assigned when the row was inflated.
	 */
	class ContentViewHolder {
		private LinearLayout leftLayout;
		private LinearLayout rightLayout;
		private ImageView leftImage;
		private ImageView rightImage;
		private ProgressBar leftProgress;
		private ProgressBar rightProgress;
		private int idBase;
	} // end enclosed class ContentViewHolder   .	
	
} // end ContentPageAdapter    .
