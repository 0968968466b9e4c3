/*
 * Shows a book's details from values passed as Intent extras: name, type, description, status,
 * latest chapter, author and a cover image string. onCreate removes the title bar, sets the layout
 * and then runs init, which fills each TextView, builds an image cache sized from the memory
 * class, loads the cover into the ImageView and makes the back button call finish. A ListView gets
 * MyAdapter, whose rows use the ViewHolder pattern. onResume and onPause report the screen's
 * session to the Umeng analytics agent.
 */
package com.velvoto.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvoto.R;
import com.velvoto.util.bitmap.ImageCache;
import com.velvoto.util.bitmap.ImageFetcher;
import com.velvoto.util.bitmap.ImageResizer;
import com.velvoto.util.bitmap.Utils;
import com.umeng.analytics.MobclickAgent;

public class AuthorIntroductionActivity extends Activity {
	ImageView authorIntroduction_imageView;
    TextView introduceTextview;
	Button introduction_back;
	ListView list_authorIntroduction;
	Context mContext;
	TextView authorIntroduction_name;
	TextView authorIntroduction_country;
	TextView authorIntroduction_introduction;
	TextView cartoonName;
	private ImageResizer mImageWorker;
	TextView  book_classicfication;
	TextView  bookDetails_state;
	private TextView upTo;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView; Android throws if a window feature
		// is requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.authorintroduction);
		init();
	}

	/**
	 * Every value comes from getIntent().getExtras(), so the starting Intent must carry extras or
	 * these calls fail with a null Bundle; a missing key gives null, which shows as the text
	 * "null" after the label.
	 */
	private void init() {
		mContext = this;
		authorIntroduction_imageView = (ImageView) findViewById(R.id.authorIntroduction_imageView);
		introduceTextview=(TextView) findViewById(R.id.cartoon_content);
		cartoonName=(TextView) findViewById(R.id.bookDetails_name);
		cartoonName.setText(getIntent().getExtras().getString("cartoonname"));
		book_classicfication=(TextView) findViewById(R.id.book_classicfication);
		// The label prefixes mean "Type:", "Status:", "Updated to:" and below "Author:".
		book_classicfication.setText("类型："+getIntent().getExtras().getString("classicfication"));
		// Six leading spaces indent the first line of the description.
		introduceTextview.setText("      "+getIntent().getExtras().getString("bookdescription"));
		bookDetails_state=(TextView) findViewById(R.id.bookDetails_state);
		bookDetails_state.setText("状态："+getIntent().getExtras().getString("cartoonstatus"));
		upTo=(TextView) findViewById(R.id.upto);
		upTo.setText("已更新至："+getIntent().getExtras().getString("chaptername"));
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				"reader");
		// The product is formed before dividing, so a memory class of 48 gives 1024*1024*48/3 =
		// 16,777,216.
		cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(mContext) / 3;  
		mImageWorker = new ImageFetcher(mContext, 120);
		mImageWorker.setImageCache(new ImageCache(mContext, cacheParams));
		// The default drawable is set as the background, apart from the image that loadImage
		// places in the view.
		authorIntroduction_imageView.setBackgroundResource(R.drawable.defaultimage);
		mImageWorker.loadImage(getIntent().getExtras().getString("cartoonphoto"), authorIntroduction_imageView);

		introduction_back = (Button) findViewById(R.id.introduction_back);
		introduction_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing the activity returns to whatever screen started it.
				finish();
			}
		});
		authorIntroduction_name = (TextView) findViewById(R.id.authorIntroduction_name);
		authorIntroduction_name.setText("作者："+getIntent().getExtras().getString("authname"));
		authorIntroduction_country = (TextView) findViewById(R.id.authorIntroduction_country);
		authorIntroduction_introduction = (TextView) findViewById(R.id.authorIntroduction_introduction);
		list_authorIntroduction = (ListView) findViewById(R.id.list_authorIntroduction);
		list_authorIntroduction.setAdapter(new MyAdapter(mContext));
	}

	// 配置 listview的Adapter
	class MyAdapter extends BaseAdapter {
		Context myContext;

		MyAdapter(Context context) {
			myContext = context;
		}

		/**
		 * With a count of 0 the ListView requests no rows, so getView is not called and the list
		 * stays empty.
		 */
		public int getCount() {
			return 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A new row view is inflated only when none is recycled; its child views are looked up
			// once and kept in a ViewHolder set as the tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(myContext).inflate(
						R.layout.subauthorintroduction, null);
				viewHolder.subintroduction_imageView = (ImageView) convertView
						.findViewById(R.id.subintroduction_imageView);
				viewHolder.subintroduction_bookName = (TextView) convertView
						.findViewById(R.id.subintroduction_bookName);
				viewHolder.subintroduction_downloadNum = (TextView) convertView
						.findViewById(R.id.subintroduction_downloadNum);
				viewHolder.subintroduction_viewPoint = (TextView) convertView
						.findViewById(R.id.subintroduction_viewPoint);
				viewHolder.subintroduction_score = (TextView) convertView
						.findViewById(R.id.subintroduction_score);
				convertView.setTag(viewHolder);
			} else {
				// A recycled row reuses the holder stored in its tag instead of calling
				// findViewById again.
				viewHolder = (ViewHolder) convertView.getTag();
			}
			return convertView;
		}
	}

	class ViewHolder {
		ImageView subintroduction_imageView;
		TextView subintroduction_bookName, subintroduction_downloadNum,
				subintroduction_viewPoint, subintroduction_score;
	}

	public void onResume() {
		super.onResume();
		// onResume and onPause are paired so the agent can time how long this screen stays in
		// front.
		MobclickAgent.onResume(mContext);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(mContext);
	}
}
