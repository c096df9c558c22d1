/*
 * Draws a text label on top of an ImageView and places it at a fixed x of 55 when on, or near the
 * middle when off. Colour, text and size come from styled attributes, with a colour resource and
 * 10sp as defaults. Width and height come from the switch_open bitmap, which is decoded only to
 * measure it. setIsOn moves the text, setText remeasures it, and both redraw through
 * postInvalidate.
 */
package com.ralderel.blelight.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.ralderel.blelight.R;

public class SwitchImageView extends ImageView {

    private float textSize = 0;
    private int color;
    private Paint mPaint = null;
    private boolean isOn = false;
    private static final String TAG = "SwitchImageView";
    private float width = 0;
    private float height = 0;
    private String text = "";
    private Rect rect;
    /**
     * Horizontal start of the text. Only updateTextX changes it, and it begins at 55, the on
     * position, even though isOn starts false.
     */
    private float x = 0;

    public SwitchImageView(Context context) {
        this(context, null);
    }

    public SwitchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.SwitchImageView, defStyle, 0);
        color = array.getColor(R.styleable.SwitchImageView_text_color, getResources().getColor(R.color.bg_switch_text_color));
        if (array.hasValue(R.styleable.SwitchImageView_text)) {
            text = array.getString(R.styleable.SwitchImageView_text);
        }
        // The default is 10sp converted to pixels for the current display density.
        textSize = array.getDimensionPixelSize(R.styleable.SwitchImageView_text_size, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.switch_open);
        array.recycle();
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        x = 55f;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);    //抗锯齿
        mPaint.setStrokeWidth(1f);    //画笔粗细
        mPaint.setTextSize(textSize);
        mPaint.setColor(color);
        rect = new Rect();
        // The text bounds are measured here and again by setText, which also redraws.
        mPaint.getTextBounds(text, 0, text.length(), rect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The baseline is (height + textHeight / 2) / 2. For example, a height of 80 and a text
        // height of 20 give (80 + 10) / 2 = 45.
        canvas.drawText(text, 0, text.length(), x, (height + rect.height() / 2) / 2, mPaint);

    }

    private void updateTextX() {
        if (isOn) {
            x = 55f;
        } else {
            // For example, a width of 200 and a text width of 40 give (200 - 20) / 2 = 90.
            // rect.width() / 2 is integer division.
            x = (width - rect.width() / 2) / 2;
        }
        refresh();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        // x is not recomputed here. The label keeps the position set by the last setIsOn call
        // until setIsOn runs again.
        mPaint.getTextBounds(text, 0, text.length(), rect);
        refresh();
    }

    public void setIsOn(boolean isOn) {
        this.isOn = isOn;
        updateTextX();
    }

    public void refresh() {
        postInvalidate();
    }
}
