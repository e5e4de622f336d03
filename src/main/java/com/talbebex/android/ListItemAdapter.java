/*
 * Binds records into two-line list rows with an icon, checkbox and chevron, and loads thumbnails
 * for them. As in the grid adapter, items holds the shown rows and itemsCopy, cloned at
 * construction, is the source each filter pass starts from. getView sets texts and icons by record
 * type for entry lists and, as rows are bound, also changes global AppState such as loadMode and
 * the activity's show-all setting. Thumbnails are requested by loadThumbnail, either from getView
 * when the host is not scrolling or from loadVisibleThumbnails for the rows on screen; the
 * holder's loaded flag and url decide which requests and results are used.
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

import com.talbebex.android.Types.Record;
import com.talbebex.android.Types.RecordList;

import java.net.MalformedURLException;
import java.util.ArrayList;

public class ListItemAdapter extends BaseItemAdapter {

  /**
   * Rows shown; replaced by the filter result in publishResults.
   */
  RecordList items;
  Context context;
  private Filter filter;
  /**
   * Clone taken at construction; the unfiltered source for the filter.
   */
  RecordList itemsCopy;
  BrowseHost host;
  /**
   * One thumbnail loader per adapter, shared by every row.
   */
  private ThumbnailLoader thumbnails;

  public ListItemAdapter(Context context, RecordList items,BrowseHost host) {
    super(context, R.layout.image_with_two_row, items);
    this.items = items;
    itemsCopy=(RecordList)items.clone();
    this.context = context;
    this.filter=new ListFilter();
    this.host=host;
    thumbnails=new ThumbnailLoader(context);
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View view = convertView;

    // Every row uses the same layout, so any recycled view can be rebound.
    if (view == null) {
      LayoutInflater inflater = (LayoutInflater) getContext()
              .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = inflater.inflate(R.layout.image_with_two_row, parent, false);
    }

    ListViewHolder viewholder = (ListViewHolder) view.getTag();
    TextView bottomtext=null;
    TextView toptext=null;
    ImageView iconView=null;
    CheckBox itemCheckBox=null;
    ImageView carrot=null;

    if(viewholder==null){
      viewholder=new ListViewHolder();
      iconView = (ImageView) view.findViewById(R.id.icon);
      bottomtext = (TextView) view.findViewById(R.id.bottomtext);
      toptext = (TextView) view.findViewById(R.id.toptext);
      itemCheckBox = (CheckBox) view.findViewById(R.id.item_checkbox);
      carrot = (ImageView) view.findViewById(R.id.chevron);

      viewholder.icon=iconView;
      viewholder.toptext=toptext;
      viewholder.bottomtext=bottomtext;
      viewholder.checkBox=itemCheckBox;
      viewholder.chevron=carrot;
      view.setTag(viewholder);
    }
    else{
      bottomtext= viewholder.bottomtext;
      toptext= viewholder.toptext;
      iconView=viewholder.icon;
      itemCheckBox=viewholder.checkBox;
      carrot=viewholder.chevron;
    }

    // Reset on each bind; only entry rows with a type set it to true again, so loadThumbnail skips
    // rows bound some other way.
    viewholder.loaded=false;

    Record item = items.get(position);

    //very important! to avoid firing wrong view loads
    //invalidate url
    viewholder.url="";
    // A null record keeps the recycled view's old texts and icon.
    if (item != null) {
      if (toptext != null) {
        toptext.setText(item.get("name"));
      }
        int imageId=-1;

        //only handles entry and favoritelist
        if(host.getListCommand().equalsIgnoreCase("entry")){

            // Entry rows start with checkbox and chevron hidden; the chevron is shown again for
            // group types, and the checkbox is decided at the end.
            iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            itemCheckBox.setVisibility(View.GONE);
            carrot.setVisibility(View.GONE);
            AppUtils.applyStackedLayout(toptext,bottomtext);

            if (item.get("type") != null) {

                // Album, artist and genre rows are groups: chevron shown, group name on top,
                // record count plus the songs label below.
                if (item.get("type").equalsIgnoreCase("ALBUM")) {
                    carrot.setVisibility(View.VISIBLE);
                    toptext.setText(item.get("album"));
                    bottomtext.setText(item.get("count") + " " + context.getString(R.string.songs));
                    imageId = R.drawable.icon_music_large;
                }

                if (item.get("type").equalsIgnoreCase("ARTIST")) {
                    carrot.setVisibility(View.VISIBLE);
                    toptext.setText(item.get("artist"));
                    bottomtext.setText(item.get("count") + " " + context.getString(R.string.songs));
                    imageId = R.drawable.icon_music_large;
                }

                if (item.get("type").equalsIgnoreCase("GENRE")) {
                    carrot.setVisibility(View.VISIBLE);
                    toptext.setText(item.get("genre"));
                    bottomtext.setText(item.get("count") + " " + context.getString(R.string.songs));
                    imageId = R.drawable.icon_music_large;
                }

                // A split-songs row switches global loadMode to SPLIT_SONG and turns show-all off.
                // Its label uses up to three letters of each bound name: "Abba" to "Bee" gives
                // "[ABB] - [Bee]", as names longer than three letters are cut and uppercased while
                // shorter ones keep their case.
                if (item.get("type").equalsIgnoreCase("splitsongs")) {
                    AppState.getInstance().loadMode= Types.Action.SPLIT_SONG;
                    carrot.setVisibility(View.VISIBLE);

                    StringBuffer sb=new StringBuffer();

                    sb.append("[");

                    if(item.get("startname").length()<=3){
                        sb.append(item.get("startname"));
                    }
                    else{
                        sb.append(item.get("startname").substring(0,3).toUpperCase());
                    }

                    sb.append("] - [");

                    if(item.get("endname").length()<=3){
                        sb.append(item.get("endname"));
                    }
                    else{
                        sb.append(item.get("endname").substring(0, 3).toUpperCase());
                    }


                    sb.append("]");

                    toptext.setText(sb.toString());
                    bottomtext.setText(item.get("count") + " " + context.getString(R.string.songs));

                    AppState.getInstance().serverActivity.setShowAll(false);
                    imageId = R.drawable.icon_photo_large;
                }
                else{
                    // Any other type ends split-song mode and sets show-all to the opposite of
                    // showAllSongs; since this runs for each bound row, the last row bound decides
                    // the global state.
                    if(AppState.getInstance().loadMode== Types.Action.SPLIT_SONG){
                        AppState.getInstance().loadMode=Types.Action.NORMAL;
                    }
                    if(AppState.getInstance().showAllSongs){
                        AppState.getInstance().serverActivity.setShowAll(false);
                    }
                    else{
                        AppState.getInstance().serverActivity.setShowAll(true);
                    }
                }

                // Song rows join artist, album and duration with " | ", skipping an empty album or
                // duration; artist "X", album "" and duration "3:10" give "X | 3:10".
                if (item.get("type").equalsIgnoreCase("SONG")) {
                    carrot.setVisibility(View.GONE);
                    imageId = R.drawable.icon_music;

                    StringBuffer sb = new StringBuffer();
                    if (item.get("artist") != null)
                        sb.append(item.get("artist"));
                    if (item.get("album") != null && !item.get("album").isEmpty()) {
                        sb.append(" | ");
                        sb.append(item.get("album"));
                    }
                    if (item.get("duration") != null && !item.get("duration").isEmpty()) {
                        sb.append(" | ");
                        sb.append(item.get("duration"));
                    }
                    bottomtext.setText(sb.toString());

                    // A non-empty title replaces the name set earlier; a null title leaves the
                    // name.
                    if(item.get("title")!=null){
                        if(item.get("title").length()>0)
                            toptext.setText(item.get("title"));
                        else
                            toptext.setText(item.get("name"));
                    }
                }
                // Must be set before loadThumbnail, which returns without loading for a held row
                // that is not marked loaded.
                viewholder.loaded = true;

                // While the host reports scrolling, no thumbnail load starts here, and
                // ListThumbnailCallback drops any result that arrives.
                if (!host.isScrolling()) {
                    loadThumbnail(view, position);
                }

                // The type icon is set after the request starts; a thumbnail, if one arrives,
                // replaces it later through ImageLoadTask.
                iconView.setImageResource(imageId);
            }
        }
        else if(host.getListCommand().equalsIgnoreCase("favoritelist")){
            // Favorite lists get a fixed icon and centered top text, with no thumbnail.
            iconView.setImageResource(R.drawable.songs);
            AppUtils.applyFillCenter(toptext);
        }


        // In playlist-adding mode, song rows get a checkbox, which is checked when the record is
        // already in selectedFiles.
        if(AppState.getInstance().loadMode== Types.Action.ADD_PLAYLIST && "SONG".equalsIgnoreCase(item.get("type"))){
            // The checkbox state is set on every bind, because recycled rows keep the last state.
            itemCheckBox.setVisibility(View.VISIBLE);

            if(AppState.getInstance().selectedFiles.contains(item)){
                itemCheckBox.setChecked(true);
            }
            else{
                itemCheckBox.setChecked(false);
            }
        }
        else{
            itemCheckBox.setVisibility(View.GONE);
        }
    }
    return view;
  }

  @Override
  public Filter getFilter() {
    if (filter == null)
      filter = new ListFilter();
    return filter;
  }

  @Override
  void loadVisibleThumbnails() {
    // Needs a host whose getItemListView returns the ListView showing this adapter.
    ListView listview = (ListView) host.getItemListView();

    if (items.size() == 0)
      return;
    // If the last visible position lies past the items, for example after a filter shrank the list
    // before relayout, nothing is loaded.
    if (listview.getLastVisiblePosition() >= items.size())
      return;

    // load thumbnails for the visible rows
    int count = 0;
    // Children are indexed from the first visible row; with positions 5 to 7 visible, children 0,
    // 1 and 2 get positions 5, 6 and 7.
    for (int i = listview.getFirstVisiblePosition();
         i <= listview.getLastVisiblePosition();
         i++) {
      count++;
      loadThumbnail(listview.getChildAt(count - 1), i);
    }
  }

  private void loadThumbnail(View view, int position) {
    ListViewHolder viewholder = (ListViewHolder) view.getTag();
    ImageView iconView=null;
    // A view without a holder gets one holding only its icon and is loaded anyway; a view with a
    // holder loads only if getView marked it loaded.
    if(viewholder==null){
      viewholder=new ListViewHolder();
      iconView = (ImageView) view.findViewById(R.id.icon);
      viewholder.icon=iconView;
      view.setTag(viewholder);
    }
    else{
      //don't load if not loaded during view load
      if(!viewholder.loaded)
        return;
      else
          iconView= viewholder.icon;
    }

    Record item=items.get(position);

    // Remote URL as in the grid: active server URL, encoded path and a 600 by 600 size. In local
    // mode the path itself is used and every item is requested as local audio.
    String imageUrl = AppState.getInstance().getActiveUrl() + "/core/getfsthumbimage?name="
            + Uri.encode(item.get("path")) + "&width=600&height=600";

    ThumbnailLoader.GalleryType type= ThumbnailLoader.GalleryType.REMOTE_FILE;
    if(AppState.getInstance().localMode){
      imageUrl=item.get("path");
      type= ThumbnailLoader.GalleryType.LOCAL_AUDIO;
    }

    try {
      // The expected URL is stored before the request, so the callback can tell this result from
      // one for the row's earlier item.
      viewholder.url = imageUrl;
      thumbnails.load(imageUrl, item.get("name"), true, type, new ListThumbnailCallback(viewholder,item));
    }catch(MalformedURLException mfe){
      System.out.println("Bad remote image URL: " + imageUrl + mfe);
    }
  }

  private class ListFilter extends Filter {

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      if(constraint != null)
        constraint = constraint.toString().toLowerCase();
      FilterResults result = new FilterResults();
      // A non-empty constraint builds a new list; a null or empty one returns itemsCopy itself.
      if(constraint != null && constraint.toString().length() > 0) {
        RecordList filt = new RecordList();
        ArrayList<Record> items = new ArrayList<Record>( itemsCopy);
        if(!constraint.toString().isEmpty()){
          for (int i = 0, l = items.size(); i < l; i++) {
            Record m = items.get(i);

                // The name is read without a null check, so each record needs one; album, genre
                // and artist may be missing and are skipped then. The else-if chain adds each
                // record at most once.
                if(m.get("name").toLowerCase().contains(constraint)){
                  filt.add(m);
                }else if(m.get("album")!=null && m.get("album").toLowerCase().contains(constraint)){
                  filt.add(m);
                }else if(m.get("genre")!=null && m.get("genre").toLowerCase().contains(constraint)){
                  filt.add(m);
                }
                else if(m.get("artist")!=null && m.get("artist").toLowerCase().contains(constraint)){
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
        // Locks itemsCopy while its reference and size are taken on the filter's worker thread.
        synchronized(itemsCopy) {
          result.values = itemsCopy;
          result.count = itemsCopy.size();
        }
      }
      return result;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      // items is replaced before clear(), because ArrayAdapter's clear and add act on the list
      // given to the constructor, which is then refilled with the filtered rows.
      items = (RecordList) results.values;
      notifyDataSetChanged();
      clear();
      for(int i = 0, l = items.size(); i < l; i++)
        ListItemAdapter.this.add(items.get(i));
      notifyDataSetInvalidated();
    }
  }

  /**
   * Cached row views; url is the thumbnail the row currently expects, and loaded marks a row bound
   * through the entry path.
   */
  private class ListViewHolder
  {
    public String url;
    public ImageView icon;
    public TextView toptext;
    public TextView bottomtext;
    public CheckBox checkBox;
    public boolean loaded;
    public ImageView chevron;
  }

  /**
   * Delivers one row's thumbnail; it holds the row's holder, whose url may have changed by the
   * time the result comes back.
   */
  public class ListThumbnailCallback implements ThumbnailLoader.LoadListener {
     ListViewHolder holder;
     Record item;

    public ListThumbnailCallback(ListViewHolder holder, Record item) {
      this.holder = holder;
      this.item=item;
    }

    @Override
    public void onImageLoaded(String imagePath,String url) {
      // Results are ignored while the host is scrolling, and also when the row now expects a
      // different URL (compared ignoring case).
      if(host.isScrolling()) return;
      if (holder.url.equalsIgnoreCase(url)) {
        new ImageLoadTask(holder.icon).execute(imagePath);
      }
    }
  }


}
