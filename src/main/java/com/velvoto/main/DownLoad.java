/*
 * Shows a book's chapters so the user can pick which ones to download, and queues the picked
 * chapters. Chapter pages come from the server through an async callback and are passed to a
 * Handler. The Handler either starts a fresh list from page 1 or appends a later page, keeping the
 * selection map's indices in step with the chapter list. While the user ticks rows, a running
 * total of required points is kept. Reaching the list footer requests the next page, and the sort
 * icons reload from page 1 in the other order. Picked chapters go into the shared Singleton map
 * under the book id, which is serialized before DownloadService starts and a broadcast refreshes
 * the row states.
 */
package com.velvoto.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.velvoto.javabean.ChapterData;
import com.velvoto.javabean.ChapterSingleton;
import com.velvoto.javabean.ChaptersInfo;
import com.velvoto.javabean.Singleton;
import com.velvoto.main.service.DownloadService;
import com.velvoto.settings.BindUserAccount;
import com.velvoto.util.GeneralTool;
import com.velvoto.util.SysCons;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class DownLoad extends Activity implements OnClickListener,
		OnItemClickListener,OnScrollListener {
	private static final String SERVER_URL = "http://comics.example/api/index_2.0.php";
	Button download_selectInvert, download_startDownload;
	TextView download_name, download_score;
	Context mContext;
	MyAdapter ma;
	ListView download_listView;
	/**
	 * Row index to ticked state, shared with the adapter; keys must stay contiguous from 0 in
	 * chapter-list order, because every reader walks them with get(i) and unboxes the result.
	 */
	HashMap<Integer, Boolean> map;
	Singleton singleton;
	String id, pName, imgUrl;
	Button download_back;
	private TextView totalChapters;
	/**
	 * chaptersInfo accumulates every loaded page and backs the adapter; chaptersInfoNow holds only
	 * the most recently parsed response.
	 */
	private ChaptersInfo chaptersInfo, chaptersInfoNow;
	private String point;
	/**
	 * Sum of the viewpoint values of the ticked rows; zero means the selection can be queued
	 * without a login or points check.
	 */
	int pointsum = 0;
	private String cartoonTotalCount;
	private Handler handler;
	private ProgressDialog progressDialog;
	/**
	 * pageNow is the last page requested, not the last one received; allPage comes from the
	 * pagination of page 1 and caps paging.
	 */
	private int pageNow = 1;
	private int limit = 15;
	private int allPage = 0;
	private ProgressBar progressBar;
	/**
	 * Gate that allows one next-page request at a time; onScroll clears it and clearListFoot sets
	 * it again once a page has arrived.
	 */
	boolean loadmore = false;
	private LinearLayout loadingLayout;
	private LinearLayout.LayoutParams smallLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
	private LinearLayout.LayoutParams largeLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.FILL_PARENT);
	private ImageView descImageview;
	private ImageView ascImageview;
	/**
	 * Sent as order_type; 0 is the starting order, and the desc icon switches it to 1.
	 */
	private int order = 0;
	private String cartoonType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.download);
		init();
		// Runs on the UI thread, so the list and dialogs are only touched here and never from the
		// HTTP callback; msg.what is the flag passed to getChapterListData, or 1 on failure.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					chaptersInfoNow = new ChaptersInfo();
					Gson gson = new Gson();
					chaptersInfoNow = gson.fromJson((String) msg.obj,
							ChaptersInfo.class);
					// all_items is a string total across all pages, not the size of this page.
					cartoonTotalCount = chaptersInfoNow.getPagination().getAll_items();
					totalChapters
							.setText("共" + cartoonTotalCount + "话");
					updateChapterList();
					// Only a response or a failure dismisses the blocking dialog shown in init,
					// because that dialog cannot be cancelled by the user.
					progressDialog.cancel();
					break;
				case 1:
					progressDialog.cancel();
					Dialog dia = new AlertDialog.Builder(mContext)
							.setMessage("亲，网络不给力呀，是否重新加载")
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton("重新加载",
									new android.content.DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Retries pageNow, which onScroll has already advanced
											// to the page that failed, in the current order.
											getChapterListData(
													SERVER_URL, id, 0,
													limit, pageNow, order);
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Declining a retry closes the screen instead of
											// leaving an empty list.
											finish();
										}
									}).create();
					if(!dia.isShowing())dia.show();
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Page 1 replaces the whole selection state; any other page extends the list and the map
	 * together, so map index i always names chapter i.
	 */
	private void updateChapterList() {
		if (chaptersInfoNow.getPagination().getPage() == 1) {
			chaptersInfo = chaptersInfoNow;
			allPage = chaptersInfo.getPagination().getAll_page();
			// The adapter is attached only once the first page exists, because getCount reads
			// chaptersInfo, which is null until then.
			download_listView.setAdapter(ma);
			// drop selection entries, and the points they add up to, left over from a previous ordering
			map.clear();
			pointsum = 0;
			download_score.setText("所需积分：" + pointsum);
			for (int i = 0; i < chaptersInfoNow.getChapter().size(); i++) {
				// One unticked entry per row, keys 0 to n-1.
				map.put(i, false);
			}
		} else {
			chaptersInfo.getChapter().addAll(chaptersInfoNow.getChapter());
			// New keys continue from the old count: with 15 rows loaded and a 15-row page 2, the
			// new entries get keys 15 to 29.
			int oldSize = map.size();
			for (int i = 0; i < chaptersInfoNow.getChapter().size(); i++) {
				map.put(oldSize + i, false);
			}
			ma.notifyDataSetChanged();
		}
		clearListFoot();
	}

	/**
	 * Removes the footer once every chapter is loaded. Otherwise it sets loadmore so the next
	 * scroll to the bottom may fetch another page.
	 */
	private void clearListFoot() {
		// With all_items "40" and pages of 15, the counts after each page are 15, 30 and 40, and
		// the footer goes away only at 40.
		if (chaptersInfo.getChapter().size() == Integer.parseInt(chaptersInfo.getPagination().getAll_items())) {
			download_listView.removeFooterView(loadingLayout);
			loadmore = false;
		} else {
			loadmore = true;
		}
	}
	
	/**
	 * Reads the book id, title, image URL and type from the intent extras, builds the views and
	 * footer, registers the status receiver, and starts loading page 1.
	 */
	private void init() {
		mContext = this;
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		cartoonType = bundle.getString("cartoonType");
		descImageview = (ImageView)this.findViewById(R.id.desc_imageview);
		ascImageview = (ImageView)this.findViewById(R.id.asc_imageview);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("请耐心等待");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		// Shown before the first request and non-cancelable, so the user cannot act on an empty
		// list.
		progressDialog.show();
		totalChapters = (TextView) findViewById(R.id.total_chapters);
		singleton = Singleton.getUniqueInstance();
		download_back = (Button) findViewById(R.id.download_back);
		download_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		map = new HashMap<Integer, Boolean>();
		id = getIntent().getExtras().getString("bookId");
		pName = getIntent().getExtras().getString("bookTitle");
		imgUrl = getIntent().getExtras().getString("imgurl");
		download_name = (TextView) findViewById(R.id.download_name);
		download_name.setText(pName);
		download_listView = (ListView) findViewById(R.id.download_listView);
		// list更多
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		progressBar = new ProgressBar(mContext);
		progressBar.setPadding(0, 0, 15, 0);
		layout.addView(progressBar, smallLayoutParams);
		TextView textView = new TextView(mContext);
		textView.setText("加载中...");
		textView.setGravity(Gravity.CENTER_VERTICAL);
		layout.addView(textView, largeLayoutParams);
		layout.setGravity(Gravity.CENTER);
		loadingLayout = new LinearLayout(mContext);
		loadingLayout.addView(layout, smallLayoutParams);
		loadingLayout.setGravity(Gravity.CENTER);
		// The footer is added before any adapter is set, which older Android versions require.
		// Passing false for isSelectable keeps it out of item clicks.
		download_listView.addFooterView(loadingLayout, null, false);
		download_listView.setOnScrollListener(this);
		
		// The adapter gets the same map object, so ticks made in onItemClick show up on redraw.
		ma = new MyAdapter(mContext, map);
		download_listView.setItemsCanFocus(false);
		download_listView
				.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		download_listView.setOnItemClickListener(this);
		download_selectInvert = (Button) findViewById(R.id.download_selectInvert);
		download_selectInvert.setOnClickListener(this);
		download_score = (TextView) findViewById(R.id.download_score);
		download_startDownload = (Button) findViewById(R.id.download_startDownload);
		download_startDownload.setOnClickListener(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.velvoto.downloadReceiver");
		// Listens for the same action this screen broadcasts after queuing, as well as for
		// download status changes. It is unregistered in onDestroy.
		this.registerReceiver(myBroadcastReceiver, filter);
		getChapterListData(SERVER_URL, id, 0, limit, pageNow, order);
		descImageview.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				descImageview.setVisibility(View.GONE);
				ascImageview.setVisibility(View.VISIBLE);
				// Empties the list at once, so the adapter shows nothing until page 1 of the new
				// order replaces the list and the map.
				chaptersInfo.getChapter().clear();
				pageNow = 1;
				// Zeroing allPage stops onScroll from requesting more pages until the new page 1
				// sets it again.
				allPage =0;
				ma.notifyDataSetChanged();
				order = 1;
				getChapterListData(SERVER_URL, id, 0, limit, pageNow, order);
			}
		});
		ascImageview.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ascImageview.setVisibility(View.GONE);
				descImageview.setVisibility(View.VISIBLE);
				allPage =0;
				chaptersInfo.getChapter().clear();
				pageNow = 1;
				ma.notifyDataSetChanged();
				order = 0;
				getChapterListData(SERVER_URL, id, 0, limit, pageNow, order);
				
			}
		});
		
	}

	/**
	 * Fetches one page of chapters. On success the body is posted to the handler with flag as
	 * msg.what, so callers pass 0 to reach the parsing branch. Every failure posts 1.
	 */
	private void getChapterListData(String url, final String cartoonid,
			final int flag,final int limit,final int page, final int orderType) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(SysCons.TIME_OUT);
		RequestParams params = new RequestParams();
		params.put("action", "get_ec_chapter_list");
		params.put("cid", cartoonid);
		params.put("limit", String.valueOf(limit));
		params.put("page", String.valueOf(page));
		params.put("order_type", String.valueOf(orderType));
		SharedPreferences settings = getSharedPreferences("logininfo", Context.MODE_PRIVATE);
		String sessionkey = settings.getString("sessionkey", "0");
		// The stored key "0" means not logged in, so no session_id is sent.
		if (!sessionkey.equals("0"))
			params.put("session_id", sessionkey);
		params.put("platform", "android");
		client.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				// A null or empty body posts nothing, so the handler does not run for it.
				if (content != null && !content.equals("")) {
					Message msg = handler.obtainMessage(flag, content);
					handler.sendMessage(msg);
					super.onSuccess(content);
				}
			}

			@Override
			public void onFailure(Throwable throwable, String errorMessage) {
				handler.sendEmptyMessage(1);
				super.onFailure(throwable, errorMessage);
			}

		});
	}
	@Override
	public void onClick(View v) {
		// Invert flips every ticked state that may change, then recomputes pointsum from scratch
		// rather than adjusting it.
		if (v == download_selectInvert) {
			// rows of chapters already in the download list keep their hidden, unticked box; a re-sort
			// empties the chapter list before its page 1 replaces map
			for (int i = 0; i < map.size(); i++) {
				// The order of these tests matters. A null download list for the book, or an index
				// past the loaded chapters, short-circuits before hasChapter, which needs both the
				// list and chapter i.
				if (singleton.getSingleton().get(id) == null || i >= chaptersInfo.getChapter().size()
						|| !ma.hasChapter(i)) {
					map.put(i, !map.get(i));
				}
			}
			ma.notifyDataSetChanged();
			// If the rows have viewpoints "0", "5" and "10" and inversion ticks the last two,
			// pointsum becomes 15.
			pointsum = 0;
			for (int i = 0; i < chaptersInfo.getChapter().size(); i++) {
				if (map.get(i)) {
					pointsum += Integer.parseInt(chaptersInfo.getChapter().get(i)
							.getViewpoint());
				}
			}
			download_score.setText("所需积分：" + pointsum);
		} else if (v == download_startDownload) {
			// A free selection, including an empty one, skips the login and points checks.
			if (pointsum == 0) {
				if (hasTrue(map)) {
					// Creates the book's download list on first use. Later queues append to the
					// same list.
					if (singleton.getSingleton().get(id) == null) {
						singleton.getSingleton().put(id, new ArrayList<ChapterSingleton>());
					}
					for (int i = 0; i < this.map.size(); i++) {
						// Chapters already queued cannot be ticked, because their checkbox is
						// hidden, so the same chapter is not appended twice.
						if (this.map.get(i)) {
							ChapterSingleton chapterSingleton = new ChapterSingleton();
							chapterSingleton.setLid(chaptersInfo.getChapter()
									.get(i).getId());
							chapterSingleton.setName(chaptersInfo.getChapter()
									.get(i).getName());
							chapterSingleton.setState("ready");
							chapterSingleton.setpName(pName);
							chapterSingleton.setImgurl(imgUrl);
							chapterSingleton.setCartoonType(cartoonType);
							chapterSingleton.setNum(chaptersInfo
									.getChapter().get(i).getNum());
							singleton.getSingleton().get(id)
									.add(chapterSingleton);
						}
					}
					// The whole Singleton is serialized before the service starts, so the service
					// can find the new ready entries.
					GeneralTool.serializeNow(singleton);
					Intent inSer = new Intent(mContext,
							DownloadService.class);
					inSer.putExtra("del_mark", 0);
					startService(inSer);
					Intent in = new Intent();
					// Tells receivers, including this screen's own, to redraw the download states.
					in.setAction("com.velvoto.downloadReceiver");
					sendBroadcast(in);
				}
				// The screen closes even when nothing was ticked.
				finish();
			} else {
				// 登录状态判断
				SharedPreferences settings = getSharedPreferences("logininfo", Context.MODE_PRIVATE);// 获取本地登录信息
				String sessionkey = settings.getString("sessionkey", "0");
				// Without a stored session the user is sent to bind an account. FLAG "3", the book
				// id and the type go along in the bundle.
				if (sessionkey.equals("0")) {
					// 没有登录，跳转登录界面
					Toast.makeText(mContext, "您没有登录，请先登录", Toast.LENGTH_SHORT)
							.show();
					Intent intent = new Intent(this, BindUserAccount.class);
					Bundle bundle = new Bundle();
					bundle.putString("FLAG", "3");// 设置返回标志
					bundle.putString("id", id);
					bundle.putString("cartoonType", cartoonType);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				} else {
					// 获取积分
					point = settings.getString("point", "0");// 积分
					String ret_url = "http://comics.example/api/?"
							+ "platform=android&action=get_user_point"
							+ "&session_id=" + sessionkey;
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet(ret_url);

					try {
						// 执行GET请求
						HttpResponse httpResponse = httpClient.execute(httpGet);
						httpResponse.getEntity();
						String result = EntityUtils.toString(httpResponse
								.getEntity());
						// On success the whole response body replaces the stored point value. If
						// the request throws, the value from preferences is kept.
						point = result;

					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The point value is parsed as a bare integer, so the response body must be
					// nothing but the number.
					if (Integer.parseInt(point) >= pointsum) {
						new AlertDialog.Builder(this)
								.setTitle(R.string.account_point)
								.setMessage(
										"本次下载共需积分" + pointsum
												+ ",是否下载?")
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(
										"是",
										new android.content.DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// Confirming runs the same queuing steps as the free
												// path, so changes to one path should be mirrored in
												// the other.
												if (hasTrue(map)) {
													if (singleton.getSingleton().get(
																	id) == null) {
														singleton.getSingleton().put(
																		id,
																		new ArrayList<ChapterSingleton>());
													}
													for (int i = 0; i < map
															.size(); i++) {
														if (map.get(i)) {
															ChapterSingleton chapterSingleton = new ChapterSingleton();
															chapterSingleton
																	.setLid(chaptersInfo.getChapter().get(i).getId());
															chapterSingleton
																	.setName(chaptersInfo.getChapter().get(i).getName());
															chapterSingleton
																	.setState("ready");
															chapterSingleton.setpName(pName);
															chapterSingleton.setImgurl(imgUrl);
															chapterSingleton.setCartoonType(cartoonType);
															chapterSingleton.setNum(chaptersInfo.getChapter().get(i).getNum());
															singleton.getSingleton().get(id).add(chapterSingleton);
															
														}
													}
													GeneralTool.serializeNow(singleton);
													Intent inSer = new Intent(
															mContext,
															DownloadService.class);
													inSer.putExtra("del_mark",0);
													startService(inSer);
													Intent in = new Intent();
													in.setAction("com.velvoto.downloadReceiver");
													sendBroadcast(in);
												}
												finish();
											}
										})
								.setNegativeButton(
										"否",
										new DialogInterface.OnClickListener() {
											// Declining keeps the screen and the selection
											// unchanged.
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										}).show();
					} else {
						// Too few points: the user can go to the recharge screen, and this screen
						// stays open behind it.
						new AlertDialog.Builder(this)
								.setTitle(R.string.user_point)
								.setMessage("您目前的积分是" + point + ",本次浏览共需积分"
										+ pointsum + ",是否立即充值?")
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(
										"是",
										new android.content.DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// 跳转充值界面
												Intent intent = new Intent(
														DownLoad.this,
														PointList.class);
												startActivity(intent);
											}
										})
								.setNegativeButton(
										"否",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										}).show();
					}
				}
			}
		}
	}

	/**
	 * Returns true at the first ticked index from 0 upward, and false for an empty map. It relies
	 * on the keys being contiguous.
	 */
	private boolean hasTrue(HashMap<Integer, Boolean> map) {
		boolean mark = false;
		for (int i = 0; i < map.size(); i++) {
			if (map.get(i)) {
				mark = true;
				Log.d("选择了" + i, "是吧");
				break;
			}
		}
		return mark;
	}

	/**
	 * Draws chapter rows from chaptersInfo and the shared selection map, and shows a status label
	 * instead of a checkbox for chapters already in this book's download list.
	 */
	private class MyAdapter extends BaseAdapter {
		/**
		 * Set as a side effect of hasChapter and read right after it, so hasChapter must be called
		 * first for the same row.
		 */
		int chapterLocation;
		Context myContext;
		HashMap<Integer, Boolean> mapin;

		MyAdapter(Context c, HashMap<Integer, Boolean> m) {
			myContext = c;
			mapin = m;
		}

		@Override
		public int getCount() {
			return chaptersInfo.getChapter().size();
		}

		@Override
		public Object getItem(int arg0) {
			// Rows are read straight from chaptersInfo by position, so no item object is returned.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Views are recycled through the tag, so every visibility is set explicitly below to
			// clear a previous row's state.
			if (null == convertView) {
				convertView = LayoutInflater.from(myContext).inflate(
						R.layout.subdownload, null);
				holder = new ViewHolder();
				holder.subDownload_checkBox = (CheckBox) convertView
						.findViewById(R.id.subDownload_checkBox);
				holder.subDownload_bookChapter = (TextView) convertView
						.findViewById(R.id.subDownload_bookChapter);
				holder.subDownload_state = (TextView) convertView
						.findViewById(R.id.subDownload_state);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Free chapters show only their name. Paid ones add the required points.
			if (!chaptersInfo.getChapter().get(position).getViewpoint().equals("0")) {
				holder.subDownload_bookChapter.setText(chaptersInfo.getChapter().get(position).getName()+"(所需积分："+chaptersInfo.getChapter().get(position).getViewpoint()+")");
			}else {
				holder.subDownload_bookChapter.setText(chaptersInfo.getChapter().get(position).getName());
			}
			// The map is empty until page 1 arrives, so the check state is applied only after
			// that.
			if (this.mapin.size()>0) {
				holder.subDownload_checkBox.setChecked(this.mapin.get(position));
			}
			// 状态
			if (singleton.getSingleton().get(id)!=null) {
				// A chapter counts as queued when its id matches the lid of an entry in the book's
				// download list. Each of the three known states hides the checkbox and shows a
				// label.
				if (hasChapter(position)) {
					if (singleton.getSingleton().get(id).get(this.chapterLocation).getState()
							.equals("ready")) {
						holder.subDownload_checkBox.setVisibility(View.INVISIBLE);
						holder.subDownload_state.setVisibility(View.VISIBLE);
						holder.subDownload_state.setText("加入下载列表");
					}
					if (singleton.getSingleton().get(id).get(
							this.chapterLocation).getState().equals("loading")) {
						holder.subDownload_checkBox.setVisibility(View.INVISIBLE);
						holder.subDownload_state.setVisibility(View.VISIBLE);
						holder.subDownload_state.setText("正在下载");
					}
					if (singleton.getSingleton().get(id).get(
							this.chapterLocation).getState()
							.equals("finished")) {
						holder.subDownload_checkBox.setVisibility(View.INVISIBLE);
						holder.subDownload_state.setVisibility(View.VISIBLE);
						holder.subDownload_state.setText("下载完成");
					}
				} else {
					// A chapter that is not queued must get its checkbox back, because the
					// recycled view may have hidden it.
					holder.subDownload_checkBox
							.setVisibility(View.VISIBLE);
					holder.subDownload_state
							.setVisibility(View.INVISIBLE);
				}
			}else {
				holder.subDownload_checkBox
				.setVisibility(View.VISIBLE);
		holder.subDownload_state
				.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		/**
		 * Linear search of the book's download list by lid. Callers must make sure that list
		 * exists and that position is a loaded row.
		 */
		public boolean hasChapter(int position) {
			boolean found = false;
			for (int i = 0; i < singleton.getSingleton().get(id).size(); i++) {
				if (singleton.getSingleton().get(id).get(
						i).getLid().equals(
						chaptersInfo.getChapter().get(position).getId())) {
					found = true;
					this.chapterLocation = i;
					break;
				}
			}
			return found;
		}
	}

	class ViewHolder {
		CheckBox subDownload_checkBox;
		TextView subDownload_bookChapter;
		TextView subDownload_state;
	}

	/**
	 * Ticks or unticks a row and adjusts pointsum by that chapter's viewpoint, instead of
	 * recomputing the total.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ViewHolder vh = (ViewHolder) view.getTag();
		// Rows of queued chapters have a hidden checkbox, so clicks on them change nothing.
		if (vh.subDownload_checkBox.isShown()) {
			vh.subDownload_checkBox.toggle();
			map.put(position, vh.subDownload_checkBox.isChecked());
			// With 5 already ticked, ticking a chapter worth 10 gives 15; unticking the 5 then
			// leaves 10.
			if (vh.subDownload_checkBox.isChecked()) {
				pointsum += Integer.parseInt(chaptersInfo.getChapter()
						.get(position).getViewpoint());
			} else {
				pointsum -= Integer.parseInt(chaptersInfo.getChapter()
						.get(position).getViewpoint());

			}
			download_score.setText("所需积分：" + pointsum);
		}
	}

	// 下载状态变化时刷新列表
	BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Redrawing makes getView re-read each chapter's state from the Singleton.
			ma.notifyDataSetChanged();
		}
	};

	@Override
	protected void onDestroy() {
		// Pairs with the registration in init.
		this.unregisterReceiver(myBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause for the analytics session.
		MobclickAgent.onResume(mContext);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(mContext);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 滚动到最下面
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			// Reaching the footer asks for one more page while loadmore is set and pages remain.
			// With allPage 3 and pageNow 1, page 2 is requested and pageNow becomes 2.
			if (loadmore && pageNow < allPage) {
				int nextPage = pageNow + 1;
				getChapterListData(SERVER_URL, id, 0, limit,
						nextPage, order);
				pageNow++;
				// Blocks further requests from repeated scroll events until the response calls
				// clearListFoot.
				loadmore = false;
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

}
