/*
 * Shows the saved mini-cartoon collection as a three-column waterfall of image cells, or an
 * empty-state image when the serialized collection is missing or empty. onCreate reads the
 * collection, turns each item into a WaterFallItem and builds one cell per item, giving every cell
 * mHandler; a what=1 message carrying a cell then appends it to whichever column is currently
 * shortest. The per-column arrays screenTop, screenBottom, lineCellCount, mColumnHeight and
 * cellTotalHeight are shared by that handler and the scroll listener, which uses them to recycle
 * cells that leave the viewport and reload cells that enter it. initData must run after mContainer
 * is found and before any cell is placed.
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
import android.widget.TextView;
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

public class MiniCartoonCollection extends Activity {

    public static final String TAG = "MiniCartoonCollection.class";
    private Context mContext;

    private TextView title;

    private ImageView back;

    private ImageView garbage;

    private LazyScrollView lazyScrollView;

    // 图片加载线程数
    private int limit = 18;

    private static final int COLUMN_COUNT = 3; // 显示列数
    private static final int PADDING = 6; // 每列间的距离
    private int mColumnWidth = 0; // 每列的宽度
    private int mCellWidth = 0; // 图片的宽度
    private int mScrollHeight = 0; // 可见区域的高

    private int mPicCount = 0; // 当前已加载的图片的个数

    private LinearLayout mContainer; // 存放图片的容器

    /**
     * Keys are 1-based cell numbers within a column (1 for the first cell added), and each value
     * is the column height right after that cell was added, i.e. the y of that cell's bottom edge.
     */
    private HashMap<Integer, Integer>[] cellTotalHeight = null; // 用于保存所有图片的y值，已解决item滑出可见区域后的动态加载

    // 界面初始化时，每列存的图片个数
    private int[] lineCellCount;

    // 界面初始化时，每列第一个可见的元素的position
    private int[] screenTop;

    // 界面初始化时，每列最后一个可见
    private int[] screenBottom;

    // 每一列的高度
    private int[] mColumnHeight;

    /**
     * Stays null when onCreate returns early on an empty collection, because initFinalBitmap is
     * only reached after that check.
     */
    private FinalBitmap mFinalBitmap;

    /**
     * Holds the deserialized items themselves; every cell's click handler passes this whole list
     * to the details screen.
     */
    private ArrayList<MiniCartoonItem> summiniCartoonItems;

    private ArrayList<WaterFallItem> miniCartoonItems;
    /**
     * Empty-state picture, shown in place of lazyScrollView when there is nothing to list or after
     * the collection is cleared.
     */
    private ImageView image;

    /**
     * Measured height of lazyScrollView, refreshed on every onAutoLoad; it stays 0 until the first
     * scroll, so before that the load threshold in the handler reduces to
     * LazyScrollView.scrollHeight.
     */
    private int scroll_height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_minicartoonload);
        mContext = this;
        title = (TextView)findViewById(R.id.title);
        title.setText("我的收藏");
        back = (ImageView)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MiniCartoonCollection.this.finish();
            }
        });
        garbage = (ImageView)findViewById(R.id.garbage);
        garbage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mContext).setMessage("是否清除所有我的收藏").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a successful delete switches to the empty-state view; a false
                        // result is reported as there being no collection yet.
                        if (GeneralTool.delFile("/velvoto/minicartooncollectionpath", "minicartooncollectionpath.dat")) {
                            lazyScrollView.setVisibility(View.GONE);
                            image.setVisibility(View.VISIBLE);
                            Toast.makeText(mContext, "删除收藏成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, "你还没有收藏哦~~", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();

            }
        });
        lazyScrollView = (LazyScrollView)findViewById(R.id.lazyScrollView);
        image = (ImageView)findViewById(R.id.image);
        image.setImageResource(R.drawable.nocollection);

        MiniCartoonSerializable minicartooncollection = GeneralTool.unSerialize("/velvoto/minicartooncollectionpath", "minicartooncollectionpath.dat");

        // Returning here skips initFinalBitmap, initData and the scroll listener, so the layout
        // arrays and mContainer stay null on this path.
        if(minicartooncollection == null || minicartooncollection.getMiniCartoonItems().size() == 0){
            lazyScrollView.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
            return;
        }


        initFinalBitmap();

        // Depends on the layout: the column container is the second child of the scroll view's
        // first child, and initData adds the columns into it.
        mContainer = (LinearLayout) ((LinearLayout)lazyScrollView.getChildAt(0)).getChildAt(1);
        initData();
        miniCartoonItems = new ArrayList<>();
        summiniCartoonItems = new ArrayList<>();
        // Replaces the empty list created just above with the deserialized one.
        summiniCartoonItems = minicartooncollection.getMiniCartoonItems();

        List<WaterFallItem> list = new ArrayList<WaterFallItem>();

        for (MiniCartoonItem miniCartoonItem : summiniCartoonItems) {
            WaterFallItem item = new WaterFallItem();
            // Each waterfall item keeps the image path plus the stored width and height, which the
            // cell can use to size itself before the bitmap arrives.
            item.setImg(miniCartoonItem.getFile_path());
            item.setImgheight(miniCartoonItem.getP_size().getH());
            item.setImgwidth(miniCartoonItem.getP_size().getW());
            list.add(item);
            miniCartoonItems.add(item);
        }
        // This only creates and configures the cells; they join a column later, when a what=1
        // message carrying them reaches mHandler.
        AddItem2Container(list);

        lazyScrollView.setScrollListener(new LazyScrollView.ScrollListener() {
            @Override
            public void scrollToBottom() {

            }

            @Override
            public void onAutoLoad(int l, int t, int oldl, int oldt) {
                // 根据滚动位置释放或重新加载图片
                scroll_height = lazyScrollView.getMeasuredHeight();
                // Equal offsets fall into the upward branch.
                if (t > oldt) {
                    // 向下滚
                    for (int column = 0; column < COLUMN_COUNT; column++) {
                        LinearLayout localLinearLayout = (LinearLayout) mContainer
                                .getChildAt(column);
                        // Keeps screenTop between 1 and the number of heights stored for the
                        // column, so the map lookup below finds an entry.
                        if (screenTop[column] > 0 && screenTop[column] < cellTotalHeight[column].size() + 1) {
                            // The offset has passed the bottom edge of the top visible cell, so
                            // that cell has left the screen; the cell two above it (child
                            // screenTop - 2) is released, and index 0 is never released here.
                            if (t > cellTotalHeight[column].get(screenTop[column])) {

                                // 如果图片上滑动超出屏幕高度，则释放图片
                                if (screenTop[column] - 2 > 0) {
                                    // 获取线性布局容器的第screenTop - 2个子视图
                                    View view = localLinearLayout
                                            .getChildAt(screenTop[column] - 2);
                                    WaterFallCell cell = (WaterFallCell) view
                                            .findViewById(R.id.water_fall_item_cell);
                                    cell.recycle();
                                }
                                screenTop[column]++;
                            }
                        }
                        // A screenBottom of 0 means the column never grew past the screen height,
                        // so there is nothing below to bring in.
                        if (screenBottom[column] != 0 && (t + mScrollHeight) > cellTotalHeight[column]
                                .get(screenBottom[column])) {
                            // 向下滑动超出屏幕，加载图片
                            if ((screenBottom[column] + 1) <= lineCellCount[column]) {
                                // Stops at lineCellCount so the position never points past the
                                // last cell in the column.
                                screenBottom[column]++;

                                // 加载图片
                                if ((screenBottom[column] - 1) > 0) {
                                    // Child indices are 0-based while positions are 1-based, so
                                    // child screenBottom - 1 is the cell that just entered; e.g.
                                    // bottom 4 with a 2000px bottom edge, 1920px screen and t =
                                    // 100 gives 2020 > 2000, so the bottom moves to 5 and child 4
                                    // reloads.
                                    View view = localLinearLayout.getChildAt(screenBottom[column] - 1);
                                    WaterFallCell cell = (WaterFallCell)view.findViewById(R.id.water_fall_item_cell);
                                    cell.reload();
                                }
                            }
                        }
                    }
                } else {
                    // 向上滚
                    for (int column = 0; column < COLUMN_COUNT; column++) {
                        LinearLayout localLinearLayout = (LinearLayout) mContainer
                                .getChildAt(column);
                        if (screenTop[column] > 1) {
                            // The cell above the current top still has its bottom edge below the
                            // offset, so it is visible again and becomes the new top.
                            if (cellTotalHeight[column].get(screenTop[column] - 1) > t) {
                                screenTop[column]--;
                            }
                        }
                        if (screenBottom[column] > 1) {
                            // The cell above the bottom one ends below the viewport's lower edge,
                            // so the bottom cell is fully out of view; it is released and the
                            // bottom moves up one.
                            if (t + scroll_height < cellTotalHeight[column].get(screenBottom[column] - 1)) {

                                // 向上滑动超出屏幕，释放图片
                                View view = localLinearLayout.getChildAt(screenBottom[column] - 1);
                                WaterFallCell cell = (WaterFallCell) view.findViewById(R.id.water_fall_item_cell);
                                cell.recycle();
                                screenBottom[column]--;
                            }
                        }
                    }
                }
                // At the very top the first ten children of each column are reloaded regardless of
                // the counters; the null check covers columns with fewer than ten cells.
                if (t == 0) {
                    // 如果滑动到顶部，那么尝试重新加载所有未加载的圖片

                    for (int i = 0; i < COLUMN_COUNT; i++) {
                        LinearLayout localLinearLayout2 = (LinearLayout) mContainer.getChildAt(i);

                        for (int j = 0; j < 10; j++) {

                            LinearLayout rl = (LinearLayout) localLinearLayout2.getChildAt(j);

                            if (rl != null) {

                                WaterFallCell cell = (WaterFallCell) rl
                                        .findViewById(R.id.water_fall_item_cell);
                                cell.reload();
                            }
                        }
                    }
                    return;

                }
            }

            @Override
            public void stopScroll(int nowY) {
                // nowY travels in arg1, but the what=2 branch of the handler does not read it.
                Message msg = mHandler.obtainMessage();
                msg.what = 2;
                msg.arg1 = nowY;
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Created with the default constructor during activity construction, so messages run on the
     * main thread where views can be added.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (msg.obj != null) {
                        WaterFallCell cell = (WaterFallCell) msg.obj;

                        // 获取最小高度的列
                        int minColumn = getMinHeightLL();
                        //把cell对应到那一列
                        cell.setmColumn(minColumn);
                        // 把cell放到最小的列中
                        LinearLayout ll = (LinearLayout) mContainer.getChildAt(minColumn);
                        ll.addView((cell.getmContentView()));
                        // 设置ID
                        cell.setmID(ll.getChildCount());
                        // 设置列高度
                        mColumnHeight[minColumn] = mColumnHeight[minColumn]
                                + cell.getmHeight()
                                + getResources().getDimensionPixelSize(R.dimen.waterfall_cell_padding)
                                + getResources().getDimensionPixelSize(R.dimen.waterfall_cell_padding);

                        // 更新每列到最底部的位置
                        lineCellCount[minColumn]++;
                        // While the column still fits on the screen its top stays at cell 1; the
                        // first cell that pushes it past the screen height becomes screenBottom,
                        // and later cells leave it unchanged.
                        if (mColumnHeight[minColumn] <= mScrollHeight) {
                            // 设置每列第一个显示屏内的view的position
                            screenTop[minColumn] = 1;
                        } else {
                            // 设置每列最后一个显示屏内的view的position
                            if (screenBottom[minColumn] == 0) {
                                screenBottom[minColumn] = lineCellCount[minColumn];
                            }
                        }

                        // 存储这个cell的height
                        cellTotalHeight[minColumn].put(lineCellCount[minColumn],
                                mColumnHeight[minColumn]);
                        // Only the first six cells of a column, or those whose bottom lies within
                        // LazyScrollView.scrollHeight plus twice the viewport height, start
                        // loading now; the rest wait for the scroll logic to reload them.
                        if ((ll.getChildCount() <= 6) || (mColumnHeight[minColumn] <= (LazyScrollView.scrollHeight + scroll_height * 2))) {
                            mFinalBitmap.display(cell, cell.getmItem().getImg());
                        }
                    }
                    break;
                case 2:
                    // 动态重载图片
                    for (int i = 0; i < COLUMN_COUNT; i++) {
                        LinearLayout localLinearLayout = (LinearLayout) mContainer
                                .getChildAt(i);
                        // Reloads children screenTop - 2 through screenBottom - 1 (0-based),
                        // keeping only indices above 0; a column with screenBottom 0 gives an
                        // empty range.
                        for (int j = screenTop[i] - 1; j < screenBottom[i] + 1; j++) {
                            if ((j - 1) > 0) {
                                WaterFallCell cell = (WaterFallCell) localLinearLayout
                                        .getChildAt(j - 1).findViewById(
                                                R.id.water_fall_item_cell);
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

    private void AddItem2Container(List<WaterFallItem> list) {
        LayoutInflater inflater = LayoutInflater.from(this);
        for (WaterFallItem item : list) {
            // Incremented before use, so cell counts run from 1, and that value is what the click
            // handler sends as the position.
            ++mPicCount;
            View contentView = inflater.inflate(R.layout.water_fall_item, null);
            final WaterFallCell cell = (WaterFallCell) contentView.findViewById(R.id.water_fall_item_cell);
            cell.setmFinalBitmap(mFinalBitmap);
            cell.setmColumnWidth(mCellWidth);
            cell.setmItem(item);
            cell.setmCount(mPicCount);
            cell.setmContentView(contentView);
            cell.setmHandler(mHandler);
            cell.startResize();

            // The details screen receives the full collection plus this cell's count, not its
            // column or row.
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(mContext, MiniCartoonDetails.class);
                    MiniCartoonSerializable miniCartoonLoad1 = new MiniCartoonSerializable();
                    miniCartoonLoad1.setMiniCartoonItems(summiniCartoonItems);
                    in.putExtra("miniCartoonLoad1", miniCartoonLoad1);
                    in.putExtra("position", cell.getmCount());
                    startActivity(in);
                }
            });
        }
    }

    // 初始化界面变量
    private void initData() {

        cellTotalHeight = new HashMap[COLUMN_COUNT];
        lineCellCount = new int[COLUMN_COUNT];// 每列cell的个数
        screenTop = new int[COLUMN_COUNT];// 每列可见cell的最小位置
        screenBottom = new int[COLUMN_COUNT];// 每列可见cell的最大位置
        mColumnHeight = new int[COLUMN_COUNT];
        // Java already zeroes new int arrays; these loops reset the values explicitly.
        for (int i = 0; i < mColumnHeight.length; i++) {
            mColumnHeight[i] = 0;
        }

        for (int i = 0; i < COLUMN_COUNT; i++) {
            lineCellCount[i] = 0;
            cellTotalHeight[i] = new HashMap<Integer, Integer>();
        }

        Display display = getWindowManager().getDefaultDisplay();
        // Example: a 1080px-wide display gives 360px columns and 360 - 6 - 3 = 351px cells.
        mColumnWidth = display.getWidth() / COLUMN_COUNT;
        mCellWidth = mColumnWidth - PADDING - PADDING / 2;
        mScrollHeight = display.getHeight();

        for (int i = 0; i < COLUMN_COUNT; i++) {
            LinearLayout ll = new LinearLayout(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    mColumnWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Outer columns get the full padding on their outer side and half padding toward a
            // neighbour, so two adjacent halves add up to one full gap.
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
    }

    private void initFinalBitmap() {
        String rootPath = "";
        // When external storage is mounted, the disk cache lives under its root; otherwise
        // rootPath stays unset and the log notes that images are not cached.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // 有内存卡，指定图片缓存地址
            rootPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/velvoto/finalimage/cache/";
        } else {
            // 没内存卡，不指定图片缓存地址：既不会读，也不会写。
            Log.d(
                    TAG,
                    "没有内存卡，不会缓存图片，每次都会去下载");
        }
        File file = new File(rootPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        mFinalBitmap = FinalBitmap.create(this);// 初始化
        // Uses 18 loader threads and 80% of the memory-cache allowance, and caps decoded bitmaps
        // at 600 high by 200 wide for the small grid cells.
        mFinalBitmap.configBitmapLoadThreadSize(limit); // 线程下载数量
        mFinalBitmap.configDiskCachePath(rootPath); // 缓存地址
        mFinalBitmap.configMemoryCachePercent(0.8f); // 缓存的百分比
        mFinalBitmap.configBitmapMaxHeight(600);
        mFinalBitmap.configBitmapMaxWidth(200);
    }

    // 寻找高度最小的列
    private int getMinHeightLL() {
        // Example: heights {500, 300, 300} return 1, and all zero returns 0.
        int minColumn = 0;
        for (int i = 0, length = mColumnHeight.length; i < length; ++i) {
            if (mColumnHeight[i] < mColumnHeight[minColumn]) {
                minColumn = i;
            }
        }
        return minColumn;
    }
}
