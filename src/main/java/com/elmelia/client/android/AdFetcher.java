/*
 * Loads one ad from the server. The constructor builds the request URL, and startFetch runs the
 * HTTP GET on one thread and a WaitThread on another. The waiter reports to the AdsFetchListener
 * when the fetch ends or the timeout passes. adLoaded and responseBody are written by the fetch
 * thread and read by the waiter; on success the waiter passes the body to a new AdXmlParser with
 * the parse listener. Timeouts and socket errors are recorded with the ato tracker.
 */
package com.elmelia.client.android;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;

final class AdFetcher
  implements Runnable
{
  private AdsFetchListener listener;
  String adFormat;
  /**
   * Volatile because the fetch thread writes it and the wait thread reads it; it stays false
   * unless the status is 200 and the whole body was read.
   */
  volatile boolean adLoaded;
  private HttpResponse response;
  /**
   * Stays null until a read succeeds; the waiter reads it only when adLoaded is true.
   */
  String responseBody = null;
  private String requestUrl;
  private double timeoutSeconds;
  private URL url;
  private Thread thread;
  private AdXmlParser.AdParseListener parseListener;

  AdFetcher(VDOAdObject adObject, double timeout, String apiKey, int location, String bannerSize, AdsFetchListener fetchListener, AdXmlParser.AdParseListener adParseListener)
  {
    this.timeoutSeconds = timeout;
    this.listener = fetchListener;
    if (this.listener == null)
    {
      Elmelia.Logger.logLong(this, "this.adEventlistener ==null");
      Elmelia.Logger.logLong(this, "this.adEventlistener ==null");
    }
    else
    {
      Elmelia.Logger.debug(this, "this.adEventlistener <>null");
      Elmelia.Logger.debug(this, "this.adEventlistener <>null");
    }
    this.parseListener = adParseListener;
    AdHelper.initUrls();
    String baseUrl = AdHelper.adFetchUrl;
    // Any ad type other than the banner and in-app video types keeps this format.
    this.adFormat = "preappvideo";
    if (adObject.returnAdtypeForObject() == VDO.AD_TYPE_BANNER)
    {
      this.adFormat = "vdobanner";
    }
    else if (adObject.returnAdtypeForObject() == VDO.AD_TYPE_IN_APP_VIDEO)
    {
      this.adFormat = "inappvideo";
    }
    // The parameters start with & and no ?, so the base URL must already contain a query string.
    String urlString = String.format("%s&caller=vdosdk&adFormat=%s&ak=%s&version=%s&fullscreen=1&vdo=1&showClose=0&container=androidWeb&sleepAfter=0&di=%s&os=%s&showLandingPage=%d", baseUrl, this.adFormat, apiKey, "1.0", Elmelia.deviceId, AdHelper.osVersion, VDO.showLandingpage);
    if (adObject.returnAdtypeForObject() == VDO.AD_TYPE_BANNER)
    {
      // Only banners add size and location; for example, bannerSize 320x50 with location 1 appends
      // &bannerSize=320x50&locbot=1.
      urlString = urlString + String.format("&bannerSize=%s&locbot=%d", bannerSize, location);
    }
    this.requestUrl = urlString;
    Elmelia.Logger.debug(this, "URL request is " + this.requestUrl);
    try
    {
      // run uses requestUrl, not this field, so a malformed URL here only shows up in the log as
      // null.
      this.url = new URL(urlString);
    }
    catch (MalformedURLException malformedUrlException)
    {
      Elmelia.Logger.debug(this, "Bad URL: " + this.url);
    }
  }

  public final void startFetch()
  {
    Elmelia.Logger.debug(this, "fetchAdsFromServer()");
    Elmelia.Logger.debug(this, "fetchAdsFromServer()");
    // The fetch thread is created and started before the waiter, so the waiter's join has a
    // running thread to wait on.
    this.thread = new Thread(this);
    this.thread.start();
    WaitThread waitThread = new WaitThread();
    waitThread.start();
  }

  public final void run()
  {
    // Runs on the fetch thread; any status other than 200 leaves adLoaded false and responseBody
    // null, so the waiter reports a failure.
    this.adLoaded = false;
    Elmelia.Logger.debug(this, "run method called on thread:" + this.thread.getId());
    try
    {
      HttpGet httpGet = new HttpGet(this.requestUrl);
      BasicHttpParams httpParams = new BasicHttpParams();
      DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
      httpGet.setHeader("User-Agent", VDO.userAgent);
      Elmelia.Logger.debug("strURL", this.requestUrl);
      this.response = httpClient.execute(httpGet);
      int statusCode = this.response.getStatusLine().getStatusCode();
      if (statusCode == 200)
      {
        BufferedReader reader = null;
        try
        {
          reader = new BufferedReader(new InputStreamReader(this.response.getEntity().getContent()));
          String line = "";
          StringBuffer buffer = new StringBuffer(line);
          String lineSeparator = System.getProperty("line.separator");
          // Lines are rejoined with the platform separator, so a body of a\r\nb becomes a\nb\n
          // where the separator is \n, with a trailing separator after the last line.
          while ((line = reader.readLine()) != null)
            buffer.append(line + lineSeparator);
          reader.close();
          this.responseBody = buffer.toString();
          this.adLoaded = true;
        }
        catch (Exception readException)
        {
          Elmelia.Logger.debug(this, "Exception in BufferedReader stream: " + Elmelia.stackTraceToString(readException) + readException);
        }
        finally
        {
          if (reader != null)
          {
            try
            {
              reader.close();
            }
            catch (Exception closeException)
            {
              Elmelia.Logger.debug(this, "Exception in closing stream: " + Elmelia.stackTraceToString(closeException) + closeException);
            }
          }
        }
      }
      // Runs after any completed request, whatever its status code.
      httpClient.getConnectionManager().shutdown();
    }
    catch (Exception exception)
    {
      // Only socket timeouts and socket errors are tracked; other failures are only logged.
      if ((exception instanceof SocketTimeoutException) || (exception instanceof SocketException))
        AdHelper.sendTracker(this.adFormat, Elmelia.MeasureType.ato);
      Elmelia.Logger.debug(this, "Exception in background thread in function fetchAdsFromServer:  " + Elmelia.stackTraceToString(exception) + exception);
    }
  }

  /**
   * Called from the WaitThread, not from the thread that called startFetch.
   */
  interface AdsFetchListener
  {
    void onAdsFetched(boolean loaded, String adFormat);
  }

  // Waits for the fetch thread up to the timeout, then reports the result
  final class WaitThread extends Thread
  {
    @Override
    public final void run()
    {
      try
      {
        // The timeout may be fractional: 2.7 waits 2700 ms.
        int waitMillis = (int)(1000 * timeoutSeconds);
        // A timeout under 0.001 s truncates to 0, and join(0) waits until the fetch thread ends,
        // with no limit.
        thread.join(waitMillis);
        // If the fetch is still running at the deadline, adLoaded is false and the ato tracker
        // fires; a success that arrives later is not reported.
        if (!adLoaded)
          AdHelper.sendTracker(adFormat, Elmelia.MeasureType.ato);
      }
      catch (InterruptedException interruptedException)
      {
        Elmelia.Logger.debug(this, "Exception in class WaitThread: " + Elmelia.stackTraceToString(interruptedException) + interruptedException);
      }
      finally
      {
        if (listener == null)
        {
          Elmelia.Logger.logLong(this, "adEventlistener==null");
          Elmelia.Logger.logLong(this, "adEventlistener==null");
        }
        else
        {
          Elmelia.Logger.debug(this, "adEventlistener<>null");
          Elmelia.Logger.debug(this, "adEventlistener<>null");
        }
        // Called from finally, so the listener is told even after an interrupted wait.
        listener.onAdsFetched(adLoaded, adFormat);
        if (adLoaded)
        {
          AdXmlParser adXmlParser = new AdXmlParser();
          // Parsing runs on this waiter thread after onAdsFetched returns, and the parser then
          // calls onAdParsed.
          adXmlParser.parse(new ByteArrayInputStream(responseBody.getBytes()), parseListener);
        }
      }
    }
  }
}
