/*
 * Shows the offline-saved cartoon items as a three-column waterfall grid and, when the saved file
 * is missing or empty, shows a placeholder image instead. onCreate deserializes the items, builds
 * the columns, wraps each item in a WaterFallCell and gives it mHandler. A message with what 1
 * carrying a cell places it in the shortest column and records that column's cumulative heights.
 * The scroll listener compares those heights with the per-column screenTop/screenBottom indices to
 * recycle and reload images. initData must run before any cell is placed.
 */
package com.velvoto.minicartoon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velvoto.R;
import com.velvoto.javabean.MiniCartoonItem;
import com.velvoto.javabean.WaterFallItem;
import com.velvoto.util.GeneralTool;
import com.velvoto.widget.LazyScrollView;
import com.velvoto.widget.WaterFallCell;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

/**
 * 漫画离线
 */
public class MiniCartoonLoad extends Activity {

	public static final String TAG = "MiniCartoonLoad.class";

	private FinalBitmap mFinalBitmap;
	private Context mContext;
	private ImageView back;
	private ImageView garbage;

	private LazyScrollView lazyScrollView;
	private ImageView image;
	// 线程池的大小，常量
	private int limit = 18;

	private LinearLayout mContainer;
	private static final int COLUMN_COUNT = 3;
	private static final int PADDING = 6;
	private int mColumnWidth = 0;
	private int mCellWidth = 0;
	private int mScrollHeight = 0;
	/**
	 * Running 1-based count of cells created; each cell keeps its value as the position passed to
	 * the detail screen.
	 */
	private int mPicCount = 0;

	// 每行总的高度，根据当前的高度设置view的高度，利于高度使图片不在显示区域内时不加载，按比例缩放使图片不变形
	private int mColumnHeight[];
	// 每行cell的总数量
	private int lineCellCount[];
	// 当前屏幕是否存在cell,如果存在，记录开始的列
	private int screenTop[];
	// 屏幕底部以下的第一个元素序号
	private int screenBottom[];
	// 每列cell的累加高度
	private HashMap<Integer, Integer> cellTotalHeight[] = null;

	// 瀑布流的数据
	private ArrayList<WaterFallItem> miniCartoonItems;
	/**
	 * Holds the deserialized list itself, so clicks hand the detail screen the same items in grid
	 * order.
	 */
	private ArrayList<MiniCartoonItem> summiniCartoonItems;
	/**
	 * Visible height of the scroll view, refreshed on each scroll event and also used by the
	 * handler's eager-load test.
	 */
	private int scroll_height;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 循环整个screen屏幕的元素，把元素加载到最短的一行上
			switch (msg.what) {
			// 添加元素
			case 1:
				if (msg.obj != null) {
					WaterFallCell cell = (WaterFallCell) msg.obj;
					// Each new cell goes to the currently shortest column, which keeps column
					// bottoms roughly level.
					int column = getMinHeightLL();
					cell.setmColumn(column);
					LinearLayout ll = (LinearLayout) mContainer.getChildAt(column);
					ll.addView(cell.getmContentView());
					cell.setmID(ll.getChildCount());
					// A column grows by the cell height plus padding on both sides; with a 200 px
					// cell and 6 px padding it grows by 212.
					mColumnHeight[column] += cell.getmHeight()
							+ getResources().getDimensionPixelSize(
									R.dimen.waterfall_cell_padding)
							+ getResources().getDimensionPixelSize(
									R.dimen.waterfall_cell_padding);
					lineCellCount[column]++;
					// While the column still ends within the screen height, screenTop marks it as
					// visible from cell 1; the first cell that reaches past the screen is stored
					// in screenBottom, once only, while it is still 0.
					if (mColumnHeight[column] <= mScrollHeight) {
						screenTop[column] = 1;
					} else if (screenBottom[column] == 0) {
						screenBottom[column] = lineCellCount[column];
					}
					// Keys are 1-based cell indices within the column and values are the column
					// height up to that cell's bottom; the scroll code looks up visibility here.
					cellTotalHeight[column].put(lineCellCount[column],
							mColumnHeight[column]);
					// 前几个元素或靠近显示区域的元素才立即加载图片
					if (ll.getChildCount() <= 6
							|| mColumnHeight[column] <= LazyScrollView.scrollHeight
									+ scroll_height * 2) {
						// Images load at once only for a column's first six cells or cells whose
						// bottom lies within LazyScrollView.scrollHeight plus two view heights;
						// others wait for reload.
						mFinalBitmap.display(cell, cell.getmItem().getImg());
					}
				}
				break;
			// 停止滚动的时候，确定显示区域内的元素，绑定图片资源
			case 2:
				for (int i = 0; i < COLUMN_COUNT; i++) {
					LinearLayout localLinearLayout = (LinearLayout) mContainer
							.getChildAt(i);
					// Walks each column's range from screenTop to screenBottom and reloads the
					// child at index k-1 whenever k-1 is above 0.
					for (int k = screenTop[i] - 1; k < screenBottom[i] + 1; k++) {
						if (k - 1 > 0) {
							View view = localLinearLayout.getChildAt(k - 1);
							WaterFallCell cell = (WaterFallCell) view
									.findViewById(R.id.water_fall_item_cell);
							cell.reload();
						}
					}
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_minicartoonload);
		mContext = this;
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		garbage = (ImageView) findViewById(R.id.garbage);
		garbage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(mContext)
						.setMessage("是否清除所有离线缓存")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (GeneralTool.delFile(
												"/velvoto/minicartoonloadpath",
												"minicartoonloadpath.dat")) {
											Toast.makeText(mContext, "删除缓存成功",
													Toast.LENGTH_SHORT).show();
											lazyScrollView
													.setVisibility(View.GONE);
											image.setVisibility(View.VISIBLE);
										} else {
											Toast.makeText(mContext,
													"你还没有缓存哦~~",
													Toast.LENGTH_SHORT).show();
										}
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show();
			}
		});
		
		lazyScrollView = (LazyScrollView) findViewById(R.id.lazyScrollView);
		image = (ImageView) findViewById(R.id.image);
		// Reads the saved item list from the same path and file name that the clear-cache dialog
		// deletes.
		MiniCartoonSerializable miniCartoonLoad = GeneralTool
				.unSerialize("/velvoto/minicartoonloadpath",
						"minicartoonloadpath.dat");
		if (miniCartoonLoad == null
				|| miniCartoonLoad.getMiniCartoonItems().size() == 0) {
			lazyScrollView.setVisibility(View.GONE);
			image.setVisibility(View.VISIBLE);
		} else {
			initFinalBitmap();
			// The columns are added to the second child of the scroll view's single content
			// layout.
			mContainer = (LinearLayout) ((LinearLayout) lazyScrollView
					.getChildAt(0)).getChildAt(1);
			initData();
			// 窗口宽度
			Display display = getWindowManager().getDefaultDisplay();
			// With a 720 px wide display each column is 240 px and each cell 240 - 6 - 3 = 231 px.
			mColumnWidth = display.getWidth() / COLUMN_COUNT;
			mCellWidth = mColumnWidth - PADDING - PADDING / 2;
			mScrollHeight = display.getHeight();

			for (int i = 0; i < COLUMN_COUNT; i++) {
				LinearLayout ll = new LinearLayout(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						mColumnWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Outer columns get full padding on their outer edge and half padding toward
				// neighbours, so each gap between columns totals PADDING.
				if (i == 0) {
					ll.setPadding(PADDING, PADDING, PADDING / 2, PADDING);
				} else if (i == COLUMN_COUNT - 1) {
					ll.setPadding(PADDING / 2, PADDING, PADDING, PADDING);
				} else {
					ll.setPadding(PADDING / 2, PADDING, PADDING / 2, PADDING);
				}
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.setLayoutParams(params);
				mContainer.addView(ll);
			}
			miniCartoonItems = new ArrayList<WaterFallItem>();
			summiniCartoonItems = new ArrayList<MiniCartoonItem>();
			// Replaces the empty list just created with the deserialized one.
			summiniCartoonItems = miniCartoonLoad.getMiniCartoonItems();
			List<WaterFallItem> list = new ArrayList<WaterFallItem>();
			for (MiniCartoonItem miniCartoonItem : summiniCartoonItems) {
				WaterFallItem waterFallItem = new WaterFallItem();
				waterFallItem.setImg(miniCartoonItem.getFile_path());
				waterFallItem.setImgheight(miniCartoonItem.getP_size().getH());
				waterFallItem.setImgwidth(miniCartoonItem.getP_size().getW());
				list.add(waterFallItem);
				miniCartoonItems.add(waterFallItem);
			}
			// All items are wrapped into cells in one pass.
			AddItem2Container(list);
			// 滚动到底部添加新元素
			lazyScrollView.setScrollListener(new LazyScrollView.ScrollListener() {

				@Override
				public void scrollToBottom() {

				}

				@Override
				public void onAutoLoad(int l, int t, int oldl, int oldt) {
					// A larger t than oldt means the content moved up, so cells leave at the top
					// and enter at the bottom.
					scroll_height = lazyScrollView.getMeasuredHeight();

					// 显示区域移动,如果显示区域顶部是必须列正在显示，则要加载加上两行显示，最底部同理元素至于不显示时也有两行准备
					if (t > oldt) {
						// 往上滚动,记录top和bottom的值
						for (int i = 0; i < COLUMN_COUNT; i++) {
							LinearLayout localLinearLayout = (LinearLayout) mContainer
									.getChildAt(i);
							// When the column's top visible cell has its bottom above t, it has
							// scrolled out; the cell two positions back is recycled and the top
							// moves down by one, at most one step per event.
							if (screenTop[i] > 0 && screenTop[i] < cellTotalHeight[i].size() + 1
									&& t > cellTotalHeight[i].get(screenTop[i])) {
								// 滚动出去的2个元素要释放资源
								if (screenTop[i] - 2 > 0) {
									View view = localLinearLayout
											.getChildAt(screenTop[i] - 2);
									WaterFallCell cell = (WaterFallCell) view
											.findViewById(R.id.water_fall_item_cell);
									cell.recycle();
								}
								screenTop[i]++;
							}
							// When the viewport bottom passes the bottom of the screenBottom cell
							// and the column has more cells, the bottom advances by one and the
							// cell that scrolled in is reloaded.
							if (screenBottom[i] != 0 && t + mScrollHeight > cellTotalHeight[i]
									.get(screenBottom[i])
									&& screenBottom[i] + 1 <= lineCellCount[i]) {
								screenBottom[i]++;
								// 滚动进来的元素需要加载图片
								if (screenBottom[i] - 1 > 0) {
									View view = localLinearLayout
											.getChildAt(screenBottom[i] - 1);
									WaterFallCell cell = (WaterFallCell) view
											.findViewById(R.id.water_fall_item_cell);
									cell.reload();
								}
							}
						}
					} else {
						// 往下滚动
						for (int i = 0; i < COLUMN_COUNT; i++) {
							LinearLayout localLinearLayout = (LinearLayout) mContainer
									.getChildAt(i);
							// 从后面的第二个元素
							if (screenTop[i] > 1
									&& cellTotalHeight[i]
											.get(screenTop[i] - 1) > t) {
								screenTop[i]--;
							}
							// The bottom cell is recycled and the bottom steps up when the
							// preceding cell's bottom already lies below the viewport bottom.
							if (screenBottom[i] > 1
									&& cellTotalHeight[i].get(screenBottom[i] - 1) > t
											+ scroll_height) {
								View view = localLinearLayout
										.getChildAt(screenBottom[i] - 1);
								WaterFallCell cell = (WaterFallCell) view
										.findViewById(R.id.water_fall_item_cell);
								cell.recycle();
								screenBottom[i]--;
							}
						}
					}

					// At the very top the first ten children of each column are reloaded so the
					// opening view fills quickly.
					if (t == 0) {
						// 加快列表显示，一开始就填充
						for (int i = 0; i < COLUMN_COUNT; i++) {
							LinearLayout localLinearLayout = (LinearLayout) mContainer
									.getChildAt(i);
							for (int j = 0; j < 10; j++) {
								LinearLayout rl = (LinearLayout) localLinearLayout
										.getChildAt(j);
								if (rl != null) {
									WaterFallCell cell = (WaterFallCell) rl
											.findViewById(R.id.water_fall_item_cell);
									cell.reload();
								}
							}
						}
					}
				}

				@Override
				public void stopScroll(int nowY) {
					// Posts message 2 so visible cells are rebound on the UI thread once scrolling
					// stops.
					Message msg = mHandler.obtainMessage();
					msg.what = 2;
					msg.arg1 = nowY;
					mHandler.sendMessage(msg);
				}
			});
		}
	}

	// 将cell添加到container中
	private void AddItem2Container(List<WaterFallItem> list) {
		LayoutInflater inflater = LayoutInflater.from(this);
		for (WaterFallItem item : list) {
			mPicCount++;

			// Inflated without a parent; the handler attaches the view to a column later.
			View contentView = inflater.inflate(R.layout.water_fall_item, null);
			final WaterFallCell cell = (WaterFallCell) contentView
					.findViewById(R.id.water_fall_item_cell);
			cell.setmFinalBitmap(mFinalBitmap);
			cell.setmColumnWidth(mCellWidth);
			cell.setmItem(item);
			cell.setmCount(mPicCount);
			cell.setmContentView(contentView);
			cell.setmHandler(mHandler);
			cell.startResize();
			cell.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The detail screen receives the whole list under "miniCartoonLoad1" plus this
					// cell's 1-based count as "position".
					Intent in = new Intent(mContext, MiniCartoonDetails.class);
					MiniCartoonSerializable miniCartoonLoad = new MiniCartoonSerializable();
					miniCartoonLoad.setMiniCartoonItems(summiniCartoonItems);
					in.putExtra("miniCartoonLoad1", miniCartoonLoad);
					in.putExtra("position", cell.getmCount());
					startActivity(in);
				}
			});
		}
	}

	private void initData() {
		// All per-column state is sized by COLUMN_COUNT; each column gets its own height map keyed
		// by cell index.
		cellTotalHeight = new HashMap[COLUMN_COUNT];
		lineCellCount = new int[COLUMN_COUNT];
		screenTop = new int[COLUMN_COUNT];
		screenBottom = new int[COLUMN_COUNT];
		mColumnHeight = new int[COLUMN_COUNT];
		for (int i = 0; i < mColumnHeight.length; i++) {
			mColumnHeight[i] = 0;
		}
		for (int i = 0; i < COLUMN_COUNT; i++) {
			lineCellCount[i] = 0;
			cellTotalHeight[i] = new HashMap<Integer, Integer>();
		}
	}

	/** 初始化图片的位图 */
	private void initFinalBitmap() {
		String fileDir = "";
		// With external storage mounted, the disk cache lives under velvoto/finalimage/cache/ and
		// the directory is created when absent.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			fileDir = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/velvoto/finalimage/cache/";
		} else {
			Log.d(TAG, "没有内存卡，不会缓存图片，每次都会去下载");
		}
		File dir = new File(fileDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// 初始化一个FinalBitmap对象
		mFinalBitmap = FinalBitmap.create(this);
		// 设置图片缓存的路径
		mFinalBitmap.configBitmapLoadThreadSize(limit);
		mFinalBitmap.configDiskCachePath(fileDir);
		mFinalBitmap.configMemoryCachePercent(0.8f);
		mFinalBitmap.configBitmapMaxHeight(600);
		mFinalBitmap.configBitmapMaxWidth(200);
	}

	/**
	 * Strict less-than keeps the leftmost column among ties; heights {300, 250, 250} give column
	 * 1.
	 */
	private int getMinHeightLL() {
		int minColumn = 0;
		int length = mColumnHeight.length;
		for (int i = 0; i < length; i++) {
			if (mColumnHeight[i] < mColumnHeight[minColumn]) {
				minColumn = i;
			}
		}
		return minColumn;
	}
}
