/*
 * Keeps app-wide statics set by init(context): a context, a Handler and the vibrator service. The
 * vibrate, toast and post helpers read these fields, so init must run first.
 */
package com.bradavan.tibeibao.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

public class Init {
    public static Context context;
    public static Handler handler;
    public static Vibrator vibrator;
    public static Toast toast;

    public static void init(Context context){
        Init.context=context;
        // The no-argument Handler binds to the calling thread's Looper, so posted runnables run on
        // the thread that called init.
        Init.handler=new Handler();
        Init.vibrator=(Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static void vibrate(){
        vibrator.vibrate(500);
    }
    public static void vibrate(int time){
        vibrator.vibrate(time);
    }

    public static void showToast(String content){
        // One Toast is reused, and later calls only replace its text.
        if(toast==null)
            toast=Toast.makeText(context,content,Toast.LENGTH_LONG);
        else
            toast.setText(content);
        toast.show();
    }

    public static void showLog(Object object,String content){
        Log.e("踢被宝"+object.getClass().getName(),content);
    }

    public static void post(Runnable runnable){
        handler.post(runnable);
    }
    public static void postDelayed(Runnable runnable,long delay){

        handler.postDelayed(runnable,delay);
    }
}
