/*
 * Supplies the fixed rows of the settings list: each of seven positions gets its own icon, label
 * and chevron visibility, with no backing data items.
 */
package com.talbebex.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SettingsAdapter extends ArrayAdapter<String> {
    Context context;

    public SettingsAdapter(Context context) {
        super(context, R.layout.image_with_two_row);

        this.context = context;
    }

    @Override
    public View getView(int rowIndex, View view, ViewGroup parent) {

        // Row views are recycled; each position below sets icon, text and chevron again, so
        // nothing from an earlier row remains.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.image_with_two_row, parent, false);
        }

        ImageView icon = (ImageView)view.findViewById(R.id.icon);
        TextView text = (TextView)view.findViewById(R.id.toptext);
        ImageView chevron = (ImageView)view.findViewById(R.id.chevron);

        AppUtils.applyFillCenter(text);

        if (rowIndex == 0)
        {
            icon.setImageResource(R.drawable.lock);
            text.setText(R.string.manage_applock);
            chevron.setVisibility(View.VISIBLE);
        }

        if (rowIndex == 1) {
            icon.setImageResource(R.drawable.info);
            text.setText(R.string.download_path);
            chevron.setVisibility(View.VISIBLE);

        }

        // Reads the installed package's versionName and appends it to the app version label,
        // falling back to 1.0 if the package lookup fails.
        if (rowIndex == 2) {
            icon.setImageResource(R.drawable.info);
            String versionName = "1.0";

            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            text.setText( context.getText(R.string.app_version) + versionName);
            // Rows 2 and 3 hide the chevron, matching SettingsDialog, which takes no action for
            // those positions.
            chevron.setVisibility(View.INVISIBLE);

        }

        if (rowIndex == 3) {
            icon.setImageResource(R.drawable.info);
            text.setText("© 2014, Example Software Ltd.");
            chevron.setVisibility(View.INVISIBLE);
        }

        if (rowIndex == 4) {
            icon.setImageResource(R.drawable.link);
            text.setText(R.string.privacy_policy);
            chevron.setVisibility(View.VISIBLE);
        }

        if (rowIndex == 5) {
            icon.setImageResource(R.drawable.link);
            text.setText(R.string.terms_of_service);
            chevron.setVisibility(View.VISIBLE);
        }

        if (rowIndex == 6) {
            icon.setImageResource(R.drawable.link);
            text.setText(R.string.help_support);
            chevron.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public int getCount () {
        // Must match the branches in getView and the positions SettingsDialog.onItemClick handles;
        // the adapter's own item list stays empty.
        return 7; //change here when adding more items to the options menu
    }



}
