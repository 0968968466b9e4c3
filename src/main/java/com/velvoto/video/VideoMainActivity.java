/*
 * Shows a grid of videos fetched page by page from one API endpoint, either as the general listing
 * or as results for the keyword in the search box. Both request methods post the raw reply body to
 * a main-thread Handler as message 0, or send message 1 on failure. The handler parses page 1 into
 * a fresh adapter and appends later pages to the same list. pageNow, allPage and limit are shared
 * by the scroll listener, the search controls and the retry dialog to choose the page to ask for.
 * A progress dialog opened in onCreate is closed by data, an empty reply or an error, and tapping
 * a cover opens VideoDetailsActivity with that video's URL.
 */
package com.velvoto.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velvoto.R;
import com.velvoto.javabean.Video;
import com.velvoto.javabean.VideoRetData;
import com.velvoto.util.SysCons;
import com.velvoto.util.bitmap.ImageCache;
import com.velvoto.util.bitmap.ImageFetcher;
import com.velvoto.util.bitmap.ImageResizer;
import com.velvoto.util.bitmap.Utils;

import java.io.File;
import java.util.ArrayList;

public class VideoMainActivity extends Activity 
{
    private GridView gridView;
   private Context mContext;
   private ProgressDialog progressDialog;
    private AutoCompleteTextView editText;
    private ImageButton deleteBtn;
    private ImageView searchImageView,cancelImageView;
    private LinearLayout searchLinearLayout;
   /**
    * videoDataNow holds the last parsed reply; videoData is the reply whose video list is on
    * screen and grows as pages are appended.
    */
   private VideoRetData videoDataNow;
  private VideoRetData videoData;
   /**
    * Page size sent to the server, and also the unit used to check that the grid holds only whole
    * pages.
    */
   private int limit=10;
   /**
    * Total page count, read only from a page-1 reply; while it is 0 the scroll condition fails, so
    * no paging happens before the first answer.
    */
   private int allPage=0;
   /**
    * Highest 1-based page requested so far, reset to 1 whenever the source switches between search
    * and listing.
    */
   private int pageNow=1;  
   
   int iDefaultTab=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {  
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_main);
        gridView=(GridView)findViewById(R.id.chose_picture_grid); 
        mContext=this;
        // Not cancelable, so it stays up until a reply, an empty body or an error closes it.
        progressDialog=new ProgressDialog(VideoMainActivity.this);
		progressDialog.setMessage("数据加载中");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
        // The launching intent must carry extras; getInt gives 0 when the categoryflag key is
        // absent.
        iDefaultTab=getIntent().getExtras().getInt("categoryflag");
       
        deleteBtn=(ImageButton)findViewById(R.id.delete_ib);
   	 editText=(AutoCompleteTextView)findViewById(R.id.search_edt);
   	cancelImageView=(ImageView)findViewById(R.id.cancle_ImageView);
   	 editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// An empty box hides the delete button; any other text shows it.
				if(s.toString().equals("")){
					deleteBtn.setVisibility(View.GONE);
				}else{
					deleteBtn.setVisibility(View.VISIBLE);
				}
				 // Every edit restarts at page 1, whose reply replaces the adapter. The watcher
				 // runs even while the search bar is hidden.
				 pageNow=1;
				 getVideoSearchResult("http://api.video.example/api/index_2.0.php", s.toString(), limit, pageNow,0);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				pageNow=1;
				getVideoSearchResult("http://api.video.example/api/index_2.0.php", s.toString(), limit, pageNow,0);
			}
		});
   	 gridView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
 
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                
            }
    
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount)
            {
                // load the next page once the last item becomes visible
                if (firstVisibleItem+visibleItemCount==totalItemCount&&pageNow<allPage&&totalItemCount==pageNow*limit)
                {
                	// pageNow advances when the request is sent, not when it returns, so the grid
                	// holds pageNow full pages only once the page asked for last has arrived.
                	// pageNow<allPage stops requests once the last page has been asked for.
                	int page=pageNow+1;
                	// The visible search bar decides whether the next page continues the keyword
                	// search or the main listing.
                	if(searchLinearLayout.getVisibility()==View.VISIBLE)
                		getVideoSearchResult("http://api.video.example/api/index_2.0.php", editText.getText().toString(), limit, page, 0);
                	else
                	getVideoMainData("http://api.video.example/api/index_2.0.php", limit, page, 0);
                    // With limit 10 and allPage 3, page 2 is requested at 10 items and pageNow
                    // becomes 2, so nothing fires again until 20 items show. At 30 items pageNow
                    // is 3 and paging stops. A short page leaves the count below pageNow*limit,
                    // which also ends paging.
                    pageNow++;
                }
            }
        });
   	 searchLinearLayout=(LinearLayout)findViewById(R.id.searchLinearLayout);
   	 searchImageView=(ImageView)findViewById(R.id.search_video);
   	 searchImageView.setOnClickListener(new View.OnClickListener()
	   	 {
	   		@Override
	   		public void onClick(View v) 
	   		{
	   			// Opening the bar searches at once with whatever text the box already holds, empty
	   			// included.
	   			searchLinearLayout.setVisibility(View.VISIBLE);
	   			pageNow=1;
	   			getVideoSearchResult("http://api.video.example/api/index_2.0.php", editText.getText().toString(), limit, pageNow,0);
	   		}
	   	 });
   	 cancelImageView.setOnClickListener(new View.OnClickListener() 
   	 {
			
			@Override
			public void onClick(View v) 
			{
				// Hiding the bar returns to the general listing from page 1.
				searchLinearLayout.setVisibility(View.GONE);
				pageNow=1;
				getVideoMainData("http://api.video.example/api/index_2.0.php", limit, pageNow, 0);
			}
		});
   	 	deleteBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// setText("") also fires the watcher, which requests a page-1 search. That reply
				// and the listing request below both come back as page 1, and whichever arrives
				// last fills the grid.
				editText.setText("");
				deleteBtn.setVisibility(View.GONE);
				cancelImageView.setVisibility(View.VISIBLE);
				pageNow=1;
				getVideoMainData("http://api.video.example/api/index_2.0.php", limit, pageNow, 0);
			}
		});
   	 	
   	 // Created on the main thread, so handleMessage runs there and may touch views. It must be
   	 // assigned before the first request below, because the response callbacks post to it.
   	 handler=new Handler(){
			public void handleMessage(Message msg) 
			{
				try 
				{
					Gson gson=new Gson();
					switch(msg.what)
					{
					   case 0:
					videoDataNow=new VideoRetData();
					videoDataNow=gson.fromJson((String)msg.obj, VideoRetData.class);
					// The page number inside the reply, not pageNow, decides between replacing the
					// grid and appending to it.
					if(videoDataNow.getPagination().getPage()==1)
					{
						videoData=videoDataNow;
						// allPage is refreshed only here, so it follows the source of the latest
						// page-1 reply.
						allPage=videoData.getPagination().getAll_page();
						ma=new MyAdapter(mContext, videoData.getVideo());
						gridView.setAdapter(ma);
						
						
					}
					else
					{
						// Appended rows are shown by notifying the adapter. A failed parse or a
						// null reply throws before the cancel below, and the catch shows a toast
						// while the dialog stays open.
						videoData.getVideo().addAll(videoDataNow.getVideo());
						ma.notifyDataSetChanged();
					}
					progressDialog.cancel();
					
					break;
					
					
					case 1:
						// Failure closes the progress dialog and offers a retry through an alert.
						progressDialog.cancel();
						AlertDialog dia=new AlertDialog.Builder(mContext).setMessage("亲，网络不给力呀，是否重新加载").setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton("重新加载", new DialogInterface.OnClickListener() 
						{

							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Retry requests pageNow again, the page last asked for, of the search while it shows.
								if(searchLinearLayout.getVisibility()==View.VISIBLE)
									getVideoSearchResult("http://api.video.example/api/index_2.0.php", editText.getText().toString(), limit, pageNow, 0);
								else
								getVideoMainData("http://api.video.example/api/index_2.0.php", limit, pageNow, 0);
								// The progress dialog comes back for the retry and closes again
								// when that request answers.
								progressDialog.show();
							}
								}).setNegativeButton("取消", new DialogInterface.OnClickListener() 
								{
									@Override
									public void onClick(DialogInterface dialog, int whichButton) 
									{
									
									}
								}).create();
						if(!dia.isShowing())
						{
						dia.show();
						}
                		break;
					}
				}
					catch (Exception ex) 
					{
				    ex.printStackTrace();
					Toast.makeText(mContext, getResources().getString(R.string.remind), Toast.LENGTH_LONG).show();
					}
					}
					};
					// First load: general listing, page 1.
					getVideoMainData("http://api.video.example/api/index_2.0.php", limit, pageNow, 0);
    }
    /**
     * Grid adapter over the shared video list; position doubles as the item id.
     */
    private class MyAdapter extends BaseAdapter
	{
    	private ArrayList<Video> video;
    	Context myContext;
		MyAdapter(Context myContext,ArrayList<Video> video)
		{
			this.myContext=myContext;
			this.video=video;
		}
		
		
		@Override
		public int getCount() {
			return video.size();
		}
   
		
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder=null;
			// Memory cache size is one third of the app's memory class in bytes: a class of 48 MB
			// gives 1024*1024*48/3 = 16,777,216 bytes. A new cache and fetcher are built on every
			// getView call.
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("reader"); 
		    cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(mContext) / 3;
		    ImageResizer mImageWorker;
		    mImageWorker = new ImageFetcher(mContext, 120);
		    mImageWorker.setImageCache(new ImageCache(mContext, cacheParams));
			// Recycled rows reuse the held child views, so only newly inflated rows pay for
			// findViewById.
			if(convertView==null)
			{
				viewHolder=new ViewHolder();
				convertView=LayoutInflater.from(myContext).inflate(R.layout.videobook, null);
				viewHolder.bookImageView=(ImageView)convertView.findViewById(R.id.bookImageView);
				viewHolder.book_name=(TextView)convertView.findViewById(R.id.bookTextView);
				viewHolder.chapter_name=(TextView)convertView.findViewById(R.id.chapter_name);
		
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder=(ViewHolder)convertView.getTag();
			}
			viewHolder.chapter_name.setText(video.get(position).getEpisode_updated());
			viewHolder.book_name.setText(video.get(position).getName());
			mImageWorker.loadImage(video.get(position).getImage_url(), viewHolder.bookImageView);
			       
	
			
				
		// The listener is set again on each bind, so the captured position always matches the
		// row's current item.
		viewHolder.bookImageView.setOnClickListener(new View.OnClickListener() 
					{
						
				 public void onClick(View v) 
					{
					 // Only the video's URL is passed on, under the key "videourl".
					 Intent intent=new Intent(myContext, VideoDetailsActivity.class);
                     String videourl=video.get(position).getUrl();
                     Bundle bundle=new Bundle();
                     bundle.putString("videourl", videourl);
                     intent.putExtras(bundle);

                     startActivity(intent);
                     
					}
				});
			
			return convertView;
		}
	
		/**
		 * True when the file is missing. The path has no separators between parts: cid "3" and lid
		 * "7" give ".../velvoto/download37".
		 */
		public boolean isVisible(String cid,String lid){
			String path=Environment.getExternalStorageDirectory().getPath();
			File f=new File(path+"/velvoto"+"/download"+cid+lid);
			return !f.exists();
		}
		
		/**
		 * Keeps the cover image and the two text views of one row, stored as the row's tag.
		 */
		private class ViewHolder
		{
			ImageView bookImageView;
			TextView book_name,chapter_name;
			
			
		}
		
	}
    private MyAdapter ma;
    Handler handler;
   /**
    * num becomes the message's what, so 0 routes to the data case. Only a non-empty body is
    * posted; an empty one closes the dialog.
    */
   private void getVideoMainData(String url,int limit,int page,final int num)
    {
    	// A new client is made for each call, so earlier requests are not cancelled and their
    	// replies reach the handler in arrival order.
    	AsyncHttpClient videoClient=new AsyncHttpClient();   	
    	videoClient.setTimeout(SysCons.TIME_OUT);
    	RequestParams requestParams=new RequestParams();  
    	requestParams.put("action", "get_video_info");
    	requestParams.put("limit", String.valueOf(limit));
    	requestParams.put("page", String.valueOf(page));
    	requestParams.put("platform", "android");
    	videoClient.get(url,requestParams, new AsyncHttpResponseHandler()
    	{
    		public void onSuccess(final String content) 
    		{
    			if(content!=null&&!content.equals(""))
    			{
    				Message msg=handler.obtainMessage(num, content);
    				handler.sendMessage(msg);
    			super.onSuccess(content);
    			}
    			else
    				progressDialog.cancel();
    			}
    		public void onFailure(Throwable error, String content) 
    		{
    			// Any failure sends message 1 regardless of num, which opens the retry alert.
    			handler.sendEmptyMessage(1);
    			super.onFailure(error, content);
    	
    		};
    	
    	});
    }
    private void getVideoSearchResult(String url,String searchkey,int limit,int page,final int flag)
    {
    	// Same request as the listing plus a keyword parameter; flag plays the role of num.
    	AsyncHttpClient searchClient=new AsyncHttpClient();
    	searchClient.setTimeout(SysCons.TIME_OUT);
    	RequestParams requestParams=new RequestParams();
    	requestParams.put("action", "get_video_info");
    	requestParams.put("limit", String.valueOf(limit));
    	requestParams.put("page", String.valueOf(page));
    	requestParams.put("keyword", searchkey);
    	requestParams.put("platform", "android");
    	searchClient.get(url,requestParams, new AsyncHttpResponseHandler()
    	{
    		@Override
    		public void onSuccess(final String content) {
    			if (content!=null&&!content.equals(""))
    			{
    				// A null or empty body posts nothing, so neither handler case runs; the dialog closes.
    				Message msg=handler.obtainMessage(flag, content);
    				handler.sendMessage(msg);
    			}
    			else
    				progressDialog.cancel();
    			super.onSuccess(content);
    			
    		}
    		public void onFailure(Throwable error, String content) 
    		{
    			// Network or HTTP failure routes to the retry alert, like the listing request.
    			handler.sendEmptyMessage(1);
    			super.onFailure(error, content);
    		};
    	});
    }
	@Override
	protected void onDestroy() 
	{
		// A request may still be pending (e.g. on rotation): close its dialog with the screen, so
		// the window does not leak and a late answer's cancel finds it closed.
		progressDialog.dismiss();
		super.onDestroy();
	}
@Override
	public void onBackPressed() 
	{
		// When this activity is hosted inside a parent activity, Back goes to the parent;
		// otherwise the default handling finishes it.
		Activity parentActivity = getParent();
		if (parentActivity != null)
			parentActivity.onBackPressed();
		else
			super.onBackPressed();
	}
}
