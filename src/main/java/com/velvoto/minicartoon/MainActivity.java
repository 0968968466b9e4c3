/*
 * Shows cartoon pictures from a server in a three-column waterfall grid that loads more pages as
 * the user scrolls and can be switched between latest, today's hottest and this week's hottest
 * order. Each request's JSON reply goes to handler, which parses it with Gson into WaterFallItem
 * and MiniCartoonItem lists and passes the layout items to AddItem2Container. Every cell there is
 * given mHandler, whose what=1 branch takes a WaterFallCell and places it in the shortest column
 * while recording cumulative column heights. Scroll callbacks use screen_top, screen_bottom,
 * cell_total_height and line_cell_count to recycle cells that leave the visible band and reload
 * cells that enter it. onCreate must run initView and initData before the first request, because
 * initView builds the columns and handler and initData allocates the per-column arrays that both
 * handlers index.
 */
package com.velvoto.minicartoon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velvoto.R;
import com.velvoto.javabean.MiniCartoon;
import com.velvoto.javabean.MiniCartoonItem;
import com.velvoto.javabean.WaterFallItem;
import com.velvoto.util.GeneralTool;
import com.velvoto.util.SysCons;
import com.velvoto.widget.LazyScrollView;
import com.velvoto.widget.LazyScrollView.OnRefreshListener;
import com.velvoto.widget.LazyScrollView.ScrollListener;
import com.velvoto.widget.WaterFallCell;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

/**
 * Handles its own title bar, buttons and popup menu items in one onClick, switching on the clicked
 * view's id.
 */
public class MainActivity extends Activity implements OnClickListener{
	
	private Context mContext;   //上下文
	private RelativeLayout miniCartoonTitleRelativeLayout;//电影截屏布局
	private TextView miniCartoonTitle;//电影截屏标题
	private ImageView miniCartoonTitleImage;//电影截屏三角形
	private RelativeLayout relativeLayoutTitle;//标题栏（最新；最热等等）
	private TextView popupHotToday;//今日最热
	private TextView popupHotWeeky;//本周最热
	private TextView popupLatestToday;//今日最新
	private ImageView  popupHotTodayImage;//今日最热小勾
	private ImageView  popupHotWeekyImage;//本周最热小勾
	private ImageView  popupLatestTodayImage;//今日最新小勾
	private TextView popupLoad;//下载
	private TextView popupCache;//缓存
	private ImageView popupLoadImage;//下载图标
	private ImageView popupCacheImage;//缓存图标
	private ImageView miniCartoonLoad;//动漫下载
	private ImageView miniCartoonMyCollection;//我的收藏
	private PopupWindow popupWindowTitle;//标题栏弹出菜单（最新；最热等等）
	private PopupWindow popupWindowLoad;//下载缓存菜单(下载和本地缓存动漫)
    
	private LinearLayout loadingMore;//点击加载更多布局
    
	private	final String TAG = "MainActivity.class";//log的tag
	/**
	 * Layout items in display order; summiniCartoonItems holds the matching server records in the
	 * same order, so index i of each refers to the same picture.
	 */
	private ArrayList<WaterFallItem> miniCartoonItems;//展示从服务器取得的动画集合，分页时保存
	private ArrayList<MiniCartoonItem> summiniCartoonItems;//展示从服务器取得的动画集合，分页时保存
 
    private LazyScrollView mScrollView;
    
    /**
     * Sets the number of column LinearLayouts built in initView and the size of every per-column
     * array.
     */
    private static final int COLUMN_COUNT = 3;//设置要显示几列
    /**
     * Outer column edges get PADDING and inner edges 3 px. For a 720 px wide display, mColumnWidth
     * is 720/3 = 240 and mCellWidth is 240-6-3 = 231.
     */
    private static final int PADDING = 6;//用于计算图片的宽度和每一格的宽度
    private Handler handler;//用于处理向服务器发出某种请求后返回的信息
    private MiniCartoon miniCartoon;//小半动漫
    
    private FinalBitmap mFinalBitmap;//图片加载器

    private LinearLayout mContainer;//放展示动漫的布局容器
    private int mColumnWidth = 0;//设置要显示单列图片的宽度
    private int mCellWidth = 0;//设置每一格的宽度(包含padding)
    
    /**
     * 保存每列的总高，当有新的图加入时，总找最小值的那列加图
     */
    private int[] mColumn_height;
    
    /**
     * 保存每列有多少个cell，当内ID填充实完时使用
     */
    private int[] line_cell_count;
    
    private int mScrollHeight = 0;//整屏的滚动高度
    
    /**
     * Each added item gets the next value as its count, starting at 1 after initData. The detail
     * screen uses that count as its position.
     */
    private int mPicCount = 0;//添加图片的ID，用于回收
    
    /**
     * 1-based cell numbers bounding the visible band in each column; 0 means not yet set.
     */
    private int[] screen_top;//整屏的顶格cell
    private int[] screen_bottom;//整屏的底格cell
    
    /**
     * Per column, maps a 1-based cell number to the column's total height after that cell, which
     * is the bottom edge of that cell in scroll coordinates.
     */
    private	HashMap<Integer, Integer>[] cell_total_height = null;
    /**
     * Measured height of the scroll view. It is refreshed on every onAutoLoad and stays 0 until
     * the first scroll.
     */
    private int scroll_height;//单屏的滚动高度
    
    /**
     * Advanced after every successful append and reset to 1 by initData. scrollToBottom keeps
     * requesting while it is at most allPage.
     */
    private int latest_down_page = 1;//需要显示的网页的页号，初始值为第一页
    /**
     * These are sort orders sent as the order parameter. LATEST (0) also doubles as handler's
     * message code for appending a page, while handler's refresh branch uses the literal 1.
     */
    private final int LATEST = 0;//最新的标记
    private final int HOT_TODAY = 1;
    private final int HOT_WEEK = 2;
    
    /**
     * 向服务器获取数据用的
     */
    private int limit_start;//限制结果的起始值
    /**
     * Items per page. initFinalBitmap also uses it as the image-loader thread count.
     */
    private int limit = 18;//限制获取的结果个数
    
    private int allPage = 0;//总页面
    
    /**
     * Filled from the first record of the first successful append and sent with every later
     * request.
     */
    private int id = 0;//以此id开始获取数据
    
    private boolean is_get_id = false;//是否已经获取了id
    
    /**
     * Values for the is_not_show request parameter. Passing -1 to getInternetData leaves the
     * parameter out.
     */
    private final int IS_NOT_SHOW = 0;//不显示
    private final int IS_SHOW = 1;//显示
    
    int iDefaultTab = 0;//从传递过来的Bundle中得到categoryflag
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// initPopupWindow inflates with mContext, which is only set inside initView, so this order
		// must be kept.
		initFinalBitmap();//初始化FinalBitmap
		initView();//初始化组件
		initPopupWindow();
		initData();//初始化一些数据
		// The first load asks for page 1 in latest order, and its reply is handled as an append.
		getInternetData("http://api.comics.example/api/index_2.0.php",LATEST,latest_down_page,limit,IS_NOT_SHOW,id,LATEST);
	}
	private void initPopupWindow(){
		View view = LayoutInflater.from(mContext).inflate(R.layout.popupwindowtitle, null);
		popupHotToday = (TextView) view.findViewById(R.id.popupHotToday);
		popupHotWeeky = (TextView) view.findViewById(R.id.popupHotWeeky);
		popupLatestToday = (TextView) view.findViewById(R.id.popupLatestToday);
		popupHotTodayImage = (ImageView) view.findViewById(R.id.popupHotTodayImage);
		popupHotWeekyImage = (ImageView) view.findViewById(R.id.popupHotWeekyImage);
		popupLatestTodayImage = (ImageView) view.findViewById(R.id.popupLatestTodayImage);
		// Both popups are focusable. A background drawable is set so that touches outside the
		// popup can dismiss it.
		popupWindowTitle = new PopupWindow(view,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,true);
		popupWindowTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.xiala));
		popupWindowTitle.setOutsideTouchable(true);
		popupWindowTitle.setAnimationStyle(android.R.style.Animation_Dialog);
		popupWindowTitle.update();
		popupWindowTitle.setTouchable(true);
		popupHotToday.setOnClickListener(MainActivity.this);
		popupHotWeeky.setOnClickListener(MainActivity.this);
		popupLatestToday.setOnClickListener(MainActivity.this);
		// Restores the arrow icon however the menu closes, whether by an outside touch or by a
		// dismiss() call in onClick.
		popupWindowTitle.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				miniCartoonTitleImage.setImageResource(R.drawable.minicartoon_up);
			}
		});
		
		View viewLoad = LayoutInflater.from(mContext).inflate(R.layout.popupwindowload, null);
		popupLoad = (TextView) viewLoad.findViewById(R.id.popupLoad);
		popupCache = (TextView) viewLoad.findViewById(R.id.popupCache);
		popupLoadImage = (ImageView) viewLoad.findViewById(R.id.popupLoadImage);
		popupCacheImage = (ImageView) viewLoad.findViewById(R.id.popupCacheImage);
		popupWindowLoad = new PopupWindow(viewLoad,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,true);
		popupWindowLoad.setBackgroundDrawable(getResources().getDrawable(R.drawable.popupload));
		popupWindowLoad.setOutsideTouchable(true);
		popupWindowLoad.setAnimationStyle(android.R.style.Animation_Dialog);
		popupWindowLoad.update();
		popupWindowTitle.setTouchable(true);
		popupLoad.setOnClickListener(MainActivity.this);
		popupCache.setOnClickListener(MainActivity.this);
	}
	private void showPopupWindow(View view){
		if (!popupWindowTitle.isShowing()) {
			// Shown only when not already visible, centred at the top and pushed down by the title
			// bar height plus 24 px.
			popupWindowTitle.showAtLocation(view, Gravity.TOP,0,miniCartoonTitleRelativeLayout.getHeight()+24);
		}
	}
    private void initFinalBitmap(){
        // 获取到FinalBitmap对象
        String path = "";
        // The disk cache goes on external storage only when it is mounted; the directory is
        // created up front if it is missing.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
        	path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/velvoto/finalimage/cache/";
        }
        else
        {
        	Log.d(TAG, "没有内存卡，不会缓存图片，每次都会去下载");
        }
        File f = new File(path);
        if (!f.exists())
        {
        	f.mkdirs();
        }
        mFinalBitmap = FinalBitmap.create(MainActivity.this);//上下文
        mFinalBitmap.configBitmapLoadThreadSize(limit);//线程池内线程个数
        mFinalBitmap.configDiskCachePath(path);//设置缓存目录
        // The in-memory bitmap cache may use 20% of memory, and decoded images are capped at 200
        // px wide and 600 px high.
        mFinalBitmap.configMemoryCachePercent((float) 0.2);//设置缓存占内存的百分比
        mFinalBitmap.configBitmapMaxHeight(600);//设置图片显示的最大高度
        mFinalBitmap.configBitmapMaxWidth(200);//设置图片显示的最大宽度
    }
    private void initView()
    {
    	mContext = MainActivity.this;
    	Bundle bundle = getIntent().getExtras();//获取传递过来的值
    	// The launching Intent must carry extras; without them getExtras returns null and this
    	// line throws.
    	iDefaultTab = bundle.getInt("categoryflag");
    	miniCartoonTitleRelativeLayout = (RelativeLayout) findViewById(R.id.miniCartoonTitleRelativeLayout);
    	miniCartoonTitleImage = (ImageView) findViewById(R.id.miniCartoonTitleImage);
    	miniCartoonTitle = (TextView) findViewById(R.id.miniCartoonTitle);
    	//选项
    	relativeLayoutTitle = (RelativeLayout) findViewById(R.id.relativeLayoutTitle);
    	relativeLayoutTitle.setOnClickListener(MainActivity.this);
    	//miniCartoonLoad：下载，然后查看
    	miniCartoonLoad = (ImageView) findViewById(R.id.miniCartoonLoad);
    	miniCartoonLoad.setOnClickListener(MainActivity.this);
    	//miniCartoonMyCollection：我的收藏
    	miniCartoonMyCollection = (ImageView) findViewById(R.id.miniCartoonMyCollection);
    	miniCartoonMyCollection.setOnClickListener(MainActivity.this);
    	

    	miniCartoonItems = new ArrayList<WaterFallItem>();
    	summiniCartoonItems = new ArrayList<MiniCartoonItem>();
        mScrollView = (LazyScrollView) findViewById(R.id.like_sv);
        // The columns live in the second child of the scroll view's first child; the loop at the
        // end of this method adds them there.
        mContainer = (LinearLayout) ((LinearLayout) mScrollView.getChildAt(0)).getChildAt(1);
        loadingMore = (LinearLayout) findViewById(R.id.loadingMore);
        mScrollView.setScrollListener(new ScrollListener() {
			
			@Override
			public void scrollToBottom() {
				// 当滚动到了最底部时，获取下一页的数据
				if (latest_down_page <= allPage)
				{
					loadingMore.setVisibility(View.VISIBLE);//显示下载更多
					// The current sort order is recovered from the title text, which onClick sets
					// whenever the user picks an order.
					int order = miniCartoonTitle.getText().toString().equals(getResources().getString(R.string.hot_today)) ? HOT_TODAY : miniCartoonTitle.getText().toString().equals(getResources().getString(R.string.hot_week)) ? HOT_WEEK : LATEST;//当前显示的排序
					// is_not_show is sent only for latest order. The hot orders pass -1 to omit
					// it, matching the requests made in onClick.
					getInternetData("http://api.comics.example/api/index_2.0.php",LATEST,latest_down_page,limit,order == LATEST ? IS_NOT_SHOW : -1,id,order);
				}
			}
			
			@Override
			public void onAutoLoad(int l, int t, int oldl, int oldt) {
				scroll_height = mScrollView.getMeasuredHeight();
				// 滚动时回收滚出屏幕的图片，并重新加载滚入屏幕的图片
				if (t > oldt)
				{
					for (int i = 0; i < COLUMN_COUNT; i++)
					{
						LinearLayout line = (LinearLayout) mContainer.getChildAt(i);
						// The top marker advances once the offset passes the bottom edge of the
						// current top cell. Example: if screen_top is 3, child index 1 (cell 2) is
						// recycled and screen_top becomes 4, so one cell above the top stays
						// loaded.
						if (screen_top[i] > 0 && screen_top[i] < cell_total_height[i].size()+1 && t > cell_total_height[i].get(screen_top[i]))
						{
							if (screen_top[i] - 2 > 0)
							{
								View view = line.getChildAt(screen_top[i]-2);
								WaterFallCell cell = (WaterFallCell) view.findViewById(R.id.water_fall_item_cell);
								cell.recycle();
							}
							screen_top[i]++;
						}
						// The bottom marker advances when the screen's bottom edge passes the
						// bottom edge of the current bottom cell and a further cell exists.
						// Example: screen_bottom goes from 5 to 6, and child index 5 (cell 6) is
						// reloaded.
						if (screen_bottom[i] != 0 && t + mScrollHeight > cell_total_height[i].get(screen_bottom[i]) && (screen_bottom[i]+1) <= line_cell_count[i])
						{
							screen_bottom[i]++;
							if (screen_bottom[i] - 1 > 0)
							{
								View view = line.getChildAt(screen_bottom[i]-1);
								WaterFallCell cell = (WaterFallCell) view.findViewById(R.id.water_fall_item_cell);
								cell.reload();
							}
						}
					}
				}
				else
				{
					// 逻辑同上
					for (int i = 0; i < COLUMN_COUNT; i++)
					{
						LinearLayout line = (LinearLayout) mContainer.getChildAt(i);
						// Scrolling up: the top marker steps back once the previous cell's bottom
						// edge is below the offset. No reload happens here; stopScroll reloads the
						// band later.
						if (screen_top[i] > 1 && cell_total_height[i].get(screen_top[i]-1) > t)
						{
							screen_top[i]--;
						}
						// The bottom cell is recycled once the cell above it already reaches past
						// the viewport bottom, which here is measured with scroll_height.
						if (screen_bottom[i] > 1 && cell_total_height[i].get(screen_bottom[i]-1) > t + scroll_height)
						{
							View view = line.getChildAt(screen_bottom[i]-1);
							WaterFallCell cell = (WaterFallCell) view.findViewById(R.id.water_fall_item_cell);
							cell.recycle();
							screen_bottom[i]--;
						}
					}
				}
				// Back at the very top, the first 10 cells of each column are reloaded. The null
				// check covers columns with fewer than 10 cells.
				if (t == 0)
				{
					// 当回到开头时加载第一屏的图片^_^
					for (int i = 0; i < COLUMN_COUNT; i++)
					{
						LinearLayout line = (LinearLayout) mContainer.getChildAt(i);
						for (int j = 0; j < 10; j++)
						{
							// 每列重新加载前10个cell
							LinearLayout child = (LinearLayout) line.getChildAt(j);
							if (child != null)
							{
								WaterFallCell cell = (WaterFallCell) child.findViewById(R.id.water_fall_item_cell);
								cell.reload();
							}
						}
					}
				}
			}

			@Override
			public void stopScroll(int nowY) {
				// 在停下滚动的时候开始启动图片加载
				Message msg = mHandler.obtainMessage();
				msg.what = 2;
				msg.arg1 = nowY;
				mHandler.sendMessage(msg);
			}
		});
             mScrollView.setonRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// A pull-to-refresh asks for newer items from limit_start, and its reply goes to
				// handler's branch 1, which prepends it.
				getInternetDownData("http://api.comics.example/api/index_2.0.php",1,limit,IS_SHOW,id,LATEST,limit_start);
			}
		}, true);
        // Any exception while parsing or laying out, such as malformed JSON or missing fields,
        // shows the remind toast. That path does not hide loadingMore or call completeLoad.
        handler = new Handler()
    	{
    		public void handleMessage(Message message)
    		{
    			try{
    				Gson gson = new Gson();
    				switch (message.what)
    				{
    				case LATEST://向服务器请求数据成功后进入LATEST，并显示数据
    					miniCartoon = new MiniCartoon();
    					miniCartoon = gson.fromJson((String)message.obj, MiniCartoon.class);
    					List<WaterFallItem> list = new ArrayList<WaterFallItem>();
    					// Both lists are appended in the same order, which keeps cell counts
    					// aligned with summiniCartoonItems indexes.
    					for (MiniCartoonItem temp : miniCartoon.getMini_cartoon()) {
    						WaterFallItem item = new WaterFallItem();
    						item.setImg(temp.getFile_path());
    						item.setImgheight(temp.getP_size().getH());
    						item.setImgwidth(temp.getP_size().getW());
							list.add(item);
							miniCartoonItems.add(item);
							summiniCartoonItems.add(temp);
						}
    					// 把图片加入container
    					AddItem2Container(list);
    					mScrollView.completeLoad();
    					loadingMore.setVisibility(View.GONE);
    					latest_down_page++;
    					// id is fixed once from the first record. initData never clears is_get_id,
    					// so switching the sort order keeps the same id.
    					if(!is_get_id){
    						id = Integer.parseInt(summiniCartoonItems.get(0).getId());
    						is_get_id = true;
    					}
    					// The page count from the reply gates further loading in scrollToBottom.
    					allPage = miniCartoon.getPagination().getAll_page();//总页面
    					break;
    				case 1://下拉刷新：新数据放在最前面，然后重新排版
    					miniCartoon = new MiniCartoon();
    					miniCartoon = gson.fromJson((String)message.obj, MiniCartoon.class);
    					List<WaterFallItem> listTop = new ArrayList<WaterFallItem>();
    					for (MiniCartoonItem temp : miniCartoon.getMini_cartoon()) {
    						WaterFallItem item = new WaterFallItem();
    						item.setImg(temp.getFile_path());
    						item.setImgheight(temp.getP_size().getH());
    						item.setImgwidth(temp.getP_size().getW());
							listTop.add(item);
						}
    					// New items go in front, and then the whole grid is rebuilt so that they
    					// appear first.
    					miniCartoonItems.addAll(0, listTop);
    					summiniCartoonItems.addAll(0, miniCartoon.getMini_cartoon());
    					limit_start = miniCartoon.getLimit_start();
    					for (int i = 0; i < COLUMN_COUNT; i++)
    					{
    						LinearLayout line = (LinearLayout) mContainer.getChildAt(i);
    						line.removeAllViews();
    					}
    					// initData also resets the paging fields, so they are saved and restored.
    					// Example: after two pages, latest_down_page is 3 and stays 3, so the next
    					// scroll still asks for page 3.
    					int page = latest_down_page, all = allPage, start = limit_start;//刷新后接着分页
    					initData();
    					latest_down_page = page; allPage = all; limit_start = start;
    					// All items are re-added, so mPicCount renumbers from 1 and counts again
    					// match summiniCartoonItems indexes.
    					AddItem2Container(miniCartoonItems);
    					mScrollView.completeLoad();
    					loadingMore.setVisibility(View.GONE);
    					mScrollView.onRefreshComplete();
    					break;
    				}
        		}catch(Exception e){
        			Toast.makeText(mContext, getResources().getString(R.string.remind), Toast.LENGTH_LONG).show();
        		}
    		}
    	};

        
        Display display = this.getWindowManager().getDefaultDisplay();
        mColumnWidth = display.getWidth() / COLUMN_COUNT;
        // mCellWidth is the column width minus the column's 6 px outer and 3 px inner padding.
        mCellWidth = mColumnWidth - PADDING - 3;
        mScrollHeight = display.getHeight();
        // 创建每一列的ll，并保持引用
        for (int i = 0; i < COLUMN_COUNT; i++)
        {
        	LinearLayout ll = new LinearLayout(this);
    		LinearLayout.LayoutParams ll_param =new LinearLayout.LayoutParams(mColumnWidth, LayoutParams.WRAP_CONTENT);
    		// The first and last columns get 6 px on their outer side and 3 px inside. Two
    		// adjacent inner edges give a 6 px gap, the same as the outer margins.
    		if(i == 0){
    			ll.setPadding(PADDING, PADDING, 3, PADDING);
    		}else if(i == COLUMN_COUNT -1 ){
    			ll.setPadding(3, PADDING, PADDING, PADDING);
    		}else{
    			ll.setPadding(3,PADDING , 3, PADDING);
    		}
    		ll.setOrientation(LinearLayout.VERTICAL);
    		ll.setLayoutParams(ll_param);
    		mContainer.addView(ll);
    	}
    }
    
    /**
     * Resets layout bookkeeping and paging. It is called from onCreate, from refresh and from each
     * sort switch. It does not touch id, is_get_id or the item lists; callers replace those lists
     * themselves.
     */
    private void initData()
    {
    	// 初始化与显示有关的参数
    	cell_total_height = new HashMap[COLUMN_COUNT];
    	line_cell_count = new int[COLUMN_COUNT];
    	screen_top = new int[COLUMN_COUNT];
    	screen_bottom = new int[COLUMN_COUNT];
    	mColumn_height = new int[COLUMN_COUNT];
    	for (int i = 0; i < mColumn_height.length; i++)
        {
            mColumn_height[i] = 0;
        }
    	for (int i = 0; i < COLUMN_COUNT; i++)
    	{
    		line_cell_count[i] = 0;
    		cell_total_height[i] = new HashMap<Integer, Integer>();
    	}
    	mPicCount = 0;
    	latest_down_page = 1;
    	
    	/**
    	 * 向服务器获取数据相关的变量重置
    	 */
    	limit_start = 0;//限制结果的起始值
    	allPage = 0;//总页面
    }
    
    /**
     * 
     * @param uri 要连接的 URI
     * @param what 返回数据交给handler处理时的消息类型
     * @param page 页号（分页时用）
     * @param limit 限制获取几条数据
     * @param is_not_show 是否显示
     * @param id 以此ID开始获取（这个ID对应服务器最新的一条数据）
     * @param order 以某种规则获取数据(order=0按最新，order=1按今日最热度额）
     */
    private void getInternetData(final String uri,final int what,int page, int limit, int is_not_show, int id, int order)
    {
    	// Each call builds a new client. The reply body is forwarded to handler with the caller's
    	// what code.
    	AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(SysCons.TIME_OUT);
		RequestParams params = new RequestParams();
		params.put("action","get_mini_cartoon_list");
		params.put("page", String.valueOf(page));
		params.put("limit", String.valueOf(limit));
		// A value of -1 omits is_not_show, which the hot orders rely on.
		if(is_not_show != -1){
			params.put("is_not_show", String.valueOf(is_not_show));
		}
		params.put("id", String.valueOf(id));
		params.put("platform", "android");
		params.put("order", String.valueOf(order));
		
		client.get(uri,params,new AsyncHttpResponseHandler(){
			public void onSuccess(String arg0) {
				// A null or empty body counts as an error. The spinner is hidden and completeLoad
				// is called, so the scroll view can ask again.
				if(arg0 != null && !arg0.equals("")){
				Message msg = handler.obtainMessage(what, arg0);
				handler.sendMessage(msg);
				}else{
					Toast.makeText(MainActivity.this, "亲，数据请求错误呀", Toast.LENGTH_SHORT).show();
					loadingMore.setVisibility(View.GONE);
					mScrollView.completeLoad();
				}
				super.onSuccess(arg0);
			}
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				Toast.makeText(MainActivity.this, "网络超时", Toast.LENGTH_SHORT).show();
				// On failure the same cleanup runs, so a timed-out request does not leave the
				// loading footer showing.
				loadingMore.setVisibility(View.GONE);
				mScrollView.completeLoad();
				super.onFailure(arg0, arg1);
			}
		});
    }
    
    /**
     * 
     * @param uri 要连接的 URI
     * @param what 返回数据交给handler处理时的消息类型
     * @param limit 限制获取几条数据
     * @param is_not_show 是否显示
     * @param id 以此ID开始获取（这个ID对应服务器最新的一条数据）
     * @param order 以某种规则获取数据(order=0按最新，order=1按今日最热度额）
     * @param limit_start 限制结果的起始值
     */
    private void getInternetDownData(final String uri,final int what,int limit, int is_not_show, int id, int order,int limit_start)
    {
    	AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(SysCons.TIME_OUT);
		RequestParams params = new RequestParams();
		params.put("action","get_mini_cartoon_list");
		params.put("limit", String.valueOf(limit));
		params.put("is_not_show", String.valueOf(is_not_show));
		params.put("id", String.valueOf(id));
		params.put("platform", "android");
		params.put("order", String.valueOf(order));
		params.put("limit_start", String.valueOf(limit_start));
		
		client.get(uri,params,new AsyncHttpResponseHandler(){
			public void onSuccess(String arg0) {
				if(arg0 != null && !arg0.equals("")){
				Message msg = handler.obtainMessage(what, arg0);
				handler.sendMessage(msg);
				}else{
					Toast.makeText(MainActivity.this, "亲，数据请求错误呀", Toast.LENGTH_SHORT).show();
					loadingMore.setVisibility(View.GONE);
					mScrollView.completeLoad();
				}
				super.onSuccess(arg0);
			}
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				Toast.makeText(MainActivity.this, "网络超时", Toast.LENGTH_SHORT).show();
				loadingMore.setVisibility(View.GONE);
				mScrollView.completeLoad();
				super.onFailure(arg0, arg1);
			}
		});
    }
    
    /**
     * 把图片添加在布局中
     * @param listitem 图片实体类集合
     */
    private void AddItem2Container(List<WaterFallItem> listitem)
    {
        LayoutInflater inflater = LayoutInflater.from(this);
    	for (final WaterFallItem item : listitem)
    	{
    		mPicCount++;
    		View convertView = inflater.inflate(R.layout.water_fall_item, null);
    		final WaterFallCell cell = (WaterFallCell) convertView.findViewById(R.id.water_fall_item_cell);
    		cell.setmFinalBitmap(mFinalBitmap);
    		cell.setmColumnWidth(mCellWidth);
    		cell.setmItem(item);
    		// The count is 1-based and runs across pages. Example: the first item of page 2 (18
    		// per page) gets 19, which is index 18 in summiniCartoonItems.
    		cell.setmCount(mPicCount);
    		cell.setmContentView(convertView);
    		cell.setmHandler(mHandler);
    		cell.startResize();
    		cell.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(mContext, MiniCartoonDetails.class);
					MiniCartoonSerializable miniCartoonLoad1 = new MiniCartoonSerializable();//作为Integent传进去的对象
					// The detail screen gets the whole record list as it stands at click time,
					// plus this cell's count as position.
					miniCartoonLoad1.setMiniCartoonItems(summiniCartoonItems);
					intent.putExtra("miniCartoonLoad1", miniCartoonLoad1);//保存值
					intent.putExtra("position",cell.getmCount());
					startActivity(intent);
				}
			});
    	}
    }
    
    /**
     * 找出最小列的id
     */
    private int getMinHeightLL()
    {
    	int position = 0;
    	for (int i = 0, len = mColumn_height.length; i < len; i++)
    	{
			// A strict < makes ties go to the lowest index. Example: heights {300, 250, 250}
			// return column 1.
			if (mColumn_height[i] < mColumn_height[position])
			{
				position = i;
			}
    	}
    	return position;
    }
    /**
     * 后退键交给父activity处理
     */
    @Override
    public void onBackPressed() {
    	// When this screen is hosted inside a parent activity, back is forwarded to the parent;
    	// otherwise the default behaviour runs.
    	Activity parent = getParent();//获取父activity
		if (parent != null)//处理的时候如果父不为null的处理方法
		{
			parent.onBackPressed();
		}
		else //处理的时候如果父为null的处理方法
		{
			super.onBackPressed();
		}
    	
    }

	private Handler mHandler = new Handler(){
    	public void handleMessage(android.os.Message msg) {
    		switch (msg.what) {
			case 1:
					if (msg.obj != null)
					{
			    		final WaterFallCell cell = (WaterFallCell)msg.obj;
			    		// 确定把图片加入到哪一列里
			            int position = getMinHeightLL();
			            // The cell goes to the currently shortest column, and its id becomes its
			            // 1-based position within that column.
			            cell.setmColumn(position);
			            LinearLayout ll = (LinearLayout) mContainer.getChildAt(position);
			            ll.addView(cell.getmContentView());
			            cell.setmID(ll.getChildCount());
			            
			            // 为每一行增加计数器，需要时回收
			            mColumn_height[position] += cell.getmHeight()+
			            		 getResources().getDimensionPixelSize(R.dimen.waterfall_cell_padding)+ 
			            		getResources().getDimensionPixelSize(R.dimen.waterfall_cell_padding);
			            line_cell_count[position]++;
			            
			            // 记录下第一屏幕可显示的cell数量
			            if (mColumn_height[position] <= mScrollHeight)
			            {
			            	screen_top[position] = 1;
			            }
			            else
			            {
			            	if (screen_bottom[position] == 0)
			            	{
			            		screen_bottom[position] = line_cell_count[position];
			            	}
			            }
			            
			            // 这个HashMap，是为了判断cell显示或释放时使用
			            cell_total_height[position].put(line_cell_count[position], mColumn_height[position]);
			            // 优先加载前两屏的图片
			            if (ll.getChildCount() > 6 && mColumn_height[position] > (LazyScrollView.scrollHeight + scroll_height * 2))
			            {
			            	break;
			            }
			    		mFinalBitmap.display(cell, cell.getmItem().getImg());//显示图片
			            
					}
	                break;
			case 2:
				for (int i = 0; i < COLUMN_COUNT; i++)
				{
					LinearLayout line = (LinearLayout) mContainer.getChildAt(i);
					// Child j-1 is reloaded for j from screen_top-1 through screen_bottom.
					// Example: with top 3 and bottom 7, children 1 to 6, which are cells 2 to 7,
					// are reloaded.
					for (int j = screen_top[i]-1; j < (screen_bottom[i] + 1); j++)
					{
						if (j-1 > 0)
						{
							WaterFallCell cell = (WaterFallCell) line.getChildAt(j-1).findViewById(R.id.water_fall_item_cell);
							cell.reload();
						}
					}
				}
				break;
			}
    	};
    };
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.relativeLayoutTitle:
			showPopupWindow(relativeLayoutTitle);
			// The arrow reflects whether the menu ended up showing after the show attempt.
			if (popupWindowTitle.isShowing()) {
				miniCartoonTitleImage.setImageResource(R.drawable.minicartoon_down);
			}else{
				miniCartoonTitleImage.setImageResource(R.drawable.minicartoon_up);
			}
			break;
		case R.id.miniCartoonLoad:
			if (!popupWindowLoad.isShowing()) {
				popupWindowLoad.showAtLocation(v,Gravity.NO_GRAVITY, 20,miniCartoonTitleRelativeLayout.getHeight()+24);
			}
			break;
		case R.id.popupHotToday://今日最热
			if (!miniCartoonTitle.getText().toString().equals(getResources().getString(R.string.hot_today))) {
				popupHotTodayImage.setVisibility(View.VISIBLE);
				popupHotWeekyImage.setVisibility(View.INVISIBLE);
				popupLatestTodayImage.setVisibility(View.INVISIBLE);
				popupWindowTitle.dismiss();
				miniCartoonTitle.setText(getResources().getString(R.string.hot_today));
				// A sort switch discards all items and columns. initData then restarts paging at
				// page 1, and the reply is handled as an ordinary append.
				miniCartoonItems = new ArrayList<WaterFallItem>();
				summiniCartoonItems = new ArrayList<MiniCartoonItem>();
				for (int i = 0; i < COLUMN_COUNT; i++)
				{
					LinearLayout line = (LinearLayout) mContainer.getChildAt(i);
					line.removeAllViews();
				}
				initData();
				// Pull-to-refresh is disabled for the hot orders and re-enabled only when latest
				// is chosen, since refresh requests always use latest order.
				mScrollView.setRefreshable(false);//禁止头布局的弹出
				getInternetData("http://api.comics.example/api/index_2.0.php",LATEST, latest_down_page, limit, -1, id,HOT_TODAY);
			}
			break;
		case R.id.popupHotWeeky://本周最热
			if (!miniCartoonTitle.getText().toString().equals(getResources().getString(R.string.hot_week))) {
				popupHotTodayImage.setVisibility(View.INVISIBLE);
				popupHotWeekyImage.setVisibility(View.VISIBLE);
				popupLatestTodayImage.setVisibility(View.INVISIBLE);
				popupWindowTitle.dismiss();
				miniCartoonTitle.setText(getResources().getString(R.string.hot_week));
				miniCartoonItems = new ArrayList<WaterFallItem>();
				summiniCartoonItems = new ArrayList<MiniCartoonItem>();
				for (int i = 0; i < COLUMN_COUNT; i++)
				{
					LinearLayout line = (LinearLayout) mContainer.getChildAt(i);
					line.removeAllViews();
				}
				initData();
				mScrollView.setRefreshable(false);//禁止头布局的弹出
				getInternetData("http://api.comics.example/api/index_2.0.php",LATEST,latest_down_page,limit,-1,id,HOT_WEEK);
			}
			break;
		case R.id.popupLatestToday://最新
			if (!miniCartoonTitle.getText().toString().equals(getResources().getString(R.string.latest_today))) {
				popupHotTodayImage.setVisibility(View.INVISIBLE);
				popupHotWeekyImage.setVisibility(View.INVISIBLE);
				popupLatestTodayImage.setVisibility(View.VISIBLE);
				popupWindowTitle.dismiss();
				miniCartoonTitle.setText(getResources().getString(R.string.latest_today));
				miniCartoonItems = new ArrayList<WaterFallItem>();
				summiniCartoonItems = new ArrayList<MiniCartoonItem>();
				for (int i = 0; i < COLUMN_COUNT; i++)
				{
					LinearLayout line = (LinearLayout) mContainer.getChildAt(i);
					line.removeAllViews();
				}
				initData();
				mScrollView.setRefreshable(true);//允许使用头布局弹出刷新
				getInternetData("http://api.comics.example/api/index_2.0.php", LATEST,latest_down_page, limit, IS_NOT_SHOW, id,LATEST);
			}
			break;
		case R.id.miniCartoonMyCollection:
			
			Intent intent = new Intent(mContext, MiniCartoonCollection.class);
			startActivity(intent);
			
			break;
		case R.id.popupLoad://开始下载
			Toast.makeText(mContext, "开始下载了", Toast.LENGTH_SHORT).show();
			MiniCartoonSerializable miniCartoonLoadOutNew = new MiniCartoonSerializable();//作为Integent传进去的对象
			// Reads the saved snapshot of records. The current list overwrites it only when
			// nothing is saved, the saved list is empty, or the current list is at least as long.
			// Example: with 36 saved and 18 shown, nothing is written and the refusal toast
			// appears.
			MiniCartoonSerializable miniCartoonLoadOut = GeneralTool.unSerialize("/velvoto/minicartoonloadpath", "minicartoonloadpath.dat");
			if (miniCartoonLoadOut == null || miniCartoonLoadOut.getMiniCartoonItems().size() == 0) {
				miniCartoonLoadOutNew.setMiniCartoonItems(summiniCartoonItems);
				GeneralTool.serialize("/velvoto/minicartoonloadpath", "minicartoonloadpath.dat", miniCartoonLoadOutNew);//序列号成对象二进制
				Toast.makeText(mContext, "下载完成", Toast.LENGTH_SHORT).show();
			}else{
				if (summiniCartoonItems.size() >= miniCartoonLoadOut.getMiniCartoonItems().size()) {
					miniCartoonLoadOutNew.setMiniCartoonItems(summiniCartoonItems);
					GeneralTool.serialize("/velvoto/minicartoonloadpath", "minicartoonloadpath.dat", miniCartoonLoadOutNew);//序列号成对象二进制
					Toast.makeText(mContext, "下载完成", Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(mContext, "没有可下载的", Toast.LENGTH_SHORT).show();
				}
			}
			popupWindowLoad.dismiss();
			
			break;
		case R.id.popupCache://查看缓存
			// Opens the screen for the locally saved cartoons and closes the menu.
			Intent intentCache = new Intent(mContext, MiniCartoonLoad.class);
			startActivity(intentCache);
			popupWindowLoad.dismiss();
			break;
		}
	}
}
