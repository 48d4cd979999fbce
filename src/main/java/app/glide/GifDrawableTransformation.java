package app.glide;

import android.content.Context;
import android.graphics.Bitmap;

import d2.k_2;
import h1.l_2;
import j1.v_2;
import q1.f_2;

import java.security.MessageDigest;

public class GifDrawableTransformation implements l_2<GifDrawable> {

    private final l_2<Bitmap> wrapped;

    public GifDrawableTransformation(l_2<Bitmap> wrapped) {
        this.wrapped = k_2.d(wrapped);
    }

    @Override
    public void a(MessageDigest messageDigest) {
        wrapped.a(messageDigest);
    }

    @Override
    public v_2<GifDrawable> b(Context context, v_2<GifDrawable>
            resource, int outWidth, int outHeight) {
        final GifDrawable drawable = resource.get();

        final v_2<Bitmap> bitmapResource = new f_2(drawable.e(),
                com.bumptech.glide.b_2.c(context).f());
        final v_2<Bitmap> transformed = wrapped.b(context, bitmapResource, outWidth,
                outHeight);
        // Releases the temporary resource unless the transformation returned it.
        if (!bitmapResource.equals(transformed)) bitmapResource.d();

        drawable.m(wrapped, transformed.get());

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
