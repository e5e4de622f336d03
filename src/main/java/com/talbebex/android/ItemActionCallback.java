package com.talbebex.android;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.talbebex.android.Types.Record;
import com.talbebex.android.Types.RecordList;

/**
 * Action mode for one file of the current list. Each item calls the matching ServerActivity
 * action and then ends the mode. Items hidden by remote commands stay hidden, items that need the
 * server are left out in local mode, and play / add to queue are offered for audio files only.
 */
public class ItemActionCallback implements ActionMode.Callback
{
	private Record entry;
	private int position;

	/**
	 * list is the list the entry was picked from, at position. playAudioAt reads that same list
	 * through the current fragment, so only the position is kept.
	 */
	public ItemActionCallback(Record entry, RecordList list, int position)
	{
		this.entry = entry;
		this.position = position;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		mode.getMenuInflater().inflate(R.menu.itemaction_menu, menu);
		mode.setTitle(entry.get("name"));
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		AppState state = AppState.getInstance();
		boolean remote = !state.localMode;
		String ext = entry.get("ext");
		boolean audio = AppUtils.isAudioExtension(ext);

		// The same flags hide the same kinds of actions in the photo viewer's menu: open with
		// (download and open), download, send and share link.
		menu.findItem(R.id.itemaction_open).setVisible(!state.hideOpenWith);
		menu.findItem(R.id.itemaction_open_with).setVisible(remote && !state.hideOpenWith);
		menu.findItem(R.id.itemaction_download).setVisible(remote && !state.downloadHidden);
		menu.findItem(R.id.itemaction_send).setVisible(!state.shareHidden);
		menu.findItem(R.id.itemaction_share_link).setVisible(remote && !state.shareHidden);
		menu.findItem(R.id.itemaction_favorite).setVisible(remote && !state.favoriteHidden);
		menu.findItem(R.id.itemaction_rename).setVisible(!state.editingHidden);
		// Conversion makes the optimized version that the video player offers.
		menu.findItem(R.id.itemaction_convert).setVisible(remote && AppUtils.isVideoExtension(ext));
		menu.findItem(R.id.itemaction_info).setVisible(true);
		menu.findItem(R.id.itemaction_play).setVisible(audio);
		menu.findItem(R.id.itemaction_queue).setVisible(audio);
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		ServerActivity activity = AppState.getInstance().serverActivity;
		int itemId = item.getItemId();
		if(itemId == R.id.itemaction_open)
			activity.openFile(entry);
		else if(itemId == R.id.itemaction_open_with)
			activity.openWithAuth(entry);
		else if(itemId == R.id.itemaction_download)
			activity.queueDownload(entry, true);
		else if(itemId == R.id.itemaction_send)
			activity.downloadFile(entry);
		else if(itemId == R.id.itemaction_share_link)
			activity.shareItem(entry);
		else if(itemId == R.id.itemaction_favorite)
			activity.chooseFavorite(entry);
		else if(itemId == R.id.itemaction_rename)
			activity.renameFile(entry);
		else if(itemId == R.id.itemaction_convert)
			activity.startJob(entry);
		else if(itemId == R.id.itemaction_info)
			activity.showInfoDialog(entry);
		else if(itemId == R.id.itemaction_play)
			activity.playAudioAt(position);
		else if(itemId == R.id.itemaction_queue)
			activity.addToQueue(entry);
		else
			return false;

		mode.finish();
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
	}
}
