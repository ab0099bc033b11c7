/*
 * Draws a thick black arc with a blurred black shadow, centred in the view and turned upside down.
 */
package com.bradavan.tibeibao.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class ShadowView extends View {
    private int strokeWidth=100;
    private RectF oval;
    private Paint paint;

    public ShadowView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        oval=new RectF();
        paint=new Paint();
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Turning the canvas 180 degrees about the centre moves the 30 to 150 degree sweep from
        // below the centre to above it.
        canvas.rotate(180,getWidth()/2,getHeight()/2);

        // Shadows on drawn shapes need a software layer, so it is set before the 50-pixel blur.
        setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        paint.setShadowLayer(50,0,0,Color.BLACK);

        // The oval is a square as tall as the view, centred horizontally and inset by the stroke
        // width. For a 1000x600 view it spans 300 to 700 across and 100 to 500 down.
        oval.left=getWidth()/2-getHeight()/2+strokeWidth;
        oval.right=getWidth()/2+getHeight()/2-strokeWidth;
        oval.top=getHeight()/2-getHeight()/2+strokeWidth;
        oval.bottom=getHeight()/2+getHeight()/2-strokeWidth;
        canvas.drawArc(oval, 30, 120, false, paint);
    }
}
