/*
 * Shows the files of one folder as a grid of thumbnails and opens the viewer on the one tapped.
 * onCreate reads the folder from the "images_path" extra, sorts the file names and builds
 * mPhotoSet as a list of full paths. If the list is empty, the no_photo layout is shown instead of
 * the grid. ImageAdapter decodes each path at reduced size for its cell. The click listener passes
 * the whole list and the tapped index to PhotoViewerActivity, and the back key sets an OK result
 * before finishing.
 */
package com.jaldemex.mycamview;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhotoThumbnailsActivity extends AppCompatActivity {

    private GridView imageGrid;
    /**
     * Full paths in sorted order; adapter and click positions index straight into this list, so it
     * must stay in the same order as the grid.
     */
    private List<String> mPhotoSet = new ArrayList<String>();
    private String mDevUID;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            Bundle extras = getIntent().getExtras();
            mDevUID = extras.getString("snap");

            // Every file in the images folder, oldest name first.
            String[] files = new File(extras.getString("images_path")).list();
            // Sorting uses String order, which is case-sensitive and character by character; for
            // example, "IMG_10" comes before "IMG_2".
            Arrays.sort(files);
            // Each entry is the folder path, a "/" and the file name.
            for (String f : files) mPhotoSet.add(extras.getString("images_path") + "/" + f);

            if(mPhotoSet.size() == 0) {
                setContentView(R.layout.no_photo);
            } else {
                setContentView(R.layout.photo_thumbnails);
                imageGrid = (GridView)findViewById(R.id.PhoneImageGrid);
                imageGrid.setAdapter(new ImageAdapter(getApplicationContext()));
                imageGrid.setOnItemClickListener(gridOnItemClickListener);
            }
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
        }
    }

    /** click listener for thumbnail images */
    private AdapterView.OnItemClickListener gridOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            try {
                String item = mPhotoSet.get(position);

                System.gc();

                Intent i = new Intent(PhotoThumbnailsActivity.this, PhotoViewerActivity.class);
                i.putExtra("filename", item);
                // The cast holds because mPhotoSet is created as an ArrayList; the viewer gets the
                // full list plus the tapped position.
                i.putStringArrayListExtra("Image_files", (ArrayList<String>) mPhotoSet);
                i.putExtra("index_Image_Files", position);
                startActivity(i);
            }catch (Exception e){
                Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
            }
        }
    };


    private class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter(Context c){
            mContext = c;
        }

        /** return the number of photos */
        public int getCount() {
            return mPhotoSet.size();
        }

        public Object getItem(int position) {
            // Returns the position itself, not the path; callers read mPhotoSet directly.
            return position;
        }

        /** return the ID of the selected photo */
        public long getItemId(int position) {
            return position;
        }

        /** return image view widget to display each grid image */
        public View getView(int position, View convertView, ViewGroup parent) {
            System.gc();

            ImageView imageView = new ImageView(mContext.getApplicationContext());

            BitmapFactory.Options bfOptions = new BitmapFactory.Options();
            // A sample size of 2 keeps every second pixel in each dimension; for example, a
            // 640x480 file decodes to a 320x240 bitmap, a quarter of the memory.
            bfOptions.inSampleSize = 2;
            // Only a newly made view gets the crop scale type and the 120x90 pixel cell size; a
            // recycled view keeps the settings it was given when first made.
            if(convertView == null) {
                try {
                    imageView.setImageBitmap(BitmapFactory.decodeFile(mPhotoSet.get(position), bfOptions));
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setLayoutParams(new GridView.LayoutParams(120, 90));
                }catch (Exception e){
                    Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
                }
            } else {
                // A recycled view is given the photo of its new position.
                imageView=(ImageView)convertView;
                imageView.setImageBitmap(BitmapFactory.decodeFile(mPhotoSet.get(position), bfOptions));
            }

            return imageView;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            try {
                // quit() finishes the activity, but the back event still goes on to
                // super.onKeyDown below.
                quit();
            }catch (Exception e){
                Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private void quit(){
        Intent i;
        try {
            i = new Intent();
            // The result Intent carries no extras; finish() in the finally block runs even if
            // setResult throws.
            setResult(RESULT_OK, i);
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
        } finally {
            finish();
        }
    }
}
