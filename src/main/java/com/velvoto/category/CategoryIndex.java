/*
 * Shows a two-tab screen, each tab running a category list activity started by class name. The
 * first tab, tagged "content", runs NetCartoonCategoryActivity, and the second, tagged "area",
 * runs CartoonCategoryActivity. The two static arrays pair up by index, so the tag and drawable
 * name at position i belong to the activity class at position i. The launching intent picks the
 * starting tab, and a search button opens SearchActivity.
 */
package com.velvoto.category;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.velvoto.R;
import com.velvoto.main.SearchActivity;
import com.umeng.analytics.MobclickAgent;

public class CategoryIndex extends TabActivity implements View.OnClickListener
{
	private Context mContext;
	/**
	 * Index into the tab arrays; 0 selects the first tab.
	 */
	private int iDefaultTab = 0;
	
	ImageView categary_searchButton;
	/**
	 * Each entry is both a tab tag and the name of a drawable looked up at runtime. This array
	 * must stay the same length as TAB_CONTENT_CLASS.
	 */
	private static final String[] TAB_WIDGET_RESOURCE = {"content", "area"};
    private static final String[] TAB_CONTENT_CLASS = {"com.velvoto.category.NetCartoonCategoryActivity", "com.velvoto.category.CartoonCategoryActivity"};
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.startup_layout_category);
        mContext = this;
        
        // Bundle.getInt returns 0 when categoryflag is absent, so the first tab is the fallback.
        iDefaultTab = getIntent().getExtras().getInt("categoryflag");
        
        categary_searchButton = (ImageView)findViewById(R.id.categary_searchButton);
        categary_searchButton.setOnClickListener(this);
  
        TabHost tabHost = getTabHost();
        for (int i = 0; i < TAB_WIDGET_RESOURCE.length; i++)
        {
            TabHost.TabSpec tab = tabHost.newTabSpec(TAB_WIDGET_RESOURCE[i]);
            // Finds the drawable by name, so "area" resolves to the drawable resource named area.
            // getIdentifier returns 0 when no such resource exists.
            int resid = getResources().getIdentifier(TAB_WIDGET_RESOURCE[i], "drawable",this.getPackageName());            
            tab.setIndicator(new TabWidget(this, resid));
            // The tab's activity is named by string, so renaming either category class means
            // updating this array.
            Intent it = new Intent().setClassName(this, TAB_CONTENT_CLASS[i]);
        
            tab.setContent(it);
            tabHost.addTab(tab);
        }   
        
        // Called after the loop, because a tab can only be selected once it has been added.
        tabHost.setCurrentTab(iDefaultTab);
        
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() 
        {    
            @Override
            public void onTabChanged(String tabId) 
            {
            	
            }
            
        });      
        
    }
    
    @Override
	public void onBackPressed()
	{
		Activity parent = getParent();
		if(parent != null)
		{
			parent.onBackPressed();
		}
		else
		{
			super.onBackPressed();
		}
	}
    
    @Override
	public void onClick(View v)
	{
		// Compares by identity with the search button; clicks on any other view do nothing.
		if(v == categary_searchButton)
		{
			Intent in = new Intent(this,SearchActivity.class);
			Bundle bundle = new Bundle();
			// searchFlag "0" tells SearchActivity where the search was started from.
			bundle.putString("searchFlag", "0");
			in.putExtras(bundle);
			startActivity(in);
			
		}
	}

  
    /**
     * Tab indicator view that inflates tab_widget into itself and uses the given drawable as the
     * image's background.
     */
    public class TabWidget extends LinearLayout
    {   
        public TabWidget(Context context, int resid) 
        {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.tab_widget, this);
            ImageView button = (ImageView) findViewById(R.id.tab_button);
            if (button != null)
            {
                button.setBackgroundResource(resid);               
                button.setOnClickListener(new OnClickListener() 
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The image consumes the touch itself, so the click is passed on to this
                        // indicator view, which the tab host listens to when switching tabs.
                        performClick();
                    }                   
                });
            }
        
        }
        
    }
    
    
    public void onResume()
	{
		super.onResume();
		// The MobclickAgent resume and pause calls are paired across onResume and onPause.
		MobclickAgent.onResume(mContext);
	}


	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(mContext);
	}
}
