package com.velvoto.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvoto.R;
import com.velvoto.util.bitmap.ImageCache;
import com.velvoto.util.bitmap.ImageFetcher;
import com.velvoto.util.bitmap.ImageResizer;
import com.velvoto.util.bitmap.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reading-history list. Each row shows a cover, a time label, the cartoon name and the last
 * chapter read.
 */
public class ListViewAdapter extends BaseAdapter {
	private  LayoutInflater  layoutInflater;
	private ArrayList<String> timeData;
	private ArrayList<String> imgurlData;
	private ArrayList<String> cartoonnameData;
	private ArrayList<String> chapternameData;
	private String[] timeMap;
	private HashMap<String, ArrayList<String>> imageInfoMap;
	private Context context;
	
	public ListViewAdapter(Context context,String[] timeMap,HashMap<String, ArrayList<String>> imageInfoMap){
		
		this.context = context;
		this.timeMap = timeMap;
		this.imageInfoMap = imageInfoMap;
		layoutInflater = LayoutInflater.from(context);
		
	}
	
	
	public ListViewAdapter(Context context,ArrayList<String> time,ArrayList<String> imgurl,ArrayList<String> cartoonname,ArrayList<String> chaptername){
		
		this.context = context;
		timeData = time;
		imgurlData = imgurl;
		cartoonnameData = cartoonname;
		chapternameData = chaptername;
		layoutInflater = LayoutInflater.from(context);
		
	}

	/**
	 * The row count comes from imgurlData alone. timeData, cartoonnameData and chapternameData are
	 * read at the same position, so each must be at least this long. Built from the time and image
	 * maps it has none of these lists (nothing fills them from the maps), so it has no rows.
	 */
	public int getCount() {
		return imgurlData == null ? 0 : imgurlData.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.lv_item, null);
		}
		
		ImageView iv = (ImageView) convertView.findViewById(R.id.image);
		// The placeholder is set on every bind, so a recycled row starts from the default image.
		iv.setBackgroundResource(R.drawable.defaultimage);
		TextView title = (TextView) convertView.findViewById(R.id.title);
		ImageView hengImageView = (ImageView) convertView.findViewById(R.id.hengImageView);
		TextView cartoonname = (TextView) convertView.findViewById(R.id.cartoonname);
		TextView record = (TextView) convertView.findViewById(R.id.readrecord);
		ImageView timeImageView = (ImageView) convertView.findViewById(R.id.todayImageView);
		
		
		
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("reader");
		// Set memory cache to 1/3 of the memory class
		cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(context) / 3;
		ImageResizer mImageWorker;
		
		mImageWorker = new ImageFetcher(context, 120);

		mImageWorker.setImageCache(new ImageCache(context, cacheParams));
		Log.i("pull",imgurlData.get(position) + "bendi==================imgurl==============");
		// This drops everything from the last "_" onward, so "a/b_1.jpg" becomes "a/b". A value
		// with no "_" gives an index of -1, and substring throws StringIndexOutOfBoundsException.
		String imgurl = imgurlData.get(position).substring(0, imgurlData.get(position).lastIndexOf("_"));
		Log.i("pull", imgurl + "=============sub data================");
		
		title.setText(timeData.get(position));		
		mImageWorker.loadImage(imgurl, iv);
		cartoonname.setText(cartoonnameData.get(position));
		record.setText("上次阅读至：" + chapternameData.get(position));
		
		//设横条的样式
		// The title, time icon and bar show on the first row of each day (the first row, or a row
		// whose label differs from the row above) and are hidden on the others, on every bind.
		int bar = position == 0 || !timeData.get(position).equals(timeData.get(position - 1))
				? View.VISIBLE : View.GONE;
		title.setVisibility(bar);
		timeImageView.setVisibility(bar);
		hengImageView.setVisibility(bar);

		return convertView;
	}

}
