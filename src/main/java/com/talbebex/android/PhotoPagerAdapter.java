package com.talbebex.android;

import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.talbebex.android.Types.Record;

import java.net.MalformedURLException;

/**
 * Pages over AppState photos, one PhotoFragment a photo.
 */
public class PhotoPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * The pages reach their activity through getActivity(), so the activity is not kept here.
	 */
	public PhotoPagerAdapter(FragmentManager fragmentManager, PhotoViewerActivity activity) {
		super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
	}

	@Override
	public int getCount() {
		return AppState.getInstance().photos.size();
	}

	@Override
	public Fragment getItem(int position) {
		PhotoFragment page = new PhotoFragment();
		Bundle args = new Bundle();
		args.putInt("index", position);
		page.setArguments(args);
		return page;
	}

	/**
	 * Shows the photo at the "index" argument. In local mode the record's path is the file itself;
	 * otherwise the server renders the photo at the screen's size and ThumbnailLoader fetches it.
	 */
	public static class PhotoFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			ImageView imageView = new ImageView(getActivity());
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			Record photo = AppState.getInstance().photos.get(getArguments().getInt("index"));
			if (AppState.getInstance().localMode) {
				new ImageLoadTask(imageView).execute(photo.get("path"));
			} else {
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				int size = Math.max(metrics.widthPixels, metrics.heightPixels);
				// The same server call as the browse thumbnails, at the screen's size.
				String imageUrl = AppState.getInstance().getActiveUrl() + "/core/getfsthumbimage?name="
						+ Uri.encode(photo.get("path")) + "&width=" + size + "&height=" + size;
				try {
					new ThumbnailLoader(getActivity()).load(imageUrl, photo.get("name"), true,
							ThumbnailLoader.GalleryType.REMOTE_FILE, new PhotoCallback(imageView));
				} catch (MalformedURLException e) {
					System.out.println("Bad remote image URL: " + imageUrl + e);
				}
			}
			return imageView;
		}
	}

	private static class PhotoCallback implements ThumbnailLoader.LoadListener {
		ImageView imageView;

		PhotoCallback(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		public void onImageLoaded(String imagePath, String key) {
			new ImageLoadTask(imageView).execute(imagePath);
		}
	}
}
