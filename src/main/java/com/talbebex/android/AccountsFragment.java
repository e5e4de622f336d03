/*
 * Shows the saved accounts as a list and routes user actions on them to the hosting MainActivity.
 * A tap reports the row position through AccountSelectedListener. A long press stores the row and
 * opens an Edit/Delete option dialog. Edit reopens the add-account dialog prefilled with that
 * record, and Delete asks for confirmation first. The host must be both a MainActivity and an
 * AccountSelectedListener, since accounts are loaded from it and several callbacks cast to it.
 */
package com.talbebex.android;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.talbebex.android.Types.RecordList;
import com.talbebex.android.Types.DialogMode;
import com.talbebex.android.Types.Record;

public class AccountsFragment extends ListFragment implements AlertDialogFragment.GenericDialogListener, BitrateDialog.OptionsListener {

	enum AccountOption {
		EDIT,
		DELETE
	}

	/**
	 * Row of the last long-pressed account; set before the options dialog opens and read when Edit
	 * is chosen.
	 */
	int selectedIndex;
	AccountSelectedListener listener;
	/**
	 * Set in onCreate and cleared when used in onActivityCreated, so the add dialog opens at most
	 * once per fragment instance.
	 */
	boolean autoShowAddDialog = false;
	/**
	 * Starts at EDIT, so Edit is preselected the first time the option dialog opens.
	 */
	AccountOption selectedOption = AccountOption.EDIT;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("onCreate()");
		RecordList accounts = ((MainActivity)this.getActivity()).loadAccounts();
		// A list with one record holds only the entry the adapter draws with the local-device icon
		// at position 0, so no other account exists yet and the add dialog is queued.
		if(accounts.size() == 1)
			autoShowAddDialog = true;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_accounts_layout, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ImageView accountBanner = (ImageView) view.findViewById(R.id.banner_accounts);
        
        accountBanner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.banner.example"));
				startActivity(browserIntent);
			}
		});
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		System.out.println("onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
		
		getListView().setOnItemLongClickListener(
		        new AdapterView.OnItemLongClickListener() {

		            @Override
		            public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
						// ArrayAdapter reports an item's id as its position, so the id indexes the
						// same list that loadAccounts returns.
						selectedIndex = (int)id;
						showOptionsDialog();
						// Returning true consumes the long press, so onListItemClick does not also
						// fire for it.
						return true;
		            }
		        });

		// The flag is cleared before addAccount runs, so a later onActivityCreated on the same
		// instance does not open the dialog again.
		if(autoShowAddDialog) {
			autoShowAddDialog = false;
			System.out.println("Auto show add dialog");
			((MainActivity)this.getActivity()).addAccount();
		}
    }

    @Override
    public void onStart() {
        super.onStart();
    }

	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	
	    try {
			listener = (AccountSelectedListener) activity;
			// Either cast failing, to the listener or to MainActivity, lands in the catch and is
			// rethrown with a message. The adapter is set here, before the list view exists;
			// ListFragment holds it until the view is created.
			setListAdapter(new AccountListAdapter(activity, R.layout.image_with_two_row, ((MainActivity)activity).loadAccounts()));
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                + " must implement OnAccountSelectedListener");
	    }
	}	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Only the position is passed; the host resolves it against its own account list.
		listener.onAccountSelected(position);
	}


	public interface AccountSelectedListener {
        /** Called when an account in the list is selected */
        public void onAccountSelected(int accountIndex);
    }


	public void reloadAccounts() {
		// Builds a fresh adapter over a newly loaded list, because the old adapter still holds the
		// previous list object.
		setListAdapter(new AccountListAdapter(getActivity(), R.layout.image_with_two_row, ((MainActivity)this.getActivity()).loadAccounts()));
		((AccountListAdapter)getListAdapter()).notifyDataSetChanged();
	}

	public void showOptionsDialog() {
		RecordList optionList = new RecordList();
		Record option = new Record();
		option.put("name", this.getString(R.string.edit_song_list));
		optionList.add(option);
		option = new Record();
		option.put("name", this.getString(R.string.delete));
		optionList.add(option);
		// The option rows must stay in AccountOption order, because onChoiceSelected turns the
		// picked position back into an enum through values(). The last choice is preselected.
		BitrateDialog dialogFragment = new BitrateDialog(this, optionList, selectedOption.ordinal(),
				this.getString(R.string.account_opt),
				this.getString(R.string.ok),
				this.getString(R.string.cancel));
		dialogFragment.show(getFragmentManager(), "ACCOUNT_OPT_TAG");
	}

	
	public void showAlertDialog(String string) {
		AlertDialogFragment newFragment = new AlertDialogFragment(DialogMode.OK_CANCEL_MODE, this);
	    newFragment.message = string;
	    newFragment.show(this.getFragmentManager(), "alertfrag");
	}
	
	@Override
	public void onCancel(DialogFragment dialog) {
	}

	@Override
	public void onDefault(DialogFragment dialog) {
	}

	/**
	 * Deletes without checking which dialog fired, because in this class showAlertDialog is called
	 * only for the delete prompt, the one OK/Cancel dialog raised here.
	 */
	@Override
	public void onOk(DialogFragment dialog) {
		((MainActivity) listener).deleteSelectedAccount();
	}

	@Override
	public void onChange(DialogFragment dialog) {
		
	}

	@Override
	public void onChoiceSelected(BitrateDialog dialogFragment) {
		// Spinner position 0 maps to EDIT and 1 to DELETE.
		selectedOption = AccountOption.values()[dialogFragment.spinner.getSelectedItemPosition()];
		if(selectedOption == AccountOption.DELETE) {
			showAlertDialog(this.getActivity().getResources().getString(R.string.remove_account));
		}
		if(selectedOption == AccountOption.EDIT) {
			// The list is reloaded and the record at selectedIndex is passed on so
			// AddAccountDialog can prefill its fields.
			RecordList accounts = ((MainActivity)this.getActivity()).loadAccounts();
			Record account = accounts.get(selectedIndex);
			((MainActivity) this.getActivity()).showAddAccountDialog(account);
		}
	}
	
}
