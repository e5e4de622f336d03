/*
 * Stand-in for the lock pattern library's screen: a 3x3 grid of buttons tapped in order, with OK
 * and Cancel. A pattern is the tapped cells' indices (0-8, row by row) joined by commas, e.g.
 * "0,1,2,5". The mode comes in extra _Mode (an LPMode).
 * CreatePattern: the pattern (at least 4 cells) is drawn twice; when both match the result is
 * RESULT_OK with the pattern in extra _Pattern.
 * ComparePattern: the pattern to match comes in extra _Pattern; a match gives RESULT_OK, a wrong one
 * lets the user try again. Cancel or back gives RESULT_CANCELED.
 * The buttons are tagged "cell0".."cell8", "ok" and "cancel".
 */
package group.pals.android.lib.ui.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LockPatternActivity extends Activity
{
	public static final String _Mode = "group.pals.android.lib.ui.lockpattern.mode";
	public static final String _Pattern = "group.pals.android.lib.ui.lockpattern.pattern";

	public enum LPMode
	{
		CreatePattern,
		ComparePattern
	}

	private static final int MIN_CELLS = 4;

	private LPMode mode;
	private TextView message;
	private final Button[] cells = new Button[9];
	private final StringBuilder pattern = new StringBuilder();
	/**
	 * In create mode, the first drawing waiting for its confirmation.
	 */
	private String firstPattern;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mode = (LPMode) getIntent().getSerializableExtra(_Mode);
		if(mode == null)
			mode = LPMode.CreatePattern;

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER);

		message = new TextView(this);
		message.setGravity(Gravity.CENTER);
		root.addView(message);

		for(int row = 0; row < 3; row++)
		{
			LinearLayout line = new LinearLayout(this);
			line.setGravity(Gravity.CENTER);
			for(int col = 0; col < 3; col++)
			{
				final int index = row * 3 + col;
				Button cell = new Button(this);
				cell.setId(View.generateViewId());
				cell.setTag("cell" + index);
				cell.setText(String.valueOf(index + 1));
				cell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onCellTapped(index);
					}
				});
				cells[index] = cell;
				line.addView(cell);
			}
			root.addView(line);
		}

		LinearLayout buttons = new LinearLayout(this);
		buttons.setGravity(Gravity.CENTER);
		Button cancel = new Button(this);
		cancel.setId(View.generateViewId());
		cancel.setTag("cancel");
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		buttons.addView(cancel);
		Button ok = new Button(this);
		ok.setId(View.generateViewId());
		ok.setTag("ok");
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOk();
			}
		});
		buttons.addView(ok);
		root.addView(buttons);

		setContentView(root);
		setResult(RESULT_CANCELED);
		clearPattern(mode == LPMode.CreatePattern ? "Draw an unlock pattern" : "Draw your unlock pattern");
	}

	private void onCellTapped(int index)
	{
		// Each cell is used at most once in a pattern.
		if(pattern.length() > 0)
			pattern.append(',');
		pattern.append(index);
		cells[index].setEnabled(false);
	}

	private void onOk()
	{
		String entered = pattern.toString();
		if(mode == LPMode.ComparePattern)
		{
			if(entered.equals(getIntent().getStringExtra(_Pattern)))
			{
				setResult(RESULT_OK);
				finish();
			}
			else
				clearPattern("Wrong pattern, try again");
		}
		else if(entered.split(",").length < MIN_CELLS)
			clearPattern("Connect at least " + MIN_CELLS + " dots, try again");
		else if(firstPattern == null)
		{
			firstPattern = entered;
			clearPattern("Draw the pattern again to confirm");
		}
		else if(firstPattern.equals(entered))
		{
			Intent data = new Intent();
			data.putExtra(_Pattern, entered);
			setResult(RESULT_OK, data);
			finish();
		}
		else
		{
			firstPattern = null;
			clearPattern("The patterns differ, draw a new pattern");
		}
	}

	private void clearPattern(String text)
	{
		pattern.setLength(0);
		for(Button cell : cells)
			cell.setEnabled(true);
		message.setText(text);
	}
}
