/*
 * Downloads one image on its own thread, which the constructor starts, and reports the decoded
 * bitmap and its size to the listener on that thread; a failed decode or an I/O error reports null
 * with 0 by 0.
 */
package com.elmelia.client.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class ImageLoader extends Thread
{
  private String url;
  private BitmapListener listener;

  public ImageLoader(String imageUrl, BitmapListener bitmapListener)
  {
    this.url = imageUrl;
    this.listener = bitmapListener;
    // Both fields are set before start, so the new thread sees them.
    start();
  }

  @Override
  public final void run()
  {
    try
    {
      URL address = new URL(this.url);
      HttpURLConnection connection = (HttpURLConnection)address.openConnection();
      connection.setDoInput(true);
      connection.connect();
      InputStream stream = connection.getInputStream();
      // decodeStream returns null for data it cannot decode, which leads to the null report below.
      Bitmap bitmap = BitmapFactory.decodeStream(stream);
      stream.close();
      if (bitmap == null)
      {
        this.listener.onBitmapLoaded(this.url, null, 0, 0);
        return;
      }
      this.listener.onBitmapLoaded(this.url, bitmap, bitmap.getWidth(), bitmap.getHeight());
    }
    catch (IOException ioException)
    {
      this.listener.onBitmapLoaded(this.url, null, 0, 0);
    }
  }

  interface BitmapListener
  {
    void onBitmapLoaded(String url, Bitmap bitmap, int width, int height);
  }
}
