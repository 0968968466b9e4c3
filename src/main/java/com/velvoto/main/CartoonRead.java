/*
 * Shows one comic chapter as swipeable full-screen pages, taking each page from a finished
 * download folder, from a cache folder, or from a live server stream. onCreate builds filePath,
 * which has one entry per page and holds either a local image path or the placeholder "none". init
 * then binds that list to a vertical pager in landscape or a horizontal pager in portrait.
 * MyAsyncTask turns streamed Base64 pages into cache files, replaces the matching "none" entries
 * and refreshes on-screen pages through onProgressUpdate. Leaving through back or the back icon
 * cancels the stream, stores the current page index with sqlitedbhelper and returns the chapter
 * name as the result.
 */
package com.velvoto.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velvoto.R;
import com.velvoto.dao.MSqliteManager;
import com.velvoto.util.GeneralTool;
import com.velvoto.util.imageview.HackyViewPager;
import com.velvoto.util.imageview.PhotoView;
import com.velvoto.util.imageview.SamplePagerAdapter;
import com.velvoto.widget.PagerVerticalAdapter;
import com.velvoto.widget.VerticalViewPager;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EncodingUtils;

@SuppressLint({ "UseSparseArrays", "HandlerLeak" }) public class CartoonRead
  extends Activity
{
  // cid and lid come from the launching intent; both are joined into the download and cache folder
  // names, so together they pick one folder per chapter.
  private String cid;
  private File file;
  // Holds one entry per page, indexed from 0; each entry is an absolute image path or "none" for a
  // page not yet on disk. Both adapters and MyAsyncTask share this same list instance.
  private ArrayList<String> filePath;
  private HackyViewPager hackyViewPager;
  private SamplePagerAdapter samplePagerAdapter;
  private String isClickMore;
  private String lid;
  private MyAsyncTask myAsyncTask;
  private String name;
  private String num;
  private String path;
  private ImageView read_back;
  // Collects decoded text from the stream across reads, because one page and its end marker can be
  // split over several network chunks.
  private StringBuffer sBuffer;
  private VerticalViewPager verticalViewPager;
  // Static so MyAdapter and MyAsyncTask can reach it; initFinalBitmap replaces it each time init
  // runs.
  public static FinalBitmap mFinalBitmap;
  // Cleared on back, on the back icon and in onDestroy; the download loop checks it before each
  // read and before publishing progress.
  boolean isRunning = true;
  boolean isdownload = true;
  private RelativeLayout galleryToolBarUp;
  private TextView galleryToolBar_title;
  private SeekBar seekBar;
  private TextView seekBarText;
  private int pageIndex = 0;
  private MSqliteManager sqlitedbhelper;
  private MyAdapter myAdapter;
  private Bitmap bitmap;
  // Becomes true once a download is started on a fresh launch, and is saved to the bundle.
  private boolean isRole = false;
  private boolean isShow = true;
  // A nonzero value from the intent or bundle overrides pageIndex once in init, then is reset to
  // 0.
  private int currentitem = 0;
  private Context mContext;
  
  // On a restore, the saved filePath is reused and a new download starts only if some page is
  // still "none". On a fresh launch, the download folder wins when its file count equals num.
  // Otherwise the cache folder is used if it is complete, and if not, the pages are streamed from
  // the server.
  @SuppressLint("UseSparseArrays") protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.cartoonread);
    if (savedInstanceState != null)
    {
      this.pageIndex = savedInstanceState.getInt("local");
      this.isRole = savedInstanceState.getBoolean("isRole");
      this.filePath = savedInstanceState.getStringArrayList("filePath");
      this.isShow = savedInstanceState.getBoolean("isShow");
      // initData also resets currentitem from the intent, so the saved currentitem is read after
      // it to take precedence.
      initData();
      this.currentitem = savedInstanceState.getInt("currentitem");
      // Restarts the stream after a restore while any page is missing. It always writes from index
      // 0, so pages that are already cached are overwritten again.
      if (this.filePath.contains("none"))
      {
        this.myAsyncTask = new MyAsyncTask();
        this.sBuffer = new StringBuffer();
        String sessionkey = getSharedPreferences("logininfo", 0).getString("sessionkey", "0");
        this.myAsyncTask.execute(new String[] { "http://comics.example/api/?platform=android&action=read_cartoon&lid=" + this.lid + "&is_read=1&cid=" + this.cid + "&session_id=" + sessionkey });
      }
      init();
    } else {
      this.filePath = new ArrayList<String>();
      initData();
      this.path = Environment.getExternalStorageDirectory().getPath();
      this.file = new File(this.path + "/velvoto" + "/download" + this.cid + this.lid);
      // Completeness is judged only by file count. For example, num "12" with 12 files in the
      // download folder fills filePath with those 12 paths and skips the network entirely.
      if (this.file.exists() && this.file.listFiles().length == Integer.parseInt(this.num)) {
        for (int i = 0; i < this.file.listFiles().length; i++) {
          this.filePath.add(GeneralTool.listPages(this.file)[i].getAbsolutePath());
        }
      } else {
        this.isdownload = false;
        this.file = new File(this.path + "/velvoto" + "/cache" + this.cid + this.lid);
        // An incomplete or absent cache gets num placeholders first, so the pagers can show their
        // full page count while pages are still arriving.
        if ((!this.file.exists()) || (this.file.listFiles().length != Integer.parseInt(this.num))) {
          int i = 0;
          while (i < Integer.parseInt(this.num))
          {
            this.filePath.add("none");
            i++;
          }
          if (this.file.exists()) {
            i = 0;
            // Cached entries ending in "dat" fill the slot at their listing position; any other
            // file in the cache folder is deleted, and its slot stays "none".
            while (i < this.file.listFiles().length)
            {
              if (GeneralTool.listPages(this.file)[i].getAbsolutePath().endsWith("dat")) {
                this.filePath.set(i, GeneralTool.listPages(this.file)[i].getAbsolutePath());
              } else {
                GeneralTool.listPages(this.file)[i].delete();
              }
              i++;
            }
          }
          if (!this.isRole)
          {
            this.isRole = true;
            this.myAsyncTask = new MyAsyncTask();
            this.sBuffer = new StringBuffer();
            String sessionkey = getSharedPreferences("logininfo", 0).getString("sessionkey", "0");
            this.myAsyncTask.execute(new String[] { "http://comics.example/api/?platform=android&action=read_cartoon&lid=" + this.lid + "&is_read=1&cid=" + this.cid + "&session_id=" + sessionkey });
          }
        } else {
          // The cache is complete here, so its files are used in listing order with no network
          // request.
          for (int i = 0; i < this.file.listFiles().length; i++) {
            this.filePath.add(GeneralTool.listPages(this.file)[i].getAbsolutePath());
          }
        }
      }
      init();
    }
  }
  
  // Reads lid, cid, num, name, item and isClickMore from the intent extras; these extras must
  // exist, because getExtras() is dereferenced directly. The asset bitmap is left null if the
  // asset can't be opened.
  private void initData()
  {
    this.sqlitedbhelper = new MSqliteManager(this);
    this.sqlitedbhelper.getWritableDatabase();
    this.lid = getIntent().getExtras().getString("lid");
    this.cid = getIntent().getExtras().getString("cid");
    this.num = getIntent().getExtras().getString("num");
    this.name = getIntent().getExtras().getString("name");
    this.currentitem = getIntent().getExtras().getInt("item");
    this.isClickMore = getIntent().getExtras().getString("isClickMore");
    this.bitmap = null;
    try
    {
      this.bitmap = BitmapFactory.decodeStream(getResources().getAssets().open("xiaoxiao.jpeg"));
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  // If both pagers existed, the horizontal pager's position would win, since it is read second.
  // galleryToolBarUp must already be set by init, or isShown() throws.
  protected void onSaveInstanceState(Bundle outState)
  {
    if (this.verticalViewPager != null) {
      this.pageIndex = this.verticalViewPager.getCurrentItem();
    }
    if (this.hackyViewPager != null) {
      this.pageIndex = this.hackyViewPager.getCurrentItem();
    }
    this.isShow = this.galleryToolBarUp.isShown();
    outState.putInt("local", this.pageIndex);
    outState.putInt("currentitem", this.currentitem);
    outState.putBoolean("isRole", this.isRole);
    outState.putStringArrayList("filePath", this.filePath);
    outState.putBoolean("isShow", this.isShow);
    super.onSaveInstanceState(outState);
  }
  
  // When external storage is not mounted, rootPath stays empty, so the cache path becomes the bare
  // fbcache string.
  private void initFinalBitmap(String fbcache)
  {
    String rootPath = "";
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    }
    rootPath = rootPath + fbcache;
    File cacheDir = new File(rootPath);
    if (!cacheDir.exists()) {
      cacheDir.mkdirs();
    }
    mFinalBitmap = FinalBitmap.create(this);
    // Allows decoded bitmaps up to 10000 px on each side and lets the memory cache use 80 percent
    // of its budget.
    mFinalBitmap.configBitmapMaxHeight(10000);
    mFinalBitmap.configBitmapMaxWidth(10000);
    mFinalBitmap.configDiskCachePath(rootPath);
    mFinalBitmap.configMemoryCachePercent(0.8F);
  }
  
  // Reads the whole file into a buffer sized by available(), treats the bytes as UTF-8 Base64
  // text, decodes them and builds an RGB_565 bitmap. It returns null if the file is missing or the
  // read fails.
  private Bitmap getBitmapFromLocal(String localUrl)
  {
    Bitmap bitmap = null;
    try
    {
      FileInputStream fin = new FileInputStream(localUrl);
      int length = fin.available();
      byte[] buffer = new byte[length];
      fin.read(buffer);
      String res = EncodingUtils.getString(buffer, "utf-8");
      byte[] decoded = Base64.decode(res, Base64.DEFAULT);
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.RGB_565;
      options.inPurgeable = true;
      options.inInputShareable = true;
      bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length, options);
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return bitmap;
  }
  
  protected void onStop()
  {
    super.onStop();
  }
  
  // Stopping the flag and cancelling the task makes the read loop exit at its next check.
  // cancel(true) also interrupts a thread that is blocked in the request.
  protected void onDestroy()
  {
    this.isRunning = false;
    if (this.myAsyncTask != null) {
      this.myAsyncTask.cancel(true);
    }
    super.onDestroy();
  }
  
  // Binds filePath to the pager for the current orientation. Only one pager field is ever set, and
  // the other stays null; every later pager access checks for null to tell which mode is active.
  private void init()
  {
    this.mContext = this;
    initFinalBitmap("/velvoto/finalimage/cache/");
    this.galleryToolBarUp = ((RelativeLayout)findViewById(R.id.galleryToolBarUp));
    if (!this.isShow) {
      this.galleryToolBarUp.setVisibility(View.GONE);
    } else {
      this.galleryToolBarUp.setVisibility(View.VISIBLE);
    }
    this.galleryToolBar_title = ((TextView)findViewById(R.id.galleryToolBar_title));
    this.seekBar = ((SeekBar)findViewById(R.id.seekBar));
    this.seekBarText = ((TextView)findViewById(R.id.seekBarText));
    
    this.read_back = ((ImageView)findViewById(R.id.read_back));
    this.read_back.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        CartoonRead.this.isRunning = false;
        if (CartoonRead.this.myAsyncTask != null) {
          CartoonRead.this.myAsyncTask.cancel(true);
        }
        Intent intent = new Intent();
        intent.putExtra("chaptername", CartoonRead.this.name);
        // Both branches store the current page for lid. They differ only in the result code: 1
        // when isClickMore is "0", and 3 otherwise.
        if (CartoonRead.this.isClickMore.equals("0"))
        {
          if (CartoonRead.this.hackyViewPager != null) {
            CartoonRead.this.sqlitedbhelper.upReadhistoryRecord(String.valueOf(CartoonRead.this.hackyViewPager.getCurrentItem()), CartoonRead.this.lid);
          } else {
            CartoonRead.this.sqlitedbhelper.upReadhistoryRecord(String.valueOf(CartoonRead.this.verticalViewPager.getCurrentItem()), CartoonRead.this.lid);
          }
          CartoonRead.this.setResult(1, intent);
          CartoonRead.this.finish();
        }
        else
        {
          if (CartoonRead.this.hackyViewPager != null) {
            CartoonRead.this.sqlitedbhelper.upReadhistoryRecord(String.valueOf(CartoonRead.this.hackyViewPager.getCurrentItem()), CartoonRead.this.lid);
          } else {
            CartoonRead.this.sqlitedbhelper.upReadhistoryRecord(String.valueOf(CartoonRead.this.verticalViewPager.getCurrentItem()), CartoonRead.this.lid);
          }
          CartoonRead.this.setResult(3, intent);
          CartoonRead.this.finish();
        }
      }
    });
    // In an orientation that is neither landscape nor portrait, neither pager is created. The seek
    // bar is then left unbound, and the back handlers would then dereference verticalViewPager.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
    {
      this.verticalViewPager = ((VerticalViewPager)findViewById(R.id.verticalViewPager));
      this.myAdapter = new MyAdapter(this.galleryToolBarUp, this.filePath);
      this.verticalViewPager.setAdapter(this.myAdapter);
      this.galleryToolBar_title.setText(this.name);
      // The seek bar is zero-based while the label is one-based. For 20 pages, max is 19, and
      // being at progress 0 shows "1/20".
      this.seekBar.setMax(this.myAdapter.getCount() - 1);
      this.seekBar.setProgress(this.verticalViewPager.getCurrentItem());
      this.seekBarText.setText(this.seekBar.getProgress() + 1 + "/" + (this.seekBar.getMax() + 1));
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {}
        
        public void onStartTrackingTouch(SeekBar bar) {}
        
        public void onStopTrackingTouch(SeekBar bar)
        {
          // The page jumps only when the drag ends. The false argument skips the scroll animation
          // across intermediate pages.
          CartoonRead.this.verticalViewPager.setCurrentItem(bar.getProgress(), false);
        }
      });
      this.verticalViewPager.setOnPageChangeListener(new VerticalOnPageChangeListener());
    }
    else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
    {
      this.hackyViewPager = ((HackyViewPager)findViewById(R.id.galleryExt));
      this.samplePagerAdapter = new SamplePagerAdapter(this.galleryToolBarUp, this.filePath);
      this.hackyViewPager.setAdapter(this.samplePagerAdapter);
      this.galleryToolBar_title.setText(this.name);
      this.seekBar.setMax(this.samplePagerAdapter.getCount() - 1);
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {}
        
        public void onStartTrackingTouch(SeekBar bar) {}
        
        public void onStopTrackingTouch(SeekBar bar)
        {
          CartoonRead.this.hackyViewPager.setCurrentItem(bar.getProgress(), false);
        }
      });
      CartoonRead.this.hackyViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
      {
        public void onPageScrollStateChanged(int state) {}
        
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        
        public void onPageSelected(int position)
        {
          CartoonRead.this.seekBar.setProgress(CartoonRead.this.hackyViewPager.getCurrentItem());
          CartoonRead.this.seekBarText.setText(CartoonRead.this.seekBar.getProgress() + 1 + "/" + (CartoonRead.this.seekBar.getMax() + 1));
        }
      });
    }
    // A launch or restore with a target page moves to that page once; clearing currentitem makes
    // later init calls fall back to pageIndex.
    if (this.currentitem != 0)
    {
      this.pageIndex = this.currentitem;
      this.currentitem = 0;
    }
    if (this.verticalViewPager != null)
    {
      this.verticalViewPager.setCurrentItem(this.pageIndex);
      this.seekBar.setProgress(this.verticalViewPager.getCurrentItem());
    }
    if (this.hackyViewPager != null)
    {
      this.hackyViewPager.setCurrentItem(this.pageIndex);
      this.seekBar.setProgress(this.hackyViewPager.getCurrentItem());
    }
    this.seekBarText.setText(this.seekBar.getProgress() + 1 + "/" + (this.seekBar.getMax() + 1));
  }
  
  // Uses the same history update as the back icon, but always returns result code 1.
  public void onBackPressed()
  {
    this.isRunning = false;
    if (this.myAsyncTask != null) {
      this.myAsyncTask.cancel(true);
    }
    Intent intent = new Intent();
    intent.putExtra("chaptername", this.name);
    if (this.hackyViewPager != null) {
      this.sqlitedbhelper.upReadhistoryRecord(String.valueOf(this.hackyViewPager.getCurrentItem()), this.lid);
    } else {
      this.sqlitedbhelper.upReadhistoryRecord(String.valueOf(this.verticalViewPager.getCurrentItem()), this.lid);
    }
    setResult(1, intent);
    finish();
    super.onBackPressed();
  }
  
  public void onResume()
  {
    super.onResume();
    MobclickAgent.onResume(this.mContext);
  }
  
  public void onPause()
  {
    super.onPause();
    MobclickAgent.onPause(this.mContext);
  }
  
  // Adapter for the landscape vertical pager. Tapping a page toggles the toolbar layout rl between
  // visible and invisible, whether the page shows an image or the loading panel.
  class MyAdapter
    extends PagerVerticalAdapter
  {
    private RelativeLayout rl;
    private ArrayList<String> filePath;
    
    public MyAdapter(RelativeLayout rl, ArrayList<String> filePath)
    {
      this.rl = rl;
      this.filePath = filePath;
    }
    
    public int getCount()
    {
      return this.filePath.size();
    }
    
    public boolean isViewFromObject(View view, Object object)
    {
      return view == object;
    }
    
    /**
     * A "none" entry shows the loading panel instead of the image. The page stays in that state
     * until onProgressUpdate finds it, or until it is instantiated again after its path is filled
     * in.
     */
    public Object instantiateItem(ViewGroup container, final int position)
    {
      View view = LayoutInflater.from(container.getContext()).inflate(R.layout.viewpagernewitem, null);
      PhotoView photoView = (PhotoView)view.findViewById(R.id.photoView);
      RelativeLayout progressBar = (RelativeLayout)view.findViewById(R.id.progressBar);
      if (!this.filePath.get(position).equals("none"))
      {
        CartoonRead.mFinalBitmap.display(photoView, this.filePath.get(position));
        photoView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        photoView.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            if (CartoonRead.MyAdapter.this.rl.isShown()) {
              CartoonRead.MyAdapter.this.rl.setVisibility(View.INVISIBLE);
            } else {
              CartoonRead.MyAdapter.this.rl.setVisibility(View.VISIBLE);
            }
          }
        });
      }
      else
      {
        photoView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            if (CartoonRead.MyAdapter.this.rl.isShown()) {
              CartoonRead.MyAdapter.this.rl.setVisibility(View.INVISIBLE);
            } else {
              CartoonRead.MyAdapter.this.rl.setVisibility(View.VISIBLE);
            }
          }
        });
      }
      // The position tag lets onProgressUpdate find this page view with findViewWithTag after its
      // image arrives.
      view.setTag(position);
      container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      return view;
    }
    
    public void destroyItem(ViewGroup container, int position, Object object)
    {
      container.removeView((View)object);
    }
  }
  
  // Downloads the whole chapter as one text stream. Each page is cut out when its end marker
  // appears, decoded, saved as index.dat in the cache folder, and its filePath slot is updated.
  // Files are named by arrival order, starting at 0.
  private class MyAsyncTask
    extends AsyncTask<String, Integer, Void>
  {
    private MyAsyncTask() {}
    
    protected Void doInBackground(String... params)
    {
      try
      {
        HttpGet httpGet = new HttpGet(params[0]);
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse httpResponse = httpClient.execute(httpGet);
        HttpEntity entity = httpResponse.getEntity();
        InputStream in = entity.getContent();
        // Reads up to 102400 bytes at a time. Each chunk is turned into text on its own before it
        // is appended to sBuffer.
        byte[] buffer = new byte[102400];
        int index = 0;
        int count;
        // The loop ends at end of stream or as soon as isRunning is cleared. Any page that is
        // partly buffered at that point is discarded.
        while (((count = in.read(buffer)) != -1) && (CartoonRead.this.isRunning)) {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          baos.write(buffer, 0, count);
          String chunk = baos.toString();
          CartoonRead.this.sBuffer.append(chunk);
          // Each image arrives Base64-encoded, terminated by a "FILE-END:nnn" marker
          while (CartoonRead.this.sBuffer.toString().matches(".*FILE-END:[0-9][0-9][0-9].*"))
          {
            Log.d("独家漫画", "我正在下载独家漫画第" + index + "张");
            // parts[0] is everything before the first marker, so one loop pass handles exactly one
            // page. The inner loop repeats while more complete pages are still buffered.
            String[] parts = CartoonRead.this.sBuffer.toString().split("FILE-END:[0-9]{3}");
            // Removes the page text together with its marker. The 12 characters are the 9 of
            // "FILE-END:" plus three digits; for example, a 5000-character page removes 5012
            // characters.
            CartoonRead.this.sBuffer = CartoonRead.this.sBuffer.delete(0, parts[0].toString().length() + 12);
            String rootPath = Environment.getExternalStorageDirectory().getPath();
            File cacheDir = new File(rootPath + "/velvoto" + "/cache" + CartoonRead.this.cid + CartoonRead.this.lid);
            if (!cacheDir.exists()) {
              cacheDir.mkdirs();
            }
            File imageFile = new File(rootPath + "/velvoto" + "/cache" + CartoonRead.this.cid + CartoonRead.this.lid, index + ".dat");
            FileOutputStream out = new FileOutputStream(imageFile);
            // The first 14 characters of each part are skipped before the Base64 decoding. The
            // file holds the decoded binary image, not text.
            String encoded = parts[0].substring(14);
            out.write(Base64.decode(encoded, Base64.DEFAULT));
            System.gc();
            out.flush();
            out.close();
            // Replacing "none" with the new file path lets any later instantiateItem call show the
            // image directly.
            CartoonRead.this.filePath.set(index, rootPath + "/velvoto" + "/cache" + CartoonRead.this.cid + CartoonRead.this.lid + "/" + index + ".dat");
            Log.d("独家漫画", "我已经下载完成独家漫画第" + index + "张");
            // Only the current page and its direct neighbours are refreshed, because pages farther
            // away have no view to update. They read the new path from filePath when they are
            // created again.
            if (CartoonRead.this.isRunning) {
              if ((CartoonRead.this.hackyViewPager != null) && ((index == CartoonRead.this.hackyViewPager.getCurrentItem()) || (index == CartoonRead.this.hackyViewPager.getCurrentItem() + 1) || (index == CartoonRead.this.hackyViewPager.getCurrentItem() - 1))) {
                publishProgress(index);
              }
              if ((CartoonRead.this.verticalViewPager != null) && ((index == CartoonRead.this.verticalViewPager.getCurrentItem()) || (index == CartoonRead.this.verticalViewPager.getCurrentItem() + 1) || (index == CartoonRead.this.verticalViewPager.getCurrentItem() - 1))) {
                publishProgress(index);
              }
            }
            index++;
          }
          baos.flush();
          baos.close();
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      return null;
    }
    
    protected void onPostExecute(Void result)
    {
      super.onPostExecute(result);
    }
    
    protected void onPreExecute()
    {
      super.onPreExecute();
    }
    
    /**
     * Runs on the UI thread. It looks up the page view by its position tag; if that view has since
     * been destroyed, nothing happens.
     */
    protected void onProgressUpdate(Integer... values)
    {
      if (CartoonRead.this.hackyViewPager != null)
      {
        View view = CartoonRead.this.hackyViewPager.findViewWithTag(values[0]);
        if (view != null)
        {
          PhotoView photoView = (PhotoView)view.findViewById(R.id.photoView);
          RelativeLayout progressBar = (RelativeLayout)view.findViewById(R.id.progressBar);
          CartoonRead.mFinalBitmap.display(photoView, CartoonRead.this.filePath.get(values[0]));
          photoView.setVisibility(View.VISIBLE);
          progressBar.setVisibility(View.GONE);
        }
      }
      if (CartoonRead.this.verticalViewPager != null)
      {
        View view = CartoonRead.this.verticalViewPager.findViewWithTag(values[0]);
        if (view != null)
        {
          PhotoView photoView = (PhotoView)view.findViewById(R.id.photoView);
          RelativeLayout progressBar = (RelativeLayout)view.findViewById(R.id.progressBar);
          CartoonRead.mFinalBitmap.display(photoView, CartoonRead.this.filePath.get(values[0]));
          photoView.setVisibility(View.VISIBLE);
          progressBar.setVisibility(View.GONE);
        }
      }
      super.onProgressUpdate(values);
    }
  }
  
  // Keeps the seek bar and page label in step with the vertical pager during every scroll step,
  // not only when a page settles.
  private class VerticalOnPageChangeListener
    extends VerticalViewPager.SimpleOnPageChangeListener
  {
    private VerticalOnPageChangeListener() {}
    
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
      CartoonRead.this.seekBar.setProgress(CartoonRead.this.verticalViewPager.getCurrentItem());
      CartoonRead.this.seekBarText.setText(CartoonRead.this.seekBar.getProgress() + 1 + "/" + (CartoonRead.this.seekBar.getMax() + 1));
      super.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }
    
    public void onPageSelected(int position)
    {
      super.onPageSelected(position);
    }
    
    public void onPageScrollStateChanged(int state)
    {
      super.onPageScrollStateChanged(state);
    }
  }
}
