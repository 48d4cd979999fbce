package app.glide;

import android.graphics.Bitmap;

import s1.h_2;

public class GifDrawableTarget extends h_2<GifDrawable> {

    public GifDrawableTarget(GifDrawable resource) {
        super(resource);
    }

    @Override public int a() {
        return l.i();
    }

    // Prepares the drawable's bitmap for drawing.
    @Override public void b() {
        final Bitmap bitmap = l.e();
        bitmap.prepareToDraw();
    }

    @Override public Class<GifDrawable> c() {
        return GifDrawable.class;
    }

    @Override public void d() {
        l.stop();
        l.k();
    }

}
