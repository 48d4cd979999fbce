/*
 * Applies an ordinary bitmap transformation to an animated GIF. It runs the wrapped transformation
 * once on the first frame, then hands the drawable that transformation together with the
 * transformed first frame. The GIF resource is changed in place and returned as is. The cache key,
 * equality and hash all come only from the wrapped transformation.
 */
package app.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import java.security.MessageDigest;

public class GifDrawableTransformation implements Transformation<GifDrawable> {

    private final Transformation<Bitmap> wrapped;

    public GifDrawableTransformation(Transformation<Bitmap> wrapped) {
        // A null transformation fails here, at construction, rather than at first use.
        this.wrapped = Preconditions.checkNotNull(wrapped);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Delegating gives each wrapped transformation its own disk cache entries, which matches
        // equals and hashCode.
        wrapped.updateDiskCacheKey(messageDigest);
    }

    @Override
    public Resource<GifDrawable> transform(Context context, Resource<GifDrawable>
            resource, int outWidth, int outHeight) {
        final GifDrawable drawable = resource.get();

        // Because the frame is backed by the app's bitmap pool, recycling this wrapper returns its
        // bitmap to that pool.
        final Resource<Bitmap> bitmapResource = new BitmapResource(drawable.getFirstFrame(),
                com.bumptech.glide.Glide.get(context).getBitmapPool());
        final Resource<Bitmap> transformed = wrapped.transform(context, bitmapResource, outWidth,
                outHeight);
        // Releases the temporary resource unless the transformation returned it.
        if (!bitmapResource.equals(transformed)) bitmapResource.recycle();

        drawable.setFrameTransformation(wrapped, transformed.get());

        // The same resource object goes back, so the caller keeps ownership and no new resource is
        // allocated.
        return resource;
    }

    @Override public boolean equals(Object o) {
        if (o instanceof GifDrawableTransformation) {
            final GifDrawableTransformation other = (GifDrawableTransformation) o;
            return wrapped.equals(other.wrapped);
        }
        return false;
    }

    @Override public int hashCode() {
        return wrapped.hashCode();
    }

}
