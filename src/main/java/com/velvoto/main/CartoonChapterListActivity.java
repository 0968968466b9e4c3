/*
 * Shows a cartoon's chapter list, fetched from the server one page at a time and extended as the
 * user scrolls down to the loading footer. onCreate reads the intent extras, builds the footer and
 * listeners, and requests page 1. The HTTP callback posts the JSON body to a Handler, which parses
 * it with Gson and passes it to updateListData; that method replaces or extends chaptersInfo, then
 * clearListFoot decides whether more pages remain. Tapping a chapter opens CartoonRead straight
 * away for a free chapter; a paid chapter first needs a login and enough points. Either way, read
 * history is recorded and the cover thumbnail is saved before the reader starts. The two sort
 * icons reset paging and reload page 1 in the other order.
 */
package com.velvoto.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velvoto.R;
import com.velvoto.dao.MSqliteManager;
import com.velvoto.javabean.ChapterData;
import com.velvoto.javabean.ChaptersInfo;
import com.velvoto.settings.BindUserAccount;
import com.velvoto.util.GeneralTool;
import com.velvoto.util.SysCons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Implements the scroll listener so that reaching the end of the list can trigger the next page
 * request in onScroll.
 */
public class CartoonChapterListActivity extends Activity implements AbsListView.OnScrollListener {
	
	private TextView bookDetails_name;
	private ImageView descImageview;
	private ImageView ascImageview;
	private ListView chapterListView;
	private TextView totalChapters;
	private Button chapterBack;
	private Context mContext;
	
	private String cartoonId;
	
	/**
	 * Highest page requested so far. onScroll increments it as soon as the next page is requested,
	 * before the response arrives.
	 */
	private int pageNow = 1;
	/**
	 * Total page count taken from the first page's pagination. It stays 0 until then, so the
	 * pageNow < allPage check in onScroll blocks paging before any data has loaded.
	 */
	private int allPage = 0;
	
	/**
	 * Page size sent to the server as the limit parameter on every request.
	 */
	private int limit = 15;
	
	private String book_imageurl;
	private String prefix;
	private String cartoonType;
	private String cartoonName;
	/**
	 * The all_items value from the server. It appears in the chapter-count header, is passed to
	 * BindUserAccount, and clearListFoot parses it to decide when the list is complete.
	 */
	private String cartoonTotalCount;
	/**
	 * Paging gate: clearListFoot sets it true when more chapters remain, and onScroll clears it
	 * after requesting a page. At most one page request is outstanding at a time.
	 */
	boolean loadmore = false;
	
	public ProgressDialog progressDialog;
	
	private MSqliteManager sqlitedbhelper;
	
	//footer view
	private LinearLayout loadingLayout;
	private ProgressBar  progressBar;
	private LinearLayout.LayoutParams smallLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	private LinearLayout.LayoutParams largeLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	
	//章节
	private ChaptersInfo chaptersInfo;
	/**
	 * The most recently parsed page. updateListData either adopts it as chaptersInfo (page 1) or
	 * appends its chapters to chaptersInfo.
	 */
	private ChaptersInfo chaptersInfoNow;
	private Handler		handler;

	MyAdapter ma;
	//话的排序规则，0--正序，1--倒序
	private int order = 0;
	
	/**
	 * Received from the launching intent and handed back unchanged as the moreflag result extra
	 * when the back button is pressed.
	 */
	private String isClickMore = "";
	
	/**
	 * Last chapter name reported by CartoonRead through onActivityResult. The back button returns
	 * it as the chaptername extra.
	 */
	private String latestRead = "";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chapterlist);
        mContext=this;

        sqlitedbhelper = new MSqliteManager(this);
        sqlitedbhelper.getWritableDatabase();
        
        progressDialog = new ProgressDialog(CartoonChapterListActivity.this);
        progressDialog.setMessage("请耐心等待");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        // The dialog is not cancelable by the user, so it stays up until the handler, an empty
        // response or a failed request calls cancel().
        progressDialog.show();
        
        bookDetails_name = (TextView)findViewById(R.id.bookDetails_name);
        descImageview = (ImageView) findViewById(R.id.desc_imageview);
        ascImageview = (ImageView) findViewById(R.id.asc_imageview);
        chapterListView = (ListView) findViewById(R.id.chapter_Listview);
        totalChapters = (TextView) findViewById(R.id.total_chapters);
        chapterBack=(Button)findViewById(R.id.chapter_back);
       
        // Every value below comes from the launching intent's extras. cartoonId, cartoonType,
        // book_imageurl and prefix feed the requests, the history records and the thumbnail name.
        cartoonId = this.getIntent().getExtras().getString("id");
        cartoonType = this.getIntent().getExtras().getString("cartoonType");
        isClickMore = this.getIntent().getExtras().getString("isClickMore");
        cartoonName = this.getIntent().getExtras().getString("cartoonname");
        book_imageurl = this.getIntent().getExtras().getString("imgurl");
        prefix = this.getIntent().getExtras().getString("prefix");
        
        bookDetails_name.setText(cartoonName);
        
        ma = new MyAdapter(mContext);
        
        LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		progressBar = new ProgressBar(mContext);
		progressBar.setPadding(0, 0, 15, 0);
		layout.addView(progressBar, smallLayoutParams);
		TextView tv = new TextView(mContext);
		tv.setText("加载中...");
		tv.setGravity(Gravity.CENTER_VERTICAL);
		layout.addView(tv, largeLayoutParams);
		layout.setGravity(Gravity.CENTER);

		loadingLayout = new LinearLayout(mContext);
		loadingLayout.addView(layout, smallLayoutParams);
		loadingLayout.setGravity(Gravity.CENTER);
		// The footer is added before updateListData sets the adapter. It is also non-selectable,
		// so taps on the spinner never reach the item listener.
		chapterListView.addFooterView(loadingLayout, null, false);
		
		chapterListView.setOnScrollListener(this);
		//章节列表中单击某一项的事件
		chapterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			public void onItemClick(AdapterView<?> arg0, final View v, final int position, long arg3) {
				// position indexes chaptersInfo directly. This works because the footer is the
				// only extra row and it sits after the last chapter.
				String point = chaptersInfo.getChapter().get(position).getViewpoint();
				// A viewpoint of "0" marks a free chapter, which opens immediately. Any other
				// value is the point cost and goes through the login and points checks.
				if(point.equals("0")) {
	        		String lid = chaptersInfo.getChapter().get(position).getId();
	        		String lastreadChapter = chaptersInfo.getChapter().get(position).getName();
	        		String imgnum = chaptersInfo.getChapter().get(position).getNum();
	        		int item = 0;
	    			Cursor cur = sqlitedbhelper.findCartoonBookRecord(cartoonId);
					String carName = "";
					// The loop leaves carName holding the cartoonname of the last matching row. If
					// the cartoon has no history record, it stays empty.
					while (cur.moveToNext()) {
						carName = cur.getString(cur.getColumnIndex("cartoonname"));
					}
					/* 记录还存在记录里面 */
					if (!carName.equals("")) {
						sqlitedbhelper.upReadChapterRecord(cartoonId, lid, lastreadChapter,
								String.valueOf(item), imgnum,GeneralTool.getDate());
						
						// Saves the cover thumbnail in the background. The URL is the base image
						// URL plus "_111x147." plus prefix, the same string stored in the history
						// row.
						new MAsyncTask().execute(book_imageurl
								+ "_111x147" + "." + prefix);
						
						Intent in = new Intent(mContext,CartoonRead.class);
						in.putExtra("lid",lid );
						in.putExtra("cid",cartoonId );
						in.putExtra("num",imgnum );
						in.putExtra("name",lastreadChapter);
						in.putExtra("item",item);
		        		in.putExtra("isClickMore", "0");
						// Request code 3 is matched in onActivityResult to pick up the chapter
						// name CartoonRead returns.
						startActivityForResult(in, 3);
						
					} else {
						sqlitedbhelper.insertReadHistory(cartoonId, lid,
								cartoonName, lastreadChapter, book_imageurl
								+ "_111x147" + "." + prefix, item,
								imgnum, cartoonType,GeneralTool.getDate());
						// 启动一个新的线程
						new MAsyncTask().execute(book_imageurl
								+ "_111x147" + "." + prefix);
						
						Intent in = new Intent(mContext,CartoonRead.class);
						in.putExtra("lid",lid );
						in.putExtra("cid",cartoonId );
						in.putExtra("num",imgnum );
						in.putExtra("name",lastreadChapter);
						in.putExtra("item",item);
						in.putExtra("isClickMore", "0");
						startActivityForResult(in, 3);
					}
					
				}else {
					// A session key of "0", the default when none is stored, means the user is not
					// logged in. Such users are sent to BindUserAccount with FLAG "3" and the
					// cartoon details.
					SharedPreferences settings = getSharedPreferences("logininfo", MODE_PRIVATE);
					String sessionkey = settings.getString("sessionkey", "0");
					if(sessionkey.equals("0")) {
						Toast.makeText(CartoonChapterListActivity.this, "您还没有登录，浏览该漫画要扣除积分，请登录后再来浏览", Toast.LENGTH_LONG).show();
						Intent intent = new Intent(CartoonChapterListActivity.this, BindUserAccount.class);
						Bundle bundle = new Bundle();
						bundle.putString("FLAG", "3");
						bundle.putString("id", cartoonId);
						bundle.putString("cartoonTotalCount", cartoonTotalCount);
						bundle.putString("picsuffix", "");
						bundle.putString("cartoonType", cartoonType);
						intent.putExtras(bundle);
						startActivity(intent);
					}else {
						// The points value saved in preferences is the fallback. If the request
						// below throws, it is compared against the chapter cost instead of a fresh
						// value.
						point = settings.getString("point", "0");
						//请求接口，查询用户积分
						String ret_url = "http://reader.app.example/api/?platform=android&action=get_user_point&session_id="
							+ sessionkey;
						HttpClient httpClient = new DefaultHttpClient();
				        HttpGet httpGet = new HttpGet(ret_url); 
				        HttpResponse httpResponse = null;
				        HttpEntity entity = null;
				        try {
							// The whole response body is taken as the user's point balance,
							// replacing the stored value.
							httpResponse = httpClient.execute(httpGet);
							entity = httpResponse.getEntity();
							String strResponse = EntityUtils.toString(httpResponse.getEntity());
							point = strResponse;
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
				        // A balance of "0" skips the cost comparison and goes straight to offering
				        // a recharge through PointList.
				        if(point.equals("0")){
				    		new AlertDialog.Builder( mContext).setTitle( R.string.user_point).setMessage(
									"您目前的积分是" + point + ",本次浏览共需积分" + chaptersInfo.getChapter().get(position).getViewpoint()
											+ ",是否立即充值?")
									.setIcon( android.R.drawable.ic_dialog_alert)
									.setPositiveButton( "是",
											new DialogInterface.OnClickListener() {
												public void onClick( DialogInterface dialog, int whichButton) {
													Intent intent = new Intent(mContext,PointList.class);
													mContext.startActivity(intent);
												}
											})
									.setNegativeButton( "否",
											new DialogInterface.OnClickListener() {
												public void onClick( DialogInterface dialog, int whichButton) {
												}
											}).show();
				    	}else{
				    		// Both the balance and the cost are parsed as integers. For example, a
				    		// balance of 50 against a cost of 20 shows the confirm dialog, while
				    		// 10 against 20 shows the recharge dialog.
				    		if (Integer.parseInt(point) >= Integer.parseInt(chaptersInfo.getChapter().get(position).getViewpoint())) {
								// 对话框
								new AlertDialog.Builder( mContext).setTitle( R.string.account_point).setMessage(
										"您目前的积分是" + point + ",本次浏览共需积分" + chaptersInfo.getChapter().get(position).getViewpoint()
												+ ",是否继续?")
										.setIcon( android.R.drawable.ic_dialog_alert)
										.setPositiveButton( "是",
												new DialogInterface.OnClickListener() {
													public void onClick( DialogInterface dialog, int whichButton) {
														// On confirmation the clicked row's point label is
														// rewritten through its ViewHolder, without a full
														// list refresh.
														ViewHolder viewHolder =(ViewHolder)v.getTag();   
														viewHolder.book_viewpoint.setText("(所需积分："+"0"+")");
														// Setting the model's viewpoint to "0" makes later
														// clicks on this chapter take the free path. It also
														// makes getView hide the cost label when the row is
														// redrawn.
														chaptersInfo.getChapter().get(position).setViewpoint("0");
														String lid = chaptersInfo.getChapter().get(position).getId();
														String lastreadChapter = chaptersInfo.getChapter().get(position).getName();
														String imgnum = chaptersInfo.getChapter().get(position).getNum();
														int item = 0;
										    			Cursor cur = sqlitedbhelper.findCartoonBookRecord(cartoonId);
														String carName = "";
														while (cur.moveToNext()) {
															carName = cur.getString(cur.getColumnIndex("cartoonname"));
														}
														/* 记录还存在记录里面 */
														if (!carName.equals("")) {
															sqlitedbhelper.upReadChapterRecord(cartoonId, lid, lastreadChapter,
																	String.valueOf(item), imgnum,GeneralTool.getDate());
															new MAsyncTask().execute(book_imageurl
																	+ "_111x147" + "." + prefix);
															Intent in = new Intent(mContext,CartoonRead.class);
															in.putExtra("lid",lid );
															in.putExtra("cid",cartoonId );
															in.putExtra("num",imgnum );
															in.putExtra("name",lastreadChapter);
															in.putExtra("item",item);
											        		in.putExtra("isClickMore", "0");
															startActivityForResult(in, 3);
															
														} else {
															sqlitedbhelper.insertReadHistory(cartoonId, lid,
																	cartoonName, lastreadChapter, book_imageurl
																	+ "_111x147" + "." + prefix, item,
																	imgnum, cartoonType,GeneralTool.getDate());
															// 启动一个新的线程
															new MAsyncTask().execute(book_imageurl
																	+ "_111x147" + "." + prefix);
															
															Intent in = new Intent(mContext,CartoonRead.class);
															in.putExtra("lid",lid );
															in.putExtra("cid",cartoonId );
															in.putExtra("num",imgnum );
															in.putExtra("name",lastreadChapter);
															in.putExtra("item",item);
											        		in.putExtra("isClickMore", "0");
															startActivityForResult(in, 3);
														 }
													}
												})
										.setNegativeButton( "否",
												new DialogInterface.OnClickListener() {
													public void onClick( DialogInterface dialog, int whichButton) {
													}
												}).show();
							} else {
								// Reached when the balance is below the chapter cost. It offers
								// the same recharge route as a zero balance.
								new AlertDialog.Builder( mContext).setTitle( R.string.user_point).setMessage(
										"您目前的积分是" + point + ",本次浏览共需积分" + chaptersInfo.getChapter().get(position).getViewpoint()
												+ ",是否立即充值?")
										.setIcon( android.R.drawable.ic_dialog_alert)
										.setPositiveButton( "是",
												new DialogInterface.OnClickListener() {
													public void onClick( DialogInterface dialog, int whichButton) {
														Intent intent = new Intent(mContext,PointList.class);
														mContext.startActivity(intent);
													}
												})
										.setNegativeButton( "否",
												new DialogInterface.OnClickListener() {
													public void onClick( DialogInterface dialog, int whichButton) {
													}
												}).show();
								}
				    		}
				    	
					}
				}
			}
			
        });
		
		// Created in onCreate, so it handles messages on the UI thread. Only what == 0 is handled,
		// which is the flag every getChapterListData call passes.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				Gson gson = new Gson();
				switch(msg.what){
				case 0:
					chaptersInfoNow = new ChaptersInfo();
					//将json字符串转换成javaBean对象
					chaptersInfoNow = gson.fromJson((String)msg.obj, ChaptersInfo.class);
					updateListData();
					progressDialog.cancel();
					break;
				}
			}
		};
		
		// Initial load of page 1 in the current order. The progress dialog shown above stays until
		// this completes.
		getChapterListData("http://reader.app.example/api/index_2.0.php", cartoonId, 0, limit, pageNow, order);
		
		chapterBack.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Result code 1 carries back the latest chapter read and the isClickMore flag to
				// the caller.
				Intent intent = new Intent();
				intent.putExtra("chaptername", latestRead);
				intent.putExtra("moreflag", isClickMore);
    			CartoonChapterListActivity.this.setResult(1, intent);
				CartoonChapterListActivity.this.finish();
			}
		});
		
		descImageview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				descImageview.setVisibility(View.GONE);
				ascImageview.setVisibility(View.VISIBLE);
				// Clearing the shared list and notifying the adapter empties the view at once.
				// Resetting pageNow and allPage stops onScroll from requesting old-order pages
				// before page 1 returns.
				chaptersInfo.getChapter().clear();
				pageNow = 1;
				allPage = 0;
				ma.notifyDataSetChanged();
				// order is set before the request, so later paging in onScroll asks for the same
				// order.
				order = 1;
				getChapterListData("http://reader.app.example/api/index_2.0.php", cartoonId, 0, limit, pageNow, order);
			}
		});
		
		ascImageview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ascImageview.setVisibility(View.GONE);
				descImageview.setVisibility(View.VISIBLE);
				allPage = 0;
				chaptersInfo.getChapter().clear();
				pageNow = 1;
				ma.notifyDataSetChanged();
				order = 0;
				getChapterListData("http://reader.app.example/api/index_2.0.php", cartoonId, 0, limit, pageNow, order);
			}
		});
		
    }
	
	/**
	 * 获取章节列表
	 * 参数flag作为消息标识
	 */
	private void getChapterListData(String url, String cartoonid, final int flag,  
			final int limit, final int page, final int orderType){
		// Builds a GET with action, cartoon id, page size, page number and order type. The session
		// is added only when one is stored, and the platform is always "android".
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(SysCons.TIME_OUT);
		RequestParams rp = new RequestParams();
		rp.put("action", "get_ec_chapter_list");
		rp.put("cid", cartoonid);
		rp.put("limit", String.valueOf(limit));
		rp.put("page", String.valueOf(page));
		rp.put("order_type", String.valueOf(orderType));//话的排序规则，0--正序，1--倒序
		SharedPreferences settings = getSharedPreferences("logininfo", MODE_PRIVATE);
		String sessionkey = settings.getString("sessionkey", "0");
		if(!sessionkey.equals("0")){
			rp.put("session_id", sessionkey);
		}
		rp.put("platform", "android");
		client.get(url, rp, new AsyncHttpResponseHandler(){  
				@Override  
				public void onSuccess(String arg0) {  
					// A null or empty body has nothing to parse. The dialog is closed and no
					// message is sent, so the list keeps its current contents.
					if(arg0 == null || arg0.equals("")){
						progressDialog.cancel();
						return;
					}
					// flag becomes msg.what, which selects the handler branch. The raw JSON string
					// travels as msg.obj.
					Message msg = handler.obtainMessage(flag, arg0);
					handler.sendMessage(msg);
					super.onSuccess(arg0);  
				}  
				@Override  
				public void onFailure(Throwable arg0, String arg1) {  
					// the dialog is not cancelable, so close it when loading fails
					progressDialog.cancel();
					super.onFailure(arg0, arg1);  
				}
		});  
	}
	
	/**
	 * 列表数据更新
	 */
	private void updateListData(){
		// Page 1 replaces chaptersInfo entirely and resets allPage, the count header and the
		// adapter. Later pages only append chapters and notify the adapter.
		if(chaptersInfoNow.getPagination().getPage() == 1){
			chaptersInfo = chaptersInfoNow;
			allPage = chaptersInfo.getPagination().getAll_page();
			cartoonTotalCount = chaptersInfo.getPagination().getAll_items();
			totalChapters.setText("共"+cartoonTotalCount+"话");	
			chapterListView.setAdapter(ma);	
		}else{
			chaptersInfo.getChapter().addAll(chaptersInfoNow.getChapter());			
			ma.notifyDataSetChanged();
		}
		clearListFoot();
	}
	
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);  
		// data is null when CartoonRead finishes without a result. In that case latestRead keeps
		// its previous value.
		if (requestCode == 3 && data != null) {
			latestRead = data.getExtras().getString("chaptername"); 
		}
    }  
	
	private void clearListFoot() {
		 // Example: with limit 15 and all_items "40", after pages 1 and 2 the size is 30, so
		 // loadmore stays true. Page 3 brings the size to 40, which matches, so the footer is
		 // removed and paging stops.
		 if(chaptersInfo.getChapter().size() == Integer.parseInt(chaptersInfo.getPagination().getAll_items())){
			 chapterListView.removeFooterView(loadingLayout);
			 loadmore = false;
		 }else{
			 loadmore = true;
		 }
	}
	
	/**
	 * Downloads the URL passed as the first parameter and writes the bytes to external storage. It
	 * returns nothing and only prints stack traces when a step throws.
	 */
	private class MAsyncTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... imgurl) {
			// 做一个http请求，将图片存入sd卡
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(imgurl[0]);
			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity entity = httpResponse.getEntity();
				InputStream in = entity.getContent();
				OutputStream out = null;
				String path = Environment
						.getExternalStorageDirectory().getPath();
				// The file name is the text after the last '/' in the URL. It is placed under
				// velvoto/test in the external storage directory.
				File file = new File(path + "/velvoto/test/"
						+ imgurl[0].substring(imgurl[0].lastIndexOf("/") + 1));
				try {
					out = new FileOutputStream(file);
					// The response is copied in 16 KB chunks until read returns -1. Both streams
					// are then closed in the finally block, each in its own try.
					byte[] bt = new byte[16 * 1024];
					int count;
					while ((count = in.read(bt)) != -1) {
						out.write(bt, 0, count);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					try {
						if (in != null) {
							in.close();
						}
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// totalItemCount includes the footer, so the sum equals it only when the footer row is on
		// screen. All three conditions must hold before the next page is requested.
		if((firstVisibleItem+visibleItemCount == totalItemCount)&& (loadmore == true)&&(pageNow<allPage)){
			getChapterListData("http://reader.app.example/api/index_2.0.php", cartoonId, 0, limit, pageNow+1, order);
			// pageNow advances immediately and loadmore drops to false. Further scroll events then
			// cannot request the same page again before updateListData re-enables paging.
			pageNow++;
			loadmore = false;
		}
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	class MyAdapter extends BaseAdapter {
		Context myContext;

		MyAdapter(Context context) {
			this.myContext = context;
		}

		@Override
		public int getCount() {
			// Reads from chaptersInfo, which updateListData assigns before it sets this adapter on
			// the list.
			return chaptersInfo.getChapter().size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null, so the click handler and getView read chapter data from chaptersInfo
			// by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			
			// Rows are inflated once and then recycled. The holder stored in the tag avoids
			// repeating findViewById, and the click handler also reads it through v.getTag().
			if(convertView == null){
				viewHolder = new ViewHolder();   
				convertView = LayoutInflater.from(myContext).inflate(R.layout.chapterlistdetails, null);
				viewHolder.book_chapter = (TextView)convertView.findViewById(R.id.chapter_name);
				viewHolder.book_viewpoint = (TextView)convertView.findViewById(R.id.chapter_point);
				convertView.setTag(viewHolder);  
			}else{
				viewHolder =(ViewHolder)convertView.getTag();  
			}
			viewHolder.book_chapter.setText(chaptersInfo.getChapter().get(position).getName());
			// A nonzero viewpoint shows the point cost next to the chapter name. Free chapters
			// hide the label, so a recycled row never shows a stale cost.
			if(!chaptersInfo.getChapter().get(position).getViewpoint().equals("0")){
				viewHolder.book_viewpoint.setVisibility(View.VISIBLE);
				viewHolder.book_viewpoint.setText("(所需积分:"+chaptersInfo.getChapter().get(position).getViewpoint()+")");
			}else{
				viewHolder.book_viewpoint.setVisibility(View.GONE);
			}
			return convertView;
		}
		
	}
	
	/**
	 * Caches the views of one chapter row. getView attaches it as the row's tag, and the item
	 * click handler reads it back from that tag.
	 */
	private class ViewHolder {
		private TextView book_chapter;
		private TextView book_viewpoint;
		private ImageView book_state;
	}
	
}
