/*
 * Feeds a grid of topic pictures, one square cell for each URL in the list passed in. Cells are
 * inflated once, sized from the screen width, and reused through a holder; each bind only loads
 * the URL into the cell's image view.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.UiUtils;

import java.util.List;

public class PictureGridAdapter extends ImageLoadingAdapter{
	
	/**
	 * Kept as passed and must not be null, since getCount calls size on it.
	 */
	List<String> urls;
	
	public PictureGridAdapter(Context context, List<String> urls){
		  super(context);
		  this.urls = urls;
		  // Pictures skip the memory cache but use the disk cache, and a fade-in duration of 0
		  // shows them at once.
		  imageOptions = new DisplayImageOptions.Builder()
          .showImageOnLoading(R.drawable.icon_picture_load_fail)
          .showImageOnFail(R.drawable.icon_picture_load_fail)
          .cacheInMemory(false)
          .cacheOnDisk(true)
          .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
          .considerExifParams(true)
          .bitmapConfig(Bitmap.Config.RGB_565)
          .displayer(new FadeInBitmapDisplayer(0))
          .build();
		
	}

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public Object getItem(int position) {
        return urls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final PictureViewHolder holder;

    	 if (convertView == null) {
    		 holder = new PictureViewHolder();
         	DisplayMetrics dm = context.getResources().getDisplayMetrics();
         	// square cells, four per row, over the screen width less 85dp
     	    int  cellWidth = (int)((dm.widthPixels-UiUtils.dpToPx(context, 85))/4.0 + 0.5);
     	    // The cell is inflated with no parent, so its layout params are set here explicitly; a
     	    // GridView child needs AbsListView.LayoutParams.
     	    convertView = LayoutInflater.from(context).inflate(R.layout.grid_picture, null);
     	   convertView.setLayoutParams(new AbsListView.LayoutParams( cellWidth, cellWidth));
     	  holder.pictureView =((ImageView)convertView.findViewById(R.id.imv_picture));
     	 // The cell layout includes a delete button, which this read-only grid hides.
     	 convertView.findViewById(R.id.btn_delete).setVisibility(View.GONE);
     	 convertView.setTag(holder);
         }
         else {
         	holder = (PictureViewHolder) convertView.getTag();
         }
    	
    	// Runs for new and recycled cells alike, so a reused cell always gets the URL for its
    	// current position.
    	displayImage(holder.pictureView, urls.get(position));
        
     
        return convertView;
    }
    class PictureViewHolder {
    	ImageView pictureView;
    }
  
   
}
