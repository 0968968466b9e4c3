/*
 * Builds ViewPager pages from a list of image paths, one inflated item view per entry, loading
 * each image with the shared CartoonReadNet.mFinalBitmap loader. An entry equal to "none" gets the
 * progress layout instead of the image, and a tap on whichever is showing toggles the
 * constructor's RelativeLayout between visible and invisible. Pages are attached to the container
 * on creation and detached on destroy, and each page view is its own key. The list is held by
 * reference, so code that changes it must call notifyDataSetChanged for getCount to match.
 */
package com.velvoto.util.imageview1;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velvoto.R;
import com.velvoto.util.imageview.PhotoView;
import com.velvoto.main.CartoonReadNet;
import com.velvoto.util.bitmap.ImageResizer;

import java.util.ArrayList;

public class SamplePagerAdapter1 extends PagerAdapter{
	private RelativeLayout rl;
	private ArrayList<String> filePath;
	private ImageResizer mImageWorker;
	public SamplePagerAdapter1(RelativeLayout rl,ArrayList<String> filePath)
	{
		this.rl=rl;
		this.filePath=filePath;
	}
    @Override
    public int getCount() {
        return filePath.size();
    }

    @Override
    public View instantiateItem(ViewGroup container, int position){
    	        LayoutInflater layoutInflater = LayoutInflater.from(container.getContext());
                View view = layoutInflater.inflate(R.layout.viewpagernewitem, null);
                PhotoView photoView = (PhotoView) view.findViewById(R.id.photoView);
               RelativeLayout relativeLayout=(RelativeLayout)view.findViewById(R.id.progressBar);
           
              
                   // The match is exact and case-sensitive; any other string, empty included, is
                   // handed to the loader as a path.
                   if(!filePath.get(position).equals("none"))
                	{
                	   CartoonReadNet.mFinalBitmap.display(photoView, filePath.get(position));
                	   photoView.setVisibility(View.VISIBLE);  
                	   relativeLayout.setVisibility(View.GONE);
                	   photoView.setOnClickListener(new View.OnClickListener()
               	    {
               		   public void onClick(View v)
               		   {
               			// The branch reads visibility at tap time, so taps alternate rl's state;
               			// if an ancestor is hidden, isShown stays false and each tap only sets
               			// VISIBLE.
               			if(rl.isShown())
               			{
               				rl.setVisibility(View.INVISIBLE);
               			}
               			else
               			{
               				rl.setVisibility(View.VISIBLE);
               			}
               		   }  
               	   });
                	}
                   else
                   {
                	photoView.setVisibility(View.GONE);
                	relativeLayout.setVisibility(View.VISIBLE);
                	relativeLayout.setOnClickListener(new View.OnClickListener()
                	{
                		   public void onClick(View v)
                		   {
                			if(rl.isShown())
                			{
                				rl.setVisibility(View.INVISIBLE);
                			}
                			else
                			{
                				rl.setVisibility(View.VISIBLE);
                			}
                		   }  
                	   });
                   }
        view.setTag(position);
        // FILL_PARENT for both width and height makes each page take the whole pager area.
        container.addView(view,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
        return view;
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }
    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }
}
