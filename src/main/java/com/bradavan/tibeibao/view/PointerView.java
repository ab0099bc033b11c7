/*
 * Draws a thermostat-style dial. It has a gradient arc spanning 120 degrees across the top, a
 * pointer that turns between -60 and 60 degrees from twelve o'clock, and a centre button with a
 * fading glow. Dragging the pointer, or the upper part of the button, changes the shared angle
 * field. onDraw reads that field to rotate the pointer, and each move reports it as a temperature
 * of 28 plus angle/15, so from 24 to 32. setTemperature maps the other way. Both paths report a
 * colour taken from the same table the arc's sweep gradient uses.
 */
package com.bradavan.tibeibao.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradavan.tibeibao.R;

public class PointerView extends View{
    /**
     * Pointer angle at the last draw; ACTION_DOWN starts a ring drag only when the touch lies
     * within 20 degrees of it.
     */
    private double oldAngle;
    private float dx;
    private float dy;
    private float mx;
    private float my;
    private OnColorListener onColorListener;

    public void setOnColorListener(OnColorListener onColorListener) {
        this.onColorListener = onColorListener;
    }
    public interface OnColorListener{
        void onColor(int color);
    }
    private OnTemperatureListener onTemperatureListener;

    public void setOnTemperatureListener(OnTemperatureListener onTemperatureListener) {
        this.onTemperatureListener = onTemperatureListener;
    }
    public interface OnTemperatureListener{
        void onTemperature(float temperature);
        void onUp();
    }

    private Paint paint;
    private Paint pointerPaint;
    private RectF oval;
    private Paint lightPaint;
    private Bitmap bitmap1;
    private Bitmap bitmap2;
    private Bitmap bitmap3;
    private Bitmap bitmap4;
    private int strokeWidth;
    private int pointerPaintStrokeWidth;
    /**
     * Set in onDraw and read by the touch hit tests, so they stay zero until the first draw.
     */
    private int cx,cy;
    private float lineStartX,lineStartY,lineStopX,lineStopY;
    private float r;
    /**
     * Pointer rotation in degrees clockwise from twelve o'clock, clamped to [-60, 60] while
     * dragging.
     */
    private double angle;
    /**
     * Once set, every remaining move of the gesture is ignored until the next ACTION_DOWN clears
     * it.
     */
    private boolean isReturn;
    private boolean isRotate;
    /**
     * Glow alpha 0..255, written by the showLight worker thread and read in onDraw.
     */
    private volatile int alpha;
    /**
     * dAngle holds the touch angle at the previous event, and preAngle the angle at ACTION_DOWN,
     * which stays unchanged during the drag and is compared with currentAngle at the limits.
     */
    private double dAngle;
    private double mAngle;
    private double preAngle;
    private double currentAngle;

    /**
     * Seven colours with equal first and last entries, so the sweep closes without a seam;
     * calculateColor interpolates over the same six equal intervals.
     */
    private static final int COLORS[] = new int[] { 0xAA00FFFF, 0xAA0000FF,
            0xAAFF0000, 0xAAFF0000, 0xAA00FF00, 0xAAFFFF00, 0xAA00FFFF};

    public PointerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        strokeWidth=(int)context.getResources().getDimension(R.dimen.strokeWidth);
        pointerPaintStrokeWidth=(int)context.getResources().getDimension(R.dimen.pointerPaintStrokeWidth);
        bitmap1=BitmapFactory.decodeResource(getResources(),R.mipmap.home_circle);
        bitmap2=BitmapFactory.decodeResource(getResources(),R.mipmap.home);
        bitmap3=BitmapFactory.decodeResource(getResources(),R.mipmap.light);
        bitmap4=BitmapFactory.decodeResource(getResources(),R.mipmap.line);
        oval=new RectF();
        paint=new Paint();
        pointerPaint=new Paint();
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        lightPaint=new Paint();
        pointerPaint.setAntiAlias(true);
        pointerPaint.setStrokeCap(Paint.Cap.ROUND);
        pointerPaint.setColor(Color.WHITE);
        pointerPaint.setStrokeWidth(pointerPaintStrokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        cx=getWidth()/2;
        cy=getHeight()/2;
        //背景和弧线(充能槽)
        canvas.translate(0,-strokeWidth+20);
        Shader s=new SweepGradient(getWidth()/2,getHeight()/2,COLORS,null);
        paint.setShader(s);
        canvas.drawBitmap(bitmap1,getWidth()/2-bitmap1.getWidth()/2,getHeight()/2-bitmap1.getHeight()/2,new Paint());
        canvas.drawBitmap(bitmap4,getWidth()/2-bitmap4.getWidth()/2,getHeight()/2+bitmap2.getHeight()/2,new Paint());
        // The half turn moves the 30 to 150 degree arc, which would lie across the bottom, to the
        // top, centred on twelve o'clock; the gradient turns with it.
        canvas.rotate(-180,getWidth()/2,getHeight()/2);

        // The oval is a square whose side is bitmap1's height plus 2*(strokeWidth -
        // strokeWidth/3); e.g. height 300 and stroke 30 give side 340 and r 170.
        oval.left=getWidth()/2-bitmap1.getHeight()/2-strokeWidth+strokeWidth/3;
        oval.right=getWidth()/2+bitmap1.getHeight()/2+strokeWidth-strokeWidth/3;
        oval.top=getHeight()/2-bitmap1.getHeight()/2-strokeWidth+strokeWidth/3;
        oval.bottom=getHeight()/2+bitmap1.getHeight()/2+strokeWidth-strokeWidth/3;

        r = (oval.bottom - oval.top)/2;
        canvas.drawArc(oval, 30, 120, false, paint);

        //画指针
        canvas.rotate(180,getWidth()/2,getHeight()/2);
        // After undoing the half turn, this rotation turns the pointer, and also the button and
        // glow drawn after it, by angle about the centre.
        canvas.rotate((float) angle,getWidth()/2,getHeight()/2);
        lineStartX=getWidth()/2;
        // The pointer is a short line crossing the arc at its top, reaching 5 px past each edge of
        // the stroke.
        lineStartY=oval.top-strokeWidth/2-5;
        lineStopX=getWidth()/2;
        lineStopY=oval.top+strokeWidth/2+5;
        canvas.drawLine(lineStartX,lineStartY,lineStopX,lineStopY,pointerPaint);

        //按钮+光圈
        canvas.drawBitmap(bitmap2,getWidth()/2-bitmap2.getWidth()/2,getHeight()/2-bitmap2.getHeight()/2,new Paint());
        lightPaint.setAlpha(alpha);
        canvas.drawBitmap(bitmap3,getWidth()/2-bitmap3.getWidth()/2,getHeight()/2-bitmap3.getHeight()/2,lightPaint);

        //保存旧值
        oldAngle=angle;
        //重新设置height和width
        ViewGroup.LayoutParams layoutParams=getLayoutParams();
        // With r 170, stroke 30 and a 40 px line image, the view becomes 340+30+10+20 = 400 high
        // and 340+60+10 = 410 wide.
        layoutParams.height=(int) (r*2+strokeWidth+10+bitmap4.getHeight()/2);
        layoutParams.width=(int) (r*2+strokeWidth*2+10);
        setLayoutParams(layoutParams);
    }
    private int calculateColor(float angle) {
        // Converts radians to a fraction of a full turn, wrapping negatives by adding 1; e.g. PI/2
        // gives 0.25, p = 1.5, so COLORS[1] and COLORS[2] are blended halfway.
        float unit = (float) (angle / ( 2 * Math.PI));
        if (unit < 0) {
            unit += 1;
        }

        // These guards keep i + 1 inside the table.
        if (unit <= 0) {
            return COLORS[0];
        }
        if (unit >= 1) {
            return COLORS[COLORS.length - 1];
        }

        float p = unit * (COLORS.length - 1);
        int i = (int)p;
        p -= i;

        // now p is just the fractional part [0...1) and i is the index
        int c0 = COLORS[i];
        int c1 = COLORS[i + 1];
        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
        int r = ave(Color.red(c0), Color.red(c1), p);
        int g = ave(Color.green(c0), Color.green(c1), p);
        int b = ave(Color.blue(c0), Color.blue(c1), p);

        return Color.argb(a, r, g, b);
    }
    //按比例p在s和d之间插值
    private int ave(int s, int d, float p) {
        // Linear blend per channel; s = 0, d = 255, p = 0.5 gives 0 + round(127.5) = 128.
        return s + Math.round(p * (d - s));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every action keeps the view receiving the moves and the up of each
        // gesture.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                dx=event.getX();
                dy=event.getY();
                isReturn=false;
                dAngle=getAngle(dx,dy,false);
                preAngle =dAngle;

                // A press on the button between its top edge and strokeWidth above the centre
                // starts a drag wherever the pointer currently is.
                if (dx>getWidth()/2-bitmap2.getWidth()/2&&dx<getWidth()/2+bitmap2.getWidth()/2
                        &&dy>getHeight()/2-bitmap2.getHeight()/2&&dy<getHeight()/2-strokeWidth){
                    isRotate=true;
                    break;
                }
                // Otherwise the press must fall in the ring from r-10 to r+strokeWidth+10 around
                // the centre and near the pointer.
                double r=Math.sqrt(Math.abs((dx-cx)*(dx-cx))+Math.abs((dy-cy)*(dy-cy)));
                if (r<=this.r+strokeWidth+10&&r>=this.r-10&&dAngle-oldAngle<=20&&dAngle-oldAngle>=-20){
                    isRotate=true;
                }else {
                    isRotate=false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isReturn)
                    break;
                mx=event.getX();
                my=event.getY();
                if (isRotate){
                    mAngle=getAngle(mx,my,true);

                    // Entering the square of plus or minus strokeWidth around the centre stops
                    // tracking for the rest of the gesture.
                    if (mx>getWidth()/2-strokeWidth&&mx<getWidth()/2+strokeWidth
                            &&my>getHeight()/2-strokeWidth&&my<getHeight()/2+strokeWidth){
                        isReturn=true;
                    }else {
                        // The pointer moves by the change in touch angle since the previous event,
                        // not to the touch angle itself; e.g. pointer 10, touch 30 then 45 gives
                        // 25.
                        angle+=mAngle-dAngle;
                        dAngle=mAngle;
                        currentAngle=mAngle;
                        // At a limit, tracking stops if the finger is now past its starting angle
                        // toward that limit, and otherwise continues so the drag can come back.
                        if (angle>=60){
                            angle=60;
                            if (preAngle<currentAngle)
                                isReturn=true;
                            else
                                isReturn=false;
                        }
                        if (angle<=-60){
                            angle=-60;
                            if (preAngle>currentAngle)
                                isReturn=true;
                            else
                                isReturn=false;
                        }
                    }
                }
                // Redraws and reports the temperature on each move that is not ignored, even when
                // nothing rotated.
                invalidate();
                if (onTemperatureListener!=null){
                    // Both branches equal 28 + angle*0.0667, about angle/15: 45 gives 31, -60
                    // gives 24.
                    if (angle>=0)
                        onTemperatureListener.onTemperature((float) (28+angle*0.06666667f));
                    else {
                        onTemperatureListener.onTemperature((float) (28-Math.abs(angle)*0.06666667f));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (onTemperatureListener!=null)
                    onTemperatureListener.onUp();
                break;
        }
        return true;
    }

    private double getAngle(float x, float y,boolean isSetColor) {
        // atan2(cx-x, cy-y) is 0 straight above the centre and -PI/2 to its right, so the negated
        // degrees run clockwise from twelve o'clock like canvas.rotate; a touch right of centre
        // gives 90.
        double angle1= Math.atan2(getWidth()/2-x,getHeight()/2-y);

        //传入颜色
        if (onColorListener!=null&&isSetColor)
            onColorListener.onColor(calculateColor((float) (-angle1+(Math.PI/2))));
        return (180/Math.PI)*-angle1;
    }

    public void setTemperature(float temperature) {
        if (temperature>28){
            // Inverse of the move mapping: 30 gives 30 and 32 gives 60; values are not clamped, so
            // 34 gives 90.
            angle=(temperature-28)*10*1.5f;
        }
        if (temperature==28){
            angle=0;
        }
        if (temperature<28){
            angle=-(28-temperature)*10*1.5f;
        }
        if (onColorListener!=null)
            onColorListener.onColor(calculateColor((float) ((Math.PI/2)+angle*(Math.PI/180))));
        invalidate();
    }

    public void showLight(){
        // Each call starts its own thread: alpha rises by 1 every 5 ms (about 1.3 s), holds 500
        // ms, then falls over about 3.8 s, using postInvalidate because it runs off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (alpha<255){
                    alpha++;
                    postInvalidate();
                    SystemClock.sleep(5);
                }
                SystemClock.sleep(500);
                while (alpha>0){
                    alpha--;
                    postInvalidate();
                    SystemClock.sleep(15);
                }
            }
        }).start();
    }

    /**
     * Swaps the circle, button and line images while keeping the glow; the next draw resizes the
     * view from the new bitmap sizes.
     */
    public void setTheme(boolean isBlack) {
        if (isBlack) {
            bitmap1=BitmapFactory.decodeResource(getResources(),R.mipmap.black_home_circle);
            bitmap2=BitmapFactory.decodeResource(getResources(),R.mipmap.black_home);
            bitmap4=BitmapFactory.decodeResource(getResources(),R.mipmap.black_line);
        } else {
            bitmap1=BitmapFactory.decodeResource(getResources(),R.mipmap.home_circle);
            bitmap2=BitmapFactory.decodeResource(getResources(),R.mipmap.home);
            bitmap4=BitmapFactory.decodeResource(getResources(),R.mipmap.line);
        }
        invalidate();
    }

}
