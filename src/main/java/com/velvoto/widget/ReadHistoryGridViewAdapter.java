/*
 * Binds reading-history cells in a grid. Each position shows a cover image, a name and the last
 * chapter read, taken from three parallel lists at the same index. The image address is cut before
 * its last underscore, then loaded into the cell through an ImageFetcher with a memory cache. The
 * constructor that takes only a size leaves the lists null, so the adapter then reports no cells.
 */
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

public class ReadHistoryGridViewAdapter extends BaseAdapter {

	private int size;
	private ArrayList<String> cartoonnameData;
	private ArrayList<String> chapternameData;
	private ArrayList<String> imgurlData; 
	private LayoutInflater layoutInflater;
	private Context context;
	/**
	 * Replaced on every getView call, so it holds only the fetcher made for the most recent bind.
	 */
	private ImageResizer mImageWorker;
	
	public ReadHistoryGridViewAdapter(Context context,int size){
		
		this.context = context;
		this.size = size;
		layoutInflater = LayoutInflater.from(context);
		
	}
	
	
	/**
	 * The three lists are stored without copying and must stay index-aligned: position i of each
	 * describes the same entry.
	 */
	public ReadHistoryGridViewAdapter(Context context,ArrayList<String> cartoonname,ArrayList<String> chaptername,ArrayList<String> imgurl){
		
		this.context = context;
		cartoonnameData = cartoonname;
		chapternameData = chaptername;
		imgurlData = imgurl;
		layoutInflater = LayoutInflater.from(context);
		
	}

	
	@Override
	public int getCount() {
		// The count comes from imgurlData. cartoonnameData and chapternameData are read at the
		// same position, so each must be at least as long. Built with the size alone it has no
		// data, so no cells.
		return imgurlData == null ? 0 : imgurlData.size();
	}

	
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// Inflate only when the grid offers no recycled cell to reuse.
			convertView = layoutInflater.inflate(R.layout.gv_item, null);
		}
		
		ImageView iv = (ImageView) convertView.findViewById(R.id.image);
		TextView title = (TextView) convertView.findViewById(R.id.title);
		TextView record = (TextView) convertView.findViewById(R.id.readrecord);
		


		// A new cache configuration, cache and fetcher are built on each bind. The size is
		// computed in integer arithmetic with the multiplication first. For example, a memory
		// class of 48 gives 1024*1024*48 = 50331648, and dividing by 3 gives 16777216.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("reader");
		// Set memory cache to 1/3 of the memory class
		cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(context) / 3;
		
		mImageWorker = new ImageFetcher(context, 120);

		mImageWorker.setImageCache(new ImageCache(context, cacheParams));
		Log.i("pull",imgurlData.get(position) + "bendi==================imgurl==============");
		// Each address must contain an underscore. For example, "cover_12" becomes "cover". With
		// no underscore, lastIndexOf returns -1 and substring throws.
		String imgurl = imgurlData.get(position).substring(0, imgurlData.get(position).lastIndexOf("_"));
		Log.i("pull", imgurl + "=============sub data================");
		mImageWorker.loadImage(imgurl, iv);		
		
		title.setText(cartoonnameData.get(position));
		record.setText("上次阅读至：" + chapternameData.get(position));

		return convertView;
		
	}

}
