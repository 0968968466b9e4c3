/*
 * Shows each string of a list as a text cell in a grid; tapping a cell starts SearchActivity with
 * that cell's text under "searchKey" and "1" under "searchFlag". The list is kept by reference,
 * not copied, and is read at each position during binding.
 */
package com.velvoto.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvoto.R;
import com.velvoto.main.SearchActivity;

import java.util.List;

public class GridViewAdapter extends BaseAdapter {

	private Context mContext;
	private List<String> keyList;
	
	
	public GridViewAdapter(Context c, List<String> searchkeyList) {
		mContext = c;
		this.keyList = searchkeyList;
	}

	public int getCount() {
		Log.i("pull", keyList.size() + "=====SIZE========");
		return keyList.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		List<String> searchkey = keyList;

		// The grid hands back recycled cells, so inflation happens only when none is offered. The
		// text and click listener are set again on every bind.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.searchkeyitem, null);
		}
		final TextView searchTextView = (TextView) convertView
				.findViewById(R.id.searchkey);
		if (searchkey != null) {
			searchTextView.setText(searchkey.get(position));
			// The listener reads the text view when the click happens, so a recycled cell searches
			// for the key it shows now, not the one it showed when first bound.
			searchTextView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(mContext, SearchActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("searchFlag", "1");
					bundle.putString("searchKey", searchTextView.getText()
							.toString());
					intent.putExtras(bundle);
					mContext.startActivity(intent);
				}
			});
		}
		return convertView;
	}

}
