/*
 * Shows a palette bitmap with a stroked circle marking the picked point, and reports the pixel
 * colour under the finger to a ColorChangedListener. Touches go from onTouchEvent to initColor,
 * which checks the bitmap bounds and then calls isCenter. isCenter accepts only points in a ring
 * around the bitmap centre and moves the marker to them. The sampled colour then goes to the
 * listener and the view redraws. The ring radii and the marker size depend on whether the bitmap
 * is 540 by 540. While rhythm mode is set, touches are refused and ShowToastListener is notified
 * instead.
 */
package com.ralderel.blelight.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.ralderel.blelight.R;

public class ColorPaletteView extends ImageView {
    /**
     * 调色板画笔
     */
    private Paint mCenterPaint;
    /**
     * 调色板bitmap
     */
    private Bitmap bitmap;

    /**
     * Marker centre, in the same coordinates as the touch events. Only init and an accepted
     * isCenter call write it.
     */
    private int x = 0;
    private int y = 0;
    /**
     * 是否处于节奏状态
     */
    private boolean isRhythm = false;
    /**
     * 颜色改变监听接口
     */
    private ColorChangedListener colorChangedListener;
    /**
     * Dimensions of the current bitmap. They drive isXhdpi and the centre used by getRadius.
     */
    private int width, height;

    public ColorPaletteView(Context context) {
        this(context, null);
    }

    public ColorPaletteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPaletteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private ShowToastListener mShowToastListener;

    public void setmShowToastListener(ShowToastListener mShowToastListener) {
        this.mShowToastListener = mShowToastListener;
    }

    public void setOnColorChangedListener(ColorChangedListener colorChangedListener) {
        this.colorChangedListener = colorChangedListener;
    }

    private void init(AttributeSet attrs, int defStyle) {

        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.ColorPaletteView, defStyle, 0);

        int centerColor = array.getColor(R.styleable.ColorPaletteView_center_color, Color.WHITE);
        array.recycle();
        //调色板内线圈画笔

        mCenterPaint = new Paint();
        mCenterPaint.setAntiAlias(true);    //抗锯齿
        mCenterPaint.setStrokeWidth(3f);    //画笔粗细
        mCenterPaint.setStyle(Paint.Style.STROKE);
        mCenterPaint.setColor(centerColor);
        bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.caiguang);
        setImageBitmap(bitmap);
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        // The marker starts 125 pixels right of and below the centre. For a 540 bitmap that is
        // (395, 395), about 177 from the centre, which lies inside the 70 to 190 ring.
        x = bitmap.getWidth() / 2 + 125;
        y = bitmap.getHeight() / 2 + 125;
    }

    /**
     * 也可以初始化画笔在这里面
     *
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The marker radius is 30 for a 540 bitmap and 40 otherwise.
        if (isXhdpi()) {
            canvas.drawCircle(x, y, 30f, mCenterPaint);
        } else {
            canvas.drawCircle(x, y, 40f, mCenterPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (isRhythm) {//节奏状态下取色不可用
            if (mShowToastListener != null) {
                mShowToastListener.onShowToast();
            }
            // Returning false on ACTION_DOWN means Android delivers no further events of that
            // gesture, so the toast fires once per touch.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int touchX = (int) event.getX();
                int touchY = (int) event.getY();
                initColor(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                int moveX = (int) event.getX();
                int moveY = (int) event.getY();
                initColor(moveX, moveY);
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger keeps the last accepted marker and colour.
                break;
        }
        return true;
    }

    /**
     * 获取是否处于圆内
     *
     * @param x
     * @param y
     * @return
     */
    private boolean isCenter(float x, float y) {
        boolean b = true;
        // Example for a 540 bitmap with centre (270, 270): a touch at (400, 270) gives 130 and is
        // accepted, while (300, 270) gives 30, which is below 70 and rejected.
        double v = getRadius(x, y);
        if (isXhdpi()) {
            if (v > 190) {
                b = false;
            } else if (v < 70) {
                b = false;
            } else {
                // Accepting a point also moves the marker. A rejected point leaves it where it
                // was.
                this.x = (int) x;
                this.y = (int) y;
                b = true;
            }
        } else {
            if (v > 280) {
                b = false;
            } else if (v < 100) {
                b = false;
            } else {
                this.x = (int) x;
                this.y = (int) y;
                b = true;
            }
        }
        return b;
    }

    /**
     * 判断540*540的图,是不是xhdpi图
     */
    private boolean isXhdpi() {
        if (width == 540 && height == 540) {
            return true;
        } else {
            return false;
        }
    }

    private double getRadius(float x, float y) {
        double d;
        if (isXhdpi()) {
            // Euclidean distance from the bitmap centre. width / 2 and height / 2 use integer
            // division.
            d = Math.sqrt(Math.pow((x - (width / 2)), 2) + Math.pow(y - (height / 2), 2));
        } else {
            d = Math.sqrt(Math.pow((x - (width / 2)), 2) + Math.pow(y - (height / 2), 2));
        }
        return d;
    }

    /**
     * 根据当前位置获取颜色
     *
     * @param x
     * @param y
     */
    private void initColor(float x, float y) {
        // The strict bounds exclude 0 and the full width and height, so getPixel only receives
        // indices inside the bitmap.
        if (x < bitmap.getWidth() && x > 0) {
            if (y > 0 && y < bitmap.getHeight() && isCenter(x, y)) {
                int color = bitmap.getPixel((int) x, (int) y); //获取颜色
                if (colorChangedListener != null) {
                    colorChangedListener.onColorChange(color);
                }
                refresh();
            }
        }
    }

    /**
     * 设置圆形颜色
     *
     * @param color
     */
    public void setMoveCircleColor(int color) {
        // Only the stroke colour changes. The marker position stays the same.
        mCenterPaint.setColor(color);
        refresh();
    }

    /**
     * 是否处于节奏状态
     *
     * @param rhythm
     */
    public void setRhythm(boolean rhythm) {
        isRhythm = rhythm;
    }

    /**
     * Replaces the sampled and displayed bitmap, and its width and height.
     */
    public void setColorPalette(Bitmap bitmap) {
        // The marker position and listeners are kept. isXhdpi and the ring radii follow the new
        // dimensions.
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    /**
     * 颜色改变监听接口
     */
    public interface ColorChangedListener {
        void onColorChange(int color);
    }

    /**
     * 如果处于节奏状态弹出toast
     */
    public interface ShowToastListener {
        void onShowToast();
    }

    private void refresh() {
        postInvalidate();
    }

}
