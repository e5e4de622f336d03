/*
 * Binds records into grid cells for the browse fragment, choosing the cell layout by browse mode
 * and device layout and starting thumbnail loads. Two lists are kept: items, the rows shown, and
 * itemsCopy, a clone taken at construction that every filter pass starts from. getView reuses
 * views through a GridViewHolder tag, sets title and icon from the host's list command and the
 * record's type and extension, then either queues a ThumbnailLoader request with a
 * GridThumbnailCallback or starts an ImageLoadTask. Thumbnail loads are skipped while the host
 * BrowseFragment reports scrolling, and a callback paints only if the cell still expects its URL.
 */
package com.talbebex.android;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbebex.android.Types.Record;
import com.talbebex.android.Types.RecordList;

import java.net.MalformedURLException;
import java.util.ArrayList;

public class GridAdapter extends ArrayAdapter<Types.Record> {

    /**
     * Starts as the constructor's list, which is also ArrayAdapter's own list; publishResults
     * swaps it for the filter result.
     */
    private RecordList items;
    private Context context;
    private Filter filter;
    /**
     * Unfiltered source for filtering; it stays as built at construction, so later changes to the
     * passed list do not reach the filter.
     */
    private RecordList itemsCopy;
    private ThumbnailLoader thumbnails;
    /**
     * Must be a BrowseFragment whenever a thumbnail load is reached, because getView casts it to
     * read the scrolling flag.
     */
    BrowseHost host;


    public GridAdapter(Context context, RecordList items,BrowseHost host) {
        super(context, R.layout.grid_view_cell, items);
        this.items = items;
        this.itemsCopy=(RecordList)items.clone();
        this.context = context;
        this.filter=new GridFilter();
        this.host=host;
        this.thumbnails=new ThumbnailLoader(context);
    }

    @Override
    public int getCount() {
        // Counts items rather than ArrayAdapter's list, so the grid size follows the latest filter
        // result.
        return this.items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is chosen only when a view is inflated; a recycled convertView keeps the
            // layout of the mode it was created in. Photos mode wins over the video and music
            // checks.
            if(AppState.getInstance().serverActivity.currentView== Types.BrowseMode.PHOTOS){
                if(AppState.getInstance().layoutMode== Types.DeviceLayout.TABLET_LAYOUT) {
                    v = vi.inflate(R.layout.grid_view_cell_photos_large, parent, false);
                }
                else {
                    v = vi.inflate(R.layout.grid_view_cell_photos, parent, false);
                }
            }
            else if(AppState.getInstance().serverActivity.isVideoView()){
                v = vi.inflate(R.layout.grid_view_cell_videos_phone, parent, false);
            }else if(AppState.getInstance().serverActivity.isMusicView()){
                v = vi.inflate(R.layout.grid_view_cell_music, parent, false);
            }
            else{
                v = vi.inflate(R.layout.grid_view_cell, parent, false);
            }
        } else {
            v = convertView;
        }

        // A freshly inflated view has no tag yet; the holder is created once per view and then
        // reused across binds.
        GridViewHolder viewholder = (GridViewHolder) v.getTag();

        //all control are cached
        TextView txtTitle=null;
        ImageView imgIcon=null;

        if(viewholder==null){
            viewholder=new GridViewHolder();
            imgIcon = (ImageView) v.findViewById(R.id.grid_image);
            txtTitle = (TextView) v.findViewById(R.id.grid_title);
            viewholder.image=imgIcon;
            viewholder.title=txtTitle;
            v.setTag(viewholder);
        }
        else {
            txtTitle=viewholder.title;
            imgIcon=viewholder.image;
        }

        Record item = items.get(position);
        // Cleared on every bind, so a late thumbnail for the item this cell showed before fails the
        // URL match in GridThumbnailCallback.
        viewholder.imageUrl = "";
        // Grey placeholder; it is kept for year-month, album, artist and genre rows, and replaced
        // by the extension icon for PICTURE rows and for rows of another or no type.
        int imageId= R.color.grey;

        if(txtTitle!=null)
            txtTitle.setText(item.get("name"));
        // A cell that showed a PICTURE row had its title hidden, so it is shown again here.
        if(txtTitle!=null)
            txtTitle.setVisibility(View.VISIBLE);

        boolean isImageThumb=true;
        boolean isAudioThumb=false;
        boolean isVideoThumb=false;

        //loadMode entry
        if(host.getListCommand().equalsIgnoreCase("entry")){
            // Directories get the folder icon and no thumbnail.
            if(item.get("type")!=null && item.get("type").equalsIgnoreCase("dir")){
                imgIcon.setImageResource(R.drawable.icon_folder_large);
            }
            else{
                // Extensions match ignoring case; office documents get a fixed icon and no
                // thumbnail.
                String ext=item.get("ext");
                //icon chosen by the file extension
                int extImageId;
                if(ext.equalsIgnoreCase("pdf")) {
                    extImageId = R.drawable.icon_pdf_large;
                    isImageThumb=false;
                }
                else if(ext.equalsIgnoreCase("doc") || ext.equalsIgnoreCase("docx")) {
                    extImageId=R.drawable.icon_doc_large;
                    isImageThumb=false;
                }
                else if(ext.equalsIgnoreCase("ppt") || ext.equalsIgnoreCase("pptx")) {
                    extImageId=R.drawable.icon_ppt_large;
                    isImageThumb=false;
                }
                else if(ext.equalsIgnoreCase("xls") || ext.equalsIgnoreCase("xlsx")) {
                    extImageId=R.drawable.icon_xls_large;
                    isImageThumb=false;
                }
                else {
                    // Images and videos keep the grey placeholder until a thumbnail arrives; audio
                    // gets the music icon but isImageThumb stays true, so a thumbnail is still
                    // tried; any other extension gets the file icon and no thumbnail.
                    if (AppUtils.isImageExtension(ext)) {
                        extImageId = R.color.grey;
                        isAudioThumb=false;
                    } else if (AppUtils.isAudioExtension(ext)) {
                        extImageId = R.drawable.icon_music_large;
                        isAudioThumb=true;
                    } else
                    if (AppUtils.isVideoExtension(ext)) {
                        extImageId = R.color.grey;
                        isVideoThumb=true;
                    }
                    else{
                        isImageThumb=false;
                        extImageId=R.drawable.icon_file;
                    }
                }

                //load type information
                if (item.get("type") != null) {
                    // Year-month rows: the title is the locale month name for monthtaken, a space
                    // and yeartaken, and the bottom label is yearmonthtakencount followed by "
                    // Photos".
                    if (item.get("type").equalsIgnoreCase("PHOTO_YEARMONTH")) {


                        String monthName=AppUtils.monthName(
                                Integer.parseInt(item.get("monthtaken"))
                                        ,context.getResources().getConfiguration().locale);

                        String text=monthName+" "+item.get("yeartaken");

                        // Not every cell layout has a bottom label, so it is looked up and checked
                        // before use.
                        if(( (TextView)v.findViewById(R.id.grid_bottom))!=null){
                            TextView bottomLabel=( (TextView)v.findViewById(R.id.grid_bottom));
                            bottomLabel.setText(item.get("yearmonthtakencount")+" Photos");
                            bottomLabel.setVisibility(View.VISIBLE);
                        }
                        txtTitle.setText(text);
                        isImageThumb=true;
                    }
                    else if (item.get("type").equalsIgnoreCase("PICTURE")) {
                        // Picture cells show only the image, so the title and bottom label are
                        // hidden; the next bind of this cell shows the title again.
                        txtTitle.setVisibility(View.GONE);
                        ((TextView) v.findViewById(R.id.grid_bottom)).setVisibility(View.GONE);
                        imageId=extImageId;

                    } else if (item.get("type").equalsIgnoreCase("ALBUM")) {
                        txtTitle.setText(item.get("album"));
                        isImageThumb=true;
                    } else if (item.get("type").equalsIgnoreCase("ARTIST")) {
                        txtTitle.setText(item.get("artist"));
                        isImageThumb=true;
                    } else if (item.get("type").equalsIgnoreCase("GENRE")) {
                        txtTitle.setText(item.get("genre"));
                        isImageThumb=true;
                    } else {
                        imageId=extImageId;
                    }
                }
                else {
                    imageId=extImageId;
                }
                // Setting the placeholder before the load keeps a recycled cell from showing the
                // previous item's picture until the thumbnail arrives.
                imgIcon.setImageResource(imageId);

                //load a thumbnail for image, audio and video items
                if(isImageThumb){

                    String imageUrl = null;

                    //determine how to load thumbnail
                    if(AppState.getInstance().localMode){

                        if (AppState.getInstance().localMode) {
                            if (isAudioThumb) {
                                String url = item.get("path");
                                try {
                                    // The expected URL is stored even when scrolling skips the
                                    // load, and the idle rebind sets it again before loading.
                                    viewholder.imageUrl = url;
                                    if (!((BrowseFragment)host).scrolling) {
                                        thumbnails.load(url, item.get("name"), true, ThumbnailLoader.GalleryType.LOCAL_AUDIO, new GridThumbnailCallback(viewholder));
                                    }
                                }catch(MalformedURLException mfe){
                                    // thumbnails.load declares MalformedURLException; the failure
                                    // is only printed and the cell keeps its placeholder.
                                    System.out.println("Bad remote image URL: " + url + mfe);
                                }
                            }
                            else if (isVideoThumb) {
                                String url = item.get("path");
                                try {
                                    viewholder.imageUrl = url;
                                    if (!((BrowseFragment)host).scrolling) {
                                        thumbnails.load(url, item.get("name"), true, ThumbnailLoader.GalleryType.LOCAL_VIDEO, new GridThumbnailCallback(viewholder));
                                    }
                                }catch(MalformedURLException mfe){
                                    System.out.println("Bad remote image URL: " + url + mfe);
                                }
                            }
                            else {
                                new ImageLoadTask(viewholder.image).execute(item.get("path"));
                            }
                        }
                    }
                    else {

                        try {
                            String itemPath=item.get("path");
                            // The thumbnail URL is the active server URL plus the encoded path and
                            // a 600 by 600 size; for example the path "/a b.jpg" is sent as
                            // "%2Fa%20b.jpg".
                            imageUrl = AppState.getInstance().getActiveUrl() + "/core/getfsthumbimage?name="
                                    + Uri.encode(itemPath) + "&width=600&height=600";
                                viewholder.imageUrl = imageUrl;
                            if (!((BrowseFragment)host).scrolling) {
                                thumbnails.load(imageUrl, item.get("name"), true, ThumbnailLoader.GalleryType.REMOTE_FILE, new GridThumbnailCallback(viewholder));
                            }
                        }
                        catch(MalformedURLException mfe){
                            System.out.println("Bad remote image URL: "+imageUrl+mfe);
                        }
                    }

                }
            }
        }
        else if(host.getListCommand().equalsIgnoreCase("playlist")){
            // Playlists get a fixed icon and no thumbnail.
            imgIcon.setImageResource(R.drawable.playlist2);
        }
        else if(host.getListCommand().equalsIgnoreCase("favoritelist")){
            imgIcon.setImageResource(R.drawable.icon_folder_large_fav);
        }
        return v;
    }

    /**
     * Cached views of one cell; imageUrl is the URL the cell currently expects, checked by
     * GridThumbnailCallback.
     */
    private class GridViewHolder
    {
        public ImageView image;
        public TextView title;
        public String imageUrl;
    }


    @Override
    public Filter getFilter() {
        // The filter is built in the constructor, so this creates one only if it was cleared.
        if (filter == null)
            filter = new GridFilter();
        return filter;
    }

    private class GridFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The constraint is lowercased here as well, so callers may pass any case.
            if(constraint != null)
                constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            // A non-empty constraint builds a new list; a null or empty one returns itemsCopy
            // itself, restoring all rows.
            if(constraint != null && constraint.toString().length() > 0) {
                RecordList filt = new RecordList();
                ArrayList<Record> items = new ArrayList<Record>( itemsCopy);
                if(!constraint.toString().isEmpty()){
                    for (int i = 0, l = items.size(); i < l; i++) {
                        Record m = items.get(i);

                        // In music view a record matches on name, album, genre or artist, checked
                        // in that order; the else-if chain adds it at most once. For example
                        // "jazz" matches genre "Jazz".
                        if(AppState.getInstance().serverActivity.isMusicView()){
                            if(m.get("name").toLowerCase().contains(constraint)){
                                filt.add(m);
                            }else if(m.get("album").toLowerCase().contains(constraint)){
                                filt.add(m);
                            }else if(m.get("genre").toLowerCase().contains(constraint)){
                                filt.add(m);
                            }
                            else if(m.get("artist").toLowerCase().contains(constraint)){
                                filt.add(m);
                            }
                        }
                        else{
                            // Outside music view only the name is searched.
                            if(m.get("name").toLowerCase().contains(constraint))
                                filt.add(m);
                        }
                    }
                }
                else{
                    filt.addAll(items);
                }


                result.count = filt.size();
                result.values = filt;
            } else {
                // Locks itemsCopy while its reference and size are taken, as this runs on the
                // filter's worker thread.
                synchronized(itemsCopy) {
                    result.values = itemsCopy;
                    result.count = itemsCopy.size();
                }
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // items is replaced before clear(), because ArrayAdapter's clear and add act on the
            // list given to the constructor; that list is emptied and refilled with the result, so
            // callers indexing it see the filtered rows.
            items = (RecordList) results.values;
            notifyDataSetChanged();
            clear();
            for(int i = 0, l = items.size(); i < l; i++)
                GridAdapter.this.add(items.get(i));
            // Invalidating after the refill makes the grid drop its cached cells and rebind from
            // the new list.
            notifyDataSetInvalidated();
        }

    }

    public class GridThumbnailCallback implements ThumbnailLoader.LoadListener {
        GridViewHolder holder;

        public GridThumbnailCallback(GridViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onImageLoaded(String imagePath,String url) {
            // URLs are compared ignoring case; if the cell was rebound to another item meanwhile,
            // its imageUrl differs and the late result is dropped.
            if (holder.imageUrl.equalsIgnoreCase(url)) {
                new ImageLoadTask(holder.image).execute(imagePath);
            }
        }
    }

}
