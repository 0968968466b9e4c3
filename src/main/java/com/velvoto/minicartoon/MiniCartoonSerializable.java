/*
 * Serializable holder for the offline cartoon item list, read from disk by the load screen and
 * sent as an Intent extra to the detail screen.
 */
package com.velvoto.minicartoon;

import com.velvoto.javabean.MiniCartoonItem;

import java.io.Serializable;
import java.util.ArrayList;

public class MiniCartoonSerializable implements Serializable{

	private static final long serialVersionUID = 1L;
	private ArrayList<MiniCartoonItem> miniCartoonItems;
	
	public MiniCartoonSerializable() {
		miniCartoonItems = new ArrayList<MiniCartoonItem>();
	}

	public ArrayList<MiniCartoonItem> getMiniCartoonItems() {
		return miniCartoonItems;
	}

	public void setMiniCartoonItems(ArrayList<MiniCartoonItem> miniCartoonItems) {
		this.miniCartoonItems = miniCartoonItems;
	}
}
