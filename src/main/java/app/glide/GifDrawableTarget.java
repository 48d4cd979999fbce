/*
 * Wraps a GifDrawable as a Glide resource so the engine can size, prepare and free it. The size is
 * reported by the drawable, and recycle stops the animation before recycling the drawable.
 */
package app.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.drawable.DrawableResource;

public class GifDrawableTarget extends DrawableResource<GifDrawable> {

    public GifDrawableTarget(GifDrawable resource) {
        super(resource);
    }

    @Override public int getSize() {
        return drawable.getSize();
    }

    // Prepares the drawable's bitmap for drawing.
    @Override public void initialize() {
        final Bitmap bitmap = drawable.getFirstFrame();
        bitmap.prepareToDraw();
    }

    @Override public Class<GifDrawable> getResourceClass() {
        return GifDrawable.class;
    }

    @Override public void recycle() {
        // Playback is stopped before the drawable is recycled.
        drawable.stop();
        drawable.recycle();
    }

}
