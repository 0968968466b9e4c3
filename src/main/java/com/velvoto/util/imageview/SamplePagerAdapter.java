/*
 * Pager adapter for the reader that builds one page per entry in the path list. A real path is
 * shown through the shared CartoonRead.mFinalBitmap, so that must be set before pages are created.
 * The entry "none" shows the progress layout instead. Tapping either view toggles the shared
 * overlay rl. The list is held by reference, so changes must be followed by notifyDataSetChanged.
 */
package com.velvoto.util.imageview;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velvoto.R;
import com.velvoto.main.CartoonRead;

import java.util.ArrayList;

public class SamplePagerAdapter extends PagerAdapter {
	private RelativeLayout rl;
	private ArrayList<String> filePath;

	public SamplePagerAdapter(RelativeLayout rl, ArrayList<String> filePath) {
		this.rl = rl;
		this.filePath = filePath;
	}

	@Override
	public int getCount() {
		return filePath.size();
	}

	@Override
	public View instantiateItem(ViewGroup container, final int position) {
		// Inflated with a null parent, so the full-size layout params are supplied later in
		// addView.
		View view = LayoutInflater.from(container.getContext()).inflate(
				R.layout.viewpagernewitem, null);
		PhotoView photoView = (PhotoView) view.findViewById(R.id.photoView);
		RelativeLayout progressBar = (RelativeLayout) view
				.findViewById(R.id.progressBar);
		// "none" marks a page with no image yet; a null entry would throw here.
		if (!filePath.get(position).equals("none")) {
			CartoonRead.mFinalBitmap.display(photoView, filePath.get(position));
			photoView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			photoView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// isShown is false when rl or any ancestor is hidden, and in that case the tap
					// makes rl VISIBLE.
					if (rl.isShown()) {
						rl.setVisibility(View.INVISIBLE);
					} else {
						rl.setVisibility(View.VISIBLE);
					}
				}
			});
		} else {
			photoView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (rl.isShown()) {
						rl.setVisibility(View.INVISIBLE);
					} else {
						rl.setVisibility(View.VISIBLE);
					}
				}
			});
		}
		// Tagging with the position lets the page be found later by index.
		view.setTag(position);

		container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The view returned by instantiateItem is its own key, so it can be removed directly.
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
