/*
 * Shows a horizontal row of page-indicator images, one per page; the current page shows onRid and
 * every other page shows offRid. Tapping a dot only reports its index to the listener. The owner
 * must then call updateCurrentPage, which repaints every dot. The dots are created once in the
 * constructor, so the page count is fixed for the life of the object.
 */
package com.rentarex.ideye.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class PageControl extends LinearLayout {
    
    public interface OnTouchPageControlListener {
        void onTouchPageControlListener(int page);
    }
    
    private OnTouchPageControlListener listener;

    public void setOnTouchPageControlListener(OnTouchPageControlListener listener) {
        this.listener = listener;
    }
    
    private Context context;
    private int numberOfPages;
    private int currentPage;
    private int onRid;
    private int offRid;
    private int padding;

    public PageControl(Context context,
            int numberOfPages, int offRid, int onRid, int padding) {
        super(context);
        this.context = context;
        init();
        this.numberOfPages = numberOfPages;
        currentPage = 0;
        this.offRid = offRid;
        this.onRid = onRid;
        this.padding = padding;
        // Must run after the fields are set, since it reads the page count, current page, resource
        // ids and padding; with numberOfPages still 0 it would add no dots.
        viewSetting();
    }
    
    public int getCurrentPage() {
        return currentPage;
    }
    
    public void updateCurrentPage(int page) {
        // A page outside 0 to numberOfPages-1 leaves every dot showing offRid.
        currentPage = page;
        resetImage();
    }

    private void init() {
        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    private void viewSetting() {
        for (int i = 0; i < numberOfPages; i++) {
            // The final copy gives each click listener its own index; the third dot, for example,
            // reports 2.
            final int page = i;
            ImageView im = new ImageView(context);
            im.setPadding(padding, padding, padding, padding);
            if (i == currentPage) {
                im.setImageResource(onRid);
            } else {
                im.setImageResource(offRid);
            }
            im.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PageControl.this.listener != null) {
                        PageControl.this.listener.onTouchPageControlListener(page);
                    }
                }
            });
            addView(im);
        }
    }

    private void resetImage() {
        ImageView v;
        for (int i = 0; i < numberOfPages; i++) {
            // Child i is the i-th dot because viewSetting added the dots in page order.
            v = (ImageView) getChildAt(i);
            if (i == currentPage) {
                v.setImageResource(onRid);
            } else {
                v.setImageResource(offRid);
            }
        }
    }

}
