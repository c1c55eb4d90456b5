/*
 * Draws a full-screen splash image with a version string on a SurfaceView and then schedules a
 * caller-supplied task. The caller sets the version and the delayed task up front. Both are read
 * each time surfaceChanged fires. That method scales the bitmap resource to the current surface
 * size, draws the text near the bottom-left corner and posts the task on a Handler after the
 * stored delay.
 */
package com.jaldemex.mycamview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.torsavio.cloud.Tools;

import java.io.IOException;
import java.io.InputStream;

public class Splash extends SurfaceView implements SurfaceHolder.Callback{
    private SurfaceHolder mSurfaceHolder =null ;
    private Context mContext;
    /**
     * Start at 1 and are overwritten with the real surface size in surfaceChanged.
     */
    private     int mScreenWidth= 1;
    private     int mScreenHeight= 1;
    private String mVersion;
    private Runnable	mTask =null;
    private int _mDelayMS=0;

    public Splash(Context context,
                  AttributeSet attrs)
    {
        super(context, attrs);
        mContext=context;
        mSurfaceHolder = this.getHolder();
        // Registers this view for its own surface lifecycle callbacks, so drawing happens only
        // once a surface exists.
        mSurfaceHolder.addCallback(this);
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder,
                               int format,
                               int width,
                               int height)
    {
        try {

            mScreenWidth=width;
            mScreenHeight=height;
            TextPaint _tpaint = new TextPaint();
            _tpaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD) );
            _tpaint.setTextSize(20);
            _tpaint.setAntiAlias(true);
            _tpaint.setARGB(200, 200, 0, 0);

            // The image is decoded again on every surfaceChanged call, then stretched to fill the
            // whole surface whatever its aspect ratio.
            Bitmap ts = getTextureFromBitmapResource(mContext, R.drawable.splash_480x800);
            Rect dstr = new Rect(0, 0, mScreenWidth, mScreenHeight);
            Canvas c = mSurfaceHolder.lockCanvas(null);
            // lockCanvas returns null when the surface is not ready. Drawing is then skipped, but
            // the task is still posted.
            if (c != null) {
                c.drawBitmap(ts, null, dstr, new Paint());
                // The baseline sits 30 pixels above the bottom edge, e.g. y = 770 on an
                // 800-pixel-high surface.
                c.drawText(mVersion, 20, mScreenHeight - 30, _tpaint);
                PaintFlagsDrawFilter pdf = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
                c.setDrawFilter(pdf);
                mSurfaceHolder.unlockCanvasAndPost(c);
            }
            if(mTask !=null)
            {
                // The no-argument Handler uses the calling thread's Looper. Each surfaceChanged
                // call posts the task once more.
                new Handler().postDelayed(mTask, _mDelayMS);
            }
        }
        catch(Exception e){
            // Any failure while drawing ends up here. The anonymous class passed to Tools is
            // declared at this spot in Splash.
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
    }

    public static Bitmap getTextureFromBitmapResource(Context context, int resourceId)
    {
        // The stream is closed in finally even if decoding throws. An error on close is ignored.
        InputStream	istr = context.getResources().openRawResource(resourceId);
        Bitmap bmp = null;
        try
        {

            // decodeStream returns null when the data cannot be decoded.
            bmp = BitmapFactory.decodeStream(istr);
        }
        finally
        {
            try
            {
                istr.close();
            }
            catch(IOException e)
            {
            }
        }
        return bmp;
    }

    public void setVersion(String version) {
        this.mVersion = version;
    }

    /**
     * Must be called before the surface changes for the task to be posted. Msec is the delay in
     * milliseconds.
     */
    public void setPostDelayed(Runnable myTask, int Msec)
    {
        mTask=myTask;
        _mDelayMS=Msec;
    }
}
