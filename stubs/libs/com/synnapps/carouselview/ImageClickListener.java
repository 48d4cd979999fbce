// Stand-in for the CarouselView library (com.synnapps.carouselview; not served by Maven): the callback for a click
// on a carousel page.
package com.synnapps.carouselview;

public interface ImageClickListener {
    void onClick(int position);
}
