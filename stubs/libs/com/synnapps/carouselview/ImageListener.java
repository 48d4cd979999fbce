// Stand-in for the CarouselView library (com.synnapps.carouselview; not served by Maven): the callback that fills a
// carousel page's ImageView.
package com.synnapps.carouselview;

import android.widget.ImageView;

public interface ImageListener {
    void setImageForPosition(int position, ImageView imageView);
}
