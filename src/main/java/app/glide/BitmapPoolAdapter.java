/*
 * Supplies the GIF decoder's bitmaps and scratch arrays from Glide's shared pools, so memory is
 * reused across decodes rather than newly allocated. Bitmaps always go through the BitmapPool.
 * Byte and int arrays go through the ArrayPool when one was given, and through plain allocation
 * otherwise.
 */
package app.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public final class BitmapPoolAdapter implements GifDecoder.BitmapProvider {

    private final BitmapPool pool;

    /**
     * May be null; every array method checks it before use.
     */
    private final ArrayPool arrayPool;

    public BitmapPoolAdapter(BitmapPool pool, ArrayPool arrayPool) {
        this.pool = pool;
        this.arrayPool = arrayPool;
    }

    @Override
    public Bitmap obtain(int w, int h, Bitmap.Config config) {
        // getDirty may hand back a reused bitmap whose old pixels stay until the decoder writes
        // over them.
        return pool.getDirty(w, h, config);
    }

    // Without an array pool, arrays are neither recycled nor reused.
    @Override
    public void release(byte[] array) {
        if (arrayPool == null) return;
        arrayPool.put(array);
    }

    @Override
    public byte[] obtainByteArray(int size) {
        if (arrayPool == null) return new byte[size];
        // The pool returns an array at least size long, so it may be longer than asked for.
        return arrayPool.get(size, byte[].class);
    }

    @Override
    public void release(int[] array) {
        if (arrayPool == null) return;
        arrayPool.put(array);
    }

    @Override
    public int[] obtainIntArray(int size) {
        if (arrayPool == null) return new int[size];
        return arrayPool.get(size, int[].class);
    }

    @Override
    public void release(Bitmap bitmap) {
        pool.put(bitmap);
    }

}
