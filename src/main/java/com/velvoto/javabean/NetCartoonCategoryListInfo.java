/*
 * Carries one page of CategoryData entries together with its Pagination, and moves both through an
 * Android Parcel. writeToParcel writes the cartoon list and then the pagination. CREATOR rebuilds
 * an instance through the private constructor, which reads them back in the same order.
 */
package com.velvoto.javabean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 网播漫画分类pojo
 *
 */
public class NetCartoonCategoryListInfo implements Parcelable {

    public static Parcelable.Creator<NetCartoonCategoryListInfo> getCreator() {
        return CREATOR;
    }

    public NetCartoonCategoryListInfo() {
    }

    ArrayList<CategoryData> cartoon;



    Pagination pagination;


    /**
     * 从序列化中拿出数据
     */
    private NetCartoonCategoryListInfo(Parcel data) {
        // readArrayList uses CategoryData's class loader to resolve list elements; it must come
        // before the pagination read to match writeToParcel.
        cartoon = data.readArrayList(CategoryData.class.getClassLoader());
        pagination = data.readParcelable(Pagination.class.getClassLoader());
    }

    public ArrayList<CategoryData> getCartoon() {
        return cartoon;
    }

    public void setCartoon(ArrayList<CategoryData> cartoon) {
        this.cartoon = cartoon;
    }

    public Pagination getPagination() {
        return pagination;
    }

    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(cartoon);
        // The flags are passed through to Pagination.writeToParcel, which ignores them; a null
        // pagination writes a null marker that readParcelable turns back into null.
        dest.writeParcelable(pagination, flags);

    }

    public static final Parcelable.Creator<NetCartoonCategoryListInfo> CREATOR = new Creator<NetCartoonCategoryListInfo>() {

        @Override
        public NetCartoonCategoryListInfo createFromParcel(Parcel source) {
            return new NetCartoonCategoryListInfo(source);
        }

        @Override
        public NetCartoonCategoryListInfo[] newArray(int size) {
            return new NetCartoonCategoryListInfo[size];
        }
    };
}
