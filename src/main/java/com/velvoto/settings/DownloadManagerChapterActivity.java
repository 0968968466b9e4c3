/*
 * Lists the chapters of one book in the download manager, read from a shared singleton map keyed
 * by the book id passed in the "alId" extra. The adapter draws each chapter's name and download
 * state, and a broadcast receiver redraws the list whenever a "com.velvoto.downloadReceiver"
 * broadcast arrives. In normal mode a tap on a finished chapter records reading history and opens
 * a reader, and a tap on an unfinished chapter tells the download service by broadcast to resume
 * or pause it. The edit button switches to a mode where taps tick rows, and the panel's invert and
 * delete buttons act on those ticks. Ticks are kept in a map indexed by list position, so they
 * survive row recycling. On destroy, an emptied book is dropped from the singleton and the whole
 * singleton is serialized.
 */
package com.velvoto.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvoto.R;
import com.velvoto.dao.MSqliteManager;
import com.velvoto.javabean.ChapterSingleton;
import com.velvoto.javabean.Singleton;
import com.velvoto.main.CartoonRead;
import com.velvoto.main.CartoonReadNet;
import com.velvoto.main.service.DownloadService;
import com.velvoto.util.GeneralTool;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * 下载管理中的一本书的章节列表
 */
public class DownloadManagerChapterActivity extends Activity implements android.view.View.OnClickListener,
                                                                    AdapterView.OnItemClickListener{
	
	private ListView downloadmanager_listView;
	
	/*编辑*/
	private Button downloadmanager_edit;
	
	/*反选*/
	private Button downloadmanager_selectInvert;
	
	/*删除*/
	private Button downloadmanager_delete;
	
	/**
	 * Panel shown only in edit mode; it is made visible and invisible together with the edit
	 * button's state.
	 */
	private RelativeLayout downloadmanager_linearLayout;
	
	/*标记是不是正常模式*/
	private boolean normalMode=true;
	
	/*下载管理的单例*/
	Singleton singleton;
	
	/*数据库的操作*/
	private MSqliteManager sqlitedbhelper;
	
	/**
	 * Tick state per row, keyed by list position from 0 to the chapter count minus one. getView
	 * unboxes map.get(position), so every shown position must have an entry.
	 */
	HashMap<Integer,Boolean> map;
	
	private Context mContext;
	
	/*获取上一个activity的cid*/
	String alId;
	
	/**
	 * Kept in a field so the broadcast receiver and the delete action can call
	 * notifyDataSetChanged on it.
	 */
	MyAdapter ma;
	
	Button downloadmanager_back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.downloadmanager);
		init();
	}
	
	private void init(){
		mContext=this;
		
		downloadmanager_back=(Button) findViewById(R.id.downloadmanager_back);
		downloadmanager_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		/*首先获取书的id*/
		Bundle extras = getIntent().getExtras();
		// alId keys every later lookup in the singleton map, for the adapter, the click handlers,
		// the deletion and onDestroy.
		alId=extras.getString("alId");
		
		/*初始化数据库的操作*/
		sqlitedbhelper=new MSqliteManager(this);
		sqlitedbhelper.getWritableDatabase();
		
		/*编辑*/
		downloadmanager_edit=(Button) findViewById(R.id.downloadmanager_edit);
		downloadmanager_edit.setOnClickListener(this);
		
		/*初始化listview*/
		downloadmanager_listView=(ListView) findViewById(R.id.downloadmanager_listView);
		downloadmanager_listView.setOnItemClickListener(this);
		
		/*反选*/
		downloadmanager_selectInvert=(Button) findViewById(R.id.downloadmanager_selectInvert);
		downloadmanager_selectInvert.setOnClickListener(this);
		
		/*删除*/
		downloadmanager_delete=(Button) findViewById(R.id.downloadmanager_delete);
		downloadmanager_delete.setOnClickListener(this);
		
		downloadmanager_linearLayout=(RelativeLayout) findViewById(R.id.downloadmanager_linearLayout);
		
		/*获取下载管理单例*/
		singleton=Singleton.getUniqueInstance();
		
		map=new HashMap<Integer,Boolean>();
		// Starts every chapter unticked. For a book with 3 chapters the map becomes {0:false,
		// 1:false, 2:false}.
		for(int i=0;i<singleton.getSingleton().get(alId).size();i++){
			map.put(i, false);
		}
		
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("com.velvoto.downloadReceiver");
		// Registered here and unregistered in onDestroy, so the list refreshes only while this
		// activity exists.
		registerReceiver(myBroadcastReceiver, intentFilter);
		
		ma=new MyAdapter();
		downloadmanager_listView.setAdapter(ma);
	}
	
	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// The count is read live from the singleton list, so notifyDataSetChanged picks up
			// removals and state changes made elsewhere.
			return singleton.getSingleton().get(alId).size();		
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

			ViewHolder viewHolder;
			
			if(convertView==null){
				viewHolder=new ViewHolder();
				// Rows are inflated only when no recycled view is offered; the ViewHolder stored
				// as the tag spares repeated findViewById calls.
				convertView=LayoutInflater.from(mContext).inflate(R.layout.subdownloadmanager, null);
				
				viewHolder.subDownloadmanager_bookChapter=(TextView) convertView.findViewById(R.id.subDownloadmanager_bookChapter);
				viewHolder.subDownloadmanager_checkBox=(CheckBox) convertView.findViewById(R.id.subDownloadmanager_checkBox);
				viewHolder.subDownloadmanager_state=(TextView) convertView.findViewById(R.id.subDownloadmanager_state);
				convertView.setTag(viewHolder);
			}else{
				viewHolder=(ViewHolder) convertView.getTag();
			}
			
			// The tick comes from the map, not from the recycled view, so a reused row never shows
			// another chapter's tick.
			viewHolder.subDownloadmanager_checkBox.setChecked(map.get(position));
			// rows drawn after edit was pressed (scrolled in) show the box as the rest do
			viewHolder.subDownloadmanager_checkBox.setVisibility(normalMode?View.GONE:View.VISIBLE);
			viewHolder.subDownloadmanager_bookChapter.setText(singleton.getSingleton().get(alId).get(position).getName());
			// States map to labels: "ready" shows the paused text, "loading" a fixed 0% text and
			// "finished" the done text; exact progress comes only from the tap handler's direct
			// text changes.
			if(singleton.getSingleton().get(alId).get(position).getState().equals("ready"))
				viewHolder.subDownloadmanager_state.setText("暂停");
			if(singleton.getSingleton().get(alId).get(position).getState().equals("loading"))
				viewHolder.subDownloadmanager_state.setText("正在下载：0%");
			if(singleton.getSingleton().get(alId).get(position).getState().equals("finished"))
				viewHolder.subDownloadmanager_state.setText("下载完成");
			return convertView;
		}
		
		/*判断这本书是不是下载完成*/
		private boolean isFinished(String id){
			for(int i=0;i<singleton.getSingleton().get(id).size();i++){
				if(singleton.getSingleton().get(id).get(i).getState().equals("loading"))
					return false;
				else if(singleton.getSingleton().get(id).get(i).getState().equals("ready"))
					return false;
			}
			return true;
		}
		
		/*有多少个章节已经下载完成*/
		private int hasFinishedNum(String id){
			int num=0;
			for(int i=0;i<singleton.getSingleton().get(id).size();i++)
				if(singleton.getSingleton().get(id).get(i).equals("finished"))
					num++;
			return num+1;
		}
		
	}
	
	private class ViewHolder{
		//章节名
		TextView subDownloadmanager_bookChapter;
		//选择按钮
		CheckBox subDownloadmanager_checkBox;
		//状态
		TextView subDownloadmanager_state;
		
	}
	
	BroadcastReceiver myBroadcastReceiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only triggers a redraw; the new states are read from the singleton in getView.
			ma.notifyDataSetChanged();
			
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// In normalMode a tap opens or starts/pauses a chapter. In edit mode a
		// tap only toggles its selection.
		if(normalMode==true){
			if(singleton.getSingleton().get(alId).get(position).getState().equals("finished")){
				if(singleton.getSingleton().get(alId).get(position).getCartoonType().equals("0")){
					// Finished chapters of type "0" open in CartoonRead and all other types in
					// CartoonReadNet; the two branches differ only in that target.
					String carName="";
					Cursor cur=sqlitedbhelper.findCartoonBookRecord(alId);
					String downimgUrl=singleton.getSingleton().get(alId).get(position).getImgurl();
					// Keeps the name from the last row of the book record; with no rows carName
					// stays empty and the insert branch below is taken.
					while(cur.moveToNext()){
						carName=cur.getString(cur.getColumnIndex("cartoonname"));
					}
					// With a stored name, the book's history row moves to this chapter. Without
					// one, a new history row is inserted.
					if(!carName.equals("")){
						// Reading starts at item 0, and the same value goes into the history row
						// and the intent extra.
						int item=0;
						sqlitedbhelper.upReadChapterRecord(alId, singleton.getSingleton().get(alId).get(position).getLid(),
								singleton.getSingleton().get(alId).get(position).getName(), String.valueOf(item),
								singleton.getSingleton().get(alId).get(position).getNum(), GeneralTool.getDate());
						Intent in=new Intent(mContext,CartoonRead.class);
						in.putExtra("lid", singleton.getSingleton().get(alId).get(position).getLid());
						in.putExtra("cid", alId);
						in.putExtra("num", singleton.getSingleton().get(alId).get(position).getNum());
						in.putExtra("name", singleton.getSingleton().get(alId).get(position).getName());
						in.putExtra("item",item);
						in.putExtra("isClickMore", "0");
						// Started with request code 1.
						startActivityForResult(in, 1);
					}else{
						int item=0;
						sqlitedbhelper.insertReadHistory(alId, singleton.getSingleton().get(alId).get(position).getLid(),
								singleton.getSingleton().get(alId).get(position).getpName(), 
								singleton.getSingleton().get(alId).get(position).getName(), 
								downimgUrl, item, singleton.getSingleton().get(alId).get(position).getNum(),
								singleton.getSingleton().get(alId).get(position).getCartoonType(), GeneralTool.getDate());
						Intent in=new Intent(mContext,CartoonRead.class);
						in.putExtra("lid", singleton.getSingleton().get(alId).get(position).getLid());
						in.putExtra("cid", alId);
						in.putExtra("num", singleton.getSingleton().get(alId).get(position).getNum());
						in.putExtra("name", singleton.getSingleton().get(alId).get(position).getName());
						in.putExtra("item",item);
						in.putExtra("isClickMore", "0");
						startActivityForResult(in, 1);
					}
					
				}else {
					String carName="";
					Cursor cur=sqlitedbhelper.findCartoonBookRecord(alId);
					String downimgUrl=singleton.getSingleton().get(alId).get(position).getImgurl();
					while(cur.moveToNext()){
						carName=cur.getString(cur.getColumnIndex("cartoonname"));
					}
					if(!carName.equals("")){
						int item=0;
						sqlitedbhelper.upReadChapterRecord(alId, singleton.getSingleton().get(alId).get(position).getLid(),
								singleton.getSingleton().get(alId).get(position).getName(), String.valueOf(item),
								singleton.getSingleton().get(alId).get(position).getNum(), GeneralTool.getDate());
						Intent in=new Intent(mContext,CartoonReadNet.class);
						in.putExtra("lid", singleton.getSingleton().get(alId).get(position).getLid());
						in.putExtra("cid", alId);
						in.putExtra("num", singleton.getSingleton().get(alId).get(position).getNum());
						in.putExtra("name", singleton.getSingleton().get(alId).get(position).getName());
						in.putExtra("item",item);
						in.putExtra("isClickMore", "0");
						startActivityForResult(in, 1);
					}else{
						int item=0;
						sqlitedbhelper.insertReadHistory(alId, singleton.getSingleton().get(alId).get(position).getLid(),
								singleton.getSingleton().get(alId).get(position).getpName(), 
								singleton.getSingleton().get(alId).get(position).getName(), 
								downimgUrl, item, singleton.getSingleton().get(alId).get(position).getNum(),
								singleton.getSingleton().get(alId).get(position).getCartoonType(), GeneralTool.getDate());
						Intent in=new Intent(mContext,CartoonReadNet.class);
						in.putExtra("lid", singleton.getSingleton().get(alId).get(position).getLid());
						in.putExtra("cid", alId);
						in.putExtra("num", singleton.getSingleton().get(alId).get(position).getNum());
						in.putExtra("name", singleton.getSingleton().get(alId).get(position).getName());
						in.putExtra("item",item);
						in.putExtra("isClickMore", "0");
						startActivityForResult(in, 1);
					}
				}
			}else if(singleton.getSingleton().get(alId).get(position).getState().equals("ready")){
				//再一次开启服务
				Intent inSer=new Intent(mContext,DownloadService.class);
				inSer.putExtra("del_mark", 0);
				startService(inSer);
				ViewHolder viewHolder=(ViewHolder) view.getTag();
				// The row text changes right away; the chapter's state in the singleton is left as
				// it is here.
				viewHolder.subDownloadmanager_state.setText("正在下载0%");
				
				Intent in=new Intent();
				in.setAction("com.velvoto.downloadServiceReceiver");
				// marked 0 asks the service to start downloading this chapter; "local" carries its
				// list position and "lid" and "ctype" identify it.
				in.putExtra("marked", 0);
				in.putExtra("cid", alId);
				in.putExtra("local", position);
				in.putExtra("lid", singleton.getSingleton().get(alId).get(position).getLid());
				in.putExtra("ctype", singleton.getSingleton().get(alId).get(position).getCartoonType());
				sendBroadcast(in);
			}else if(singleton.getSingleton().get(alId).get(position).getState().equals("loading")){
				//暂停下载
				Intent inSer=new Intent(mContext,DownloadService.class);
				inSer.putExtra("del_mark", 0);
				startService(inSer);
				ViewHolder viewHolder=(ViewHolder) view.getTag();
				viewHolder.subDownloadmanager_state.setText("暂停");
				// Pausing sets the state to "ready" in the singleton at once, so a redraw shows
				// the paused label even before the service reacts.
				singleton.getSingleton().get(alId).get(position).setState("ready");
				
				Intent in=new Intent();
				in.setAction("com.velvoto.downloadServiceReceiver");
				// marked 1 asks the service to stop this chapter.
				in.putExtra("marked", 1);
				in.putExtra("cid", alId);
				in.putExtra("local", position);
				in.putExtra("lid", singleton.getSingleton().get(alId).get(position).getLid());
				in.putExtra("ctype", singleton.getSingleton().get(alId).get(position).getCartoonType());
				sendBroadcast(in);
			}
		}else{
			// In edit mode the tapped row's checkbox flips and the map stores the new value, so
			// the tick outlives recycling.
			ViewHolder viewHolder=(ViewHolder) view.getTag();
			viewHolder.subDownloadmanager_checkBox.toggle();
			map.put(position, viewHolder.subDownloadmanager_checkBox.isChecked());
		}
		
	}

	@Override
	public void onClick(View v) {
		if(v==downloadmanager_edit){
			if(normalMode){
				downloadmanager_edit.setBackgroundResource(R.drawable.finish);
				downloadmanager_linearLayout.setVisibility(View.VISIBLE);
				// Only rows currently on screen are changed here; rows scrolled in later get their
				// visibility from normalMode in getView.
				for(int i=0;i<downloadmanager_listView.getChildCount();i++){
					View view=downloadmanager_listView.getChildAt(i);
					ViewHolder viewHolder=(ViewHolder) view.getTag();
					viewHolder.subDownloadmanager_checkBox.setVisibility(View.VISIBLE);
				}
				normalMode=false;
				
			}else{
				downloadmanager_edit.setBackgroundResource(R.drawable.edit);
				downloadmanager_linearLayout.setVisibility(View.INVISIBLE);
				
				for(int i=0;i<downloadmanager_listView.getChildCount();i++){
					View view=downloadmanager_listView.getChildAt(i);
					ViewHolder viewHolder=(ViewHolder) view.getTag();
					viewHolder.subDownloadmanager_checkBox.setVisibility(View.GONE);
					if(viewHolder.subDownloadmanager_checkBox.isChecked()){
						viewHolder.subDownloadmanager_checkBox.toggle();
					}
				}
				// ticks of rows off screen go too
				for(int i=0;i<map.size();i++){
					map.put(i, false);
				}
				normalMode=true;
			}
		}
		if(v==downloadmanager_selectInvert){
			for(int i=0;i<downloadmanager_listView.getChildCount();i++){
				View view=downloadmanager_listView.getChildAt(i);
				ViewHolder viewHolder=(ViewHolder) view.getTag();
				viewHolder.subDownloadmanager_checkBox.toggle();
			}
			// every chapter flips, those off screen too
			for(int i=0;i<downloadmanager_listView.getCount();i++){
				map.put(i, !map.get(i));
			}
		}
		if(v==downloadmanager_delete){
			ArrayList<ChapterSingleton> del=new ArrayList<ChapterSingleton>();
			// Chapters are only collected here and removed after the loop, so positions i still
			// match the list indices while it runs.
			for(int i=0;i<map.size();i++){
				if(map.get(i)){
					del.add(singleton.getSingleton().get(alId).get(i));
					// Each ticked chapter's folder under external storage is removed along with
					// its entry.
					String path=Environment.getExternalStorageDirectory().getPath();
					// The folder name joins alId and lid with no separator. For example, alId "12"
					// and lid "34" give "<external storage>/velvoto/download1234" ("downloadnet1234" for a net chapter).
					File cache=new File(path+"/velvoto"+(singleton.getSingleton().get(alId).get(i).getCartoonType().equals("0")?"/download":"/downloadnet")+alId+singleton.getSingleton().get(alId).get(i).getLid());
					// A chapter still downloading also sends del_mark 1 to the service before its
					// folder goes.
					if(singleton.getSingleton().get(alId).get(i).getState().equals("loading")){
						Intent in=new Intent(this,DownloadService.class);
						in.putExtra("del_mark", 1);
						startService(in);
					}
					// A directory must be empty for File.delete to remove it, so the files
					// directly inside are deleted first.
					if(cache.exists()){
						if(cache.listFiles().length>0){
							File[] files=cache.listFiles();
							for(File file:files){
								file.delete();
							}
							cache.delete();
						}else{
							cache.delete();
						}
					}
					// Unticks the position, so the map carries no selection for rows that shift up
					// after the removal.
					map.put(i, false);
				}
			}
			// One bulk removal after the loop keeps the indices used above valid.
			singleton.getSingleton().get(alId).removeAll(del);
			Log.d("显示一下大小吧", singleton.getSingleton().get(alId).size()+"");
			ma.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onDestroy() {
		// A book with no chapters left is removed from the singleton before serializing, so it is
		// not saved again.
		if(singleton.getSingleton().get(alId).isEmpty()){
			Log.d("显示一下大小吧", " ");
			singleton.getSingleton().remove(alId);
		}
		// Pairs with the registration in init.
		unregisterReceiver(myBroadcastReceiver);
		// Persists the whole download singleton, including this screen's deletions and pause
		// changes.
		GeneralTool.serializeNow(singleton);
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics session tracking, paired with onPause below.
		MobclickAgent.onResume(mContext);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(mContext);
	}

}
