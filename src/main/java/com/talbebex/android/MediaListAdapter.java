/*
 * Fills the song list rows from state.songQueue with each song's title, artist, album, duration
 * and a thumbnail. getView reuses row views through a ViewHolder tag and links edit-mode check
 * boxes to AppState.pendingPaths, then calls bindItem unless the list is scrolling;
 * loadVisibleThumbnails calls bindItem for the rows on screen. bindItem shows metadata already
 * stored in the record. Otherwise it queues the record in metadataQueue and starts a
 * MetadataLoadTask, which fetches the metadata from the server or reads it from the local file,
 * writes it into the record and calls notifyDataSetChanged. ThumbnailCallback sets the icon only
 * while the row's pendingPath still matches.
 */
package com.talbebex.android;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParserException;

public class MediaListAdapter extends ArrayAdapter<Types.Record> {
    Context context;
    String serverUrl;
    MusicPlayerFragment state;
    /**
     * Records waiting for metadata. bindItem adds a record only if it is not already here, and
     * each MetadataLoadTask takes the one at index 0.
     */
    List<Types.Record> metadataQueue;

    /**
     * Stored in each row's tag so findViewById runs once per inflated view. pendingPath holds the
     * thumbnail key the row is waiting for.
     */
    private class ViewHolder {
        public TextView bottomText;
        public TextView topText;
        public ImageView icon;
        public CheckBox checkBox;
        public String pendingPath;
    }

    public MediaListAdapter(Context context, MusicPlayerFragment state) {
        super(context, R.layout.image_with_two_row);

        this.context = context;
        this.serverUrl = AppState.getInstance().getActiveUrl();
        this.state = state;

        imageLoader = new ThumbnailLoader(context);
        // Rows are queued here on the UI thread while MetadataLoadTask takes them off in the
        // background.
        metadataQueue = Collections.synchronizedList(new ArrayList<Types.Record>());
    }

    @Override
    public int getCount() {
        // The count comes from state.songQueue, not from the ArrayAdapter's own list, so getView
        // and bindItem index that queue.
        return state.songQueue.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View current = convertView;
        ViewHolder holder = null;
        TextView topText, bottomText;
        ImageView icon;
        CheckBox checkBox;

        if (current == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            current = inflater.inflate(R.layout.image_with_two_row, parent, false);
        }

        // A recycled view already has its holder. Only a fresh holder gets the default music icon.
        holder = (ViewHolder) current.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            icon = (ImageView) current.findViewById(R.id.icon);
            bottomText = (TextView) current.findViewById(R.id.bottomtext);
            topText = (TextView) current.findViewById(R.id.toptext);
            checkBox = (CheckBox) current.findViewById(R.id.item_checkbox);
            holder.icon = icon;
            holder.topText = topText;
            holder.bottomText = bottomText;
            holder.checkBox = checkBox;
            icon.setImageResource(R.drawable.icon_music);
            current.setTag(holder);
        } else {
            bottomText = holder.bottomText;
            topText = holder.topText;
            icon = holder.icon;
            checkBox = holder.checkBox;
        }

        final Types.Record item = state.songQueue.get(position);

        topText.setText(item.get("name"));

        if (AppState.getInstance().layoutMode == Types.DeviceLayout.PHONE_LAYOUT) {
            topText.setTextColor(Color.WHITE);
            bottomText.setTextColor(Color.LTGRAY);
        } else {
            topText.setTextColor(Color.BLACK);
            bottomText.setTextColor(Color.GRAY);
        }

        AppUtils.applyStackedLayout(topText, bottomText);

        final CheckBox boxRef = checkBox;

        checkBox.setVisibility(View.GONE);
        // Cleared first so that a thumbnail finishing for this view's previous song no longer
        // matches in ThumbnailCallback. While scrolling, bindItem is skipped and the value stays
        // empty.
        holder.pendingPath = "";

        if (item != null) {
            if (AppState.getInstance().songEditMode) {
                checkBox.setVisibility(View.VISIBLE);
                // The box state comes from pendingPaths, keyed by the record's path, not from
                // whatever the recycled view showed before.
                if (AppState.getInstance().pendingPaths.contains(item.get("path"))) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
                current.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each tap flips the box and the path's membership in pendingPaths
                        // together, so the two stay in step.
                        if (!boxRef.isChecked()) {
                            boxRef.setChecked(true);
                            AppState.getInstance().pendingPaths.add(item.get("path"));
                        } else {
                            boxRef.setChecked(false);
                            AppState.getInstance().pendingPaths.remove(item.get("path"));
                        }
                    }
                });
            } else {
                // A row reused from edit mode lets taps through to the list again (play the song).
                current.setOnClickListener(null);
                current.setClickable(false);
            }

            // Metadata and thumbnails are only bound while the list is not scrolling
            if (!state.scrolling) {
                bindItem(current, position);
            }
        }

        return current;
    }

    // Binds metadata and thumbnails for the rows currently visible in the song list
    void loadVisibleThumbnails() {
        if (state.songQueue.size() == 0) {
            return;
        }
        // Nothing is bound when the last visible position lies beyond the queue size.
        if (state.songListView.getLastVisiblePosition() > state.songQueue.size()) {
            return;
        }
        int j = 0;

        // Children are indexed from the first visible row, so j counts from 0. With rows 5 to 8
        // visible, positions 5, 6, 7, 8 map to children 0, 1, 2, 3.
        for (int i=state.songListView.getFirstVisiblePosition(); i <= state.songListView.getLastVisiblePosition(); i++) {
            int pos = i;
            View v = state.songListView.getChildAt(j++);
            bindItem(v, pos);
        }
    }

    private void bindItem(View current, int position) {
        ViewHolder holder = null;
        TextView topText, bottomText;
        ImageView icon;
        CheckBox checkBox;

        holder = (ViewHolder) current.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            icon = (ImageView) current.findViewById(R.id.icon);
            bottomText = (TextView) current.findViewById(R.id.bottomtext);
            topText = (TextView) current.findViewById(R.id.toptext);
            checkBox = (CheckBox) current.findViewById(R.id.item_checkbox);
            holder.icon = icon;
            holder.topText = topText;
            holder.bottomText = bottomText;
            holder.checkBox = checkBox;
            current.setTag(holder);
        } else {
            bottomText = holder.bottomText;
            topText = holder.topText;
            icon = holder.icon;
            checkBox = holder.checkBox;
        }

        Types.Record item = state.songQueue.get(position);

        String downloadPath = null;
        String artist = "";
        String album = "";
        String duration = "";

        // When meta is set, the bottom line joins the parts: artist "A", album "B" and duration
        // "3:10" give "A | B | 3:10", and an empty artist gives " | B | 3:10".
        if (item.get("meta") != null) {
            if (item.get("artist") != null) {
                artist = item.get("artist");
            }
            if (item.get("album") != null && !item.get("album").isEmpty()) {
                album = " | " + item.get("album");
            }

            if (item.get("duration") != null && !item.get("duration").isEmpty()) {
                duration = " | " + item.get("duration");
            }

            bottomText.setText(artist + album + duration);
            bottomText.invalidate();
            // An empty title falls back to the name. A null title leaves the name that getView
            // set.
            if (item.get("title") != null) {
                if (item.get("title").length() > 0) {
                    topText.setText(item.get("title"));
                } else {
                    topText.setText(item.get("name"));
                }
                topText.invalidate();
            }
        } else {
            // The record is queued only once, but a task starts on every bind, and each task works
            // on the head of the queue rather than on this item.
            if (!metadataQueue.contains(item)) {
                metadataQueue.add(item);
            }
            new MetadataLoadTask(topText, bottomText, current).execute(item);
        }
        // Remote thumbnails are requested at 600 by 600 from the active URL read at bind time. In
        // local mode the file path itself is passed to the loader.
        downloadPath = AppState.getInstance().getActiveUrl() + "/core/getfsthumbimage?name=" + Uri.encode(item.get("path")) + "&width=600&height=600";
        ThumbnailLoader.GalleryType type = ThumbnailLoader.GalleryType.REMOTE_FILE;

        if (AppState.getInstance().localMode) {
            downloadPath = item.get("path");
            type = ThumbnailLoader.GalleryType.LOCAL_AUDIO;
        }

        try {
            // Set before load so that the callback can tell whether this row still wants this
            // image.
            holder.pendingPath = downloadPath;
            imageLoader.load(downloadPath, item.get("name"), true, type, new ThumbnailCallback(current, item));
        } catch (MalformedURLException e) {
            System.out.println("Bad remote image URL: " + downloadPath + e);
        }
    }

    /**
     * Fetches metadata for the record at the head of metadataQueue in the background and, if meta
     * ends up set, redraws the list.
     */
    private class MetadataLoadTask extends AsyncTask<Types.Record, Integer, Boolean> {
        ByteArrayOutputStream buffer;
        HttpURLConnection urlConnection;

        View view;
        TextView topText, bottomText;
        Types.Record item;

        public MetadataLoadTask(TextView topText, TextView bottomText, View current) {
            this.topText = topText;
            this.bottomText = bottomText;
            this.view = current;
        }

        @Override
        protected Boolean doInBackground(Types.Record... items) {
            // Another task may already have emptied the queue; this one then ends without a
            // redraw.
            if (MediaListAdapter.this.metadataQueue.isEmpty()) {
                return false;
            }
            item = MediaListAdapter.this.metadataQueue.get(0);

            // A remote record that already has meta is not fetched again, but it is still removed
            // from the queue below.
            if (!AppState.getInstance().localMode) {
                if (item.get("meta") == null) {
                    String url;
                    // Uses serverUrl, captured when the adapter was built, not the active URL read
                    // in bindItem.
                    url = serverUrl + "/core/getmetadatainfo?name=" + Uri.encode(item.get("path"));
                    try {
                        URL metadataUrl = new URL(url);
                        if ((metadataUrl.getProtocol()).toLowerCase().equals("https")) {
                            AppUtils.noop();
                            urlConnection = (HttpsURLConnection) metadataUrl.openConnection();
                        } else {
                            urlConnection = (HttpURLConnection) metadataUrl.openConnection();
                        }

                        urlConnection.setConnectTimeout(60000);
                        urlConnection.setReadTimeout(120000);

                        InputStream is = urlConnection.getInputStream();
                        readStream(is);
                        parseMetadataXml();
                    } catch (Exception e) {
                        System.out.println("startGETRequest: Exception contacting HOST " + e.toString());
                    } finally {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                }
            } else {
                // Local file, can query metadata directly
                MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                // A missing or unsupported file is left without meta.
                try {
                    metadataRetriever.setDataSource(context, Uri.fromFile(new File(item.get("path"))));
                    // meta is set before extraction. extractMetadata may return null, which
                    // bindItem treats as missing, and no duration is stored for local files.
                    item.put("meta", "1");
                    item.put("artist", metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                    item.put("title", metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
                    item.put("album", metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
                } catch (RuntimeException e) {
                    System.out.println("Reading the metadata failed: " + e);
                }
                // Since API 29 release() may throw IOException.
                try {
                    metadataRetriever.release();
                } catch (IOException e) {
                    System.out.println("Releasing the metadata retriever failed: " + e);
                }
            }

            // Index 0 is removed whether or not the fetch worked.
            MediaListAdapter.this.metadataQueue.remove(0);
            // Without meta the row is not rebound, which would only queue the same item again.
            return item.get("meta") != null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            notifyResult(result);
        }

        private void readStream(InputStream is) {
            try {
                // After a read error the buffer keeps the bytes read so far, and parseMetadataXml
                // still runs on them.
                buffer = new ByteArrayOutputStream();
                int i = is.read();
                while (i != -1) {
                    buffer.write(i);
                    i = is.read();
                }
            } catch (Exception e) {
                System.out.println("readStream: Exception reading stream :" + e.toString());
            }
        }

        /**
         * Runs on the UI thread. notifyDataSetChanged makes getView bind the rows again, and they
         * now show the stored metadata.
         */
        protected void notifyResult(Boolean status) {
            if (!status) {
                return;
            }

            notifyDataSetChanged();
        }

        /**
         * Parses the buffered reply for "metadata" records and copies the first one into item.
         * Missing artist, album and duration become "", and title is copied only when present. A
         * parse error leaves meta unset; an empty result list throws to the catch in
         * doInBackground.
         */
        public void parseMetadataXml() {
            Types.Record values;
            XmlResponseParser parser = new XmlResponseParser();
            InputStream result = new ByteArrayInputStream(buffer.toByteArray());
            try {
                parser.parse(result, "metadata");
                values = parser.result.get(0);
                item.put("meta", "1");
                if (values.get("artist") != null) {
                    item.put("artist", values.get("artist"));
                } else {
                    item.put("artist", "");
                }

                if (values.get("album") != null) {
                    item.put("album", values.get("album"));
                } else {
                    item.put("album", "");
                }

                if (values.get("duration") != null) {
                    item.put("duration", values.get("duration"));
                } else {
                    item.put("duration", "");
                }

                if (values.get("title") != null) {
                    item.put("title", values.get("title"));
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    ///// ThumbnailLoader portion ///////
    private ThumbnailLoader imageLoader;

    public class ThumbnailCallback implements ThumbnailLoader.LoadListener {
        Types.Record item;
        View view;

        public ThumbnailCallback(View view, Types.Record item) {
            this.view = view;
            this.item = item;
        }

        @Override
        public void onImageLoaded(String imagePath, String key) {
            // An image that finishes during a scroll is dropped, and the row asks for it again on
            // its next bind.
            if (state.scrolling == true) {
                return;
            }

            ViewHolder holder = (ViewHolder) view.getTag();

            // Case-insensitive match: a recycled row whose pendingPath now names another song
            // ignores this image.
            if (holder.pendingPath.equalsIgnoreCase(key)) {
                new ImageLoadTask(holder.icon).execute(imagePath);
            }
        }
    }
}
