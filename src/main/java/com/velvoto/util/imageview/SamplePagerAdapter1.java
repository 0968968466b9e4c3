/*
 * Same page logic as SamplePagerAdapter, but images load through CartoonReadNet.mFinalBitmap,
 * which must be set before the pager asks for pages. Each position inflates viewpagernewitem. A
 * real path is handed to the loader and the photo is shown. The entry "none" hides the photo and
 * shows the progress layout. A tap on whichever view is visible toggles the overlay rl. The page
 * count follows the list size on each call. The view itself is the pager key, so destroyItem
 * removes it and isViewFromObject compares identity.
 */
package com.velvoto.util.imageview;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velvoto.R;
import com.velvoto.main.CartoonReadNet;
import com.velvoto.util.bitmap.ImageResizer;

import java.util.ArrayList;

public class SamplePagerAdapter1 extends PagerAdapter {

    private ArrayList<String> filePath;
    private ImageResizer mImageWorker;
    private RelativeLayout rl;

    public SamplePagerAdapter1(RelativeLayout rl, ArrayList<String> filePath) {
        this.rl = rl;
        this.filePath = filePath;
    }

    @Override
    public int getCount() {
        // Read fresh on each call, so the list owner must call notifyDataSetChanged after changing
        // its size.
        return filePath.size();
    }

    @Override
    public View instantiateItem(ViewGroup container, final int position) {
        View view = LayoutInflater.from(container.getContext()).inflate(
                R.layout.viewpagernewitem, null);
        PhotoView photoView = (PhotoView) view.findViewById(R.id.photoView);
        RelativeLayout progressBar = (RelativeLayout) view
                .findViewById(R.id.progressBar);
        // Only the exact string "none" selects the placeholder, and equals throws on a null entry.
        if (!filePath.get(position).equals("none")) {
            // Display runs before the view is attached, so the loader fills the photo later.
            CartoonReadNet.mFinalBitmap.display(photoView, filePath.get(position));
            photoView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            photoView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // If rl is VISIBLE but an ancestor is hidden, isShown is false and the tap
                    // sets it VISIBLE again.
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
        // Stores the index so the page can be found later by position.
        view.setTag(position);

        // MATCH_PARENT on both sides makes each page fill the pager.
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches because instantiateItem returned the view itself as the key.
        return view == object;
    }
}
