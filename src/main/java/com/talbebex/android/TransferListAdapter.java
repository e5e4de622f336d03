/*
 * Supplies rows to the transfer-status dialog's list: one per queued transfer with a direction
 * icon, file name, progress bar and cancel button, or a single placeholder row when the queue is
 * empty. Building the adapter prunes finished transfers from the queue, cancel taps remove items
 * from it directly, and the dialog's poll drives the regular redraws.
 */
package com.talbebex.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbebex.android.Types.Record;

/**
 * Rows are read from the server activity's transferService.items, not from the adapter's own list,
 * so every refresh reflects that list directly.
 */
public class TransferListAdapter extends ArrayAdapter<Record> {

    /**
     * Owning dialog; its hidden flag is set here when there is nothing to show.
     */
    TransferStatusDialog dialog;

    public TransferListAdapter(TransferStatusDialog dialog)
    {
        // No items are handed to the superclass; getCount and getView supply the rows themselves.
        super(AppState.getInstance().serverActivity, R.layout.xfer_cell);
        // Pruning on construction means transfers that finished before the dialog opened are not
        // listed.
        AppState.getInstance().serverActivity.transferService.removeCompleted();
        this.dialog = dialog;
        // With an empty queue the dialog is marked hidden, which keeps its refresh poll from
        // looping; only the placeholder row appears.
        if(AppState.getInstance().serverActivity.transferService.items.size()==0)
        {
            dialog.hidden = true;
        }
    }

    @Override
    public int getCount() {
        // One placeholder row is shown when there are no transfers
        if(AppState.getInstance().serverActivity.transferService.items.size()>0)
            return AppState.getInstance().serverActivity.transferService.items.size() ;
        else
            return 1;
    }

    @Override
    public View getView(int position, View cell_view, ViewGroup parent) {

        final View view;
        final TextView bottomText;
        final ImageButton cancelButton;
        final TransferManager.TransferItem item;
        // A recycled row keeps the visibility its previous use set, so each branch below sets the
        // icon, progress bar and cancel button visibility again.
        if (cell_view != null) {
            view = cell_view;
        } else {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.xfer_cell, parent, false);
        }

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        bottomText = (TextView) view.findViewById(R.id.bottomtext);
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.xfer_progress);
        cancelButton = (ImageButton) view.findViewById(R.id.cancelTransfer);

        if(AppState.getInstance().serverActivity.transferService.items.size()>0) {
            item = AppState.getInstance().serverActivity.transferService.items.get(position);

            icon.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);

            // A finished item's cancel button is invisible rather than gone, so it still takes its
            // space and the row layout stays the same.
            if (item.progress == 100)
            {
                cancelButton.setVisibility(View.INVISIBLE);
            }else {

                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the position stored in the button's tag at its latest bind, since the
                    // same button is reused for other rows.
                    Integer pos = (Integer) view.getTag();
                    AppState.getInstance().serverActivity.transferService.removeItem(pos);
                    // removeItem also shifts or clears the running index in TransferManager; the
                    // list is redrawn at once instead of waiting for the next poll.
                    TransferListAdapter.this.notifyDataSetChanged();
                }

                });
                cancelButton.setTag(Integer.valueOf(position));
            }

            if(item.type == TransferManager.TransferType.DOWNLOAD)
            {
                icon.setImageResource(R.drawable.download);
            }
            else
            {
                icon.setImageResource(R.drawable.upload);
            }
            bottomText.setText(item.params.get("name"));
            progress.setProgress(item.progress);
        }
        else
        {
            icon.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);

            bottomText.setText(R.string.no_transfers_inprogress);
        }


        return view;
    }
}
