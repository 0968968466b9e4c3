/*
 * Holds three lists, ad entries as AdCartoonBook and two CartoonBook lists named cartoon and
 * net_cartoon, each read and replaced through its getter and setter. The getters hand back the
 * stored list, not a copy, so edits to it show up here.
 */
package com.velvoto.javabean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 首页pojo
 *
 */
public class IndexData implements Parcelable{

    ArrayList<AdCartoonBook> ad;

    ArrayList<CartoonBook> cartoon;

    ArrayList<CartoonBook> net_cartoon;


    public ArrayList<AdCartoonBook> getAd() {
        return ad;
    }

    public void setAd(ArrayList<AdCartoonBook> ad) {
        this.ad = ad;
    }

    public ArrayList<CartoonBook> getCartoon() {
        return cartoon;
    }

    public void setCartoon(ArrayList<CartoonBook> cartoon) {
        this.cartoon = cartoon;
    }

    public ArrayList<CartoonBook> getNet_cartoon() {
        return net_cartoon;
    }

    public void setNet_cartoon(ArrayList<CartoonBook> net_cartoon) {
        this.net_cartoon = net_cartoon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }
}
