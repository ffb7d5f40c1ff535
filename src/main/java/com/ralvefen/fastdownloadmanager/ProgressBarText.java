/*
 * Draws a progress bar that also shows a caption, set through setText, centred over the bar.
 */
package com.ralvefen.fastdownloadmanager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar with a text drawn over its middle.
 */
public class ProgressBarText extends ProgressBar {

    private String text="";
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);

    public ProgressBarText(Context context, AttributeSet attrs) {
        // Passing progressBarStyleHorizontal as the default style makes the bar horizontal even
        // when the layout gives no style.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        // 12 times scaledDensity is 12 sp, so the text follows the user's font size setting.
        paint.setTextSize(12*getResources().getDisplayMetrics().scaledDensity);
    }

    public void setText(String text){
        this.text=text;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // ascent is negative, so a baseline at (height − ascent − descent)/2 centres the glyphs:
        // height 40, ascent −11 and descent 3 give 24.
        canvas.drawText(text,getWidth()/2f,(getHeight()-paint.ascent()-paint.descent())/2f,paint);
    }

}
