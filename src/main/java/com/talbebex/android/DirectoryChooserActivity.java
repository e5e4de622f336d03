/*
 * Lets the user walk the file system and pick a directory, starting at the initial_directory extra
 * when it names a readable directory and otherwise at external storage. changeDirectory is the
 * single place that lists and sorts the new folder's subdirectories, updates the path label and
 * moves a FileObserver onto that folder; the observer's events post a refresh back to the UI
 * thread. updateButtons then enables confirm only for a readable directory and invalidates the
 * menu, so that onPrepareOptionsMenu can show the new-folder item. Confirm returns the path as
 * selected_dir with RESULT_FIRST_USER, and cancel sets RESULT_CANCELED.
 */
package com.talbebex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class DirectoryChooserActivity extends Activity {

    private Button confirmButton;
    private Button cancelButton;
    private ImageButton navUpButton;

    /**
     * The folder on screen; it stays null until the first successful changeDirectory and keeps its
     * old value when a change fails.
     */
    private File currentDirectory;
    /**
     * Watches only currentDirectory; it is replaced on every successful directory change and
     * paused and resumed with the activity.
     */
    private FileObserver directoryObserver;

    private ListView directoryList;
    /**
     * Names shown by listAdapter, kept in the same sorted order as subDirectories so that a list
     * position indexes both.
     */
    private ArrayList<String> directoryNames;
    private ArrayAdapter<String> listAdapter;
    private File[] subDirectories;

    private TextView selectedFolderView;

	/**
	 * Name of the folder the menu can create, from the directory_name extra; when it is null, the
	 * new-folder item stays hidden.
	 */
	private String directoryName;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableHomeUp();
        setContentView(R.layout.directory_chooser);

        directoryName = getIntent().getStringExtra("directory_name");
        confirmButton = (Button)findViewById(R.id.btnConfirm);
        cancelButton = (Button)findViewById(R.id.btnCancel);
        navUpButton = (ImageButton)findViewById(R.id.btnNavUp);
        selectedFolderView = (TextView)findViewById(R.id.txtvSelectedFolder);
        directoryList = (ListView)findViewById(R.id.directoryList);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(false);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm does nothing unless the folder is still a readable directory at the
                // moment of the tap.
                if (isValidDirectory(currentDirectory)) {
                    returnSelectedDirectory();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                DirectoryChooserActivity.this.finish();
            }
        });

        directoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // position indexes subDirectories directly, which works because changeDirectory
                // sorts it into the same order as the displayed names.
                if (subDirectories != null && position >= 0 && position < subDirectories.length) {
                    changeDirectory(subDirectories[position]);
                }
            }
        });

        navUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentDirectory != null) {
                    File parentDir = currentDirectory.getParentFile();
                    // At the file-system root getParentFile returns null, so the button then does
                    // nothing.
                    if (parentDir != null) {
                        changeDirectory(parentDir);
                    }
                }
            }
        });

        TypedArray typedArray = getTheme().obtainStyledAttributes(new int[] { android.R.attr.colorBackground});
        // 0xFFFFFF is the fallback when the theme lacks colorBackground, and the check below
        // treats that value as keeping the default icon.
        int backgroundColorId = typedArray.getColor(0, 0xFFFFFF);
        typedArray.recycle();
        if (backgroundColorId != 0xFFFFFF) {
            // If background color is set up to a custom value we must not use the default icons
            double luminance = Color.red(backgroundColorId) * 0.21
                    + Color.green(backgroundColorId) * 0.72
                    + Color.blue(backgroundColorId) * 0.07;
            // The weights sum to 1.0: pure black gives 0 and switches to the light icon, while
            // grey (200, 200, 200) gives 200 and keeps the default.
            if (luminance < 128.0) {
                // ActionBar icons and dialog icons are black, thus for dark themes we need to supply a light icon
                navUpButton.setImageResource(R.drawable.navigation_up_light);
            }
        }

        directoryNames = new ArrayList<String>();
        listAdapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_list_item_1,
                directoryNames);
        directoryList.setAdapter(listAdapter);

        String initialDir = getIntent().getStringExtra("initial_directory");
        File startDir;
        // An unreadable or missing initial_directory falls back to the external storage root.
        if (initialDir != null && isValidDirectory(new File(initialDir))) {
            startDir = new File(initialDir);
        } else {
            startDir = Environment.getExternalStorageDirectory();
        }

		changeDirectory(startDir);
    }
    void enableHomeUp() {
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void logDebug(final String message, Object...params) {
        // Messages are String.format patterns, so callers pass values for placeholders such as %s
        // and %d.
        Log.d("DirectoryChooser", String.format(message, params));
    }

    private void returnSelectedDirectory() {
        if (currentDirectory != null) {
            logDebug("Returning %s as result", currentDirectory.getAbsolutePath());
        }

        final Intent intent = new Intent();
        // If no folder was ever opened, the result carries no selected_dir extra.
        if (currentDirectory != null) {
            intent.putExtra("selected_dir", currentDirectory.getAbsolutePath());
        }
        // RESULT_FIRST_USER, not RESULT_OK, signals a confirmed choice to the caller.
        setResult(RESULT_FIRST_USER, intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping event delivery keeps refreshes from running while the activity is paused;
        // onResume restarts the same observer.
        if (directoryObserver != null)
            directoryObserver.stopWatching();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (directoryObserver != null)
            directoryObserver.startWatching();
    }

    private void changeDirectory(File dir) {
        if (dir == null) {
            logDebug("Could not change folder: dir was null");
        } else if (!dir.isDirectory()) {
            logDebug("Could not change folder: dir is no directory");
        } else {
            // listFiles returns null when the folder cannot be listed; that case leaves the list,
            // the label and the observer as they were.
            final File[] contents = dir.listFiles();
            if (contents != null) {
                int numDirectories = 0;
                for (final File f : contents) {
                    if (f.isDirectory()) {
                        ++numDirectories;
                    }
                }

                subDirectories = new File[numDirectories];
                directoryNames.clear();

                // Count first, then fill: i counts filled slots and d scans contents. For [file,
                // dirB, dirC] there are 2 slots; d = 0 is skipped, d = 1 and d = 2 are filled, and
                // the loop ends.
                for (int i = 0, d = 0; i < numDirectories; ++d) {
                    if (contents[d].isDirectory()) {
                        subDirectories[i] = contents[d];
                        directoryNames.add(contents[d].getName());
                        ++i;
                    }
                }

                // File order compares full paths, but all entries share this parent, so it matches
                // the name order of directoryNames.
                Arrays.sort(subDirectories);
                Collections.sort(directoryNames);

                currentDirectory = dir;
                selectedFolderView.setText(dir.getAbsolutePath());
                listAdapter.notifyDataSetChanged();

                // The observer of the folder shown before stops, so only the current one refreshes.
                if (directoryObserver != null)
                    directoryObserver.stopWatching();
                // Even a refresh of the same folder builds a fresh observer, since
                // refreshDirectory goes through this method.
                directoryObserver = createDirectoryObserver(dir.getAbsolutePath());
                directoryObserver.startWatching();

                logDebug("Changed directory to %s", dir.getAbsolutePath());
            } else {
                logDebug("Could not change folder: contents of dir were null");
            }
        }

        // Runs on every call, including failed changes, so the confirm button's state follows
        // currentDirectory.
        updateButtons();
    }

    private void updateButtons() {
        if (currentDirectory != null) {
            confirmButton.setEnabled(isValidDirectory(currentDirectory));

            // Enabling or disabling the confirm button results in the items changing that are supposed to be shown in the ActionBar
            invalidateOptionsMenu();
        }
    }

    private void refreshDirectory() {
        if (currentDirectory != null) {
            // Re-lists the same folder; the observer calls it after entries are created, deleted
            // or moved.
            changeDirectory(currentDirectory);
        }
    }

    private FileObserver createDirectoryObserver(String path) {
        // The mask limits events to entries being created, deleted or moved in or out; changes to
        // a file's contents do not trigger a refresh.
        return new FileObserver(path, FileObserver.CREATE | FileObserver.DELETE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO) {
            @Override
            public void onEvent(int event, String path) {
                logDebug("FileObserver received event %d", event);
                // FileObserver calls onEvent on its own thread, so the refresh, which touches
                // views, is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshDirectory();
                    }
                });
            }
        };
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem createDirMenuItem = menu.findItem(R.id.new_folder_item);
        // Shown only for a readable current directory when a folder name was supplied;
        // updateButtons triggers this method through invalidateOptionsMenu.
        createDirMenuItem.setVisible(isValidDirectory(currentDirectory) && directoryName != null);

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.directory_chooser, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) { // Respond to the action bar's Up/Home button
            // Finishing without setResult leaves the result as RESULT_CANCELED.
            finish();
            return true;
        } else if (itemId == R.id.new_folder_item) {
            showCreateFolderDialog();
            return true;
        }

        // Unhandled items return false so that default handling can run.
        return false;
    }

    private void showCreateFolderDialog() {
        // The message fills directoryName into the create_folder_msg format string.
        new AlertDialog.Builder(this)
                .setTitle(R.string.create_folder_label)
                .setMessage(String.format(getString(R.string.create_folder_msg), directoryName))
                .setNegativeButton(
                        R.string.cancel_label,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(
                        R.string.confirm_label,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // createFolder returns a string resource id for success and
                                // failure alike, and the toast shows it as text.
                                int errorMessageId = createFolder();
                                Toast.makeText(DirectoryChooserActivity.this, errorMessageId, Toast.LENGTH_SHORT).show();
                            }
                        })
                .create()
                .show();
    }

    /**
     * Actually create the directory specified by <var>directoryName</var>.
     * @return error message Id (can be success message too)
     */
    private int createFolder() {
        int messageId;
        // mkdir runs only when a name and a writable folder are present and nothing exists at that
        // path yet; a file of the same name also counts as already existing.
        if (directoryName != null && currentDirectory != null && currentDirectory.canWrite()) {
            final File newDir = new File(currentDirectory, directoryName);
            if (!newDir.exists()) {
                // A false result from mkdir maps to the generic create_folder_error message.
                final boolean result = newDir.mkdir();
                if (result) {
                    // The new folder appears in the list through the observer's CREATE event,
                    // which refreshes the listing.
                    messageId = R.string.create_folder_success;
                } else {
                    messageId = R.string.create_folder_error;
                }
            } else {
                messageId = R.string.create_folder_error_already_exists;
            }
        } else if (!currentDirectory.canWrite()) {
            messageId = R.string.create_folder_error_no_write_access;
        } else {
            messageId = R.string.create_folder_error;
        }

        return messageId;
    }

    /**
     * @param dir file to check
     * @return <code>true</code> if <var>dir</var> represents a readable directory, <code>false</code> otherwise
     */
    private boolean isValidDirectory(File dir) {
        return dir != null && dir.isDirectory() && dir.canRead();
    }
}
