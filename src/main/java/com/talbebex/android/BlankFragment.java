/*
 * Shows an empty layout and keeps one integer, position, across recreation by saving it in
 * onSaveInstanceState and reading it back in onCreateView.
 */
package com.talbebex.android;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BlankFragment extends Fragment {

	/**
	 * Stays -1 until restored from saved state.
	 */
	int position=-1;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

     	if (savedInstanceState != null) {
        	position = savedInstanceState.getInt("position");
        }
     	
        return inflater.inflate(R.layout.blank_view, container, false);
    }
    
    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    	outState.putInt("position", position);
    }

    
}
