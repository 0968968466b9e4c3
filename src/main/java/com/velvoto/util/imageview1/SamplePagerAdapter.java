/*
 * Supplies ViewPager pages from a list of image paths, one page per entry, each inflated from the
 * same item layout. A real path is displayed through the shared CartoonRead.mFinalBitmap loader,
 * while the entry "none" shows the progress layout in place of the image. Tapping whichever of the
 * two is visible flips the RelativeLayout given to the constructor between visible and invisible.
 * Each page view is added to the container when created, removed when destroyed, and serves as its
 * own key.
 */
package com.velvoto.util.imageview1;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velvoto.R;
import com.velvoto.util.imageview.PhotoView;
import com.velvoto.main.CartoonRead;

import java.util.ArrayList;

public class SamplePagerAdapter extends PagerAdapter{
	private RelativeLayout rl;
	private ArrayList<String> filePath;
	public SamplePagerAdapter(RelativeLayout rl,ArrayList<String> filePath)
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
               // Only the exact string "none" takes the placeholder branch; any other entry,
               // including an empty one, goes to the loader as a path.
               if(!filePath.get(position).equals("none"))
            	{
            	CartoonRead.mFinalBitmap.display(photoView, filePath.get(position));
            	photoView.setVisibility(View.VISIBLE);  
            	relativeLayout.setVisibility(View.GONE);
            	photoView.setOnClickListener(new View.OnClickListener()
           	    {
           		   public void onClick(View v)
           		   {
           			// isShown is false when rl or any of its ancestors is hidden, so under a
           			// hidden parent every tap sets rl visible.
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
        // The returned view is the key object, which isViewFromObject compares by identity and
        // destroyItem casts back to a View.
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
