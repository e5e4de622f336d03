/*
 * Shows the device's photos or videos from the MediaStore in a selectable grid and hands the
 * chosen file paths to the shared AppState. onCreate reads every media path into imagePaths,
 * highest _ID first, and sizes selectedFlags to match, so both arrays are indexed by grid
 * position. GalleryAdapter builds each cell, toggles selectedFlags on taps and asks
 * ThumbnailLoader for a thumbnail only while the grid is not scrolling. ThumbnailCallbackImpl then
 * starts an ImageLoadTask if the cell still shows that position. The confirm menu item copies the
 * selected paths to AppState.pendingUploads and leaves; the back key is ignored.
 */
package com.talbebex.android;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.util.ArrayList;

public class CustomGalleryActivity extends Activity {

    /**
     * File paths from the MediaStore DATA column, one per grid cell, in the reversed query order
     * built in onCreate.
     */
    private String[] imagePaths;

    /**
     * Selection state parallel to imagePaths; the checkbox and thumbnail listeners flip entries,
     * and collectSelectedImages reads them.
     */
    private boolean[] selectedFlags;

    /**
     * Row count of the MediaStore query; it sizes both arrays and is the item count the adapter
     * reports.
     */
    private int imageCount;

    /**
     * Read from the launching intent's SELECT_MODE extra: 1 means photos, and any other value
     * means videos.
     */
    private int selectMode;

    ThumbnailLoader.GalleryType galleryType;
    
    public final static String cameraDirectory = Environment.getExternalStorageDirectory().toString()+"/DCIM/Camera";
    public final static String cameraDirectoryHash = hashFolderName(cameraDirectory);
    
    private GalleryAdapter galleryAdapter;
    
    /**
     * True while the grid is being flung or dragged; getView reads it to skip thumbnail loading.
     */
    boolean scrolling = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_gallery_activity_main);
        
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        
        // The intent must carry extras; a missing SELECT_MODE key reads as 0 and so selects the
        // video gallery.
        selectMode = getIntent().getExtras().getInt("SELECT_MODE");

        String[] projection = { MediaStore.Video.Media.DATA };
        String[] projection1 = { MediaStore.Images.Media.DATA };


        if (selectMode == 1) {
        	galleryType = ThumbnailLoader.GalleryType.PHOTO_GALLERY;
        }
        else {
        	galleryType = ThumbnailLoader.GalleryType.VIDEO_GALLERY;
        }
        ContentResolver cr = getContentResolver();
        Cursor cursor = null;
        if (selectMode == 1) {
            // Sorting by _ID ascending lets the reversed loop below put the row with the largest
            // _ID at index 0.
            cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,null, null, MediaStore.Images.ImageColumns._ID);
        }
        else {
            cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,null, null, MediaStore.Video.VideoColumns._ID);
        }
        imageCount = cursor.getCount();
        System.out.println("First CR Count = "+imageCount);
        imagePaths = new String[imageCount];
        selectedFlags = new boolean[imageCount];
        
        // Newest entries first
        for (int i = 0; i < imageCount; i++) {
       		// With three rows, i = 0 reads cursor row 2 and i = 2 reads row 0, so imagePaths[0]
       		// holds the last row of the ascending query.
       		cursor.moveToPosition(imageCount-1-i);
       		int dataColumnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
       		imagePaths[i] = cursor
                        .getString(dataColumnIndex);
       	}
        cursor.close();
        
        GridView imageGrid = (GridView) findViewById(R.id.PhoneImageGrid);
        
        imageGrid.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == SCROLL_STATE_IDLE) {
					scrolling = false;
					// Once the grid stops, redrawing the cells runs getView again with scrolling
					// false, which loads the thumbnails skipped during the scroll.
					galleryAdapter.notifyDataSetChanged();
				}else {
					scrolling = true;
				}
			}
        
		});

        galleryAdapter = new GalleryAdapter();
        imageGrid.setAdapter(galleryAdapter);
        cursor.close();
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.custom_gallery_activity_menu, menu);
	    return true;
	}
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int id = item.getItemId();
    	if(id == R.id.items_selected) {
    		collectSelectedImages();
    		return true;
    	}else if(id == R.id.cancel_action){
    		closeGallery();
    		return true;
    	}
    	// Items other than the two above are also reported as handled.
    	return true;
    }
    private void closeGallery() {
    	// The superclass call is needed because this class's own onBackPressed does nothing.
    	super.onBackPressed();
	}
    private void collectSelectedImages() {
        // Each confirmation replaces the shared list, so paths from an earlier selection are
        // dropped.
        AppState.getInstance().pendingUploads = new ArrayList<String>();
        int uploadCount = 0;
        for (int i = 0; i < selectedFlags.length; i++) {
			if (selectedFlags[i]) {
				System.out.println("Uploading = "+i);
				AppState.getInstance().pendingUploads.add(imagePaths[i]);
				uploadCount++;
			}
        }
        // With nothing selected, a toast asks for a selection and the gallery stays open;
        // otherwise the superclass back handling closes it.
        if(uploadCount == 0) {
            Toast.makeText(getApplicationContext(), AppState.getInstance().serverActivity.getString(R.string.select_img),Toast.LENGTH_LONG).show();
        }else {
        	super.onBackPressed();
        }
    }

    public static String hashFolderName(String path) {
        // Case-insensitive key: "A" and "a" both lower-case to "a", whose hashCode is 97, so both
        // return "97".
        return String.valueOf(path.toLowerCase().hashCode());
    }

    /**
     * Left empty so the back key cannot close the gallery; leaving goes through the menu's cancel
     * or confirm items.
     */
    @Override
    public void onBackPressed() {
    }
    
    
    public class GalleryAdapter extends BaseAdapter {
        private ThumbnailLoader loader;
        private LayoutInflater inflater;

        public GalleryAdapter() {
            inflater = (LayoutInflater) CustomGalleryActivity.this
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
            loader = new ThumbnailLoader(
                    CustomGalleryActivity.this);
        }

        @Override
        public int getCount() {
            return imageCount;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            GalleryViewHolder viewHolder = null;

            if (rowView == null) {
                viewHolder = new GalleryViewHolder();
                rowView = inflater.inflate(R.layout.custom_gallery_item, null);
                viewHolder.thumbImage = (ImageView) rowView
                        .findViewById(R.id.thumbImage);
                viewHolder.checkBox = (CheckBox) rowView
                        .findViewById(R.id.itemCheckBox);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (GalleryViewHolder) rowView.getTag();
            }
            // Storing the position as the view id lets the listeners below find the matching
            // selectedFlags entry even after the cell is recycled for another position.
            viewHolder.checkBox.setId(position);
            viewHolder.thumbImage.setId(position);

            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    int id = cb.getId();
                    if (selectedFlags[id]) {
                        cb.setChecked(false);
                        selectedFlags[id] = false;
                    } else {
                    	System.out.println("Selected = "+id);
                        cb.setChecked(true);
                        selectedFlags[id] = true;
                    }
                }
            });

            final GalleryViewHolder rowHolder = viewHolder;
            // Tapping the thumbnail toggles the same flag as the checkbox, found through the
            // checkbox's id.
            viewHolder.thumbImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = rowHolder.checkBox;
                    int id = cb.getId();
                    if (selectedFlags[id]) {
                        cb.setChecked(false);
                        selectedFlags[id] = false;
                    } else {
                        cb.setChecked(true);
                        selectedFlags[id] = true;
                    }
                }
            });
           
            try {
            	viewHolder.imageIndex = position;
            	// The grey placeholder replaces any thumbnail left from the cell's previous
            	// position until a new one arrives.
            	viewHolder.thumbImage.setImageResource(R.color.grey);
            	// Thumbnails are only loaded while the grid is not scrolling
            	if(!scrolling){
            		// The position goes in as a string; ThumbnailCallbackImpl parses its param as
            		// an integer and compares it with imageIndex.
            		loader.load("" + position, imagePaths[position],
							true, galleryType, new ThumbnailCallbackImpl(viewHolder));
            	}
            } catch (MalformedURLException e) {
                System.out.println(e);
            }

            // Restores the checkbox from selectedFlags, because a recycled cell may still show the
            // check state of another position.
            viewHolder.checkBox.setChecked(selectedFlags[position]);
            viewHolder.rowPosition = position;
            return rowView;
        }

    }
    public class ThumbnailCallbackImpl implements ThumbnailLoader.LoadListener {

        GalleryViewHolder gViewHolder;

        public ThumbnailCallbackImpl(GalleryViewHolder viewHolder) {
            gViewHolder = viewHolder;
        }

        @Override
        public void onImageLoaded(String fileName, String param) {
            // param must be a decimal integer; otherwise parseInt throws NumberFormatException.
            int imageIndex = Integer.parseInt(param);
            // Skip results for views that were recycled in the meantime
            if (gViewHolder.imageIndex == imageIndex) {
                new ImageLoadTask(gViewHolder.thumbImage)
                        .execute(fileName);
            }
        }
    }

    /**
     * Per-cell views plus the position the cell currently shows; imageIndex is the value
     * ThumbnailCallbackImpl compares against.
     */
    class GalleryViewHolder {
        ImageView thumbImage;
        CheckBox checkBox;
        int rowPosition;
        int imageIndex;
    }
}
