/*
 * Shows a swipeable series of full-size images whose file paths arrive in the launching intent.
 * onCreate decodes every path into a Drawable up front and stores the results in imageS. It then
 * gives the pager an adapter that reads that array by position and opens on the page passed as
 * index_Image_Files. The adapter inflates one page per position when the pager asks for it and
 * removes it when the pager discards it, so the page count and page content both come from the
 * preloaded array.
 */
package com.jaldemex.mycamview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torsavio.cloud.Tools;

import java.util.List;

public class PhotoViewerActivity extends AppCompatActivity {

	private static final int DEFAULT_LIST_SIZE = 20;

	private ViewPager awesomePager;
	private MyPagerAdapter awesomeAdapter;
	List<String> IMAGE_FILES = null; 
	/**
	 * Holds one decoded image per entry of IMAGE_FILES, at the same index; a slot stays null if
	 * loading that file threw.
	 */
	private Drawable[] imageS = null;
	private String mFileName;
	private int index_Image_Files;

	// ---------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
        try {	
			super.onCreate(savedInstanceState);
			System.gc();
			
			// Any exception in this block, including missing extras, is logged by the outer catch,
			// and then no layout or adapter is set.
			Bundle bundle = getIntent().getExtras();
			IMAGE_FILES = bundle.getStringArrayList("Image_files");
			mFileName = bundle.getString("filename");
			index_Image_Files = bundle.getInt("index_Image_Files");
			
			// The array length fixes the adapter's page count. Every image is decoded before the
			// layout is shown, so startup time and memory grow with the number and size of the
			// files.
			imageS = new Drawable[IMAGE_FILES.size()];
			for(int i=0 ; i<IMAGE_FILES.size() ; i++) {
				try{
					String _fullPath = IMAGE_FILES.get(i);
					ImageView image = new ImageView(getApplicationContext()); 

					Bitmap bm = BitmapFactory.decodeFile(_fullPath);
					BitmapDrawable _loadImg = new BitmapDrawable(getResources(), bm);
					
					imageS[i] = _loadImg;			
				}catch(Exception e) {
					// A failure on one file is logged and skipped so the remaining images still
					// load; its slot remains null and that page shows no image.
					Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass() );
				}
			}
			
			setContentView(R.layout.photo_viewer);
			
			awesomeAdapter = new MyPagerAdapter();
			awesomePager = (ViewPager) findViewById(R.id.awesomepager);
			awesomePager.setAdapter(awesomeAdapter);
			// This runs after setAdapter so the pager already knows the page count; ViewPager
			// clamps an index past the last page to the last page.
			awesomePager.setCurrentItem(index_Image_Files);
		}catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass() );
		}
	}

	// ---------------------------------------------------------------------------------------------
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageS.length;
		}
		
		/**
		 * Inflates a fresh page layout for each requested position, sets its drawable from imageS
		 * and adds it to the pager. The returned view is the key that isViewFromObject and
		 * destroyItem later receive.
		 */
		@Override
		public Object instantiateItem(View collection, int position) {
			try{
				LayoutInflater inflater = getLayoutInflater();
				View view = inflater.inflate(R.layout.photo_viewer_page, null);

				ImageView imageView = (ImageView) view.findViewById(R.id.imageId);
			    
				imageView.setImageDrawable(imageS[position]);

				((ViewPager) collection).addView(view, 0);

				return view;	
			}catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass() );
				// On failure, null is returned as the key for this page.
				return null;
			}
		}

		@Override
		public void destroyItem(View pager, int position, Object page) {
			((ViewPager) pager).removeView((View) page);
		}

		/**
		 * Because instantiateItem returns the page view itself as the key, an identity comparison
		 * is enough.
		 */
		@Override
		public boolean isViewFromObject(View view, Object page) {
			return view == page;
		}

		@Override
		public void finishUpdate(View pager) {
			// Called to notify the pager that it has changed
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			// Called during a configuration change, so that the pager
			// can restore what state it had
		}

		/**
		 * Returning null keeps no adapter state across configuration changes; the pages are
		 * rebuilt from the intent extras in onCreate.
		 */
		@Override
		public Parcelable saveState() {
			// Called during a configuration change, so that the pager
			// can save whatever state it had
			return null;
		}

		@Override
		public void startUpdate(View pager) {
			// Called to notify the pager that it is about to change.
		}
	}

}
