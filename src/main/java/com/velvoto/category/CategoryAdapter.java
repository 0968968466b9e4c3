/*
 * Binds a list of categories sorted by alphabet key to rows, each with an optional letter badge
 * image and a title. The badge is visible only on the first row of each run of equal keys, which
 * gives the list one header per letter. getPositionForSection lets a fast-scroll index jump to the
 * first row of a letter.
 */
package com.velvoto.category;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.velvoto.R;
import com.velvoto.javabean.CategoryByLetter;

import java.util.HashMap;
import java.util.List;

/**
 * 分类按字母显示适配器
 * 
 */
public class CategoryAdapter extends BaseAdapter implements SectionIndexer{
	private Context myContext;
	private List<CategoryByLetter> list;
	/**
	 * Holds the row currently being bound; every getView call overwrites it.
	 */
	private CategoryByLetter categoryByLetter;
	
	//图片map
	HashMap<String, Integer> map = new HashMap<String, Integer>();
	public CategoryAdapter(Context context,List list){
		this.myContext = context;
		this.list = list;
		
		map.put("a", R.drawable.letter_01);
		map.put("b", R.drawable.letter_02);
		map.put("c", R.drawable.letter_03);
		map.put("d", R.drawable.letter_04);
		map.put("e", R.drawable.letter_05);
		map.put("f", R.drawable.letter_06);
		map.put("g", R.drawable.letter_07);
		map.put("h", R.drawable.letter_08);
		map.put("i", R.drawable.letter_09);
		map.put("j", R.drawable.letter_10);
		map.put("k", R.drawable.letter_11);
		map.put("l", R.drawable.letter_12);
		map.put("m", R.drawable.letter_13);
		map.put("n", R.drawable.letter_14);
		map.put("o", R.drawable.letter_15);
		map.put("p", R.drawable.letter_16);
		map.put("q", R.drawable.letter_17);
		map.put("r", R.drawable.letter_18);
		map.put("s", R.drawable.letter_19);
		map.put("t", R.drawable.letter_20);
		map.put("u", R.drawable.letter_21);
		map.put("v", R.drawable.letter_22);
		map.put("w", R.drawable.letter_23);
		map.put("x", R.drawable.letter_24);
		map.put("y", R.drawable.letter_25);
		map.put("z", R.drawable.letter_26);
		map.put("other", R.drawable.letter_other);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflated rows keep their ViewHolder as the tag, so recycled rows skip findViewById.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(myContext).inflate(R.layout.categoryitembyletter, null);
			holder.tvLetter = (TextView) convertView.findViewById(R.id.tvLetter);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		categoryByLetter = list.get(position);
		if(position == 0){
			holder.tvLetter.setVisibility(View.VISIBLE);
			holder.tvLetter.setBackgroundResource(map.get(categoryByLetter.getAlphabet()));
		}else{
			// A badge is hidden when the previous row has the same key; for example, in a list
			// with keys a, a, b, only rows 0 and 2 show one.
			CategoryByLetter mContent = list.get(position - 1);
			String previewStr = mContent.getAlphabet();
			if (previewStr.equals(categoryByLetter.getAlphabet())) {
				holder.tvLetter.setVisibility(View.GONE);
				holder.tvLetter.setBackgroundResource(map.get(categoryByLetter.getAlphabet()));
			} else {
				holder.tvLetter.setVisibility(View.VISIBLE);
				holder.tvLetter.setBackgroundResource(map.get(categoryByLetter.getAlphabet()));
			}
		}
		holder.tvTitle.setText(categoryByLetter.getName());
		
		return convertView;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// Compares sectionIndex as a character code with the uppercased first character of each
		// key. For example, 66 ('B') returns the first row whose key is "b", and -1 means no row
		// matches.
		for (int i = 0; i < getCount(); i++) {
			CategoryByLetter categoryByLetter = list.get(i);
			String name = categoryByLetter.getAlphabet();
			char firstChar = name.toUpperCase().charAt(0);
			if (firstChar == sectionIndex) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}
	/**
	 * Caches the two text views of one inflated row.
	 */
	private class ViewHolder {
		TextView tvLetter;
		TextView tvTitle;
	}
}
