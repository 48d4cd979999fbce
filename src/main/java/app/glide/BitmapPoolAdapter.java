package app.glide;

import android.graphics.Bitmap;

import g1.a_2;
import k1.b_2;
import k1.d_2;

public final class BitmapPoolAdapter implements a_2.a_3 {

    private final d_2 pool;

    private final b_2 arrayPool;

    public BitmapPoolAdapter(d_2 pool, b_2 arrayPool) {
        this.pool = pool;
        this.arrayPool = arrayPool;
    }

    @Override
    public Bitmap a(int w, int h, Bitmap.Config config) {
        return pool.e(w, h, config);
    }

    // Without an array pool, arrays are neither recycled nor reused.
    @Override
    public void b(byte[] array) {
        if (arrayPool == null) return;
        arrayPool.put(array);
    }

    @Override
    public byte[] c(int size) {
        if (arrayPool == null) return new byte[size];
        return arrayPool.d(size, byte[].class);
    }

    @Override
    public void d(int[] array) {
        if (arrayPool == null) return;
        arrayPool.put(array);
    }

    @Override
    public int[] e(int size) {
        if (arrayPool == null) return new int[size];
        return arrayPool.d(size, int[].class);
    }

    @Override
    public void f(Bitmap bitmap) {
        pool.d(bitmap);
    }

}
