/*
 * Splits content items into rows of titled cards, two per row in portrait and three in landscape,
 * reusing the collection page layout. getView inflates or recycles a row, sets slot widths through
 * layoutColumns, and binds each slot's title and image. Images come from ImageCache, or from the
 * base class fetch with a placeholder shown meanwhile. Each bind attaches a new click listener
 * that captures the slot's item index and opens ProductInfoCardActivity for that item. getCount
 * and loadImage both treat a null sectionKey as nothing to show.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.taldelin.R;
import com.taldelin.cache.ImageCache;
import com.taldelin.support.AppSettings;
import com.taldelin.support.adapter.CardAdapterBase;
import com.taldelin.support.model.ContentItem;
import com.taldelin.tablet.ProductInfoCardActivity;
import com.taldelin.util.DeviceUtils;

import java.util.List;

public class FamilyPageAdapter extends CardAdapterBase{
	
	private static final String TAG = "FamilyPageAdapter";
	private Context context;
	/**
	 * Reassigned on every getView call; it refers to the row bound last.
	 */
	private FamilyViewHolder viewHolder;
	private String sectionKey;
	/**
	 * Each inflated row takes this value as its id base and advances it by 5. The images use
	 * base+1 to base+3.
	 */
	private int idBase;
	
	private List<ContentItem> items;
	
	private int portraitColumns = 2;
	private int landscapeColumns = 3;
	
	public FamilyPageAdapter(Context context, String sectionKey, List<ContentItem> items, int idBase) {
		this.context = context;
		this.sectionKey = sectionKey;
		this.idBase = idBase;
		this.items = items;
    } // end constructor     .

	/**
	 * Returns rows, not items. Landscape rounds count/3 up, and portrait adds count % 2. So 8
	 * items give 3 rows in landscape and 4 in portrait. A null sectionKey, a null list or an empty
	 * list gives 0.
	 */
	@Override
	public int getCount() {
		int result = 0;
		if (this.sectionKey != null && this.getItemList() != null && this.getItemCount() > 0) {
			
			int count = this.getItemCount();
			
			if (DeviceUtils.isLandscape) {
				result = (count / this.landscapeColumns) + (count % this.landscapeColumns > 0 ? 1 : 0);
			}
			else {
				result = (count / this.portraitColumns) + (count % this.portraitColumns);
			}						
		}
		else {
			result = 0;
		}
		
		return result;
	} // end getCount      .

	@Override
	public Object getItem(int position) {
		
		return null;
	}

	@Override
	public long getItemId(int position) {
		
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = convertView;
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			result = inflater.inflate(R.layout.collection_page_layout, null);
			this.viewHolder = new FamilyViewHolder();
			this.viewHolder.idBase = this.idBase;
			this.idBase += 5;
			
			this.viewHolder.firstLayout = (RelativeLayout)result.findViewById(R.id.first);
			this.viewHolder.secondLayout = (RelativeLayout)result.findViewById(R.id.second);
			this.viewHolder.thirdLayout = (RelativeLayout)result.findViewById(R.id.third);
			
			this.viewHolder.firstImage = (ImageView)this.viewHolder.firstLayout.findViewById(R.id.imageView);
			// Image height is set once here, at inflation, from computeDimension. It therefore
			// follows the compact-layout setting and orientation in force when the row was
			// created; layoutColumns later changes only slot widths.
			this.viewHolder.firstImage.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, this.computeDimension(Dimension.HEIGHT)));
			this.viewHolder.secondImage = (ImageView)this.viewHolder.secondLayout.findViewById(R.id.imageView);
			this.viewHolder.secondImage.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, this.computeDimension(Dimension.HEIGHT)));
			this.viewHolder.thirdImage = (ImageView)this.viewHolder.thirdLayout.findViewById(R.id.imageView);
			this.viewHolder.thirdImage.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, this.computeDimension(Dimension.HEIGHT)));
			
			this.viewHolder.firstImage.setTag(new ImageTag(this.viewHolder.idBase + 1, -1));
			this.viewHolder.secondImage.setTag(new ImageTag(this.viewHolder.idBase + 2, -1));
			this.viewHolder.thirdImage.setTag(new ImageTag(this.viewHolder.idBase + 3, -1));
			
			this.viewHolder.firstTitle = (TextView)this.viewHolder.firstLayout.findViewById(R.id.textView);
			this.viewHolder.secondTitle = (TextView)this.viewHolder.secondLayout.findViewById(R.id.textView);
			this.viewHolder.thirdTitle = (TextView)this.viewHolder.thirdLayout.findViewById(R.id.textView);
			this.viewHolder.firstProgress = (ProgressBar)this.viewHolder.firstLayout.findViewById(R.id.ProgressBar);
			this.viewHolder.secondProgress = (ProgressBar)this.viewHolder.secondLayout.findViewById(R.id.ProgressBar);
			this.viewHolder.thirdProgress = (ProgressBar)this.viewHolder.thirdLayout.findViewById(R.id.ProgressBar);			
			// A slot without a topimg view makes findViewById return null. The resulting exception
			// is caught, and the later lines of this block are skipped.
			try{
				this.viewHolder.firstLayout.findViewById(R.id.topimg).setVisibility(View.GONE);
				this.viewHolder.secondLayout.findViewById(R.id.topimg).setVisibility(View.GONE);
				this.viewHolder.thirdLayout.findViewById(R.id.topimg).setVisibility(View.GONE);
			}catch (Exception e) {}
			result.setTag(this.viewHolder);
		}
		else {
			this.viewHolder = (FamilyViewHolder)result.getTag();
		}
		// Runs on every bind, so recycled rows take the current orientation's column count and
		// widths.
		this.layoutColumns(this.viewHolder);
		
		if (DeviceUtils.isLandscape) {
			// we have landscape mode (three columns)
			final int firstItemIndex = this.landscapeColumns * position; // position == page number
			final int secondItemIndex = firstItemIndex + 1;
			final int thirdItemIndex = firstItemIndex + 2;
			
			if (this.getItemList() != null) {
				// Slots past the last item are hidden. For example, with 8 items, page 2 shows
				// only indexes 6 and 7.
				if (firstItemIndex < this.getItemCount()) {					
					this.loadImage(this.viewHolder.firstImage, this.viewHolder.firstProgress, firstItemIndex);
					this.viewHolder.firstTitle.setText(this.getTitle(firstItemIndex));
					this.viewHolder.firstLayout.setVisibility(View.VISIBLE);		
					// Each bind replaces the listener with one that captures this call's final
					// index. A recycled row therefore opens the item it now shows, not the one it
					// showed before.
					this.viewHolder.firstLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							openDetail(firstItemIndex);
						}
					});
				}
				else {
					this.viewHolder.firstLayout.setVisibility(View.GONE);
				}
				
				if (secondItemIndex < this.getItemCount()) {
					this.loadImage(this.viewHolder.secondImage, this.viewHolder.secondProgress, secondItemIndex);
					this.viewHolder.secondTitle.setText(this.getTitle(secondItemIndex));
					this.viewHolder.secondLayout.setVisibility(View.VISIBLE);	
					this.viewHolder.secondLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							openDetail(secondItemIndex);
						}
					});
				}
				else {
					this.viewHolder.secondLayout.setVisibility(View.GONE);
				}
				
				if (thirdItemIndex < this.getItemCount()) {
					this.loadImage(this.viewHolder.thirdImage, this.viewHolder.thirdProgress, thirdItemIndex);
					this.viewHolder.thirdTitle.setText(this.getTitle(thirdItemIndex));
					this.viewHolder.thirdLayout.setVisibility(View.VISIBLE);	
					this.viewHolder.thirdLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							openDetail(thirdItemIndex);
						}
					});
				}
				else {
					this.viewHolder.thirdLayout.setVisibility(View.GONE);
				}
			}
		}
		else {
			// we have portrait mode (two columns)
			final int firstItemIndex = this.portraitColumns * position; // position == page number
			final int secondItemIndex = firstItemIndex + 1;
			
			// No bounds check is needed here, because getCount's page count keeps 2 * position
			// below the item count for every valid page.
			this.loadImage(this.viewHolder.firstImage, this.viewHolder.firstProgress, firstItemIndex);
			this.viewHolder.firstTitle.setText(this.getTitle(firstItemIndex));
			this.viewHolder.firstLayout.setVisibility(View.VISIBLE);
			this.viewHolder.firstLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openDetail(firstItemIndex);
				}
			});
			
			if (secondItemIndex < this.getItemCount()) {					
				this.loadImage(this.viewHolder.secondImage, this.viewHolder.secondProgress, secondItemIndex);
				this.viewHolder.secondTitle.setText(this.getTitle(secondItemIndex));
				this.viewHolder.secondLayout.setVisibility(View.VISIBLE);
				this.viewHolder.secondLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openDetail(secondItemIndex);
					}
				});
			}
			else {
				this.viewHolder.secondLayout.setVisibility(View.GONE);
			}
		}
		
		return result;
	} // end getView    .
	
	/**
	 * Sends the ContentItem itself under the featureInfo key. REORDER_TO_FRONT brings an existing
	 * ProductInfoCardActivity forward instead of adding another.
	 */
	private void openDetail(int position) {		
		
		Intent intent = new Intent(this.context, ProductInfoCardActivity.class);
		intent.putExtra("com.taldelin.data.featureInfo", this.items.get(position));
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);		
		this.context.startActivity(intent);
	}
	
		// layout for each column, which in turn contain the title and thumbnail panels
		private void layoutColumns(FamilyViewHolder holder) {						
			// Each slot gets width screenWidth / columns, for example 1280 / 3 = 426 pixels in
			// landscape. The second and third slots are chained RIGHT_OF the slot before them.
			// Portrait hides the third slot before laying out two.
			if (DeviceUtils.isLandscape) {
				if (holder.thirdLayout.getVisibility() == View.GONE) {
					holder.thirdLayout.setVisibility(View.VISIBLE);
				}
				
				RelativeLayout.LayoutParams paramsFirst = new RelativeLayout.LayoutParams(DeviceUtils.screenWidth / this.landscapeColumns, LayoutParams.WRAP_CONTENT);
				holder.firstLayout.setLayoutParams(paramsFirst);
				
				RelativeLayout.LayoutParams paramsSecond = new RelativeLayout.LayoutParams(DeviceUtils.screenWidth / this.landscapeColumns, LayoutParams.WRAP_CONTENT);
				paramsSecond.addRule(RelativeLayout.RIGHT_OF, R.id.first);
				holder.secondLayout.setLayoutParams(paramsSecond);
				
				RelativeLayout.LayoutParams paramsThird = new RelativeLayout.LayoutParams(DeviceUtils.screenWidth / this.landscapeColumns, LayoutParams.WRAP_CONTENT);
				paramsThird.addRule(RelativeLayout.RIGHT_OF, R.id.second);
				holder.thirdLayout.setLayoutParams(paramsThird);
			}
			else {
				holder.thirdLayout.setVisibility(View.GONE);
				
				// portrait (two columns)
				RelativeLayout.LayoutParams paramsFirst = new RelativeLayout.LayoutParams(DeviceUtils.screenWidth / this.portraitColumns, LayoutParams.WRAP_CONTENT);
				holder.firstLayout.setLayoutParams(paramsFirst);
				
				RelativeLayout.LayoutParams paramsSecond = new RelativeLayout.LayoutParams(DeviceUtils.screenWidth / this.portraitColumns, LayoutParams.WRAP_CONTENT);
				paramsSecond.addRule(RelativeLayout.RIGHT_OF, R.id.first);
				holder.secondLayout.setLayoutParams(paramsSecond);
			}
			
		} // end layoutColumns    .
		
	/**
	 * Returns Object because callers only test the result for null.
	 */
	private Object getItemList() {
		return this.items;
	} // end getItemList    .
	
	/**
	 * Throws if items is null. getCount and the landscape bind check getItemList before calling
	 * this.
	 */
	private int getItemCount() {
		return this.items.size();
	} // end getItemCount    .
	
	private String getTitle(int rowIndex) {
		return this.items.get(rowIndex).title;
	} // end getTitle    .
		
	// returns fixed dimensions, independent of the screen width
	private int computeDimension(Dimension dimension) {
		// Picks a dp size from the compact-layout setting and the orientation, then converts it to
		// pixels. For height, compact gives 132 dp in landscape and 151 dp in portrait, otherwise
		// 199 dp. Width follows the same pattern with 235, 269 and 354 dp.
		int result = LayoutParams.MATCH_PARENT;
		
		switch (dimension) {
			case WIDTH: { 
				if (AppSettings.getInstance().isCompactLayout()) {
					if (DeviceUtils.isLandscape) {
						result = DeviceUtils.dpToPx(235.0F);
					}
					else {
						result = DeviceUtils.dpToPx(269.0F);
					}					
				}
				else {
					result = DeviceUtils.dpToPx(354.0F);
				}
				
				break;
			}
			case HEIGHT: {
				if (AppSettings.getInstance().isCompactLayout()) {
					if (DeviceUtils.isLandscape) {
						result = DeviceUtils.dpToPx(132.0F);
					}
					else {
						result = DeviceUtils.dpToPx(151.0F);
					}			
				}
				else {
					result = DeviceUtils.dpToPx(199.0F);
				}		
				
				break;
			}
		}
		
		return result;		
	} // end computeDimension   .
	
	/**
	 * Caches the views of one row's three slots, plus the id base taken at inflation.
	 */
	class FamilyViewHolder {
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
	} // end nested class FamilyViewHolder    .
	
	private enum Dimension {
		WIDTH,
		HEIGHT
	} // end enclosed Dimension class    .
	
	/**
	 * Returns without action when there is no sectionKey. A null list entry gets the placeholder
	 * with the spinner hidden and no fetch. Otherwise the cached bitmap is shown, or the
	 * placeholder with a visible spinner while the base class fetches the URL. In both of these
	 * cases the tag's index is set to the item index first.
	 */
	private void loadImage(ImageView image, ProgressBar progress, int index) {
    	if (this.sectionKey != null) {
    		ContentItem detail = this.items.get(index);
			if (detail != null) {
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
			}
			else {
				image.setImageBitmap(this.getPlaceholderBitmap());
	    		progress.setVisibility(View.GONE);
			}
    	}	    	
	} // end loadImage    .
	
	
} // end FamilyPageAdapter class    .
