/*
 * Plays a queue of song records through one MediaPlayer and runs the player screen: seek and
 * volume bars, play, pause, previous and next, repeat and shuffle, album art, song metadata and a
 * status notification. A button press or list tap leads to playCurrentSong. In local mode that
 * call starts playback from the file path. Otherwise it requests an auth key, and onResponse
 * builds the stream URL from it. startPlayback prepares the player asynchronously and onPrepared
 * starts it; onCompletion moves on through playNext. A Handler reposts ProgressUpdater while the
 * player plays, refreshing the labels, seek bar and notification. songQueue and currentIndex are
 * the shared state that every action reads.
 */
package com.talbebex.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Random;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParserException;

import com.talbebex.android.BitrateDialog.OptionsListener;
import com.talbebex.android.HttpRequestTask.ResponseListener;
import com.talbebex.android.ThumbnailLoader.GalleryType;
import com.talbebex.android.ThumbnailLoader.LoadListener;
import com.talbebex.android.Types.DeviceLayout;
import com.talbebex.android.Types.HttpMethod;
import com.talbebex.android.Types.Record;
import com.talbebex.android.Types.RecordList;

public class MusicPlayerFragment extends Fragment implements
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, MediaController.MediaPlayerControl,
        ResponseListener, BrowseHost, OptionsListener {

    /**
     * Last buffering percentage reported by onBufferingUpdate, in the range 0 to 100.
     * startPlayback resets it to 0, and seekListener allows a seek on a streamed source only once
     * it reaches 100.
     */
    private int bufferPercent;
    /**
     * repeatEnabled and shuffleEnabled are never both true, because each toggle button clears the
     * other flag before flipping its own.
     */
    private boolean repeatEnabled;
    private boolean shuffleEnabled;
    /**
     * Set only in onResponse, to true when bitrateQuery adds a transcoding suffix to the URL.
     * seekListener reads it to decide whether seeking must wait for full buffering.
     */
    private boolean remoteSource;

    /**
     * Holds the name stored through setTitle and returned by getName. It is separate from the song
     * title shown on screen.
     */
    private String title;
    /**
     * Called at the end of onActivityCreated, after the adapter is attached. It is not called when
     * the fragment is recreated with a saved state.
     */
    OnViewReadyListener readyListener;

    /**
     * The most recent request, shared by the auth-url and metadata calls. The tag set on each
     * request tells onResponse which kind of reply arrived.
     */
    HttpRequestTask requestTask;

    ListView songListView;
    /**
     * Display names for the bitrate dialog, built in onAttach in the same order as the
     * BitrateOption constants.
     */
    Types.RecordList bitrateOptions;
    /**
     * Created lazily by the first updateNotification call and reused, so later calls only change
     * the title, text and progress.
     */
    Notification.Builder notificationBuilder;
    MediaListAdapter songAdapter;
    MediaController mediaController;
    private SeekBar volumeBar;
    private SeekBar progressBar;
    private TextView positionLabel;
    private TextView durationLabel;
    private ImageButton playButton;
    TelephonyManager telephonyManager;
    /**
     * True while the song list is being flung or dragged, as reported through isScrolling.
     */
    boolean scrolling = false;
    /**
     * True only after pausePlayback. play() then resumes the prepared player instead of reloading
     * the song, and stop() clears it.
     */
    boolean paused;
    
    /**
     * Runs progressUpdater on the thread that created the fragment, so the updater can touch the
     * views directly.
     */
    private Handler handler = new Handler();
    
    private ProgressUpdater progressUpdater = new ProgressUpdater();
    private PhoneStateListener callStateListener = new CallStateListener();
    /**
     * Maps the volume bar straight onto the music stream. onCreateView sets the bar's maximum to
     * the stream's maximum index, so the bar's progress equals the volume index.
     */
    private SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            
            // Skips changes made in code, such as the setProgress call in onCreateView, so that
            // only user drags write the volume back.
            if (!fromUser)
                return;
            AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
            // A flags value of 0 sets the volume without showing the system volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }
    };
    
    /**
     * Progress is in milliseconds, because ProgressUpdater sets the bar's maximum to the track
     * duration in milliseconds.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            if (!fromUser)
                return;
            // A local file can be seeked at any time. A transcoded stream moves only after
            // onBufferingUpdate has reported 100 percent, and other drags are ignored.
            if (!remoteSource) {
                mediaPlayer.seekTo(progress);
            } else {
                if (bufferPercent == 100) {
                    //If streaming, only move if buffering is complete
                    mediaPlayer.seekTo(progress);
                }
            }
        }
    };
    
    /**
     * Both transient and permanent loss of focus call stop(), which resets the player, so playback
     * does not resume by itself when focus returns. Other focus changes are ignored.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                stop();
            }
        }
    };
    
    /**
     * The constant order must match the bitrateOptions list built in onAttach. showBitrateDialog
     * passes ordinal() as the preselected row, and onChoiceSelected indexes values() by the
     * spinner position.
     */
    enum BitrateOption {
        AUTO,
        ORIGINAL,
        BITRATE_320,
        BITRATE_192,
        BITRATE_64
    }
    
    /**
     * Makes sure onActivityCreated creates the player and controller only once for this fragment
     * instance.
     */
    boolean playerCreated;
    MediaPlayer mediaPlayer;
    
    /**
     * The play queue. Its positions are list and adapter positions, and currentIndex points into
     * it. removeExcludedSongs swaps in a new list object.
     */
    Types.RecordList songQueue = new Types.RecordList();
    int currentIndex = 0;
    /**
     * Returned from getListCommand as this host's list command.
     */
    String entryKey = "entry";
    ThumbnailLoader imageLoader;
    boolean viewCreated = false;
    /**
     * Starts at AUTO. The value is read when each remote song's URL is built, so a change applies
     * from the next song that starts.
     */
    BitrateOption bitrateChoice = BitrateOption.AUTO;
    void setReadyListener(OnViewReadyListener readyListener) {
        this.readyListener = readyListener;
    }

    public MusicPlayerFragment() {

    }

    public interface OnViewReadyListener {
        void onViewReady();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View mainview;

        // The phone layout and the larger layout share view ids. They differ in which optional
        // views, such as the volume bar, are present.
        if (AppState.getInstance().layoutMode == DeviceLayout.PHONE_LAYOUT)
            mainview = inflater.inflate(R.layout.music_player_phone, container, false);
        else
            mainview = inflater.inflate(R.layout.music_player, container, false);

        // The volume bar exists only in some layouts. When it is present, it starts at the current
        // stream volume with the stream's maximum as its range.
        if (mainview.findViewById(R.id.mplayerVolBar) != null) {
            volumeBar = (SeekBar)mainview.findViewById(R.id.mplayerVolBar);
            volumeBar.setOnSeekBarChangeListener(volumeChangeListener);
            AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volumeBar.setMax(maxVolume);
            volumeBar.setProgress(currentVolume);

        }

        // The settings button opens the bitrate dialog. That choice only affects the server URL
        // built in onResponse, so the button is hidden in local mode.
        if (AppState.getInstance().localMode == true) {
            if (mainview.findViewById(R.id.music_settings) != null) {
                mainview.findViewById(R.id.music_settings).setVisibility(View.GONE);
            }
        }

        return mainview;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        viewCreated = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Shows the action bar again when the player's view is torn down.
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.show();
    }

    @Override
    public void onDetach() {
        // Stops listening for call state. telephonyManager is assigned in onStart, so this relies
        // on onStart having run.
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers for call state changes so that CallStateListener can pause playback on a
        // ringing call.
        telephonyManager = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        System.out.println("MusicPlayerFragment : onAttach");

        // Builds five dialog rows in the same order as the BitrateOption constants: auto,
        // original, 320, 192 and 64 kbps. getString needs the activity, so this runs on attach.
        bitrateOptions = new RecordList();
        Record r = new Record();
        r.put("name", getString(R.string.auto));
        bitrateOptions.add(r);
        r = new Record();
        r.put("name", getString(R.string.original));
        bitrateOptions.add(r);
        r = new Record();
        r.put("name", getString(R.string.qual320kbps));
        bitrateOptions.add(r);
        r = new Record();
        r.put("name", getString(R.string.qual192kbps));
        bitrateOptions.add(r);
        r = new Record();
        r.put("name", getString(R.string.qual64kbps));
        bitrateOptions.add(r);
        if (songAdapter != null) {
            songAdapter.notifyDataSetChanged();
        }

        // Starts the progress loop. ProgressUpdater returns without reposting if nothing is
        // playing, and a missing player ends in its catch block, so this loop only continues when
        // playback is already under way.
        scheduleProgressUpdate(1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewCreated = true;
        // On recreation from a saved state, the method returns right after marking the view
        // created. The player, views, adapter and ready callback are then not set up here.
        if (savedInstanceState != null)
            return;
        if (!playerCreated) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaController = new MediaController(AppState.getInstance().serverActivity);
            playerCreated = true;
        }
        imageLoader = new ThumbnailLoader(
                AppState.getInstance().serverActivity);
        // bindViews must run before loadSongDetails, because that call reaches updateNotification,
        // which reads positionLabel and durationLabel.
        bindViews();
        loadSongDetails();

        songAdapter = new MediaListAdapter(getActivity(), this);

        // This local variable hides the field. The field was already assigned the same view in
        // bindViews.
        ListView songListView = (ListView)getView()
                .findViewById(R.id.songListView);
        if (songListView != null) {
            songListView.setAdapter(songAdapter);
        }

        if (readyListener != null) {
            readyListener.onViewReady();
        }
    }

    /**
     * Wires every player control. The seek bar, labels, playlist, repeat, shuffle, play, previous,
     * next and settings buttons are used without null checks, so the layout must contain them. The
     * song list and its show button are optional.
     */
    private void bindViews() {

        progressBar = (SeekBar)getView().findViewById(R.id.mplayerSeekBar);
        progressBar.setOnSeekBarChangeListener(seekListener);
        positionLabel = (TextView)getView().findViewById(
                R.id.talbebex_song_details);
        durationLabel = (TextView)getView().findViewById(
                R.id.talbebex_song_buffered_details);
        songListView = (ListView)getView().findViewById(R.id.songListView);
        if (songListView != null) {
            songListView.setOnItemClickListener(this);
            songListView.setFastScrollEnabled(true);
            songListView.setOnScrollListener(this);
        }

        final ImageButton show_songlist_btn = (ImageButton)getView()
                .findViewById(R.id.showsonglist);
        if (show_songlist_btn != null) {
            // Toggles the song list between visible and gone.
            show_songlist_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (songListView.getVisibility() == View.GONE) {
                        songListView.setVisibility(View.VISIBLE);
                    } else {
                        songListView.setVisibility(View.GONE);
                    }

                }
            });
        }

        final ImageButton add_to_playlist_btn = (ImageButton)getView()
                .findViewById(R.id.add_to_playlist);
        if (AppState.getInstance().localMode) {
            add_to_playlist_btn.setVisibility(View.GONE);// No addtoplaylist
                                                         // button in local
                                                         // mode
        } else {
            add_to_playlist_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Adding to a playlist needs an indexed server. The current song is put in
                    // selectedFiles before the dialog opens.
                    if (AppState.getInstance().indexingEnabled == true) {
                        // Adds the current song to the shared selection before opening the dialog.
                        // This relies on currentIndex lying inside the queue.
                        if (songQueue != null && !songQueue.isEmpty()
                                && songQueue.get(currentIndex) != null) {
                            AppState.getInstance().selectedFiles
                                    .add(songQueue.get(currentIndex));
                            AppState.getInstance().serverActivity
                                    .addToPlaylistDialog();
                        } else {
                            Toast.makeText(
                                    getActivity(),
                                    getString(R.string.nocurrentsong_toaddplaylist),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(),
                                getString(R.string.index_needed_message),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        final ImageButton repeat_btn = (ImageButton)getView().findViewById(
                R.id.repeatImageButton);
        final ImageButton shuffle_btn = (ImageButton)getView().findViewById(
                R.id.shuffleImageButton);
        // Restores the selected icons when the views are bound again while repeat or shuffle is
        // already on.
        if (repeatEnabled)
            repeat_btn.setImageResource(R.drawable.media_repeat_selected);
        repeat_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mediaPlayer == null) {
                    return;
                }
                // Turning repeat on or off always clears shuffle first, keeping the two modes
                // exclusive.
                if (shuffleEnabled) {
                    shuffleEnabled = false;
                    shuffle_btn.setImageResource(R.drawable.media_shuffle);
                }
                if (repeatEnabled) {
                    repeatEnabled = false;
                    repeat_btn.setImageResource(R.drawable.media_repeat);
                } else {
                    repeatEnabled = true;
                    repeat_btn
                            .setImageResource(R.drawable.media_repeat_selected);
                }
            }
        });

        if (shuffleEnabled)
            shuffle_btn.setImageResource(R.drawable.media_shuffle_selected);
        shuffle_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mediaPlayer == null) {
                    return;
                }
                // Turning shuffle on or off always clears repeat first, mirroring the repeat
                // button.
                if (repeatEnabled) {
                    repeatEnabled = false;
                    repeat_btn.setImageResource(R.drawable.media_repeat);
                }
                if (shuffleEnabled) {
                    shuffleEnabled = false;
                    shuffle_btn.setImageResource(R.drawable.media_shuffle);
                } else {
                    shuffleEnabled = true;
                    shuffle_btn
                            .setImageResource(R.drawable.media_shuffle_selected);
                }
            }
        });
        playButton = (ImageButton)getView().findViewById(R.id.playImageButton);
        // Uses the player's own state, not the paused flag, to choose between pausing and playing.
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mediaPlayer == null) {
                    return;
                }
                if (mediaPlayer.isPlaying()) {
                    pausePlayback();
                } else {
                    play();
                }
            }
        });
        
        // Shows the pause icon if a song is already playing when the views are bound, for example
        // after the view is recreated.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            if (AppState.getInstance().layoutMode == DeviceLayout.PHONE_LAYOUT)
                playButton.setImageResource(R.drawable.pause_new);
            else
                playButton.setImageResource(R.drawable.media_pause);
        }

        ((ImageButton)getView().findViewById(R.id.prevImageButton))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mediaPlayer == null) {
                            return;
                        }
                        playPrevious();
                    }
                });

        ((ImageButton)getView().findViewById(R.id.nextImageButton))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mediaPlayer == null) {
                            return;
                        }
                        playNext();
                    }
                });

        ((ImageButton)getView().findViewById(R.id.music_settings))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showBitrateDialog();
                    }
                });
    }

    /**
     * Opens the dialog with the current choice preselected by its ordinal. The result comes back
     * through onChoiceSelected.
     */
    private void showBitrateDialog() {
        BitrateDialog dialog = new BitrateDialog(this, bitrateOptions, bitrateChoice.ordinal(), 
                getString(R.string.select_bitrate), getString(R.string.ok), getString(R.string.cancel));
                
        // The tag passed here is checked in onChoiceSelected.
        dialog.show(getFragmentManager(), "MUSIC_PLAYER_BITRATE_SPINNER_TAG");
    }

    /**
     * Stops playback and resets the index to 0 before swapping in the new songs. It does not start
     * playing; play() or a list tap must follow.
     */
    public void replaceQueue(Types.RecordList queue) {
        stop();
        currentIndex = 0;
        songQueue.clear();
        songQueue.addAll(queue);
        if (songAdapter != null)
            songAdapter.notifyDataSetChanged();
    }

    /**
     * Adds songs at the end without touching playback or currentIndex.
     */
    public void appendToQueue(Types.RecordList queue) {
        System.out.println("MusicPlayerFragment : queueSongs " + queue.size() + " songs");
        songQueue.addAll(queue);
        if (songAdapter != null)
            songAdapter.notifyDataSetChanged();
    }


    /**
     * Requires currentIndex to be valid. In local mode the file path plays directly. Otherwise
     * only an auth-key request is sent, and onResponse builds the URL and starts playback when the
     * reply arrives.
     */
    private void playCurrentSong() {
        System.out.println("Get auth url");
        if (AppState.getInstance().localMode == true) {
            String fileUrl = null;
            fileUrl = songQueue.get(currentIndex).get("path");
            System.out.println("MusicPlayerFragment::SongURL=" + fileUrl);
            loadSongDetails();
            startPlayback(fileUrl);
        } else {
            // The reply body becomes the auth part of the getaudio URL built in onResponse.
            String URL = AppState.getInstance().getActiveUrl() + "/core/getauthurl";
            requestTask = new HttpRequestTask(URL, HttpMethod.GET, this);
            requestTask.tag = "GET_AUTH_URL_TAG";
            requestTask.execute();
        }
    }

    /**
     * Does nothing on an empty queue. When paused, it resumes the prepared player. Otherwise it
     * loads currentIndex from the start.
     */
    public void play() {
        System.out.println("MusicPlayerFragment::playPressed");

        if (songQueue.isEmpty()) {
            return;
        }

        if (paused == false) {
            playCurrentSong();
        } else {
            AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
            
            // Focus is requested again before resuming. If it is refused, the player stays paused
            // and the paused flag stays set.
            int result = audioManager.requestAudioFocus(audioFocusListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                return;
            paused = false;
            mediaPlayer.start();
            if (AppState.getInstance().layoutMode == DeviceLayout.PHONE_LAYOUT)
                playButton.setImageResource(R.drawable.pause_new);
            else
                playButton.setImageResource(R.drawable.media_pause);

            // Restarts the progress loop, because ProgressUpdater stops reposting once the player
            // is no longer playing.
            scheduleProgressUpdate(1);
        }
    }


    /**
     * Keeps audio focus and the prepared player, so play() can resume from the same position.
     */
    public void pausePlayback() {
        paused = true;
        mediaPlayer.pause();
        if (AppState.getInstance().layoutMode == DeviceLayout.PHONE_LAYOUT)
            playButton.setImageResource(R.drawable.play_new);
        else
            playButton.setImageResource(R.drawable.media_play);
    }

    /**
     * Gives up audio focus even when there is no player yet. reset() returns the player to its
     * idle state, which startPlayback needs before setDataSource can be called again.
     */
    public void stop() {
        if (getActivity() != null) {
            AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        paused = false;
        mediaPlayer.reset();
        if (AppState.getInstance().layoutMode == DeviceLayout.PHONE_LAYOUT)
            playButton.setImageResource(R.drawable.play_new);
        else
            playButton.setImageResource(R.drawable.media_play);
        // Clears the title, art, progress and labels, and pushes an empty notification.
        resetDisplay();
    }

    /**
     * Always stops first. For example, with 5 songs and index 0, repeat moves to index 4, while
     * without repeat playback stays stopped. In shuffle mode a random other song is chosen
     * instead.
     */
    public void playPrevious() {
        stop();
        if (!shuffleEnabled) {
            if (songQueue.size() > 0 && currentIndex > 0) {
                currentIndex--;

                playCurrentSong();
            } else if (repeatEnabled && songQueue.size() > 0) {
                currentIndex = songQueue.size() - 1;

                playCurrentSong();
            }
        } else if (songQueue.size() > 0) {
            pickRandomIndex();
            playCurrentSong();
        }
    }

    /**
     * Always stops first. At the last index without repeat, or with an empty queue in normal mode,
     * nothing new starts and audio focus is given up. With repeat, for example at index 4 of 5,
     * playback wraps to index 0.
     */
    public void playNext() {
        stop();
        if (!shuffleEnabled) {
            if (currentIndex < songQueue.size() - 1) {
                currentIndex++;
                playCurrentSong();
            } else if (repeatEnabled && songQueue.size() > 0) {
                currentIndex = 0;
                playCurrentSong();
            }
            else {
                AudioManager audioManager = (AudioManager)AppState.getInstance().serverActivity.getSystemService(Context.AUDIO_SERVICE);
                //Lose the audio focus - no more tracks to play
                audioManager.abandonAudioFocus(audioFocusListener);
            }
        } else if (songQueue.size() > 0) {

            pickRandomIndex();
            playCurrentSong();
        }
    }

    /**
     * Picks a random index and avoids repeating the current song. If the pick equals currentIndex,
     * index 0 moves to the last song, the last song moves to 0, and any other index moves forward
     * by one. For example, with 4 songs, current 2 and a pick of 2, the result is 3. With a single
     * song, the index stays 0.
     */
    private void pickRandomIndex() {
        Random r = new Random();
        int randomSong = r.nextInt(songQueue.size());
        if (currentIndex == randomSong) {
            if (currentIndex == 0) {
                currentIndex = songQueue.size() - 1;
            } else if (currentIndex == songQueue.size() - 1) {
                currentIndex = 0;
            } else {
                currentIndex++;
            }
        } else {
            currentIndex = randomSong;
        }
    }

    /**
     * Failed requests fall through with no action. Tags are compared by reference, which matches
     * because they are the same string literals assigned in playCurrentSong and loadSongDetails.
     */
    @Override
    public void onResponse(boolean success, HttpRequestTask task) {
        if (success) {
            if (task.tag == "GET_AUTH_URL_TAG") {
                String authkey = task.responseBuffer.toString();
                String songfile;
                String filename;
                // Reads currentIndex when the reply arrives, not when the request was sent.
                Record r = songQueue.get(currentIndex);
                filename = r.get("name");
                songfile = r.get("path");

                //Use streaming if different bitrate option is selected
                if (!bitrateQuery().isEmpty())
                    remoteSource = true;
                else
                    remoteSource = false;
                // For a song named "a b.mp3", the URL is the active base, then
                // "/getaudio/a%20b.mp3?filepath=", the encoded path, "&", the auth reply verbatim,
                // and any bitrate suffix.
                String URL = AppState.getInstance().getActiveUrl() + "/getaudio/"
                        + Uri.encode(filename) + "?filepath=" + Uri.encode(songfile) + "&" + authkey
                        + bitrateQuery();
                System.out.println("MusicPlayerFragment::onNetworkCallComplete SongURL="
                        + URL);
                loadSongDetails();
                startPlayback(URL);

            } else if (task.tag == "META_DATA_TAG") {
                // Parses the "metadata" elements of the reply and uses only the first record.
                Record songDetails = songQueue.get(currentIndex);
                XmlResponseParser parser = new XmlResponseParser();
                ByteArrayInputStream is = new ByteArrayInputStream(task.responseBuffer
                        .toByteArray());

                try {
                    parser.parse(is, "metadata");
                    Record r = parser.result.get(0);
                    View view = getView();
                    if (view == null) { 
                        //The view may already be gone when the
                        //metadata response arrives.
                        return;
                    }
                    // Marks the song record as having server metadata.
                    songDetails.put("meta", "1");
                    if (r.get("artist") != null) {
                        songDetails.put("artist", r.get("artist"));
                        ((TextView)view.findViewById(R.id.artist_name)).setText(r
                                .get("artist"));
                    } else {
                        songDetails.put("artist", "");
                    }
                    if (r.get("album") != null) {
                        songDetails.put("album", r.get("album"));
                        ((TextView)view.findViewById(R.id.album_name)).setText(r
                                .get("album"));
                    } else {
                        songDetails.put("album", "");
                    }

                    // Keeps the duration string so ProgressUpdater can fall back on it when a
                    // stream reports a duration of 0.
                    if (r.get("duration") != null) {
                        songDetails.put("duration", r.get("duration"));
                    } else {
                        songDetails.put("duration", "");
                    }

                    // An empty or missing title falls back to the file name, so the label is never
                    // left blank.
                    if (r.get("title") != null && r.get("title").length() > 0) {
                        songDetails.put("title", r.get("title"));
                        ((TextView)view.findViewById(R.id.song_name))
                                .setText(r.get("title"));
                    } else {
                        ((TextView)view.findViewById(R.id.song_name))
                                .setText(songDetails.get("name"));
                    }

                    
                    // Runs after the title label is updated, so the notification shows the new
                    // title.
                    showIdleNotification();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the bitrate suffix for the getaudio query. In AUTO mode, mp3 files get no suffix and
     * are served as they are. Other formats get 320 when logged in on the LAN and 128 otherwise,
     * so a "flac" entry on the LAN gives "&bitrate=320". This reads songQueue at currentIndex, so the
     * queue must be non-empty.
     */
    private String bitrateQuery()
    {
        if (bitrateChoice == BitrateOption.AUTO) {
            if (AppState.getInstance().localLoggedIn)
                if (songQueue.get(currentIndex).get("ext").equalsIgnoreCase("mp3"))
                    return "";
                else
                    return "&bitrate=320";
            else
                if (songQueue.get(currentIndex).get("ext").equalsIgnoreCase("mp3"))
                    return "";
                    else
                    return "&bitrate=128";
        } else if (bitrateChoice == BitrateOption.ORIGINAL) {
            // No suffix means remoteSource becomes false in onResponse, so seeking does not wait
            // for buffering.
            return "";
        } else if (bitrateChoice == BitrateOption.BITRATE_320) {
            return "&bitrate=320";
        } else if (bitrateChoice == BitrateOption.BITRATE_192) {
            return "&bitrate=192";
        } else if (bitrateChoice == BitrateOption.BITRATE_64) {
            return "&bitrate=64";
        } 

        return "";
    }
    
    /**
     * Returns early on an empty queue or when the view is gone. It shows the file name at once and
     * then loads art and metadata. Local files are read synchronously with a
     * MediaMetadataRetriever, while remote files start a thumbnail load and an asynchronous
     * metadata request.
     */
    private void loadSongDetails() {
        if (songQueue == null || songQueue.size() == 0) {
            return;
        }
        Record songDetails = songQueue.get(currentIndex);
        View view = getView();
        if (view == null) {
            return;
        }
        ((TextView)view.findViewById(R.id.song_name)).setText(songDetails
                .get("name"));
        
        showIdleNotification();

        ImageView imageView = (ImageView)view.findViewById(R.id.album_art);
        if (AppState.getInstance().localMode == true) {
            String localFileUrl = songDetails.get("path");
            try {
                // Loads art for the local file. The result is delivered through AlbumArtCallback
                // into the album_art view.
                imageLoader.load(localFileUrl, songDetails.get("name"), true,
                        GalleryType.LOCAL_AUDIO, new AlbumArtCallback(
                                imageView));
            } catch (MalformedURLException e) {
                System.out.println("Bad remote image URL: " + localFileUrl + e);
            }
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            // A missing or unreadable file leaves the retriever without a source, so every
            // value below reads as null.
            try {
                metadataRetriever.setDataSource(songDetails.get("path"));
            } catch (RuntimeException e) {
                System.out.println("Reading the song's details failed: " + e);
            }
            // With no data source set, the extracted value is null and is stored as the artist as
            // it is.
            songDetails.put("artist",
                    metadataRetriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            ((TextView)view.findViewById(R.id.artist_name)).setText(songDetails
                    .get("artist"));
            String title = metadataRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (title != null && title.length() > 0) {
                songDetails.put("title", title);
                ((TextView)view.findViewById(R.id.song_name))
                        .setText(songDetails.get("title"));
            } else {
                ((TextView)view.findViewById(R.id.song_name))
                        .setText(songDetails.get("name"));
            }

            // Refreshes the notification after the title may have changed from the file name to
            // the tag title.
            showIdleNotification();
            songDetails
                    .put("album",
                            metadataRetriever
                                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            ((TextView)view.findViewById(R.id.album_name)).setText(songDetails
                    .get("album"));

            // Releases the retriever's native resources after the artist, title and album are
            // read. Since API 29 release() may throw IOException.
            try {
                metadataRetriever.release();
            } catch (IOException e) {
                System.out.println("Releasing the metadata retriever failed: " + e);
            }
        } else {
            // Requests a 600 by 600 thumbnail for the song's path from the server.
            String URL = AppState.getInstance().getActiveUrl()
                    + "/core/getfsthumbimage?name="
                    + Uri.encode(songDetails.get("path")) + "&width=600&height=600";
            try {
                imageLoader.load(URL, songDetails.get("name"), true,
                        GalleryType.REMOTE_FILE, new AlbumArtCallback(imageView));
            } catch (MalformedURLException e) {
                System.out.println("Bad remote image URL: " + URL + e);
            }

            // The reply is handled in the META_DATA_TAG branch of onResponse, which fills the
            // artist, album, duration and title.
            URL = AppState.getInstance().getActiveUrl()
                    + "/core/getmetadatainfo?name="
                    + Uri.encode(songDetails.get("path"));
            // This replaces requestTask, so the field then refers to the metadata request.
            requestTask = new HttpRequestTask(URL, HttpMethod.GET, this);
            requestTask.tag = "META_DATA_TAG";
            requestTask.execute();
        }
    }

    /**
     * Returns early when the view is gone. Otherwise it resets the labels to "00:00" and the
     * notification to 0 percent. Because the title label is cleared first, the notification title
     * is also empty.
     */
    private void resetDisplay() {
        View view = getView();
        if (view == null) {
            return;
        }

        ((TextView)view.findViewById(R.id.song_name)).setText("");
        ((ImageView)view.findViewById(R.id.album_art)).setImageResource(0);
        progressBar.setProgress(0);
        positionLabel.setText("00:00");
        durationLabel.setText("00:00");
        
        updateNotification(0);
        
    }

    /**
     * Creates a player if none exists and requests audio focus. If focus is refused, it returns
     * before setting the source and leaves the player idle. Otherwise prepareAsync hands control
     * to onPrepared. Any exception, such as setDataSource being called in the wrong player state,
     * is only printed.
     */
    private void startPlayback(String SongURL) {
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnBufferingUpdateListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnPreparedListener(this);
                mediaController = new MediaController(AppState.getInstance().serverActivity);
            }
            AudioManager audioManager = (AudioManager)AppState.getInstance().serverActivity.getSystemService(Context.AUDIO_SERVICE);
            // Request audio focus for playback
            int result = audioManager.requestAudioFocus(audioFocusListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                return;
            mediaPlayer.setDataSource(SongURL);
            mediaPlayer.prepareAsync();
            // Uses "0:00" to match the m:ss format that ProgressUpdater writes.
            positionLabel.setText("0:00");
            bufferPercent = 0;
        } catch (Exception ex) {
            System.out.println("prepareToPlay: " + ex.toString());
        }
    }

    /**
     * Starts the prepared player, binds the MediaController and shows the pause icon. The first
     * progress update runs after 2 seconds.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        mediaController.setMediaPlayer(this);
        if (AppState.getInstance().layoutMode == DeviceLayout.PHONE_LAYOUT)
            playButton.setImageResource(R.drawable.pause_new);
        else
            playButton.setImageResource(R.drawable.media_pause);
        scheduleProgressUpdate(2);
    }
    
    public void showIdleNotification() {
        updateNotification(0);
    }
    
    /**
     * Requires the fragment's view, because the title is read from the song_name label. The text
     * shows the current position and duration labels, and progress runs from 0 to 100. Each
     * notification uses id 1, so every call replaces the same notification.
     */
    public void updateNotification(int progress) {
        String title = ((TextView)getView().findViewById(R.id.song_name)).getText().toString();
        if (notificationBuilder == null) {
            notificationBuilder = new Notification.Builder(AppState.getInstance().serverActivity);

            // On the first call only, this intent brings ServerActivity to the front and also
            // becomes the notification's tap action.
            Intent i = new Intent(AppState.getInstance().serverActivity, ServerActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            AppState.getInstance().serverActivity.startActivity(i);
            // Request code 0 and flags 0. The PendingIntent opens ServerActivity when the
            // notification is tapped.
            PendingIntent intent = PendingIntent.getActivity(AppState.getInstance().serverActivity,0,i,0);
            notificationBuilder.setContentIntent(intent);
        }
        notificationBuilder.setSmallIcon(R.drawable.icon_music);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setProgress(100, progress, false);
        notificationBuilder.setContentText(positionLabel.getText() + " / " + durationLabel.getText());
        Notification notification = notificationBuilder.getNotification();
        NotificationManager notificationManager = (NotificationManager) AppState.getInstance().serverActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, notification);
    }

    /**
     * Follows the same repeat and shuffle rules as the next button.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        playNext();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percentLoaded) {
        // Stores the percentage for seekListener, which blocks seeking on a streamed source until
        // it reaches 100.
        bufferPercent = percentLoaded;
    }

    /**
     * The list position is used directly as the queue index. On the phone layout, the list's
     * visibility is toggled, so a visible list is hidden after a pick.
     */
    @Override
    public void onItemClick(AdapterView<?> av, View view, int position, long id) {

        stop();

        currentIndex = position;
        playCurrentSong();
        if (AppState.getInstance().layoutMode == DeviceLayout.PHONE_LAYOUT) {
            if (songListView != null) {
                if (songListView.getVisibility() == View.GONE) {
                    songListView.setVisibility(View.VISIBLE);
                } else {
                    songListView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void refresh() {
        if (songAdapter != null)
            songAdapter.notifyDataSetChanged();

    }

    @Override
    public String getListCommand() {
        return entryKey;
    }

    @Override
    public String getName() {
        return title;
    }
    
    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * These MediaPlayerControl methods return fixed values. The controller bound in onPrepared
     * therefore sees no pause, seek, position or duration from this fragment.
     */
    @Override
    public boolean canPause() {
        return false;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return 0;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void pause() {

    }

    @Override
    public void seekTo(int pos) {

    }

    @Override
    public void start() {

    }

    /**
     * Receives the loader's result and hands the image path to an ImageLoadTask that fills the
     * given view.
     */
    public class AlbumArtCallback implements LoadListener {
        ImageView imageView;

        public AlbumArtCallback(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public void onImageLoaded(String path, String key) {
            new ImageLoadTask(imageView).execute(path);
        }

    }

    @Override
    public void setFilter(String msg) {
    }
    
    /**
     * Each run reposts itself after 1 second while the player is playing. It stops when the player
     * is not playing, or when any exception occurs, such as a null or released player.
     */
    private class ProgressUpdater implements Runnable {
        
        @Override
        public void run() {
            try {
                
                if (!mediaPlayer.isPlaying())
                    return;

                StringBuffer positionText;
                StringBuffer durationTxt;

                int duration = mediaPlayer.getDuration();
                // A stream may report 0 as its duration. The server's duration string from the
                // metadata reply is then used instead.
                if (duration == 0) {
                    //In case of streaming, we need to take it from the track duration
                    Record songDetails = songQueue.get(currentIndex);
                    if (songDetails.get("duration") != null){
                        try {
                            // For example, "3:25" gives 205 seconds, so duration becomes 205000
                            // ms. Parse errors leave duration at 0.
                            duration = parseDurationSeconds(songDetails
                                    .get("duration")) * 1000;
                        } catch (Exception e) {
                            System.out.println("Ex : " + e.toString());
                        }
                    }
                }
                int currentPos = mediaPlayer.getCurrentPosition();
                // For example, a position of 65432 ms gives 65 seconds, shown as "1:05". A
                // zero-pad is added when the seconds are below 10.
                int seconds = currentPos / 1000;
                int duration_seconds = duration / 1000;

                positionText = new StringBuffer();
                positionText.append(seconds / 60);
                positionText.append(":");
                if ((seconds % 60) < 10) {
                    positionText.append("0");
                }
                positionText.append(seconds % 60);

                durationTxt = new StringBuffer();
                durationTxt.append("");
                durationTxt.append(duration_seconds / 60);
                durationTxt.append(":");
                if ((duration_seconds % 60) < 10) {
                    durationTxt.append("0");
                }
                durationTxt.append(duration_seconds % 60);

                positionLabel.setText(positionText.toString());
                durationLabel.setText(durationTxt.toString());

                // The notification percentage uses whole seconds. For example, 65 seconds of 200
                // gives 32. A zero duration gives 0.
                updateNotification(duration_seconds > 0 ? (seconds*100) / duration_seconds : 0);
                
                // The bar's maximum is in milliseconds, which matches the seekTo values in
                // seekListener. With an unknown duration, the bar is left unchanged.
                if (duration > 0) {
                    progressBar.setMax(duration);
                    // Caps the progress at the maximum when the metadata duration is shorter than
                    // the real position.
                    if (currentPos <= duration) {
                        progressBar.setProgress(currentPos);
                    } else {
                        progressBar.setProgress(duration);
                    }
                }

                scheduleProgressUpdate(1);
                
            } catch (Exception ex) {
                //Stop updating when the player is not in a valid state
            }
        }
    };
    
    /**
     * Converts seconds to milliseconds. Handler posts are not merged, so each call made while a
     * loop is already running starts another chain of updates.
     */
    private void scheduleProgressUpdate(int after) {
        handler.postDelayed(progressUpdater, after * 1000);
    }

    /**
     * Pauses only when the phone rings during playback. Nothing resumes playback after the call
     * ends.
     */
    class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING && mediaPlayer != null
                    && mediaPlayer.isPlaying()) {
                // Phone is ringing while a song plays
                pausePlayback();
            }

        }
    };

    @Override
    public Types.RecordList getFileList() {
        // Always returns null.
        return null;
    }

    /**
     * Only the dialog opened by showBitrateDialog changes the choice. The spinner position is used
     * as the BitrateOption ordinal, and the new bitrate takes effect when the next remote song
     * starts.
     */
    @Override
    public void onChoiceSelected(BitrateDialog dialog) {
        if (dialog.getTag().equalsIgnoreCase("MUSIC_PLAYER_BITRATE_SPINNER_TAG")) {
            bitrateChoice = BitrateOption.values()[dialog.
                    spinner.getSelectedItemPosition()];
        } else {
            System.out.println("MusicPlayerFragment::onPositiveClick - Unknown Tag - " + dialog.getTag());
        }
    }

    /**
     * One token is read as minutes, so "4" gives 240. Two tokens are minutes and seconds, so
     * "3:25" gives 205. An empty string or three or more tokens give 0. A non-number throws
     * NumberFormatException to the caller.
     */
    private int parseDurationSeconds(String duration) {

        int totalSeconds = 0;
        StringTokenizer st = new StringTokenizer(duration, ":");
        if (st.countTokens() == 1) {
            int minutes = Integer.parseInt(st.nextToken());
            totalSeconds = minutes * 60;
        } else if (st.countTokens() == 2) {
            int minutes = Integer.parseInt(st.nextToken());
            int seconds = Integer.parseInt(st.nextToken());
            totalSeconds = minutes * 60 + seconds;
        }

        return totalSeconds;
    }

    /**
     * Keeps the original order and drops songs whose path exactly equals an entry in pendingPaths.
     * songQueue is replaced with a new list object and the adapter is left unchanged. The playing
     * song stays the current one; if it was removed, the player stops on the next song kept (the
     * first one when none follows).
     */
    public void removeExcludedSongs() {
        RecordList filteredSongQueue = new RecordList();
        // Counts the kept songs before the current index, which becomes the new position of the
        // current song or of the next kept one. For example, with [a, b, c, d], current c and b
        // removed, the result is [a, c, d] with index 1. If c is removed instead, the result is
        // [a, b, d] with index 2, and playback stops.
        int keptBefore = 0;
        boolean currentKept = false;
        for (int i=0; i< songQueue.size(); i++) {
            Record fileDetails = songQueue.get(i);
            boolean excluded = false;
            for (int j=0; j< AppState.getInstance().pendingPaths.size(); j++) {
                String excludeMaskPath = AppState.getInstance().pendingPaths.get(j);
                // Uses an exact, case-sensitive match against every pending path.
                if (fileDetails.get("path").equals(excludeMaskPath)) {
                    excluded = true;
                }
            }
            if (excluded==false) {
                filteredSongQueue.add(fileDetails);
                if (i < currentIndex)
                    keptBefore++;
                currentKept |= i == currentIndex;
            }

        }
        songQueue = filteredSongQueue;
        // If nothing kept follows the old current song, the index wraps to 0. This also gives 0
        // when the filtered queue is empty.
        currentIndex = keptBefore < songQueue.size() ? keptBefore : 0;
        if (!currentKept)
            stop();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Thumbnails load only after scrolling stops. isScrolling reports the scrolling state to
        // callers.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        {
            // songAdapter is set in onActivityCreated, so this relies on the list being shown only
            // after that point.
            scrolling = false;
            songAdapter.loadVisibleThumbnails();
        }
        else
            scrolling = true;
    }

    @Override
    public boolean isScrolling() {
        return scrolling;
    }

    /**
     * Returns null when the layout has no song list.
     */
    @Override
    public View getItemListView() {
        return songListView;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        
    }
    
}
