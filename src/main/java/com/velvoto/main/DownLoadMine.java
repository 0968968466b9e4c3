/*
 * Lets the user tick chapters of one book for download, shows their summed point cost, and queues
 * the ticked ones in the shared Singleton map under the book id. init builds the list from the
 * intent's "chaptersList" extra and a HashMap from row index to ticked state, which the adapter,
 * the invert button, row taps and the download button all read and write, while pointsum holds the
 * running cost. Free selections are queued at once. Paid ones first need a stored session key,
 * then a point balance fetched over HTTP, then a confirm dialog. Queuing saves the singleton,
 * starts DownloadService and broadcasts "com.velvoto.downloadReceiver", the same action this
 * screen listens for to redraw its rows.
 */
package com.velvoto.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvoto.R;
import com.velvoto.javabean.BookByChapter;
import com.velvoto.javabean.CartoonSingle;
import com.velvoto.javabean.ChapterSingleton;
import com.velvoto.javabean.Singleton;
import com.velvoto.main.service.DownloadService;
import com.velvoto.settings.BindUserAccount;
import com.velvoto.util.GeneralTool;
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

public class DownLoadMine extends Activity implements
		android.view.View.OnClickListener, AdapterView.OnItemClickListener {
	// 章节列表、次数、名字、列表数据适配器
	Button download_back;
	ArrayList<BookByChapter> chaptersList;
	TextView download_name;
	ListView download_listView;
	MyAdapter ma;
	/**
	 * Keys run from 0 to chaptersList.size()-1 and are filled with false in init; every loop here
	 * reads map.get(i) by position, so a missing key would unbox null.
	 */
	HashMap<Integer, Boolean> map;
	Button download_selectInvert;
	TextView download_score;
	Button download_startDownload;
	CartoonSingle cartoon;
	/**
	 * Row taps change it step by step, and the invert button recomputes it from the map; a value
	 * of zero sends start-download down the free path.
	 */
	int pointsum = 0;// 当前的总积分为0,根据选择的列表,更新积分总情况
	Singleton singleton;// 单例模式，在应用程序当中存在一份此对象
	String id, pName;
	Context mContext;
	/**
	 * Starts from the stored "point" preference and is replaced by the HTTP response body, which
	 * is then parsed as an integer.
	 */
	private String point; // 用户当前的积分值

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.download);
		init();
	}

	private void init() {
		mContext = this;
		singleton = Singleton.getUniqueInstance();
		download_back = (Button) findViewById(R.id.download_back);
		download_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DownLoadMine.this.finish();
			}
		});
		// Assumes the extras bundle is present; id read below is the key into the singleton's map,
		// so all queued and shown state belongs to that book.
		chaptersList = getIntent().getExtras().getParcelableArrayList(
				"chaptersList");
		map = new HashMap<Integer, Boolean>();
		// Every row starts unticked, which matches pointsum starting at 0.
		for (int i = 0; i < chaptersList.size(); i++) {
			map.put(i, false);
		}
		cartoon = new CartoonSingle();
		id = getIntent().getExtras().getString("bookId");
		cartoon.setId(id);
		cartoon.setName(getIntent().getExtras().getString("bookTitle"));
		pName = getIntent().getExtras().getString("bookTitle");
		download_name = (TextView) findViewById(R.id.download_name);
		download_name.setText(pName);
		download_listView = (ListView) findViewById(R.id.download_listView);

		// The adapter holds this same map instance, so changes made here show up in getView after
		// notifyDataSetChanged.
		ma = new MyAdapter(mContext, map);
		download_listView.setAdapter(ma);
		download_listView.setItemsCanFocus(false);
		download_listView.setChoiceMode(download_listView.CHOICE_MODE_MULTIPLE);
		download_listView.setOnItemClickListener(this);
		download_selectInvert = (Button) findViewById(R.id.download_selectInvert);
		download_selectInvert.setOnClickListener(this);
		download_score = (TextView) findViewById(R.id.download_score);
		download_startDownload = (Button) findViewById(R.id.download_startDownload);
		download_startDownload.setOnClickListener(this);
		// 注册广播接收器
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.velvoto.downloadReceiver");
		// Unregistered in onDestroy; the receiver only redraws rows, so state labels follow
		// whatever the service or this screen has broadcast.
		registerReceiver(myBroadcastReceiver, filter);
	}

	@Override
	public void onClick(View v) {
		if (v == download_selectInvert) {

			// 对所有的进行取反其实就是全选和反选
			// rows of chapters already in the download list keep their hidden, unticked box
			for (int i = 0; i < download_listView.getCount(); i++) {
				// With no entry for this book every row flips; otherwise queued chapters are
				// skipped. Example: three rows all false and row 1 already queued gives true,
				// false, true.
				if (singleton.getSingleton().get(id) == null || !ma.hasChapter(i)) {
					map.put(i, !map.get(i));
				}

			}

			ma.notifyDataSetChanged();

			// 根据选择情况，更新总积分情况
			pointsum = 0;
			// The sum is rebuilt from the map rather than adjusted. Example: costs "2", "0", "5"
			// with rows 0 and 2 ticked give 7.
			for (int i = 0; i < download_listView.getCount(); i++) {
				if (map.get(i)) {
					pointsum += Integer
							.parseInt(chaptersList.get(i).getViewpoint());
				}
			}
			download_score.setText("所需积分：" + pointsum);

		} else if (v == download_startDownload) {
			// Zero means nothing is ticked or only zero-cost chapters are; hasTrue tells these
			// apart, and the screen closes in both cases.
			if (pointsum == 0) {
				if (hasTrue(map)) {

					// 如果不包含该key
					if (singleton.getSingleton().get(id) == null) {
						// The list is created on demand so the add calls below never reach a null
						// list.
						singleton.getSingleton().put(id,
								new ArrayList<ChapterSingleton>());
					}
					// Each ticked row becomes a ChapterSingleton in state "ready" whose lid is the
					// chapter id; hasChapter later matches rows by that lid.
					for (int i = 0; i < map.size(); i++) {
						if (map.get(i)) {
							ChapterSingleton chapterSingleton = new ChapterSingleton();
							chapterSingleton.setLid(chaptersList.get(i).getId());
							chapterSingleton.setName(chaptersList.get(i)
									.getName());
							chapterSingleton.setState("ready");
							chapterSingleton.setpName(pName);
							// an own cartoon's chapter: the service and the manager read both
							chapterSingleton.setCartoonType("0");
							chapterSingleton.setNum(chaptersList.get(i).getNum());
							singleton.getSingleton().get(id)
									.add(chapterSingleton);
						}
					}
					// Saves the whole singleton, new entries included, before the service is
					// started and the broadcast sent.
					GeneralTool.serializeNow(singleton);

					// 下载图片与信息
					Intent inSer = new Intent(mContext, DownloadService.class);
					inSer.putExtra("del_mark", 0);
					startService(inSer);
					Intent in = new Intent();// 创建Intent对象
					in.setAction("com.velvoto.downloadReceiver");
					// This activity's own receiver also gets this action, so its rows are redrawn
					// as well.
					sendBroadcast(in);

				}
				finish();
			} else {

				SharedPreferences settings = getSharedPreferences("logininfo",
						Activity.MODE_PRIVATE);
				// A missing key defaults to "0", which is treated as not logged in.
				String sessionkey = settings.getString("sessionkey", "0");
				if (sessionkey.equals("0")) {
					Toast.makeText(mContext, "您没有登录，请先登录", Toast.LENGTH_SHORT)
							.show();
					Intent intent = new Intent(DownLoadMine.this,
							BindUserAccount.class);
					Bundle bundle = new Bundle();
					bundle.putString("FLAG", "3");
					bundle.putString("id", id);
					intent.putExtras(bundle);
					startActivity(intent);

					// The screen closes after opening the login screen, so the current selection
					// is not kept.
					finish();
				} else {
					// The stored value stays in place if the request throws; otherwise the
					// response body replaces it.
					point = settings.getString("point", "0");
					String ret_url = "http://books.example/api/?platform=android&action=get_user_point"
							+ "&session_id=" + sessionkey;
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet(ret_url);
					try {
						HttpResponse httpResponse = httpClient.execute(httpGet);
						httpResponse.getEntity();
						point = EntityUtils.toString(httpResponse.getEntity());
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// A balance equal to the cost is enough. Example: balance 10 and cost 10 open
					// the confirm dialog; balance 9 opens the recharge dialog.
					if (Integer.parseInt(point) >= pointsum) {
						new AlertDialog.Builder(this)
								.setTitle(R.string.account_point)
								// 设置对话框标题
								.setMessage("本次下载共需积分" + pointsum + ",是否下载?")
								// 设置显示的内容
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(
										"是",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// Repeats the free-path queuing step by step; when
												// changing which fields ChapterSingleton gets,
												// change both copies.
												if (hasTrue(map)) {
													// 如果不包含该key
													if (singleton
															.getSingleton()
															.get(id) == null) {
														singleton
																.getSingleton()
																.put(id,
																		new ArrayList<ChapterSingleton>());
													}
													for (int i = 0; i < map
															.size(); i++) {
														if (map.get(i)) {
															ChapterSingleton chapterSingleton = new ChapterSingleton();
															chapterSingleton
																	.setLid(chaptersList
																			.get(i)
																			.getId());
															chapterSingleton
																	.setName(chaptersList
																			.get(i)
																			.getName());
															chapterSingleton
																	.setState("ready");
															chapterSingleton
																	.setpName(pName);
															chapterSingleton.setCartoonType("0");
															chapterSingleton.setNum(chaptersList.get(i).getNum());
															singleton
																	.getSingleton()
																	.get(id)
																	.add(chapterSingleton);
														}
													}
													GeneralTool
															.serializeNow(singleton);

													// 下载图片与信息
													Intent inSer = new Intent(
															mContext,
															DownloadService.class);
													inSer.putExtra("del_mark", 0);
													startService(inSer);
													Intent in = new Intent();// 创建Intent对象
													in.setAction("com.velvoto.downloadReceiver");
													sendBroadcast(in);

												}
												// Only the positive button closes the screen; the
												// negative one leaves the selection and pointsum as
												// they are.
												finish();
											}
										})
								.setNegativeButton(
										"否",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// 用户取消下载
											}
										}).show();
					} else {
						new AlertDialog.Builder(this)
								.setTitle(R.string.user_point)
								// 设置对话框标题
								.setMessage(
										"您目前的积分是" + point + ",本次浏览共需积分"
												+ pointsum + ",是否立即充值?")
								// 设置显示的内容
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(
										"是",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// 跳转到充值积分界面
												Intent intent = new Intent(
														DownLoadMine.this,
														PointList.class);
												// The screen stays open underneath, with its
												// selection and cost unchanged.
												startActivity(intent);
											}
										})
								.setNegativeButton(
										"否",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// 用户拒绝充值积分
											}
										}).show();
					}
				}

			}

		}

	}

	// 判断是否选中过
	private boolean hasTrue(HashMap<Integer, Boolean> map) {
		// Walks keys 0 to size-1 and returns at the first ticked one; an empty map gives false.
		for (int i = 0; i < map.size(); i++) {
			if (map.get(i)) {
				Log.d("选择了" + i, "是吧");
				return true;
			}
		}
		return false;
	}

	// 适配器ListView实现
	private class MyAdapter extends BaseAdapter {
		Context myContext;
		HashMap<Integer, Boolean> mapin;
		/**
		 * Set by hasChapter as a side effect and read by getView right after a true return; it is
		 * not meaningful otherwise.
		 */
		int chapterLocation;

		MyAdapter(Context myContext, HashMap<Integer, Boolean> mapin) {
			this.myContext = myContext;
			this.mapin = mapin;
		}

		@Override
		public int getCount() {
			return chaptersList.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are reused through the tag, so the branches below set the checkbox and
			// label visibility each time instead of relying on the inflated defaults.
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(myContext).inflate(
						R.layout.subdownload, null);
				viewHolder = new ViewHolder();
				viewHolder.subDownload_checkBox = (CheckBox) convertView
						.findViewById(R.id.subDownload_checkBox);
				viewHolder.subDownload_bookChapter = (TextView) convertView
						.findViewById(R.id.subDownload_bookChapter);
				viewHolder.subDownload_state = (TextView) convertView
						.findViewById(R.id.subDownload_state);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.subDownload_bookChapter.setText(chaptersList
					.get(position).getName()
					+ "(所需积分："
					+ chaptersList.get(position).getViewpoint() + ")");
			// The tick is applied even when the checkbox ends up hidden below.
			viewHolder.subDownload_checkBox.setChecked(mapin.get(position));

			if (singleton.getSingleton().get(id) == null) {
				viewHolder.subDownload_checkBox.setVisibility(View.VISIBLE);
				viewHolder.subDownload_state.setVisibility(View.INVISIBLE);

			} else {
				// A queued chapter shows a label in place of its checkbox, chosen by the state
				// string "ready", "loading" or "finished".
				if (hasChapter(position)) {

					if (singleton.getSingleton().get(id).get(chapterLocation)
							.getState().equals("ready")) {
						viewHolder.subDownload_checkBox
								.setVisibility(View.INVISIBLE);
						viewHolder.subDownload_state
								.setVisibility(View.VISIBLE);
						viewHolder.subDownload_state.setText("加入下载列表");
					}

					if (singleton.getSingleton().get(id).get(chapterLocation)
							.getState().equals("loading")) {
						viewHolder.subDownload_checkBox
								.setVisibility(View.INVISIBLE);
						viewHolder.subDownload_state
								.setVisibility(View.VISIBLE);
						viewHolder.subDownload_state.setText("正在下载");
					}
					if (singleton.getSingleton().get(id).get(chapterLocation)
							.getState().equals("finished")) {
						viewHolder.subDownload_checkBox
								.setVisibility(View.INVISIBLE);
						viewHolder.subDownload_state
								.setVisibility(View.VISIBLE);
						viewHolder.subDownload_state.setText("下载完成");
					}

				} else {
					viewHolder.subDownload_checkBox
							.setVisibility(View.VISIBLE);
					viewHolder.subDownload_state.setVisibility(View.INVISIBLE);
				}

			}
			return convertView;
		}

		/**
		 * Linear search comparing each queued entry's lid with this row's chapter id; it needs the
		 * singleton to hold a list for id, and both callers check that first.
		 */
		public boolean hasChapter(int position) {
			boolean found = false;
			for (int i = 0; i < singleton.getSingleton().get(id).size(); i++) {
				if (singleton.getSingleton().get(id).get(i).getLid()
						.equals(chaptersList.get(position).getId())) {
					chapterLocation = i;
					found = true;
					break;
				}

			}
			return found;
		}
	}

	/**
	 * Stored as each row view's tag by getView and read back by onItemClick.
	 */
	class ViewHolder {
		CheckBox subDownload_checkBox;
		TextView subDownload_bookChapter;
		TextView subDownload_state;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		// The checkbox is hidden for queued chapters, so tapping those rows changes neither the
		// map nor the cost.
		if (viewHolder.subDownload_checkBox.isShown()) {
			viewHolder.subDownload_checkBox.toggle();
			// Example: a row costing 3 ticked while pointsum is 2 makes it 5; unticking it again
			// makes it 2.
			map.put(position, viewHolder.subDownload_checkBox.isChecked());
			if (viewHolder.subDownload_checkBox.isChecked()) {
				pointsum += Integer
						.parseInt(chaptersList.get(position).getViewpoint());
			} else {
				pointsum -= Integer.parseInt(chaptersList.get(position)
						.getViewpoint());
			}
			download_score.setText("所需积分：" + pointsum);
		}

	}

	// 进入此界面便注册一个广播接收器
	BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Redraw only; getView rereads the singleton, so new states show on the next pass.
			ma.notifyDataSetChanged();

		}
	};

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in init.
		unregisterReceiver(myBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The analytics agent is paired with the onPause call below so each visible period is
		// counted.
		MobclickAgent.onResume(mContext);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(mContext);
	}

}
