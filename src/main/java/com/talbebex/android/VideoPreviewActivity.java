/*
 * Plays one video named by the intent extras "name", "path" and "ext", either from a local file in
 * local mode or from the server. For server playback it first fetches the video caps. Each start
 * then requests an auth query string and, by playbackMode (auto, original, live stream,
 * optimized), builds a download or HLS URL. All HTTP replies come back through onResponse and are
 * told apart by the request's tag. playUrl creates a MediaPlayer, preparePlayer begins an async
 * prepare, and onPrepared starts playback and the ProgressUpdater loop that drives the time
 * labels, seek bar and auto-hiding bars. A ringing call stops playback, and onPause, onResume and
 * onActivityResult manage the app lock pattern.
 */
package com.talbebex.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.CookieHandler;

public class VideoPreviewActivity extends FragmentActivity implements
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, View.OnTouchListener,
        MediaController.MediaPlayerControl, HttpRequestTask.ResponseListener {
    /**
     * Holds the surface the MediaPlayer draws on; preparePlayer passes its holder to setDisplay.
     */
    public VideoView videoView;
    /**
     * One player is created per start in playUrl. stopPlayback, Back, onDestroy and a mode change
     * release it.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Null until the first preparePlayer, which sets PLAYING before the prepare has finished. The
     * pause button, seek bar and ProgressUpdater all branch on this value.
     */
    private PlayState playState;
    /**
     * Main-thread handler that posts the ProgressUpdater ticks and the delayed MediaController
     * show.
     */
    private Handler handler = new Handler();
    /**
     * Single Runnable instance that reposts itself, so at most one tick chain is normally pending
     * per start.
     */
    private ProgressUpdater progressUpdater = new ProgressUpdater();
    private SeekBar seekBar;
    private TextView songDetailsView;
    private TextView bufferedDetailsView;
    private TextView songNameView;
    private ImageButton pauseButton;
    private ProgressDialog progressDialog;

    private ImageView albumArt;
    private View nameBar;
    private View bottomDetailsBar;
    /**
     * Counts ProgressUpdater ticks since the bars were last shown by a touch; ProgressUpdater
     * hides the bars once it reaches 10.
     */
    private int controlsHideCounter = 0;

    /**
     * Becomes true only after a caps reply parses. It stops requestVideoCaps from asking again and
     * enables the mode menu items.
     */
    boolean capsLoaded;
    private Bundle extras;
    private View detailsBar;
    private TextView castDetailsView;
    TelephonyManager telephonyManager;
    public enum PlayState {
        PLAYING, PAUSE, FINISHED_PLAYING, NOT_PLAYING
    }
    private PhoneStateListener phoneStateListener = new CallStateListener();
    private TextView playbackModeView;
    /**
     * Last URL passed to playUrl, whether a file path or a server URL.
     */
    private String currentUrl;
    /**
     * The most recent HTTP request. onResponse drops replies from any other request, and
     * playOriginal reads this request's reply body as the auth string.
     */
    private HttpRequestTask requestTask;
    /**
     * Auth query string from /core/getauthurl, appended as-is to every server stream URL.
     */
    private String authParams;

    /**
     * Set from the caps reply and only ever set to true, never cleared.
     */
    boolean hasLiveStream, hasTranscoded;
    String transcodedPath;
    private MediaController mediaController;
    ThumbnailLoader thumbnailLoader;
    /**
     * Index into video_mode_menu: 0 auto, 1 original, 2 live stream, 3 optimized, matching the
     * auth tags chosen in startPlayback.
     */
    private int playbackMode = 0;
    /** Set while the video view's surface exists, so that a later local player is prepared at once. */
    private boolean surfaceReady;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes the shared cookie manager the process-wide default, so the platform's URL
        // connections use the same cookie store.
        CookieHandler.setDefault( SharedCookies.getInstance().cookieManager);



        // Dims the system bars and hides the navigation bar for full-screen video.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setContentView(R.layout.video_preview_view);


        extras = getIntent().getExtras();
        // Views are looked up and playback started on every creation, also when the activity is
        // recreated with saved state (a rotation), since none of it is saved.
        castDetailsView = (TextView) findViewById(R.id.cast_details);
        detailsBar = findViewById(R.id.details_bar);
        initViews();

        // Local mode plays the file at once. Otherwise playback waits for the caps reply, whose
        // handler calls startPlayback.
        capsLoaded = false;
        thumbnailLoader = new ThumbnailLoader( AppState.getInstance().serverActivity);

        if (AppState.getInstance().localMode) {
            startPlayback();
        } else {
            requestVideoCaps();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lock is checked on every resume, so returning from the background can show the
        // pattern screen again.
        checkLockAndStart();
    }

    // Shows the lock pattern screen if the app lock is enabled and set,
    // otherwise continues as unlocked
    private void checkLockAndStart() {
        if (!AppState.getInstance().lockEnabled) {
            onUnlocked();
            return;
        }
        // Lock state lives in a private preference file read through SecurePreferences. IS_LOCKED
        // defaults to false, which means unlocked.
        SharedPreferences lockPrefs = new SecurePreferences(this,
                getSharedPreferences("WEfewetg", MODE_PRIVATE));
        boolean isLocked = lockPrefs.getBoolean("IS_LOCKED", false);
        if (isLocked) {
            // locks are enabled and we should show the pattern
            AppState.getInstance().skipLock = true;
            String lockPattern = lockPrefs.getString("LOCK_PATTERN", "");
            Intent intent = new Intent(this, LockPatternActivity.class);
            intent.putExtra(LockPatternActivity._Mode, LockPatternActivity.LPMode.ComparePattern);
            intent.putExtra(LockPatternActivity._Pattern, lockPattern);
            // Request code 0 is the one onActivityResult checks.
            startActivityForResult(intent, 0);
        } else {
            onUnlocked();
        }
    }

    @Override
    public void onPause() {
        System.out.println("VideoPreviewActivity::onPause");
        // As in the photo viewer: skipLock (the pattern screen, Back) covers this pause only, any
        // other pause arms the lock for the next resume.
        AppState.getInstance().lockEnabled = !AppState.getInstance().skipLock;
        AppState.getInstance().skipLock = false;

        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without the right pattern the lock is asked for again on the following resume.
        if (requestCode == 0 && resultCode != RESULT_OK)
            AppState.getInstance().lockEnabled = true;
    }

    /**
     * Must run before startPlayback, which writes to pauseButton and the text views looked up
     * here.
     */
    private void initViews() {

        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        albumArt = (ImageView) findViewById(R.id.album_art);
        nameBar = findViewById(R.id.name_bar);
        bottomDetailsBar = findViewById(R.id.details_bar);
        songDetailsView = (TextView) findViewById(R.id.talbebex_song_details);
        songNameView = (TextView) findViewById(R.id.talbebex_song_name);
        playbackModeView = (TextView) findViewById(R.id.talbebex_playback_mode);
        bufferedDetailsView = (TextView) findViewById(R.id.talbebex_song_buffered_details);

        pauseButton = (ImageButton) findViewById(R.id.talbebex_pause_button);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no player before the first playUrl, so a click before then does
                // nothing.
                if (mediaPlayer == null) {
                    return;
                }
                // PLAYING goes to PAUSE and PAUSE goes back to PLAYING on the same player.
                // NOT_PLAYING and FINISHED_PLAYING build a fresh player through startPlayback. A
                // null state, set while a local file waits for its surface, matches no branch.
                if (playState == PlayState.PLAYING) {
                    mediaPlayer.pause();
                    playState = PlayState.PAUSE;
                    pauseButton
                            .setImageResource(R.drawable.player_play_btn_selector_tablet);
                    // While this is true, startPlayback returns at once, so no other path restarts
                    // a video the user paused until this button resumes it.
                    userPaused = true;
                } else if (playState == PlayState.PAUSE) {
                    pauseButton
                            .setImageResource(R.drawable.player_pause_btn_selector_tablet);
                    mediaPlayer.start();
                    playState = PlayState.PLAYING;
                    userPaused = false;
                } else if (playState == PlayState.NOT_PLAYING) {
                    startPlayback();
                } else if (playState == PlayState.FINISHED_PLAYING) {
                    startPlayback();
                }
            }
        });

        seekBar = (SeekBar) findViewById(R.id.videoseekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // ProgressUpdater also calls setProgress every tick, which fires this with
                // fromUser false. Seeking only on user drags keeps those ticks from seeking.
                // Progress is in milliseconds, because the max is set to the duration in
                // milliseconds. There is nothing to seek before the first player or after
                // stopPlayback released it.
                if (fromUser == true && mediaPlayer != null && playState != PlayState.NOT_PLAYING) {
                    mediaPlayer.seekTo(progress);
                }
            }
        });

        telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // A ringing call pauses and stops playback through CallStateListener; stopPlayback or
        // onDestroy unregisters it again.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops call events before the player is released, so a late ringing event finds nothing
        // to act on.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Closes any caps, live stream or loading dialog before the activity goes away.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();

        }
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        // The pause caused by leaving through Back does not arm the lock.
        AppState.getInstance().skipLock = true;

        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    /**
     * Builds the playback mode menu anchored to v, checks the current mode and enables items by
     * local mode and loaded caps. Choosing an item restarts playback in that mode.
     */
    public void showPopup(View v) {
        final PopupMenu popupMenu = new PopupMenu(this, v);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.video_mode_menu, popupMenu.getMenu());
        // Item indices 0 to 3 are assumed to exist in video_mode_menu, matching the playbackMode
        // values.
        popupMenu.getMenu().getItem(playbackMode).setChecked(true);
        // Live stream and optimized need the server, so local mode offers only auto and original.
        if (AppState.getInstance().localMode) {
            popupMenu.getMenu().getItem(0).setEnabled(true);
            popupMenu.getMenu().getItem(1).setEnabled(true);
            popupMenu.getMenu().getItem(2).setEnabled(false);
            popupMenu.getMenu().getItem(3).setEnabled(false);
        } else {
            if (!capsLoaded) {
                // caps not loaded yet: disable all
                popupMenu.getMenu().getItem(0).setEnabled(false);
                popupMenu.getMenu().getItem(1).setEnabled(false);
                popupMenu.getMenu().getItem(2).setEnabled(false);
                popupMenu.getMenu().getItem(3).setEnabled(false);

            } else {
                // enable the modes the server supports
                popupMenu.getMenu().getItem(0).setEnabled(true);
                popupMenu.getMenu().getItem(1).setEnabled(true);
                if (hasLiveStream) {
                    popupMenu.getMenu().getItem(2).setEnabled(true);
                } else {
                    popupMenu.getMenu().getItem(2).setEnabled(false);

                }
                if (hasTranscoded) {
                    popupMenu.getMenu().getItem(3).setEnabled(true);
                } else {
                    popupMenu.getMenu().getItem(3).setEnabled(false);

                }

            }

        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Finds the clicked item's position. If it is not found, index stays 0, which is
                // auto.
                int index = 0;
                int size = popupMenu.getMenu().size();
                for (int i = 0; i < size; i++) {
                    if (popupMenu.getMenu().getItem(i).equals(item)) {
                        index = i;

                        break;
                    }
                }

                playbackMode = index;
                item.setChecked(true);
                // The old player is released before startPlayback builds a new one for the chosen
                // mode, which plays even when chosen while paused. None exists yet while the
                // first auth or live stream request is pending.
                if (mediaPlayer != null)
                    mediaPlayer.release();
                userPaused = false;
                startPlayback();
                return true;
            }
        });

        popupMenu.show();

    }

    private void requestVideoCaps() {

        // Caps are fetched once per activity instance.
        if (capsLoaded == true)
            return;

        // An indeterminate dialog that the user cannot cancel. The caps reply or a failed request
        // dismisses it.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.get_server_cap), true,
                false);

        // Uri.encode also escapes "/" and spaces, so a path "/v/a b.mkv" is sent as
        // name=%2Fv%2Fa%20b.mkv.
        String uri = AppState.getInstance().getActiveUrl() + "/core/getvideocaps?name="
                + Uri.encode(extras.getString("path"));
        requestTask = new HttpRequestTask(uri, Types.HttpMethod.GET, this);
        requestTask.tag = "GET_VIDEO_CAPS_TAG";
        requestTask.execute();
    }

    boolean userPaused = false;

    /**
     * Resets the labels and starts one playback in the current mode. Server modes go through an
     * auth request first, whose tag onResponse uses to choose the play method.
     */
    public void startPlayback() {
        if (userPaused == true)
            return;
        pauseButton.setImageResource(R.drawable.player_pause_btn_selector_tablet);
        songDetailsView.setText("0:00");
        bufferedDetailsView.setText(getString(R.string.buffering));

        String name = extras.getString("name");
        String path = extras.getString("path");
        // With no name or path, the labels are reset but nothing plays.
        if (null == name || 0 == name.length() || null == path || 0 == path.length())
            return;

        String nameToShow = AppUtils.shortenName(name, 35);

        songNameView.setText(nameToShow);

        videoView.setOnTouchListener(this);
        // A touch on the album art toggles only the name bar, while the video view's onTouch
        // toggles both bars.
        albumArt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (nameBar.getVisibility() == View.VISIBLE) {
                    nameBar.setVisibility(View.INVISIBLE);
                } else {
                    controlsHideCounter = 0;
                    nameBar.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });
        if (AppState.getInstance().localMode) {
            playOriginal();
        } else {
            // get auth url and then play
            String authurl = AppState.getInstance().getActiveUrl() + "/core/getauthurl";
            requestTask = new HttpRequestTask(authurl, Types.HttpMethod.GET, this);
            if (playbackMode == 0) {
                requestTask.tag = "PLAY_VIDEO_AUTH_AUTO_TAG";
            } else if (playbackMode == 1) {
                requestTask.tag = "PLAY_VIDEO_AUTH_ORIG_TAG";

            } else if (playbackMode == 2) {
                requestTask.tag = "PLAY_VIDEO_AUTH_LIVE_TAG";

            } else {
                requestTask.tag = "PLAY_VIDEO_AUTH_OPT_TAG";

            }
            requestTask.execute();
        }
    }

    @Override
    public void onResponse(boolean result, HttpRequestTask request) {
        // A reply to an auth request that a mode chosen meanwhile replaced is dropped, so that only
        // the chosen mode makes a player.
        if (request != requestTask)
            return;
        // Each auth tag stores the reply body as authParams before calling its play method, so the
        // URL builders can append it.
        if (result) {
            if (request.tag == "PLAY_VIDEO_AUTH_AUTO_TAG") {
                authParams = request.responseBuffer.toString();
                playAuto();
            }
            if (request.tag == "PLAY_VIDEO_AUTH_ORIG_TAG") {
                authParams = request.responseBuffer.toString();
                playOriginal();
            }
            if (request.tag == "PLAY_VIDEO_AUTH_LIVE_TAG") {
                authParams = request.responseBuffer.toString();
                initLiveStream();
            }
            if (request.tag == "PLAY_VIDEO_AUTH_OPT_TAG") {
                authParams = request.responseBuffer.toString();
                playOptimized();
            }
            if (request.tag == "GET_LIVE_STREAM_ID_TAG") {
                XmlResponseParser respParser = new XmlResponseParser();

                try {
                    respParser.parse(new ByteArrayInputStream(
                            request.responseBuffer.toByteArray()), "command");
                    // The live stream id is the "message" value of the first "command" item. A
                    // parse failure closes initLiveStream's dialog and is logged.
                    playLiveStream(respParser.result.get(0).get("message"));
                } catch (Exception e) {
                    progressDialog.dismiss();
                    System.out.println("Unknown Response. Exception " + e.toString());
                }

            } else if (request.tag == "GET_VIDEO_CAPS_TAG") {
                // The dialog is closed before parsing, so it stays closed even if the reply does
                // not parse.
                progressDialog.dismiss();
                XmlResponseParser respParser = new XmlResponseParser();
                try {

                    System.out.println(request.responseBuffer.toString());
                    respParser.parse(new ByteArrayInputStream(
                            request.responseBuffer.toByteArray()), "caps");
                    // Uses the first "caps" record. A missing key or a non-numeric flag throws,
                    // which leaves capsLoaded false and skips startPlayback, so nothing plays and
                    // the mode menu stays disabled.
                    Types.Record map = respParser.result.get(0);
                    if (Integer.parseInt(map.get("canhttplivestream")) == 1) {
                        hasLiveStream = true;
                    }
                    if (Integer.parseInt(map.get("xcoded")) == 1) {
                        hasTranscoded = true;
                        transcodedPath = map.get("xcodedpath");
                    }
                    capsLoaded = true;

                    System.out.println("Starting play");
                    startPlayback();
                } catch (Exception e) {
                    System.out.println("GET VIDEO CAPS: Unknown Response. Exception "
                            + e.toString());
                }

            }

        } else {
            System.out.println("Failed network call");
            // Closes the caps or live stream dialog, which would else stay up over a screen that
            // never plays.
            if (progressDialog != null)
                progressDialog.dismiss();
            Toast.makeText(this, getString(R.string.video_play_fail), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * mp4 and m4v play the original. Other types prefer the optimized version, then the live
     * stream, then the original; for example "mkv" with xcoded=1 plays optimized.
     */
    void playAuto() {
        if (extras.getString("ext").equalsIgnoreCase("mp4")
                || extras.getString("ext").equalsIgnoreCase("m4v")) {

            playOriginal();
        } else {
            if (hasTranscoded) {
                playOptimized();
            } else if (hasLiveStream) {
                initLiveStream();
            } else {
                playOriginal();
            }
        }
    }

    private void initLiveStream() {
        System.out.print("VideoPreviewActivity::initlivestream");
        progressDialog = ProgressDialog.show(this, "", getResources().getString(
                R.string.init_live_stream), true, false);

        // The reply comes back under GET_LIVE_STREAM_ID_TAG, and playLiveStream dismisses this
        // dialog.
        String uri = AppState.getInstance().getActiveUrl() + "/livestream/initstream?path="
                + Uri.encode(extras.getString("path"));

        requestTask = new HttpRequestTask(uri, Types.HttpMethod.GET, this);
        requestTask.tag = "GET_LIVE_STREAM_ID_TAG";
        requestTask.execute();
    }

    private void playLiveStream(String id) {
        System.out.print("playLiveStream : " + id);

        playbackModeView.setText(R.string.playback_livestreaming);

        // With id "42" this gives <active url>/livestream/42/stream.m3u8?<authParams>.
        String uri = AppState.getInstance().getActiveUrl() + "/livestream"
                + java.io.File.separator + id + "/stream.m3u8?" + authParams;

        progressDialog.dismiss();
        playUrl(uri);
    }

    private void playOptimized() {
        // use transcoded path for optimized playback
        playbackModeView.setText(R.string.playback_optimized_ver);
        System.out.print("VideoPreviewActivity::playOptimized");
        String nameEnc = Uri.encode(extras.getString("name"));
        // transcodedPath comes from the caps reply's xcodedpath, so this mode needs caps with
        // xcoded=1.
        String pathEnc = Uri.encode(transcodedPath);
        playUrl(AppState.getInstance().getActiveUrl() + "/download/" + nameEnc + "?filepath="
                + pathEnc + "&filename=" + nameEnc + "&" + authParams);
    }

    private void playOriginal() {
        playbackModeView.setText(R.string.playback_original);
        System.out.print("VideoPreviewActivity::playOriginal");

        if (AppState.getInstance().localMode) {
            playUrl(extras.getString("path"));
        } else {

            String nameEnc = Uri.encode(extras.getString("name"));
            String pathEnc = Uri.encode(extras.getString("path"));
            // playOriginal is reached here only from an auth reply in onResponse, so requestTask
            // is that auth request and its body equals authParams.
            playUrl(AppState.getInstance().getActiveUrl() + "/download/" + nameEnc + "?filepath="
                    + pathEnc + "&filename=" + nameEnc + "&" + requestTask.responseBuffer.toString());
        }

    }

    @SuppressWarnings("deprecation")
    private void playUrl(String path) {

        // A new player is made for every call; releasing the previous one is left to the callers.
        currentUrl = path;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);

            // Local files are passed as the descriptor of an opened stream, and the stream is
            // closed once setDataSource returns.
            if (AppState.getInstance().localMode) {
                File file = new File(path);

                FileInputStream inputStream;
                inputStream = new FileInputStream(file);
                mediaPlayer.setDataSource(inputStream.getFD());
                inputStream.close();

                // local files are prepared once the surface exists; a later player (a mode, a
                // replay) finds it there already, and the one callback stays registered.
                SurfaceHolder videoHolder = videoView.getHolder();
                videoHolder.setKeepScreenOn(true);
                if (surfaceReady) {
                    preparePlayer();
                    return;
                }
                videoHolder.addCallback(new SurfaceHolder.Callback() {
                    public void surfaceCreated(SurfaceHolder holder) {
                        surfaceReady = true;
                        preparePlayer();
                    }

                    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                               int height) {
                    }

                    public void surfaceDestroyed(SurfaceHolder holder) {
                        surfaceReady = false;
                    }
                });

            } else {
                // Remote URLs are set directly and prepared at once, without waiting for the
                // surface.
                mediaPlayer.setDataSource(path);
                preparePlayer();
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Binds the display and listeners and shows a loading dialog, which onPrepared dismisses.
     * PLAYING is set before the async prepare starts, so the state already reads as playing while
     * loading.
     */
    private void preparePlayer() {
        mediaPlayer.setDisplay(videoView.getHolder());
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setScreenOnWhilePlaying(true);

        mediaPlayer.setOnVideoSizeChangedListener(this);
        // A fresh controller is made per player, and onPrepared binds it to this activity.
        mediaController = new MediaController(this);

        progressDialog = ProgressDialog.show(this, "", "Loading ...", true, false);

        playState = PlayState.PLAYING;
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        progressDialog.dismiss();
        mediaPlayer.start();
        // The first tick comes after 2 seconds, then ProgressUpdater repeats every second.
        scheduleProgressUpdate(2);
        mediaController.setAnchorView(videoView);
        mediaController.setMediaPlayer(this);
        mediaController.setAnchorView(findViewById(R.layout.video_preview_view));

        // Posted so that the controller is shown after this callback returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mediaController.setEnabled(true);
                mediaController.show();
            }
        });

    }


    /**
     * Resets the seek bar, labels and state, stops call events, and stops and releases the player.
     * CallStateListener calls it when a call rings.
     */
    public void stopPlayback() {
        if (seekBar != null)
            seekBar.setProgress(0);

        if (bufferedDetailsView != null)
            bufferedDetailsView.setText("");

        if (songDetailsView != null)
            songDetailsView.setText("0:00");

        // NOT_PLAYING ends the ProgressUpdater loop at its next run and blocks seeking from the
        // seek bar.
        playState = PlayState.NOT_PLAYING;
        // A pause before the stop no longer holds; the play button starts playback again.
        userPaused = false;

        if (pauseButton != null)
            pauseButton.setImageResource(R.drawable.player_play_btn_selector_tablet);

        // The call listener is registered only in initViews during onCreate, so after a stop no
        // later call in this activity is reported.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception e) {
                e.getStackTrace();
            }

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        if (mediaController != null) {
            mediaController.show();
        }
        return false;

    }

    private void setControlsVisibility(int visibility) {

        nameBar.setVisibility(visibility);
        bottomDetailsBar.setVisibility(visibility);

    }

    /**
     * Reacts only to a ringing call; off-hook and idle are ignored, so playback does not resume
     * after the call.
     */
    class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                }
                stopPlayback();

            }

        }

    }

    /**
     * Runs every second while playing or paused and stops reposting once playState is
     * FINISHED_PLAYING or NOT_PLAYING. Any exception ends the loop without reposting.
     */
    private class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            try {
                if (playState == PlayState.FINISHED_PLAYING
                        || playState == PlayState.NOT_PLAYING)
                    return;

                // Both values are in milliseconds. playTimeInSec ends up as the position and
                // durationInSec as the total duration, both in whole seconds.
                int durationInMillis = mediaPlayer.getDuration();
                int positionInMillis = mediaPlayer.getCurrentPosition();

                // For example, a position of 125400 ms becomes 125 s, shown as "2:05". A duration
                // of 3601000 ms shows "60:01", because minutes do not roll over into hours.
                int playTimeInSec = positionInMillis / 1000;
                int durationInSec = durationInMillis / 1000;

                StringBuffer sb = new StringBuffer();
                sb.append(playTimeInSec / 60);
                sb.append(":");
                if (playTimeInSec % 60 < 10) {
                    sb.append("0");
                }
                sb.append(playTimeInSec % 60);

                StringBuffer sb2 = new StringBuffer();
                sb2.append("");
                sb2.append(durationInSec / 60);
                sb2.append(":");
                if (durationInSec % 60 < 10) {
                    sb2.append("0");
                }
                sb2.append(durationInSec % 60);

                songDetailsView.setText(sb.toString());
                bufferedDetailsView.setText(sb2.toString());

                // When the player reports no positive duration, such as an unknown length, the
                // seek bar is left as it is.
                if (durationInMillis > 0) {
                    // Update previously set max
                    seekBar.setMax(durationInMillis);
                    // The position is clamped, so the progress never goes past the max.
                    if (positionInMillis <= durationInMillis) {
                        seekBar.setProgress(positionInMillis);
                    } else {
                        seekBar.setProgress(durationInMillis);
                    }
                }

                // hide the bars after ten updates without a touch
                if (controlsHideCounter < 10) {
                    controlsHideCounter++;
                } else {
                    setControlsVisibility(View.GONE);
                }

                scheduleProgressUpdate(1);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Converts seconds to milliseconds: 2 posts the updater 2000 ms later.
     */
    private void scheduleProgressUpdate(int seconds) {
        handler.postDelayed(progressUpdater, seconds * 1000);
    }

    /**
     * Fits the video to the screen while keeping its aspect ratio. On a 1920x1080 screen (1.78), a
     * 640x480 video (1.33) gets 1440x1080, and a 2560x1090 video (2.35) gets 1920x817.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        float videoProportion = (float) width / height;
        float screenProportion = (float) screenWidth / (float) screenHeight;

        ViewGroup.LayoutParams lp = videoView.getLayoutParams();
        if (videoProportion > screenProportion) {
            lp.width = screenWidth;
            lp.height = (int) ((float) screenWidth / videoProportion);
        } else {
            lp.width = (int) (videoProportion * (float) screenHeight);
            lp.height = screenHeight;
        }
        videoView.setLayoutParams(lp);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // FINISHED_PLAYING ends the progress loop, and the next pause-button click calls
        // startPlayback.
        playState = PlayState.FINISHED_PLAYING;
        pauseButton.setImageResource(R.drawable.player_play_btn_selector_tablet);
        progressDialog.dismiss();

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    /**
     * Toggles both bars on the video view. Showing them resets the hide counter, so they stay up
     * for another ten ticks.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (nameBar.getVisibility() == View.VISIBLE) {
            setControlsVisibility(View.GONE);
        } else {
            controlsHideCounter = 0;
            setControlsVisibility(View.VISIBLE);
        }
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        // Returning false lets the MediaPlayer go on to call onCompletion, which resets the button
        // and state.
        System.out.println("onError " + what + " " + extra);
        Toast.makeText(this, getString(R.string.video_play_fail), Toast.LENGTH_LONG).show();
        return false;
    }

    private void onUnlocked() {

    }

    /**
     * The controller bound in onPrepared reads its state from these methods. They report fixed
     * values and the control calls do nothing, so playback is steered through pauseButton and
     * seekBar.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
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
     * The activity's own surface callbacks do nothing. The surface tracking used for local files
     * is done by the separate callback added in playUrl.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

}
