/*
 * Lets a logged-in user write a comment, with an optional star rating, for the item whose id
 * arrives in the launching Intent. The FLAG extra decides whether the rating row is shown and
 * which type value, with or without a score, goes into the request URL. Pressing send builds a GET
 * URL carrying the session key and the URL-encoded text and hands it to MyAsyncTask. That task
 * fetches the reply off the UI thread into the shared result field, then reads it on the UI
 * thread: a reply of 1 closes the screen with result code 200, and anything else shows a failure
 * toast.
 */
package com.velvoto.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvoto.R;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

@SuppressLint({ "HandlerLeak", "WorldReadableFiles" })
public class CommentsByMe extends Activity implements OnClickListener {
	EditText commentsByMe_editText;
	Button commentsByMe_comments;
	TextView user_account;
	RatingBar commentsByMe_ratingBar;
	Context mContext;
	Button commentsByme_back;
	// Written by the background task and read afterwards in onPostExecute; if the request throws,
	// the field keeps its previous value, which starts as "0" and therefore counts as failure.
	String result = "0";
	String id;
	String nickname;
	String FLAG;
	RelativeLayout ratingLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.commentsbyme);
		init();
	}

	private void init() {
		mContext = this;
		ratingLayout = (RelativeLayout) findViewById(R.id.ratingLayout);
		commentsByme_back = (Button) findViewById(R.id.commentsByme_back);
		commentsByme_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		id = this.getIntent().getExtras().getString("id");
		nickname = this.getIntent().getExtras().getString("nick_name");
		FLAG = this.getIntent().getExtras().getString("FLAG");
		// FLAG "100" posts with type=2 and no score, so the rating row is hidden.
		if (FLAG != null && FLAG.equals("100")) {
			ratingLayout.setVisibility(View.GONE);
		}
		commentsByMe_ratingBar = (RatingBar) findViewById(R.id.commentsByMe_ratingBar);
		commentsByMe_editText = (EditText) findViewById(R.id.commentsByMe_editText);
		commentsByMe_comments = (Button) findViewById(R.id.commentsByMe_comments);
		user_account = (TextView) findViewById(R.id.user_account);
		user_account.setText("来自:" + nickname);
		commentsByMe_comments.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == commentsByMe_comments) {
			SharedPreferences settings = getSharedPreferences("logininfo", MODE_PRIVATE);
			String session_key = settings.getString("sessionkey", "0");
			try {
				// Without a stored session key the click does nothing, with no message.
				if (!(settings.getString("sessionkey", "0").equals("0"))) {
					String url = "";
					// Empty text shows a toast and sends nothing.
					if (!commentsByMe_editText.getText().toString().equals("")) {
						// FLAG 100 gives type 2 with no score; FLAG 0 or 2 gives type 0; FLAG 1 or
						// 20 gives type 1. Both of those also send the rating as a float string,
						// for example "3.5".
						if (FLAG.equals("100")) {
							url = "http://comics.example/api/index_2.0.php"
									+ "?action=set_estimate&platform=android&cid="
									+ id
									+ "&session_id="
									+ session_key
									+ "&content="
									+ URLEncoder.encode(commentsByMe_editText
											.getText().toString().trim(),
											"UTF-8") + "&type=2";
						} else if (FLAG.equals("0") || FLAG.equals("2")) {
							url = "http://comics.example/api/index_2.0.php"
									+ "?action=set_estimate&platform=android&cid="
									+ id
									+ "&session_id="
									+ session_key
									+ "&content="
									+ URLEncoder.encode(commentsByMe_editText
											.getText().toString().trim(),
											"UTF-8")
									+ "&score="
									+ commentsByMe_ratingBar.getRating()
									+ "&type=0";
						} else if (FLAG.equals("1") || FLAG.equals("20")) {
							url = "http://comics.example/api/index_2.0.php"
									+ "?action=set_estimate&platform=android&cid="
									+ id
									+ "&session_id="
									+ session_key
									+ "&content="
									+ URLEncoder.encode(commentsByMe_editText
											.getText().toString().trim(),
											"UTF-8")
									+ "&score="
									+ commentsByMe_ratingBar.getRating()
									+ "&type=1";
						}
						new MyAsyncTask().execute(url);
					} else {
						Toast.makeText(mContext, "评论不能为空", Toast.LENGTH_LONG).show();
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}
	}

	private class MyAsyncTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(params[0]);
				HttpResponse response = httpClient.execute(httpGet);
				HttpEntity entity = response.getEntity();
				// Stores the body in the outer field, because this task's Void result carries
				// nothing.
				result = EntityUtils.toString(entity);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			// a non-numeric server reply counts as a failed post
			int code;
			try {
				// The Void parameter named result hides the field, so the field is reached through
				// CommentsByMe.this. A reply of "1\n" trims to 1 and counts as success.
				code = Integer.parseInt(String.valueOf(CommentsByMe.this.result).trim());
			} catch (NumberFormatException e) {
				code = 0;
			}
			if (code == 1) {
				// Result code 200 tells a caller that started this screen for a result that the
				// comment was posted, and it is set before finish() so the caller receives it.
				CommentsByMe.this.setResult(200);
				Toast.makeText(CommentsByMe.this.mContext, "评论成功", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(CommentsByMe.this.mContext, "评论失败", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports the start of time on this screen to the analytics agent, which onPause then
		// closes.
		MobclickAgent.onResume(mContext);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(mContext);
	}
}
