/*
 * Full-screen, swipeable viewer for a list of mini-cartoon images passed in the launching intent,
 * opening at the given position. onCreate builds one PhotoView page per item up front, loads each
 * 600-wide image through FinalBitmap and hands the finished page list to an adapter that only
 * attaches and detaches those stored views. Tapping a page or pressing back returns the index of
 * the page on screen with result code 1000 under "pos".
 */
package com.velvoto.minicartoon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvoto.R;
import com.velvoto.javabean.MiniCartoonItem;
import com.velvoto.util.imageview.PhotoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class MiniCartoonImageShow extends Activity {

    private Context mContext;

    private ViewPager showMiniCartoonViewPager;

    private List<View> list;

    private ArrayList<MiniCartoonItem>summiniCartoonItems;

    private MiniCartoonSerializable miniCartoonLoad1;

    private int position;

    private FinalBitmap mFinalBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showminicartoon);
        mContext = this;
        // Both extras are required; the intent must carry the serialized list under
        // "miniCartoonLoad1" and an int "position" that indexes into it.
        miniCartoonLoad1 = (MiniCartoonSerializable)getIntent().getExtras().getSerializable("miniCartoonLoad1");
        summiniCartoonItems = miniCartoonLoad1.getMiniCartoonItems();
        position = getIntent().getExtras().getInt("position");
        showMiniCartoonViewPager = (ViewPager)findViewById(R.id.showMiniCartoonViewPager);
        list = new ArrayList<>();
        initFinalBitmap();
        // Every page is inflated and starts its image load here, before the adapter is set, so
        // memory grows with the list length.
        for (int i = 0; i < summiniCartoonItems.size(); i++) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.minicartoonshowitem, null);
            PhotoView photoView = (PhotoView)view.findViewById(R.id.photoView);
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    back();
                }
            });
            mFinalBitmap.display(photoView,summiniCartoonItems.get(i).getFile_path600xx());
            list.add(view);
        }
        showMiniCartoonViewPager.setAdapter(new MyViewPagerAdapter(list));
        // Set after the adapter so the pager already has pages to select.
        showMiniCartoonViewPager.setCurrentItem(position);
    }

    private void back(){
        Intent in = new Intent();
        in.putExtra("pos", showMiniCartoonViewPager.getCurrentItem());
        // The result is set before finishing so the caller can return to the page last shown.
        setResult(1000, in);
        finish();
    }

    @Override
    public void onBackPressed() {
        back();
        // back() has already set the result and called finish before the default handling runs.
        super.onBackPressed();
    }

    private void initFinalBitmap() {
        String rootPath = "";
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // 有内存卡，指定图片缓存地址
            rootPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/velvoto/finalimage/cache/";
        }
        File file = new File(rootPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        mFinalBitmap = FinalBitmap.create(this);// 初始化
        mFinalBitmap.configDiskCachePath(rootPath); // 缓存地址
        // Uses 20% of the memory-cache allowance and allows decoded bitmaps up to 2000 high by 600
        // wide for full-screen viewing.
        mFinalBitmap.configMemoryCachePercent(0.2f); // 缓存的百分比
        mFinalBitmap.configBitmapMaxHeight(2000);
        mFinalBitmap.configBitmapMaxWidth(600);

    }

    /**
     * All pages exist up front, so the adapter never creates views; it attaches a stored view and
     * uses that view itself as the page key.
     */
    class MyViewPagerAdapter extends PagerAdapter {

        private List<View> list;

        public MyViewPagerAdapter(List<View> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity match works because instantiateItem returns the page view itself as the
            // key.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(list.get(position));
            return list.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is only detached; it stays in the list and is re-added when the pager
            // instantiates that position again.
            container.removeView(list.get(position));
        }
    }

}
