/*
 * Requests each given URL in turn, reads one byte from the response and discards it.
 */
package com.elmelia.client.android;

import java.io.InputStream;
import java.net.URL;

final class UrlFollowTask extends BackgroundTask
{
  private Void followUrls(String[] urls)
  {
    for (String urlString : urls)
    {
      try
      {
        Elmelia.Logger.debug(this, "FOLLOWING URL = " + urlString);
        InputStream stream = new URL(urlString).openConnection().getInputStream();
        stream.read();
        stream.close();
      }
      catch (Exception exception)
      {
        // A failing URL is logged and the loop moves to the next one; the task always returns
        // null.
        Elmelia.Logger.info(this, "Exception while following URL connection " + exception + " - " + urlString);
      }
    }
    return null;
  }

  @Override
  public final Object doInBackground(Object... params)
  {
    return followUrls((String[])params);
  }
}
