/*
 * Plain holder for two lists, classification entries of CategoryCartoonData and region entries of
 * CategoryCartoonRegionData, each read and replaced through its getter and setter. The getters
 * return the stored list itself rather than a copy, so a caller that edits it changes this object.
 * describeContents reports 0, meaning no file descriptors among its contents.
 */
package com.velvoto.javabean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 分类pojo——漫画
 *
 */
public class CategoryCartoon implements Parcelable{

    ArrayList<CategoryCartoonData> classification;

    ArrayList<CategoryCartoonRegionData> region;


    public ArrayList<CategoryCartoonRegionData> getRegion() {
        return region;
    }

    public void setRegion(ArrayList<CategoryCartoonRegionData> region) {
        this.region = region;
    }

    public ArrayList<CategoryCartoonData> getClassification() {
        return classification;
    }

    public void setClassification(ArrayList<CategoryCartoonData> classification) {
        this.classification = classification;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }
}
