package com.talbebex.android;

/**
 * Only the listener of a yes/no confirmation is used.
 */
public class ConfirmDialog {

	public static interface ConfirmListener {
		public void onConfirmed(boolean ok);
	}
}
