/*
 * A GridView that tiles a shelf bitmap across its whole area behind its children. The tiles'
 * vertical start follows the first visible child, so the shelves scroll with the items. The bitmap
 * and tile size come from the shelvesBackground styled attribute read in load. init installs an
 * empty selector.
 */
package com.velvoto.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.velvoto.R;

public class ShelvesGridView extends GridView {
    // 背景图
    private Bitmap    mShelvesBackground;
    // 书架图片宽度
    private int       mShelvesWidth;
    // 书架图片高度
    private int       mShelvesHeight;


    public ShelvesGridView(Context context) {
        super(context);
        init(context);
    }


    public ShelvesGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        load(context, attrs, 1);
        init(context);
    }


    public ShelvesGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        load(context, attrs, defStyle);
        init(context);
    }


    private void load(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ShelvesView, defStyle, 1);
        Resources res = getResources();
        // The decoded bitmap's size becomes the tile size. If decoding yields null, the fields
        // keep their defaults (null, 0, 0) and dispatchDraw draws no tiles.
        int shelvesId = a.getResourceId(R.styleable.ShelvesView_shelvesBackground, 1);
        Bitmap b = BitmapFactory.decodeResource(res, shelvesId);
        if (b != null) {
            mShelvesWidth = b.getWidth();
            mShelvesHeight = b.getHeight();
            mShelvesBackground = b;
        }
        // The TypedArray is returned for reuse here and must not be read afterwards.
        a.recycle();
    }


    private void init(Context context) {
        // Use an empty selector so no selection highlight is drawn.
        final StateListDrawable selector = new StateListDrawable();
        setSelector(selector);
        setDrawSelectorOnTop(false);
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        // With no children, tiling starts at the top edge.
        int top = 0;
        int count = getChildCount();
        if (count > 0) {
            final View first = getChildAt(0);
            // As the grid scrolls, the first child's top goes negative, so the tiles shift with
            // the items.
            top = first.getTop();
        }

        int tileWidth = mShelvesWidth;
        int tileHeight = mShelvesHeight;
        int width = getWidth();
        int height = getHeight();
        Bitmap b = mShelvesBackground;
        final int left = 0;

        // Both tile sizes must be positive, or the loops never advance. They are positive only when
        // a shelf bitmap was decoded (never with the one-argument constructor), so without one
        // nothing is tiled.
        for (int x = left; b != null && x < width; x += tileWidth) {
            // For example, with a height of 800, a tile height of 250 and top at -30, rows are
            // drawn at -30, 220, 470 and 720.
            for (int y = top; y < height; y += tileHeight) {
                canvas.drawBitmap(b, x, y, null);
            }
        }
        // Called after tiling so the children are drawn over the shelves.
        super.dispatchDraw(canvas);
    }
    
}
