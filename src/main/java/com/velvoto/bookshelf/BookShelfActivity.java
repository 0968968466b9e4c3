/*
 * Shows the user's favourite books as a grid of covers, each cover opening a details screen, with
 * an edit mode that lets rows be deleted from the favourites table. Favourites are read from
 * MSqliteManager into the shared list myshelf_data, which both adapters render: MyShelfAdapter for
 * browsing and DeleteShelfAdapter for deleting. The screen width in pixels picks one of three grid
 * views, a row layout and a thumbnail size, and every handler repeats that same choice. onCreate
 * builds the list and wires the buttons. onResume then rebuilds the list from the database each
 * time the screen returns to the foreground.
 */
package com.velvoto.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvoto.R;
import com.velvoto.dao.MSqliteManager;
import com.velvoto.main.BookDetails;
import com.velvoto.util.GeneralTool;
import com.velvoto.widget.MyShelvesView;
import com.velvoto.widget.ShelvesGridView;
import com.velvoto.widget.ShelvesView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Browsing and deleting both read and change one list, so the grid shown and the database stay in
 * step only through the notify calls after each change.
 */
public class BookShelfActivity extends Activity {
	private ShelvesView gridview;
	private ShelvesGridView shelf_gridview;
	private MyShelvesView myshelves_gridview;
	private ImageButton img_button;
	private Button edit_button;
	private TextView bookname_button;
	private Button finish_button,clearhistory_button;
	private Button myshelf_btn,readhistory_btn;
	private MSqliteManager sqlitedbhelper;
    /**
     * Cursor over the favourites query; it is reopened in onResume and closed once its rows are
     * copied into myshelf_data.
     */
    private Cursor MyShelf_Cursorindex;
    /**
     * One map per favourite, keyed bookid, bookname, imageurl, cartoontype and cartoontotalcount.
     * Both adapters index into this list by position, so removing an entry shifts every later
     * position down by one.
     */
    List<HashMap<String, String>> myshelf_data = new ArrayList<HashMap<String, String>>();

    private MyShelfAdapter mAdapter;
    private DeleteShelfAdapter dAdapter;
    private DisplayMetrics dm;
    /**
     * Display width in pixels. Exactly 540, 480 or 320 selects a dedicated grid and layout; any
     * other width, for example 720, uses shelf_gridview with the larger 131 by 147-style thumbnail
     * size of 131 by 177.
     */
    private int ShowWidth;

    Button delete_button;
    /**
     * Scratch values written by MyShelfAdapter.getView for the row being built; they hold only the
     * last row drawn, so click handlers copy them first.
     */
    String cartoonid,cartoontotalcount;
    String cartoonType,picsuffix;
    /**
     * Set at the end of onCreate and used for the analytics calls in onResume and onPause, which
     * the lifecycle runs after onCreate.
     */
    Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookshelf);

		// The width measured here fixes the grid and row layout for the life of the activity; a
		// later rotation does not update ShowWidth.
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		ShowWidth = dm.widthPixels;
		myshelf_btn = (Button)findViewById(R.id.myshelf_btn);
		readhistory_btn = (Button)findViewById(R.id.readhistory_btn);
		gridview  = (ShelvesView) findViewById(R.id.grid_shelves);
		shelf_gridview  = (ShelvesGridView) findViewById(R.id.shelves);
		myshelves_gridview  = (MyShelvesView) findViewById(R.id.myshelves);
		sqlitedbhelper = new MSqliteManager(this);
		MyShelf_Cursorindex = sqlitedbhelper.findAllBookCustomersFavorites();
		mAdapter = new MyShelfAdapter();
		dAdapter = new DeleteShelfAdapter();
		// Copies every favourite row into a map. Android calls onResume right after onCreate, and
		// onResume clears and reloads the list, so this first load is replaced before the screen
		// is first shown.
		while (MyShelf_Cursorindex.moveToNext()) {
			HashMap<String,String> book = new HashMap<String, String>();
			final String cartoon_id =MyShelf_Cursorindex.getString(MyShelf_Cursorindex
					.getColumnIndex("cartoonid"));
			String book_name =MyShelf_Cursorindex.getString(MyShelf_Cursorindex
					.getColumnIndex("cartoonname"));
			String image_url =MyShelf_Cursorindex.getString(MyShelf_Cursorindex
					.getColumnIndex("cartoonimageurl"));
			String cartoon_type =MyShelf_Cursorindex.getString(MyShelf_Cursorindex
					.getColumnIndex("cartoontype"));
			String cartoon_totalcount =MyShelf_Cursorindex.getString(MyShelf_Cursorindex
					.getColumnIndex("cartoontotalcount"));
			book.put("bookid", cartoon_id);
			book.put("bookname", book_name);
			book.put("imageurl", image_url);
			book.put("cartoontype", cartoon_type);
			book.put("cartoontotalcount", cartoon_totalcount);
			myshelf_data.add(book);
		}
		MyShelf_Cursorindex.close();

		// Only one of the three grid views is made visible and given the adapter, and every later
		// adapter swap must go through the same width test to reach that view.
		if (ShowWidth == 540) {
			shelf_gridview.setVisibility(View.VISIBLE);
			shelf_gridview.setAdapter(mAdapter);
			shelf_gridview.setTextFilterEnabled(true);
			registerForContextMenu(shelf_gridview);
		} else
		if (ShowWidth == 480) {
			gridview.setVisibility(View.VISIBLE);
			gridview.setAdapter(mAdapter);
			gridview.setTextFilterEnabled(true);
			registerForContextMenu(gridview);
		} else if (ShowWidth == 320) {
			myshelves_gridview.setVisibility(View.VISIBLE);
			myshelves_gridview.setAdapter(mAdapter);
			myshelves_gridview.setTextFilterEnabled(true);
			registerForContextMenu(myshelves_gridview);
		} else {
			shelf_gridview.setVisibility(View.VISIBLE);
			shelf_gridview.setAdapter(mAdapter);
			shelf_gridview.setTextFilterEnabled(true);
			registerForContextMenu(shelf_gridview);
		}

		edit_button = (Button)findViewById(R.id.editbtn);
		finish_button = (Button)findViewById(R.id.finishbtn);
		clearhistory_button = (Button)findViewById(R.id.clearhistorybtn);

		// Edit mode: the same list is shown through DeleteShelfAdapter, whose rows carry a delete
		// button, and the Finish button replaces Edit.
		edit_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ShowWidth == 540) {
					shelf_gridview.setAdapter(dAdapter);
				} else
				if (ShowWidth == 480) {
					gridview.setAdapter(dAdapter);
				} else if (ShowWidth == 320) {
					myshelves_gridview.setAdapter(dAdapter);
				} else {
					shelf_gridview.setAdapter(dAdapter);
				}
				finish_button.setVisibility(View.VISIBLE);
				edit_button.setVisibility(View.GONE);

			}
		});
		// Leaves edit mode by putting MyShelfAdapter back on the same grid; rows deleted meanwhile
		// are already gone from the shared list.
		finish_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ShowWidth == 540) {
					shelf_gridview.setAdapter(mAdapter);
				} else
				if (ShowWidth == 480) {
					gridview.setAdapter(mAdapter);
				} else if (ShowWidth == 320) {
					myshelves_gridview.setAdapter(mAdapter);
				} else {
					shelf_gridview.setAdapter(mAdapter);
				}
				edit_button.setVisibility(View.VISIBLE);
				finish_button.setVisibility(View.GONE);
			}
		});
		// Only calls deleteReadHistory on the database helper; nothing in this screen's list or
		// grid changes as a result.
		clearhistory_button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sqlitedbhelper.deleteReadHistory();
			}
		});
		// Selects the shelf tab: swaps the tab backgrounds, returns to browsing mode with Edit
		// showing and Finish and Clear hidden.
		myshelf_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				readhistory_btn.setBackgroundResource(R.drawable.rs);
				myshelf_btn.setBackgroundResource(R.drawable.ms1);
				if (ShowWidth == 540) {
					shelf_gridview.setAdapter(mAdapter);
				} else
				if (ShowWidth == 480) {
					gridview.setAdapter(mAdapter);
				} else if (ShowWidth == 320) {
					myshelves_gridview.setAdapter(mAdapter);
				}  else {
					shelf_gridview.setAdapter(mAdapter);
				}
				edit_button.setVisibility(View.VISIBLE);
				finish_button.setVisibility(View.GONE);
				clearhistory_button.setVisibility(View.GONE);
			}
		});

		mContext = this;
	}

	/**
	 * Browsing adapter: draws a cover and title per favourite, and a tap on the cover opens
	 * BookDetails for that book.
	 */
	public class MyShelfAdapter extends BaseAdapter {

        @Override
		public int getCount() {
            return myshelf_data.size();
        }

        @Override
		public Object getItem(int position) {
            return myshelf_data.get(position);
        }

        @Override
		public long getItemId(int position) {
            // The id is just the position, so it does not follow a book once earlier rows are
            // deleted.
            return position;
        }

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater layout_inflater  = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout;
            if (ShowWidth == 540) {
				layout = layout_inflater.inflate(R.layout.shelves_list_item, null);
				img_button = (ImageButton)layout.findViewById(R.id.img_btn);
				bookname_button = (TextView)layout.findViewById(R.id.bookname_btn);

				String image_url = myshelf_data.get(position).get("imageurl");
				String book_name = myshelf_data.get(position).get("bookname");
				cartoonid = myshelf_data.get(position).get("bookid");
				cartoontotalcount = myshelf_data.get(position).get("cartoontotalcount");
				Log.i("pull", cartoontotalcount+"===count=");

				// Keeps only the part after the last slash. For example, an imageurl ending in
				// /covers/abc.jpg gives abc.jpg, and a URL with no slash is used whole because
				// lastIndexOf returns -1 and adding 1 makes 0. A null imageurl throws
				// NullPointerException here.
				String fileName = image_url.substring(image_url.lastIndexOf("/")+1);

				// The cover is looked up by its file name in the velvoto/test folder on external
				// storage.
				String path= Environment.getExternalStorageDirectory().getPath()+"/velvoto"+"/test/"+fileName;
				// Extension after the last dot, so abc.jpg gives jpg. A name with no dot yields
				// the whole name, since the index is again -1 plus 1.
				picsuffix = fileName.substring(fileName.lastIndexOf(".")+1);
				// Decodes the cached cover from external storage at 111 by 147. The same values
				// are passed for the 540, 480 and 320 layouts, while the fallback branch below
				// asks for 131 by 177.
				Bitmap bmp =GeneralTool.getImageThumbnail(path, 111, 147);
				cartoonType = myshelf_data.get(position).get("cartoontype");
				img_button.setImageBitmap(bmp);
				bookname_button.setText(book_name);
				bookname_button.setTextColor(Color.BLACK);
			} else
			if (ShowWidth == 480) {
				layout = layout_inflater.inflate(R.layout.shelf_list_item, null);
				img_button = (ImageButton)layout.findViewById(R.id.img_btn);
				bookname_button = (TextView)layout.findViewById(R.id.bookname_btn);

				String image_url = myshelf_data.get(position).get("imageurl");
				String book_name = myshelf_data.get(position).get("bookname");
				cartoonid = myshelf_data.get(position).get("bookid");
				cartoontotalcount = myshelf_data.get(position).get("cartoontotalcount");
				Log.i("pull", cartoontotalcount+"===count=");

				String fileName = image_url.substring(image_url.lastIndexOf("/")+1);

				String path= Environment.getExternalStorageDirectory().getPath()+"/velvoto"+"/test/"+fileName;
				picsuffix = fileName.substring(fileName.lastIndexOf(".")+1);
				Bitmap bmp =GeneralTool.getImageThumbnail(path, 111, 147);
				cartoonType = myshelf_data.get(position).get("cartoontype");
				img_button.setImageBitmap(bmp);
				bookname_button.setText(book_name);
				bookname_button.setTextColor(Color.BLACK);
			} else if (ShowWidth == 320) {
				layout = layout_inflater.inflate(R.layout.myshelf_list_item, null);
				img_button = (ImageButton)layout.findViewById(R.id.img_btn);
				bookname_button = (TextView)layout.findViewById(R.id.bookname_btn);

				String image_url = myshelf_data.get(position).get("imageurl");
				String book_name = myshelf_data.get(position).get("bookname");
				cartoonid = myshelf_data.get(position).get("bookid");
				cartoontotalcount = myshelf_data.get(position).get("cartoontotalcount");
				Log.i("pull", cartoontotalcount+"===count=");

				String fileName = image_url.substring(image_url.lastIndexOf("/")+1);

				String path= Environment.getExternalStorageDirectory().getPath()+"/velvoto"+"/test/"+fileName;
				picsuffix = fileName.substring(fileName.lastIndexOf(".")+1);
				Bitmap bmp =GeneralTool.getImageThumbnail(path, 111, 147);
				cartoonType = myshelf_data.get(position).get("cartoontype");
				img_button.setImageBitmap(bmp);
				bookname_button.setText(book_name);
				bookname_button.setTextColor(Color.BLACK);
			} else {
				layout = layout_inflater.inflate(R.layout.shelves_list_item, null);
				img_button = (ImageButton)layout.findViewById(R.id.img_btn);
				bookname_button = (TextView)layout.findViewById(R.id.bookname_btn);

				String image_url = myshelf_data.get(position).get("imageurl");
				String book_name = myshelf_data.get(position).get("bookname");
				cartoonid = myshelf_data.get(position).get("bookid");
				cartoontotalcount = myshelf_data.get(position).get("cartoontotalcount");
				Log.i("pull", cartoontotalcount+"===count=");

				String fileName = image_url.substring(image_url.lastIndexOf("/")+1);

				String path= Environment.getExternalStorageDirectory().getPath()+"/velvoto"+"/test/"+fileName;
				picsuffix = fileName.substring(fileName.lastIndexOf(".")+1);
				// Only the fallback width asks for the larger 131 by 177 thumbnail to match its
				// bigger grid cells.
				Bitmap bmp =GeneralTool.getImageThumbnail(path, 131, 177);
				cartoonType = myshelf_data.get(position).get("cartoontype");
				img_button.setImageBitmap(bmp);
				bookname_button.setText(book_name);
				bookname_button.setTextColor(Color.BLACK);
			}
            // Keep this item's values; the fields are overwritten by later getView calls
            final String itemId = cartoonid;
            final String itemTotalCount = cartoontotalcount;
            final String itemType = cartoonType;
            final String itemSuffix = picsuffix;
            // Each row gets its own listener holding the copied values, so tapping any cover sends
            // that row's id, total count, type and suffix as BookDetails extras.
            img_button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent();
					intent.setClass(BookShelfActivity.this, BookDetails.class);
					intent.putExtra("id", itemId);
					intent.putExtra("cartoonTotalCount", itemTotalCount);
					intent.putExtra("cartoonType", itemType);
					intent.putExtra("picsuffix", itemSuffix);
					startActivity(intent);

				}
			});
            return layout;
        }

    }

	/**
	 * Deleting adapter: draws the same covers and titles from the shared list, plus a delete
	 * button on each row.
	 */
	public class DeleteShelfAdapter extends BaseAdapter {

        @Override
		public int getCount() {
            return myshelf_data.size();
        }

        @Override
		public Object getItem(int position) {
            return myshelf_data.get(position);
        }

        @Override
		public long getItemId(int position) {
            return position;
        }

        @Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater layout_inflater  = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout;
            if (ShowWidth == 540) {
				layout = layout_inflater.inflate(R.layout.shelves_list_item1, null);
				ImageView img_button = (ImageButton)layout.findViewById(R.id.img_btn);
				TextView bookname_button = (TextView)layout.findViewById(R.id.bookname_btn);
				// The delete button is stored in a field, then given its listener at the end of
				// this same call, before any other row can overwrite it.
				delete_button = (Button)layout.findViewById(R.id.delete_btn);

				String image_url = myshelf_data.get(position).get("imageurl");
				String book_name = myshelf_data.get(position).get("bookname");
				String bookId = myshelf_data.get(position).get("bookid");

				String fileName = image_url.substring(image_url.lastIndexOf("/")+1);
				String path= Environment.getExternalStorageDirectory().getPath()+"/velvoto"+"/test/"+fileName;
				// Same cached cover lookup as the browsing adapter, using only the file name taken
				// from the URL.
				Bitmap bmp =GeneralTool.getImageThumbnail(path, 111, 147);
				img_button.setImageBitmap(bmp);
				bookname_button.setText(book_name);
				bookname_button.setTextColor(Color.BLACK);
			} else
			if (ShowWidth == 480) {
				layout = layout_inflater.inflate(R.layout.shelf_list_item1, null);
				ImageView img_button = (ImageButton)layout.findViewById(R.id.img_btn);
				TextView bookname_button = (TextView)layout.findViewById(R.id.bookname_btn);
				delete_button = (Button)layout.findViewById(R.id.delete_btn);

				String image_url = myshelf_data.get(position).get("imageurl");
				String book_name = myshelf_data.get(position).get("bookname");
				cartoonid = myshelf_data.get(position).get("bookid");

				String fileName = image_url.substring(image_url.lastIndexOf("/")+1);
				String path= Environment.getExternalStorageDirectory().getPath()+"/velvoto"+"/test/"+fileName;
				Bitmap bmp =GeneralTool.getImageThumbnail(path, 111, 147);
				img_button.setImageBitmap(bmp);
				bookname_button.setText(book_name);
				bookname_button.setTextColor(Color.BLACK);
			} else if (ShowWidth == 320) {
				layout = layout_inflater.inflate(R.layout.myshelf_list_item1, null);
				ImageView img_button = (ImageButton)layout.findViewById(R.id.img_btn);
				TextView bookname_button = (TextView)layout.findViewById(R.id.bookname_btn);
				delete_button = (Button)layout.findViewById(R.id.delete_btn);

				String image_url = myshelf_data.get(position).get("imageurl");
				String book_name = myshelf_data.get(position).get("bookname");
				cartoonid = myshelf_data.get(position).get("bookid");

				String fileName = image_url.substring(image_url.lastIndexOf("/")+1);
				String path= Environment.getExternalStorageDirectory().getPath()+"/velvoto"+"/test/"+fileName;
				Bitmap bmp =GeneralTool.getImageThumbnail(path, 111, 147);
				img_button.setImageBitmap(bmp);
				bookname_button.setText(book_name);
				bookname_button.setTextColor(Color.BLACK);
			} else {
				layout = layout_inflater.inflate(R.layout.shelves_list_item1, null);
				ImageView img_button = (ImageButton)layout.findViewById(R.id.img_btn);
				TextView bookname_button = (TextView)layout.findViewById(R.id.bookname_btn);
				delete_button = (Button)layout.findViewById(R.id.delete_btn);

				String image_url = myshelf_data.get(position).get("imageurl");
				String book_name = myshelf_data.get(position).get("bookname");
				cartoonid = myshelf_data.get(position).get("bookid");

				String fileName = image_url.substring(image_url.lastIndexOf("/")+1);
				String path= Environment.getExternalStorageDirectory().getPath()+"/velvoto"+"/test/"+fileName;
				Bitmap bmp =GeneralTool.getImageThumbnail(path, 131, 177);
				img_button.setImageBitmap(bmp);
				bookname_button.setText(book_name);
				bookname_button.setTextColor(Color.BLACK);
			}
            img_button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
            // Removes the favourite from the database by its bookid first, then drops the entry
            // from the list and redraws. Redrawing rebuilds every row, so each new listener
            // captures the shifted position. For example, deleting position 1 of 3 turns the old
            // position 2 into position 1.
            delete_button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					sqlitedbhelper.deleteReadFavorites(myshelf_data.get(position).get("bookid"));
					myshelf_data.remove(position);
					// Only the delete adapter is told here; the browsing adapter reads the same
					// list and shows the shorter list once Finish puts it back.
					dAdapter.notifyDataSetChanged();
				}
			});

            return layout;
        }

    }


	@Override
    public void onBackPressed() {
    	Activity parent = getParent();
    	if (parent != null) {
    		parent.onBackPressed();
    	} else {
    		super.onBackPressed();
    	}
    }

	@Override
	public void onResume() {
		// Requests a writable database from the helper before the favourites are queried again.
		sqlitedbhelper.getWritableDatabase();
		MyShelf_Cursorindex = sqlitedbhelper.findAllBookCustomersFavorites();
		// Clearing first keeps the rebuild from duplicating the rows loaded in onCreate or on an
		// earlier resume.
		myshelf_data.clear();
		while (MyShelf_Cursorindex.moveToNext()) {
			HashMap<String,String> book = new HashMap<String, String>();
			String cartoon_id =MyShelf_Cursorindex.getString(MyShelf_Cursorindex
					.getColumnIndex("cartoonid"));
			String book_name =MyShelf_Cursorindex.getString(MyShelf_Cursorindex
					.getColumnIndex("cartoonname"));
			String image_url =MyShelf_Cursorindex.getString(MyShelf_Cursorindex
					.getColumnIndex("cartoonimageurl"));
			String cartoon_type =MyShelf_Cursorindex.getString(MyShelf_Cursorindex
					.getColumnIndex("cartoontype"));
			String cartoon_totalcount =MyShelf_Cursorindex.getString(MyShelf_Cursorindex
					.getColumnIndex("cartoontotalcount"));
			book.put("bookid", cartoon_id);
			book.put("bookname", book_name);
			book.put("imageurl", image_url);
			book.put("cartoontype", cartoon_type);
			book.put("cartoontotalcount", cartoon_totalcount);

			// For each favourite the grid chosen by ShowWidth is shown again with MyShelfAdapter,
			// so returning to this screen always leaves edit mode.
			LayoutInflater layout_inflater  = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View layout;
	        if (ShowWidth == 540) {
				layout = layout_inflater.inflate(R.layout.shelves_list_item, null);
				shelf_gridview.setVisibility(View.VISIBLE);
				shelf_gridview.setAdapter(mAdapter);
				shelf_gridview.setTextFilterEnabled(true);
				registerForContextMenu(shelf_gridview);
			} else
			if (ShowWidth == 480) {
				layout = layout_inflater.inflate(R.layout.shelf_list_item, null);
				gridview.setVisibility(View.VISIBLE);
				gridview.setAdapter(mAdapter);
				gridview.setTextFilterEnabled(true);
				registerForContextMenu(gridview);
			} else if (ShowWidth == 320) {
				layout = layout_inflater.inflate(R.layout.myshelf_list_item, null);
				myshelves_gridview.setVisibility(View.VISIBLE);
				myshelves_gridview.setAdapter(mAdapter);
				myshelves_gridview.setTextFilterEnabled(true);
				registerForContextMenu(myshelves_gridview);
			} else {
				layout = layout_inflater.inflate(R.layout.shelves_list_item, null);
				shelf_gridview.setVisibility(View.VISIBLE);
				shelf_gridview.setAdapter(mAdapter);
				shelf_gridview.setTextFilterEnabled(true);
				registerForContextMenu(shelf_gridview);
			}
	        img_button = (ImageButton)layout.findViewById(R.id.img_btn);
			// Same file-name rule as in the adapters: the part of imageurl after its last slash,
			// inside velvoto/test on external storage.
			String fileName = image_url.substring(image_url.lastIndexOf("/")+1);
			String path= Environment.getExternalStorageDirectory().getPath()+"/velvoto"+"/test/"+fileName;
			Bitmap bmp =GeneralTool.getImageThumbnail(path, 111, 147);
			img_button.setImageBitmap(bmp);
			// The row is added only after the adapter has already been set on this pass, which is
			// why both adapters are notified after the loop.
			myshelf_data.add(book);
			// Resets the tab backgrounds and buttons to the shelf tab in browsing mode, matching
			// what the shelf button's click handler does.
			readhistory_btn.setBackgroundResource(R.drawable.rs);
			myshelf_btn.setBackgroundResource(R.drawable.ms1);
			edit_button.setVisibility(View.VISIBLE);
			finish_button.setVisibility(View.GONE);
			clearhistory_button.setVisibility(View.GONE);
		}
		// The loop sets the adapter before each row is added, and not at all when no favorites
		// are left, so the grid's adapter (either one, both share the list) is told of the change.
		mAdapter.notifyDataSetChanged();
		dAdapter.notifyDataSetChanged();
		// The cursor is closed only after every row has been copied out of it.
		MyShelf_Cursorindex.close();
		super.onResume();
		// Paired with MobclickAgent.onPause in onPause, so each visible stretch of this screen is
		// reported to analytics as a start and an end.
		MobclickAgent.onResume(mContext);
	}
	@Override
	public void onPause() {
		super.onPause();
		// Ends the analytics session that onResume started.
		MobclickAgent.onPause(mContext);
	}


}
