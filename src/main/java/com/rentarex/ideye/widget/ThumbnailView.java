/*
 * Draws a framed thumbnail on a background image, with an optional pin above it and an optional
 * new badge at the left. onMeasure reserves left and top margins from the badge and pin sizes, and
 * onDraw offsets every bitmap by them. setThumbnail sizes the image to fit inside a frame derived
 * from the background width.
 */
package com.rentarex.ideye.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.rentarex.ideye.R;
import com.rentarex.ideye.assistance.ThumbnailManager;

public class ThumbnailView extends View {
    
    private Bitmap thumbnail;
    private Drawable pinImage;
    private Drawable newImage;
    private Drawable backgroundImage;
    private int unreadX;
    private int pinY;
    private boolean unread;// 未読
    private boolean stickPin;
    private int frameWidth;// 額縁のサイズ
    
    public ThumbnailView(Context context) {
        super(context);
        init();
    }

    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void init() {
        Resources r = getResources();
        backgroundImage = r.getDrawable(R.drawable.bg_myclip);
        pinImage = r.getDrawable(R.drawable.ic_pin);
        newImage = r.getDrawable(R.drawable.ic_new);
        unreadX = 0;
        pinY = 0;
        frameWidth = 0;
        unread = false;
        stickPin = true;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = 0, h = 0;
        // Measure specs are ignored. For example, a 50px badge gives unreadX 10 and a 40px pin
        // gives pinY 28, so a 200x200 background measures 210x228. The badge margin is reserved
        // even when unread is false.
        unreadX = (int) (newImage.getMinimumWidth() * 0.2);
        if (stickPin) {
            pinY = (int) (pinImage.getMinimumHeight() * 0.7);
        }
        w = backgroundImage.getMinimumWidth() + unreadX;
        h = backgroundImage.getMinimumHeight() + pinY;
        setMeasuredDimension(w, h);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // The casts require every drawable to be a BitmapDrawable.
        Bitmap bmp = ((BitmapDrawable)backgroundImage).getBitmap();
        canvas.drawBitmap(bmp, unreadX, pinY, null);
        if (thumbnail != null) {
            canvas.drawBitmap(thumbnail, unreadX + frameWidth, pinY + frameWidth, null);
        }
        if (stickPin) {
            bmp = ((BitmapDrawable)pinImage).getBitmap();
            // The pin's left edge, not its centre, sits at unreadX plus half the view width, with
            // its top at y 0.
            canvas.drawBitmap(bmp, unreadX + getWidth()/2, 0, null);
        }
        if (unread) {
            bmp = ((BitmapDrawable)newImage).getBitmap();
            // The badge is drawn in the left margin at the background's top edge.
            canvas.drawBitmap(bmp, 0, pinY, null);
        }
    }
    
    public void setThumbnail(byte[]imageData) {
        // For example, a 200px background gives a frame of 14 on each side, so createImage
        // receives 172; onDraw then places the thumbnail 14px inside the background.
        frameWidth = (int) (backgroundImage.getIntrinsicWidth() * 0.07);
        thumbnail = ThumbnailManager.createImage(imageData, backgroundImage.getMinimumWidth() - frameWidth*2);
    }
    
    public void setUnread(boolean flg) {
        unread = flg;
    }
    
    public void removePin() {
        stickPin = false;
    }
}
