/*
 * Shows the list of comments for one item and opens the screen for writing a new one. On creation
 * a blocking progress dialog appears, the item's id and type are read from the launching Intent,
 * and an HTTP GET asks the server for that item's comments. The response body reaches the UI
 * thread through a Handler, where Gson turns it into a CommentsMiniCartoonSum whose list feeds
 * MyAdapter. Each response path closes the dialog. The write button checks the stored session key
 * and goes either to account binding or to CommentsByMe.
 */
package com.velvoto.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velvoto.R;
import com.velvoto.javabean.CommentsMiniCartoon;
import com.velvoto.javabean.CommentsMiniCartoonSum;
import com.velvoto.settings.BindUserAccount;
import com.velvoto.util.SysCons;
import com.velvoto.util.bitmap.ImageCache;
import com.velvoto.util.bitmap.ImageFetcher;
import com.velvoto.util.bitmap.ImageResizer;
import com.velvoto.util.bitmap.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class Comments extends Activity implements OnClickListener {
	private ProgressDialog progressDialog;
	ListView list_comments;
	Button comments_writeComments;
	Context mContext;
	Button comments_back;
	/**
	 * Replaced on each successful load by the parsed server response; its list is what the adapter
	 * shows.
	 */
	CommentsMiniCartoonSum commentsInfo;
	/**
	 * Created in onCreate before the request starts, because the HTTP callback posts into it.
	 */
	Handler handler;
	String id;
	String type;
	String Result;
	public static String value;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comments);
		// Messages come from getEstimate's response handler; msg.what is the code passed to
		// getEstimate and msg.obj is the raw JSON body.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					Gson gson = new Gson();
					commentsInfo = new CommentsMiniCartoonSum();
					commentsInfo = gson.fromJson((String) msg.obj,
							CommentsMiniCartoonSum.class);
					// A new adapter is set on every response instead of updating an existing one.
					list_comments.setAdapter(new MyAdapter(mContext,
							commentsInfo.getList()));
					progressDialog.cancel();
					break;
				}
				super.handleMessage(msg);
			}

		};
		// init must run first: it fills id and type, which the request needs, and creates the
		// progress dialog that the response handlers close.
		init();
		getEstimate("http://comics.example/api/index_2.0.php", id, type, 0);
	}

	private void init() {
		mContext = this;
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("请耐心等待");
		progressDialog.setIndeterminate(true);
		// Back cannot close the dialog, so every request outcome has to cancel it.
		progressDialog.setCancelable(false);
		progressDialog.show();
		comments_back = (Button) findViewById(R.id.comments_back);
		comments_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Both extras are required; the Intent must carry a Bundle, or getExtras() returns null
		// here.
		id = this.getIntent().getExtras().getString("id");
		type = this.getIntent().getExtras().getString("type");
		list_comments = (ListView) findViewById(R.id.list_comments);
		comments_writeComments = (Button) findViewById(R.id.comments_writeComments);
		comments_writeComments.setOnClickListener(this);
	}

	class MyAdapter extends BaseAdapter {
		Context myContext;
		ArrayList<CommentsMiniCartoon> data;

		MyAdapter(Context context, ArrayList<CommentsMiniCartoon> list) {
			myContext = context;
			data = list;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the comment bean, so callers must index data
			// themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Rows are recycled: a new row is inflated and its views cached in a ViewHolder tag
			// only when no old view is passed in.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(myContext).inflate(
						R.layout.subcomments, null);
				viewHolder.score = (RatingBar) convertView
						.findViewById(R.id.bookDetails_ratingBar);
				viewHolder.user_image = (ImageView) convertView
						.findViewById(R.id.user_image);
				viewHolder.comment_content = (TextView) convertView
						.findViewById(R.id.coment_content);
				viewHolder.comment_date = (TextView) convertView
						.findViewById(R.id.coment_date);
				viewHolder.nick_name = (TextView) convertView
						.findViewById(R.id.nickname);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.comment_content.setText(data.get(position).getContent());
			viewHolder.comment_date.setText(data.get(position).getAdd_date());
			viewHolder.nick_name.setText(data.get(position).getUsername());
			// The mark arrives as a string and must parse as a float, for example "4.5" gives four
			// and a half stars; a non-numeric mark makes parseFloat throw.
			viewHolder.score.setRating(Float.parseFloat(data.get(position)
					.getMark()));
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
					"reader");
			// The memory cache gets a third of the app's memory class in bytes, for example 48 MB
			// gives 1024*1024*48/3 = 16,777,216.
			cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(mContext) / 3;
			ImageResizer mImageWorker = new ImageFetcher(mContext, 120);
			mImageWorker
					.setImageCache(new ImageCache(mContext, cacheParams));
			// An empty avatar URL shows the bundled header drawable; any other URL is fetched
			// asynchronously into this row's image view.
			if (data.get(position)
					.getAvatar_url().equals("")) {
				viewHolder.user_image.setImageResource(R.drawable.header);
			} else {
				mImageWorker.loadImage(data.get(position)
						.getAvatar_url(), viewHolder.user_image);
			}
			return convertView;
		}
	}

	private class ViewHolder {
		TextView comment_content;
		TextView comment_date;
		TextView nick_name;
		RatingBar score;
		ImageView user_image;
	}

	/**
	 * The value of what becomes msg.what, and the handler only acts on 0, the value onCreate
	 * passes.
	 */
	private void getEstimate(String surl, String id, String type, final int what) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(SysCons.TIME_OUT);
		RequestParams params = new RequestParams();
		params.put("action", "get_estimate");
		params.put("cid", id);
		params.put("type", type);
		params.put("platform", "android");
		client.get(surl, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				// A null or empty body is not passed on; only the dialog is closed.
				if (content != null && !content.equals("")) {
					Message msg = handler.obtainMessage(what, content);
					handler.sendMessage(msg);
					super.onSuccess(content);
				} else {
					progressDialog.cancel();
				}
			}

			@Override
			public void onFailure(Throwable error, String message) {
				// the dialog is not cancelable, so close it when loading fails
				progressDialog.cancel();
				super.onFailure(error, message);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == comments_writeComments) {
			// A session key of "0", the default when none is stored, means the user is not logged
			// in.
			SharedPreferences settings = getSharedPreferences("logininfo", MODE_PRIVATE);
			String sessionkey = settings.getString("sessionkey", "0");
			String nick_name = settings.getString("nick_name", "0");
			if (sessionkey.equals("0")) {
				Toast.makeText(mContext, "您未登录，请先登录后再来评论", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(Comments.this, BindUserAccount.class);
				Bundle bundle = new Bundle();
				// FLAG "2" and the item id go to the binding screen.
				bundle.putString("FLAG", "2");
				bundle.putString("id", id);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				Intent in = new Intent(Comments.this, CommentsByMe.class);
				in.putExtra("id", id);
				in.putExtra("nick_name", nick_name);
				// The item type is passed on as FLAG; CommentsByMe uses it to decide whether a
				// score is sent and which type value the post carries.
				in.putExtra("FLAG", type);
				startActivity(in);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pairs with onPause so the analytics agent can track time spent on this screen.
		MobclickAgent.onResume(mContext);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(mContext);
	}

}
