/*
 * Volley image cache backed by an LRU cache keyed by URL, whose capacity counts bitmap bytes
 * rather than entries.
 */
package com.valmelia.net;

import android.graphics.Bitmap;

public final class BitmapLruCache extends android.support.v4.util.LruCache implements com.android.volley.toolbox.ImageLoader.ImageCache {
  @Override
  protected final int sizeOf(final Object key, final Object value)
  {
    final Bitmap bitmap = (Bitmap) value;
    // Bytes per row times rows, e.g. 100x50 at 4 bytes per pixel gives 400*50 = 20000, so maxSize
    // is a byte budget.
    return bitmap.getRowBytes() * bitmap.getHeight();
  }

  public BitmapLruCache(final int maxSize)
  {
    super(maxSize);
  }

  @Override
  public final Bitmap getBitmap(final String url)
  {
    return (Bitmap) get(url);
  }

  @Override
  public final void putBitmap(final String url, final Bitmap bitmap)
  {
    put(url, bitmap);
  }
}
