package com.valmelia.net;

import android.graphics.Bitmap;

public final class BitmapLruCache extends android.support.v4.f.f implements com.android.volley.toolbox.p {
  /**
   * An entry's size is its pixel bytes, rows times bytes per row, so maxSize is a byte budget.
   */
  @Override
  protected final int b(final Object value)
  {
    final Bitmap bitmap = (Bitmap) value;
    return bitmap.getRowBytes() * bitmap.getHeight();
  }

  public BitmapLruCache(final int maxSize)
  {
    super(maxSize);
  }

  @Override
  public final Bitmap a(final String url)
  {
    return (Bitmap) a((Object)url);
  }

  @Override
  public final void a(final String url, final Bitmap bitmap)
  {
    a((Object)url, (Object)bitmap);
  }
}
