// Stand-in for the CarouselView library (com.synnapps.carouselview; not served by Maven): a FrameLayout that shows
// one image page at a time, filled through its ImageListener, moved by a horizontal swipe, with a row of page dots.
package com.synnapps.carouselview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows pages 0..pageCount-1, one ImageView each. A swipe to the left shows the next page, to the
 * right the previous one; a click on a page calls the ImageClickListener with its position.
 */
public class CarouselView extends FrameLayout {

    private final List<ImageView> pages = new ArrayList<>();
    private final LinearLayout indicator;
    private final GestureDetector gestureDetector;
    private ImageListener imageListener;
    private ImageClickListener imageClickListener;
    /**
     * Pages change only on a swipe in this stub, while the library also turns them on a timer by
     * default.
     */
    private int currentPage;

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyleAttr) {
        // The attribute set goes only to FrameLayout, so carousel attributes written in a layout,
        // such as the slide interval or the indicator colours, are ignored here, while the library
        // reads them.
        super(context, attrs, defStyleAttr);
        indicator = new LinearLayout(context);
        indicator.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        indicatorParams.bottomMargin = dp(8);
        addView(indicator, indicatorParams);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || pages.size() < 2) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                if (Math.abs(dx) < dp(24) || Math.abs(dx) < Math.abs(e2.getY() - e1.getY())) {
                    return false;
                }
                showPage(dx < 0 ? currentPage + 1 : currentPage - 1);
                return true;
            }
        });
    }

    public void setImageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
        for (int i = 0; i < pages.size(); i++) {
            fillPage(i);
        }
    }

    public void setImageClickListener(ImageClickListener imageClickListener) {
        this.imageClickListener = imageClickListener;
    }

    public void setPageCount(int pageCount) {
        for (ImageView page : pages) {
            removeView(page);
        }
        pages.clear();
        indicator.removeAllViews();
        for (int i = 0; i < pageCount; i++) {
            final int position = i;
            ImageView page = new ImageView(getContext());
            page.setScaleType(ImageView.ScaleType.CENTER_CROP);
            page.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (imageClickListener != null) {
                        imageClickListener.onClick(position);
                    }
                }
            });
            // Pages go below the dots.
            addView(page, indexOfChild(indicator), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            pages.add(page);
            fillPage(i);

            View dot = new View(getContext());
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(8), dp(8));
            dotParams.leftMargin = dp(3);
            dotParams.rightMargin = dp(3);
            indicator.addView(dot, dotParams);
        }
        indicator.setVisibility(pageCount > 1 ? VISIBLE : GONE);
        showPage(0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event) && event.getActionMasked() == MotionEvent.ACTION_UP) {
            // A swipe is no click: the page gets a cancel instead of the release.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    private void fillPage(int position) {
        if (imageListener != null) {
            imageListener.setImageForPosition(position, pages.get(position));
        }
    }

    private void showPage(int position) {
        if (pages.isEmpty()) {
            currentPage = 0;
            return;
        }
        // A swipe past the last page wraps to the first, and before the first to the last. In the
        // library, the pager stops at either end on a swipe.
        currentPage = (position + pages.size()) % pages.size();
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).setVisibility(i == currentPage ? VISIBLE : GONE);
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == currentPage ? Color.WHITE : Color.argb(0x88, 0xFF, 0xFF, 0xFF));
            dot.setStroke(1, Color.GRAY);
            indicator.getChildAt(i).setBackground(dot);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
