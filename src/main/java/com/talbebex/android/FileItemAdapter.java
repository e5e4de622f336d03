/*
 * Turns Records into list rows with a name, a detail line, a type icon, a selection checkbox and a
 * folder chevron, and loads media thumbnails into those rows. getView builds or reuses a
 * ViewHolder kept in each row's tag and picks the icon from the record's type and extension. Local
 * or upload-mode media load at once. Other media rows are marked deferred and load through
 * loadThumbnail, either right away or when the host reports that scrolling has gone idle.
 * ThumbnailLoader answers through ThumbnailCallback, which hands the image to ImageLoadTask only
 * if the row still waits for that path. ItemFilter matches names against the snapshot taken at
 * construction and swaps the result into itemList, which all position lookups use.
 */
package com.talbebex.android;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talbebex.android.ThumbnailLoader.GalleryType;
import com.talbebex.android.ThumbnailLoader.LoadListener;
import com.talbebex.android.Types.BrowseMode;
import com.talbebex.android.Types.Mode;
import com.talbebex.android.Types.Record;
import com.talbebex.android.Types.RecordList;

import java.net.MalformedURLException;
import java.util.ArrayList;

public class FileItemAdapter extends BaseItemAdapter {

	Context context;
	private Filter filter; 
	/**
	 * The list that getView and loadThumbnail index by position. publishResults replaces it with
	 * the filter result, so positions always refer to the list as currently filtered.
	 */
	RecordList itemList;
	/**
	 * One loader per adapter, shared by immediate local-video loads and deferred loads. Each
	 * request carries its own ThumbnailCallback.
	 */
	private ThumbnailLoader thumbnailLoader;
	/**
	 * Supplies the list command that selects the row style, the scrolling flag that gates
	 * thumbnail loads, and the ListView used by loadVisibleThumbnails.
	 */
	BrowseHost listHost;
    /**
     * A clone taken in the constructor. Every filter pass starts from it, so an empty search
     * brings back all records even after an earlier filter has narrowed itemList.
     */
    RecordList originalItems;

    public FileItemAdapter(Context context, RecordList itemList, BrowseHost host) 
	{		
		super(context, R.layout.image_with_two_row, itemList);		
		this.itemList = itemList;
        this.originalItems = (RecordList)itemList.clone();
		this.context = context;
		filter = new ItemFilter();
		listHost = host;
		thumbnailLoader = new ThumbnailLoader(context);
	}
	
	 @Override
     public View getView(int position, View convertView, ViewGroup parent) 
	 {	
    	 ViewHolder vh;
    	 TextView bottomText;
    	 TextView topText;
    	 ImageView icon;
    	 CheckBox checkBox;
    	 ImageView chevron;
    	 
    	 View v;
    	 

    	 if (convertView == null) 
    	 {
    		 LayoutInflater vi = (LayoutInflater)getContext().getSystemService(
    		            Context.LAYOUT_INFLATER_SERVICE);
    		 // attachToRoot is false because the ListView adds the returned row itself; passing
    		 // the parent still lets the layout params resolve.
    		 v = vi.inflate(R.layout.image_with_two_row, parent, false);
    	 }
    	 else
    	 {
    		 v = convertView;
    	 }
    	 
    	 // A row can arrive without a holder when it was just inflated or when loadThumbnail has
    	 // not tagged it yet. In that case the views are looked up once and cached on the row.
    	 vh = (ViewHolder)v.getTag();
    	 if(vh == null)
    	 {
    		 vh = new ViewHolder();
	    	 icon = (ImageView)v.findViewById(R.id.icon);
	    	 bottomText = (TextView)v.findViewById(R.id.bottomtext);
	    	 topText = (TextView)v.findViewById(R.id.toptext);
	    	 checkBox = (CheckBox)v.findViewById(R.id.item_checkbox);
	    	 chevron = (ImageView)v.findViewById(R.id.chevron);
	    	 vh.icon = icon;
	    	 vh.topText = topText;
	    	 vh.bottomText = bottomText;
	    	 vh.checkBox = checkBox;
	    	 vh.chevron = chevron;
    	     v.setTag(vh);
    	 }
    	 else
    	 {
	    	 bottomText = vh.bottomText;
	    	 topText = vh.topText;
	    	 icon = vh.icon;
	    	 checkBox = vh.checkBox;
	    	 chevron = vh.chevron;
    	 }
    	 
    	 // Cleared on every bind and set again only for remote media rows below. Without this
    	 // reset, a reused row that now shows a folder or document would still be picked up by
    	 // loadThumbnail.
    	 vh.deferred = false;
    	 
    	 Record record = itemList.get(position);
    	 // Reset so a late thumbnail for this row's previous record fails the path match in
    	 // ThumbnailCallback and is dropped, and a running ImageLoadTask no longer owns the icon.
    	 vh.path = "";
    	 icon.setTag(null);
    	 if(record != null)
    	 {
       		if(topText != null)
    		{
       			topText.setText(record.get("name"));
    		}
         
    		// In an "entry" list, rows are folders or files. A "favoritelist" row gets the
    		// favorite-folder icon. Any other command sets only the name above.
    		if(listHost.getListCommand().equalsIgnoreCase("entry"))
    		{
    		   icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

    		   // Hidden by default and shown again only in the mode checks below. A reused row
    		   // would otherwise keep a checkbox from its earlier record.
    		   checkBox.setVisibility(View.GONE);
    		   if(bottomText != null)
    		   {
    			  if(record.get("type").equalsIgnoreCase("dir"))
    			  {
    				 icon.setImageResource(R.drawable.icon_folder);
    				 icon.invalidate();
    				 bottomText.setText("");
    			     chevron.setVisibility(View.VISIBLE);
    				 // Folders can be selected only in EDIT mode. The files branch below also
    				 // allows UPLOAD mode, but only when the FILES view is active.
    				 if(AppState.getInstance().listMode == Mode.EDIT)
    				 {
    				    checkBox.setVisibility(View.VISIBLE);
    				    // The checked state is rebuilt from selectedFiles on every bind because row
    				    // views are reused for different records.
    				    if(AppState.getInstance().selectedFiles.contains(record)) checkBox.setChecked(true);
    				    else checkBox.setChecked(false);
    				 }
    				 AppUtils.applyFillCenter(topText);
    			  }
    			  else
    			  {
    			     chevron.setVisibility(View.GONE);
    			     AppUtils.applyStackedLayout(topText, bottomText);
    				   
    	    		 String extension = record.get("ext");
    				 // An extension that matches none of the checks below keeps the generic file
    				 // icon and never asks for a thumbnail.
    				 int iconId = R.drawable.icon_file;
    				 // isImage means that a thumbnail should be requested: images, audio, video
    				 // and photo year/month entries. isVideo sends a local load through
    				 // ThumbnailLoader instead of ImageLoadTask.
    				 boolean isImage = false;
    				 boolean isVideo = false;
    				 
    				 if(AppState.getInstance().listMode == Mode.EDIT || AppState.getInstance().listMode == Mode.UPLOAD)
    				 {
    					if(AppState.getInstance().serverActivity.currentView == BrowseMode.FILES)
    					{ 
    				       checkBox.setVisibility(View.VISIBLE);
    				       if(AppState.getInstance().selectedFiles.contains(record)) checkBox.setChecked(true);
    				       else checkBox.setChecked(false);
    					}
    				 }
    				 
    				 //Pick the icon by file extension
    				 if(extension.equalsIgnoreCase("pdf"))
    				 {
   						iconId = R.drawable.icon_pdf;
   					 }
   					 else if(extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("docx"))
   					 {
    						iconId = R.drawable.icon_doc;
   					 }
   					 else if(extension.equalsIgnoreCase("ppt") || extension.equalsIgnoreCase("pptx"))
   					 {
    						iconId = R.drawable.icon_ppt;
   					 }
   					 else if(extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("xlsx"))
   					 {
    						iconId = R.drawable.icon_xls;
   					 }
   					 else if(AppUtils.isImageExtension(extension))
   					 {
   						iconId = R.drawable.icon_photo;
						isImage = true;
   					 }
					 else if(AppUtils.isAudioExtension(extension))
					 {
						 iconId = R.drawable.icon_music;
						 isImage = true;
					}
					 else if(AppUtils.isVideoExtension(extension))
					 {
						 iconId = R.drawable.icon_video;
						 isImage = true;
						 isVideo = true;
					}
    				  
    				 //Photo year/month entries
   					 if(record.get("type") != null && record.get("type").equalsIgnoreCase("PHOTO_YEARMONTH"))
   					 {
   						// A year/month entry overrides any extension icon and replaces the name
   						// with month, a slash, then year, taken from the record's monthtaken and
   						// yeartaken values.
   						iconId = R.drawable.icon_photo_large;
   						topText.setText(record.get("monthtaken") + "/" + record.get("yeartaken"));
						isImage = true;
			    	 }
   					 
   					 // The type icon is shown first and stays until a thumbnail arrives and
   					 // replaces it.
   					 icon.setImageResource(iconId);
    					
					 //If file type is media, trigger thumbnail loading
					 if(isImage)
					 {
					   //If in Device or upload mode, load thumbnails now
					   if(AppState.getInstance().localMode || AppState.getInstance().listMode == Mode.UPLOAD)
					   {			 
						   if(isVideo)
						   {
							   // vh.path is set before load so that ThumbnailCallback compares the
							   // result against this exact request.
							   String imageUrl = record.get("path");
							   try 
							   {
								   vh.path = imageUrl;
				                   thumbnailLoader.load(imageUrl, record.get("name"), true, GalleryType.LOCAL_VIDEO, new ThumbnailCallback(vh, record));			    	 
							   }
							   catch(MalformedURLException e) { System.out.println("Bad remote image URL: " + imageUrl + e);}
						   }
						   else
						   {
						      // Other local media skip ThumbnailLoader, and the record's path goes
						      // straight to ImageLoadTask for this row's icon.
						      new ImageLoadTask(vh.icon).execute(record.get("path"));			    	   
						   }
					   }
					   else //Load thumbnails after scroll stops
					   {
					     // Marked even when loading now, so that the next idle pass of
					     // loadVisibleThumbnails asks again if the result is dropped while
					     // scrolling. During a scroll nothing is requested here.
					     vh.deferred = true;
					     if(!listHost.isScrolling())
					     {
					       loadThumbnail(v, position);
					     }
					   }
					 }
    				 
    				 String size = record.get("size");
    				 String modified = record.get("modified");
    				 // For example, size "12 KB" with modified "yesterday" gives "12 KB
    				 // yesterday" (two spaces). An empty or null modified leaves the size alone.
    				 String details = size;
    				 
    				 //If modified is present, append it to the bottom text
    				 if(modified != null && modified.length() > 0)
    				 {
    				    details = details + "  "+ modified;
    				 }
    				   
    				 bottomText.setText(details);      				 
    			  }
    			  
    		   }
    		
    		}
    		else if(listHost.getListCommand().equalsIgnoreCase("favoritelist"))
    		{
   			    chevron.setVisibility(View.VISIBLE);
    			icon.setImageResource(R.drawable.icon_folder_fav);
    			AppUtils.applyFillCenter(topText);
    		}
    	    	 
    	 }
    	
    	 return v;
    }
  
    @Override
    public android.widget.Filter getFilter() 
    { 
    	// The constructor already creates the filter; this only rebuilds it if the field has been
    	// cleared.
    	if(filter == null) 
        {
    		filter = new ItemFilter();
        } 
        return filter;
    }
    
	/**
	 * Ties one thumbnail request to the holder it was made for. That holder may have been rebound
	 * to another record by the time the result arrives.
	 */
	public class ThumbnailCallback implements LoadListener {

	    ViewHolder holder;
	    Record record;

	    public ThumbnailCallback(ViewHolder holder, Record record) {
	        this.holder = holder;
	        this.record = record;
	    }

	    @Override
	    public void onImageLoaded(String imagePath, String path) 
	    {
	    	// Results arriving mid-scroll are thrown away. Deferred rows keep their flag, so the
	    	// idle pass requests them again.
	    	if(listHost.isScrolling())
	    	{
	    		return;
	    	}
	    	  
	    	// Rebinding resets holder.path to "" or to a newer request, so a result for the row's
	    	// earlier record fails here. The comparison ignores case.
	    	if(holder.path.equalsIgnoreCase(path))
	    	{
	    	   new ImageLoadTask(holder.icon).execute(imagePath);
	    	}

	    }
    }  
	
    /**
     * Per-row cache stored in the row's tag. path is the pending thumbnail request or "" when
     * there is none. deferred marks rows that are waiting for the idle-time load.
     */
    private class ViewHolder
	{
		public ImageView icon;
		public TextView topText;
		public TextView bottomText;
		public String path;
		public CheckBox checkBox;
		public boolean deferred;
		public ImageView chevron;
  	}
    
    private class ItemFilter extends Filter 
    { 
        @Override
        protected FilterResults performFiltering(CharSequence constraint) 
        { // NOTE: this function is *always* called from a background thread, and not
        // on the UI thread. 

        	  String filterString = constraint == null ? null : constraint.toString().toLowerCase();
        	  FilterResults results = new FilterResults();
          
        	  if(filterString != null && filterString.toString().length() > 0) 
        	  {
        		   RecordList filterList = new RecordList();
	               // Iteration runs over a fresh ArrayList holding originalItems' elements, not
	               // over the field itself.
	               ArrayList<Record> allItems = new ArrayList<Record>(originalItems);
	               
	               if(!filterString.toString().isEmpty()) 
	               {
	            	   int count = allItems.size();
	            	   for(int i=0; i<count; i++) 
	            	   {
	            		   Record record = allItems.get(i);
	            		   String name = record.get("name").toLowerCase();	            	   
	            	   
	            		   if(name.contains(filterString)) 
	            		   {
	            			   
	            			   filterList.add(record);
	            		   }
	            	   }
	               }
	               else
	               {
	            	   filterList.addAll(allItems);
	               }
	            	   
	               // The new RecordList becomes itemList in publishResults, so it must hold
	               // Records only.
	               results.count = filterList.size();
	               results.values = filterList;
            	}
        	  	else // include all nodes 
            	{
	            	  synchronized(originalItems) 
	            	  { // Make sure nobody else is working on the Directory Structure.
	            		  // An empty or null constraint hands back originalItems itself, not a
	            		  // copy.
	            		  results.values = originalItems;
	            		  results.count = originalItems.size();
	            	  } 
           	}
     	  
        	return results;
        }
        
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
        	  // Runs on the UI thread. After this, getView and loadThumbnail resolve positions
        	  // against the filter result.
        	  itemList = (RecordList)results.values;
        	  
        	  FileItemAdapter.this.notifyDataSetChanged();
        	  FileItemAdapter.this.clear();
        	  int listSize = itemList.size();
        	  for (int i = 0; i < listSize; i++) 
        	  { 
        	       // The adapter's own item list is rebuilt element by element from the result.
        	       FileItemAdapter.this.add(itemList.get(i));
        	  }
        	  notifyDataSetInvalidated();
      } 
    } 
    
    /**
     * Called when scrolling goes idle. It stops early when the list is empty or when the last
     * visible position is past itemList's end, e.g. after a filter has shrunk the list.
     */
    @Override
    void loadVisibleThumbnails()
    {
        ListView listView = (ListView)listHost.getItemListView();
        
        if(itemList.size() == 0)
        {
        	return;
        }
        
        if(listView.getLastVisiblePosition() >= itemList.size())
        {
        	return;
        }
    	
        // getChildAt counts only attached children, so the index is relative to the first visible
        // position: for first 20 and position 23, the child index is 3.
        for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++)
        {
             View v = listView.getChildAt(i-listView.getFirstVisiblePosition());
        	 loadThumbnail(v, i);
        }
    }
    
   /**
    * Requests the thumbnail for one row through ThumbnailLoader. A row whose holder is not
    * deferred returns at once, while a row without a holder gets one and is always loaded. It uses
    * itemList, so the position must be inside the current filtered list.
    */
   private void loadThumbnail(View v, int position)
   {
	   ImageView icon;
       TextView bottomText;
       TextView topText;
       CheckBox checkBox;

	   ViewHolder vh;
       vh = (ViewHolder)v.getTag();
       if(vh == null)
       {
          vh = new ViewHolder();
          icon = (ImageView)v.findViewById(R.id.icon);
          bottomText = (TextView)v.findViewById(R.id.bottomtext);
          topText = (TextView)v.findViewById(R.id.toptext);
          checkBox = (CheckBox)v.findViewById(R.id.item_checkbox);
          vh.icon = icon;
          vh.topText = topText;
          vh.bottomText = bottomText;
   	      vh.checkBox = checkBox;
          v.setTag(vh);
       }
       else
       {
          if(!vh.deferred) 
          {
        	  return;
          }
          
   		   bottomText = vh.bottomText;
   		   topText = vh.topText;
   		   icon = vh.icon;
   		   checkBox = vh.checkBox;
       }
       
       
       Record record = itemList.get(position);
	   // Builds the server thumbnail address from the active server URL with a fixed 600 by 600
	   // size. Uri.encode escapes the whole path, so "/a b.jpg" becomes "%2Fa%20b.jpg".
	   String imageUrl = AppState.getInstance().getActiveUrl()+  "/core/getfsthumbimage" 
				         + "?name=" + Uri.encode(record.get("path")) + "&width=600&height=600"; 

	   //Allow for non-remote thumbnails in Device mode
	   GalleryType type = ThumbnailLoader.GalleryType.REMOTE_FILE;
	   
	   // In local mode the record's own path is requested with LOCAL_AUDIO instead of a server
	   // URL.
	   if(AppState.getInstance().localMode)
	   {
		   type = ThumbnailLoader.GalleryType.LOCAL_AUDIO;
		   imageUrl = record.get("path");
	   }
	   
	   try 
	   {
		   // The holder remembers the request before it starts, so ThumbnailCallback can tell
		   // whether the row still wants this image.
		   vh.path = imageUrl;
           thumbnailLoader.load(imageUrl, record.get("name"), true, type, new ThumbnailCallback(vh, record));			    	 
	   }
	   catch(MalformedURLException e) { System.out.println("Bad remote image URL: " + imageUrl + e);}
   }
    
}
