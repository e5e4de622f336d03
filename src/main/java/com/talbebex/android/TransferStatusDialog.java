/*
 * Shows the current transfers in a dialog and keeps the list live by polling. The view is built in
 * onCreateDialog, the adapter is attached in onActivityCreated, which runs after it, and a
 * background task then asks the adapter to redraw every half second. The volatile hidden flag ends
 * that task; it is cleared on attach and set by the Hide button, by onDestroy, or by the adapter
 * when there is nothing to show.
 */
package com.talbebex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

public class TransferStatusDialog extends DialogFragment {

    /**
     * Captured in onCreateDialog and given its adapter in onActivityCreated.
     */
    ListView listView;
    TransferListAdapter adapter;
    /**
     * Written on the UI thread and read by the poll's background loop, hence volatile.
     */
    volatile boolean hidden;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View mainView = inflater.inflate(R.layout.dialog_xfer_status, null);
        builder.setView(mainView)
                .setPositiveButton(R.string.hide, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Set before cancelling so the poll stops along with the dialog.
                        hidden = true;
                        TransferStatusDialog.this.getDialog().cancel();
                    }
                });

        listView = (ListView)mainView.findViewById(R.id.xferList);
        return builder.create();
    }

    @Override
    public void onStart()
    {

        super.onStart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The adapter may set hidden during construction when the queue is empty, in which case
        // the poll below exits without refreshing.
        adapter = new TransferListAdapter(this);
        listView.setAdapter(adapter);

        // Runs on the thread-pool executor so its long loop does not hold up tasks queued on
        // AsyncTask's default serial executor.
        new ProgressPollTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Back, a touch outside or destruction close the dialog without Hide: the poll ends too.
        hidden = true;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Cleared on every attach, so a reopened dialog polls again.
        hidden = false;
    }


    // Refreshes the list every 500 ms until the dialog is hidden
    private class ProgressPollTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... params) {

            while(!hidden) {
                try {
                    Thread.sleep(500);
                    publishProgress(new Void[]{});


                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

            return null;
        }

            @Override
            protected void onProgressUpdate(Void... progress) {

                // Refreshes only once the dialog's view exists; the redraw itself happens here on
                // the UI thread.
                if(listView!=null)
                {
                    adapter.notifyDataSetChanged();
                }


        }
    }
}
