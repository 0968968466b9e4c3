/*
 * Loads the classifications for cartoon_type "1" and lists each one's name and description. This
 * is the first tab in CategoryIndex. onCreate builds a Handler, finds the list, then fires an
 * asynchronous GET. A non-empty reply is posted to the Handler as a message with what 0. The
 * Handler turns the reply into categoryInfo through Gson and then binds a new adapter. A tapped
 * row opens CategorySubIndex with that row's classification id and categoryFlag "1".
 */
package com.velvoto.category;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velvoto.R;
import com.velvoto.javabean.CategoryCartoon;
import com.velvoto.util.SysCons;
import com.umeng.analytics.MobclickAgent;

public class NetCartoonCategoryActivity extends Activity implements AdapterView.OnItemClickListener
{
	ListView listView_content;
	/**
	 * Null until the first reply is parsed. The adapter and onItemClick read it only after
	 * bindData has run.
	 */
	CategoryCartoon categoryInfo;
	Context mContext;
	
	Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.categarycontent);
        
        // Handler bound to the main thread. It is the only place categoryInfo is assigned and the
        // list is bound.
        handler = new Handler(){
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Matches the num argument 0 given in onCreate; any other what falls through to
				// default and is ignored.
				case 0:
					try 
					{
							categoryInfo = new CategoryCartoon();
							Gson gson = new Gson();
							// A reply that is not valid JSON for CategoryCartoon throws and is
							// caught below, which shows the remind toast instead of a list.
							categoryInfo = gson.fromJson((String) msg.obj, CategoryCartoon.class);
						
							bindData();	
					}
					catch (Exception e) 
					{
						e.printStackTrace();
						
						Toast.makeText(mContext,getResources().getString(R.string.remind), Toast.LENGTH_LONG).show();
					}
					break;
	
				default:
					break;
				}
	
				super.handleMessage(msg);
			};
		};
        
        init();
        getCategoryNetCartoonData("http://comics.example/api/index_2.0.php", "1", 0);
	}
	
	private void init()
    {
    	mContext = this;
    	listView_content = (ListView)findViewById(R.id.listView_content);
    	listView_content.setOnItemClickListener(this);
    }
	
	/**
	 * Builds the action, cartoon_type and platform parameters and issues the GET. num is passed
	 * through unchanged as the message's what.
	 */
	private void getCategoryNetCartoonData(String url, final String cartoonType, final int num)
    {
    	AsyncHttpClient client = new AsyncHttpClient();
    	client.setTimeout(SysCons.TIME_OUT);
    	
    	RequestParams params = new RequestParams();
    	
    	params.put("action", "classification");
    	params.put("cartoon_type", cartoonType);
    	params.put("platform", "android");
    	
    	client.get(url, params,new AsyncHttpResponseHandler()
    	{
			@Override
			public void onSuccess(String content) 
			{
				// Null or empty replies are dropped, and onFailure only defers to the superclass,
				// so either way the list stays blank.
				if(content != null 
						&& !content.equals(""))
				{	
					Message msg = handler.obtainMessage(num, content);
					handler.sendMessage(msg);
				}
				
				super.onSuccess(content);
			}
			
			@Override
			public void onFailure(Throwable error, String content) 
			{
				super.onFailure(error, content);
			}
		});
    }
	
	private void bindData()
    {
    	// Binding creates a new adapter each time data arrives, so the list always reflects the
    	// latest parse.
    	listView_content.setAdapter(new MyAdapter(mContext));
    }
	
	class ViewHolder
	{
		ImageView category_imageView;
		TextView content_name;
	    TextView content_discription;
	}
	
	class MyAdapter extends BaseAdapter
	{
		Context myContext;
		
		MyAdapter(Context context)
		{
			myContext = context;

		}

		/**
		 * Row count is the size of the parsed classification list.
		 */
		public int getCount()
		{
			return categoryInfo.getClassification().size();
		}
		
		public Object getItem(int position)
		{
			return null;
		}

		public long getItemId(int position)
		{
			return position;
		}
		
		public View getView(final int position, View convertView,ViewGroup parent)
		{
			ViewHolder viewHolder;
			
			// First use inflates subcategarycontent and caches its text views in a tag; later
			// calls reuse the tagged holder.
			if (convertView == null)
			{
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(myContext).inflate(R.layout.subcategarycontent, null);
				viewHolder.content_name = (TextView) convertView.findViewById(R.id.content_name);
				viewHolder.content_discription = (TextView)convertView.findViewById(R.id.content_discription);
				
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			
			viewHolder.content_name.setText(categoryInfo.getClassification().get(position).getName());
			viewHolder.content_discription.setText(categoryInfo.getClassification().get(position).getContent());
			
			return convertView;
		}
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
	{
		Intent in = new Intent(mContext, CategorySubIndex.class);
		
		// arg2 is the row position, so tapping the first row sends the id of the first
		// classification. categoryFlag "1" distinguishes this screen from
		// CartoonCategoryActivity's "0".
		in.putExtra("classificationid", categoryInfo.getClassification().get(arg2).getId());
		in.putExtra("categoryFlag", "1");
		startActivity(in);
		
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
	
	
	@Override
	public void onBackPressed()
	{
		// Inside the tab host, getParent returns CategoryIndex, which then handles back for the
		// whole tabbed screen.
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
}
