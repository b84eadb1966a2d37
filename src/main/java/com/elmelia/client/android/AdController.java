/*
 * Runs one ad load from request to display. loadBanner or onBitmapReady starts an AdFetcher, whose
 * callbacks onAdsFetched and onAdParsed post numbered messages to the handler. The handler passes
 * parse results back through sendAdMessage, which picks the next message. pendingData holds the
 * parsed bundle between message 8 and the display message. bitmapReady is set by onBitmapReady and
 * cleared by loadBanner; it decides whether results go to VDO.handler as codes 5 and 6, or back to
 * this controller's handler as 1, 3 and 7.
 */
package com.elmelia.client.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

final class AdController
  implements AdFetcher.AdsFetchListener, AdXmlParser.AdParseListener
{
  VDOBannerView bannerView;
  /**
   * Copy of the parsed ad bundle, stored by message 8 and read by sendAdMessage(true); it is null
   * until a parse succeeds.
   */
  Bundle pendingData;
  Context context;
  double adTimeout;
  VDOAdObject adObject;
  /**
   * Set true when a parse succeeds (message 8), and false when a load starts, a bitmap arrives or
   * a parse fails.
   */
  boolean fetchInProgress;
  private String apiKey;
  /**
   * True once onBitmapReady has received a non-null bitmap; it sends later results to VDO.handler
   * instead of this handler, and loadBanner resets it.
   */
  private boolean bitmapReady;
  /**
   * While false, onAdsFetched drops failed fetches and sendAdMessage acts only for banner ads.
   */
  boolean interstitialMode;
  /**
   * The no-argument Handler binds to the looper of the thread that builds the controller, so
   * callbacks posted from the fetch's wait thread run on that thread.
   */
  public Handler handler = new Handler()
  {
    public final void handleMessage(Message message)
    {
      try
      {
        Bundle data = message.getData();
        // Codes: 1 shows a parsed interstitial, 2 shows the splash, 3 hands the result to the
        // banner view, 4 opens a banner click, 7 reports a load failure, and 8 and 9 carry parse
        // success or failure into sendAdMessage.
        switch (message.what)
        {
        case 1:
          VDO.currentAd = AdController.this.adObject;
          break;
        // Posted by onBitmapReady while the fetch is still running, so the splash opens without
        // any ad data.
        case 2:
          VDO.currentAd = AdController.this.adObject;
          AdController.this.adObject.setPlayingstate(true);
          AdHelper.checkTempLinearAds(false);
          Intent splashIntent = new Intent();
          splashIntent.setClass(AdController.this.context, VDOWebActivity.class);
          // NEW_TASK lets startActivity work when context is not an Activity, for example an
          // application context.
          splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          splashIntent.putExtra("startWithSplash", "1");
          splashIntent.putExtra("adCode", AdController.this.adObject.returnAdtypeForObject());
          AdController.this.context.startActivity(splashIntent);
          return;
        case 3:
          AdController.this.bannerView.adParseStatus(true, data, AdController.this.handler);
          return;
        case 4:
          break;
        case 7:
          // Failure without a bitmap restarts the playlist download unless an init is already
          // running, then dispatches the ad event with -1.
          if (!VDO.initInProgress.get())
            PlaylistDownloader.start(AdController.this.context, VDO.getApiKey(AdController.this.context));
          AdHelper.dispatchAdEvent(AdController.this.adObject, -1, false, false);
          return;
        case 8:
          // Keeps a copy of the parsed bundle, which sendAdMessage(true) reads back as
          // pendingData.
          AdController.this.pendingData = new Bundle(data);
          AdController.this.fetchInProgress = true;
          AdController.this.sendAdMessage(true);
          return;
        case 9:
          AdController.this.fetchInProgress = false;
          AdController.this.sendAdMessage(false);
          return;
        default:
          return;
        }
        // messages 1 and 4 open the ad activity
        VDO.currentBanner = AdController.this.bannerView;
        // Codes 1 and 4 share this path; getData returns an empty bundle when none was set, so a
        // missing key only gives a null extra.
        String adData = data.getString("AdData");
        Intent adIntent = new Intent();
        adIntent.setClass(AdController.this.context, VDOWebActivity.class);
        adIntent.putExtra("AdData", adData);
        adIntent.putExtra("FormatType", "interstitial");
        adIntent.putExtra("vdoTransparentView", data.getString("vdoTransparentView"));
        adIntent.putExtra("vdoTitle", data.getString("vdoTitle"));
        adIntent.putExtra("skBtnLoc", data.getString("skBtnLoc"));
        adIntent.putExtra("skBarLoc", data.getString("skBarLoc"));
        adIntent.putExtra("animationID", data.getString("animationID"));
        adIntent.putExtra("vdoAlpha", data.getString("vdoAlpha"));
        adIntent.putExtra("adCode", AdController.this.adObject.returnAdtypeForObject());
        // Code 4 is a click, so the activity gets the click URL and the tap is reported; code 1 is
        // an automatic interstitial.
        if (message.what == 4)
        {
          adIntent.putExtra("isClick", "1");
          adIntent.putExtra("clickurl", data.getString("clickurl"));
          VDO.bannerTapStarted(AdController.this.bannerView);
          AdHelper.checkTempLinearAds(false);
        }
        else
        {
          adIntent.putExtra("isClick", "0");
          VDO.interstitialWillShow(VDO.currentAd);
        }
        AdController.this.adObject.setPlayingstate(true);
        adIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AdController.this.context.startActivity(adIntent);
        return;
      }
      catch (Exception exception)
      {
        // Any exception is only logged, so the message is dropped and no activity starts.
        Elmelia.Logger.debug(this, "Exception in message handler " + exception);
      }
    }
  };

  AdController(Context context)
  {
    this.context = context;
    this.apiKey = new String(VDO.getApiKey(context));
  }

  /**
   * A non-null bitmap is published to VDO, and the splash (message 2) is queued at the front. The
   * fetch then starts with location -1 and no banner size, which AdFetcher uses only for banners.
   * With bitmapReady set, the fetch result later goes to VDO.handler as code 5 or 6.
   */
  public final void onBitmapReady(VDOAdObject adObject, double timeout, Bitmap bitmap)
  {
    this.fetchInProgress = false;
    this.adObject = adObject;
    if (bitmap != null)
    {
      this.bitmapReady = true;
      VDO.loadingBitmap = bitmap;
      VDO.interstitialWillShow(adObject);
      Message message = new Message();
      message.what = 2;
      this.handler.sendMessageAtFrontOfQueue(message);
    }
    startLoadingAds(adObject, timeout, -1, null);
  }

  /**
   * Each call builds a new AdFetcher with this controller as both listeners, so every load reports
   * back through onAdsFetched and onAdParsed.
   */
  private void startLoadingAds(VDOAdObject adObject, double timeout, int location, String bannerSize)
  {
    Elmelia.Logger.debug(this, "startLoadingAds");
    Elmelia.Logger.debug(this, "startLoadingAds");
    AdFetcher adFetcher = new AdFetcher(adObject, timeout, this.apiKey, location, bannerSize, this, this);
    adFetcher.startFetch();
  }

  /**
   * Forces the banner type and clears bitmapReady, so a successful parse ends as message 3 to
   * bannerView and a failure ends as message 7; showAdIfOnline also reports to this bannerView.
   */
  public final void loadBanner(VDOAdObject adObject, double timeout, String bannerSize, int location, VDOBannerView bannerView)
  {
    adObject.setAdTypeForObject(VDO.AD_TYPE_BANNER);
    this.fetchInProgress = false;
    if (bannerView == null)
    {
      Elmelia.Logger.debug(this, "listener==null");
      Elmelia.Logger.debug(this, "listener==null");
    }
    else
    {
      Elmelia.Logger.debug(this, "listener<>null");
      Elmelia.Logger.debug(this, "listener<>null");
    }
    this.bannerView = bannerView;
    this.adObject = adObject;
    this.bitmapReady = false;
    Elmelia.Logger.debug(this, "startLoadingBanner");
    Elmelia.Logger.debug(this, "startLoadingBanner");
    startLoadingAds(adObject, timeout, location, bannerSize);
  }

  /**
   * A successful fetch is reported later by the parser, so only failures matter here; while
   * interstitialMode is false, a failed fetch posts nothing.
   */
  public final void onAdsFetched(boolean loaded, String adFormat)
  {
    if (!loaded && this.interstitialMode)
    {
      onAdParsed(false, null);
    }
  }

  /**
   * The ClientInfo fields hold the text of AdXmlParser's elements. If building the bundle throws,
   * no message is sent.
   */
  public final void onAdParsed(boolean parsed, ClientInfo info)
  {
    if (parsed)
    {
      try
      {
        Bundle bundle = new Bundle();
        bundle.putString("AdData", info.xhtml);
        bundle.putString("vdoTransparentView", info.transparentView);
        bundle.putString("vdoTitle", info.title);
        bundle.putString("skBtnLoc", info.closeButtonLocation);
        bundle.putString("skBarLoc", info.barLocation);
        bundle.putString("animationID", info.animationId);
        bundle.putString("vdoAlpha", info.alpha);
        bundle.putString("skipas", info.skipAfter);
        bundle.putString("FormatType", "interstitial");
        bundle.putBoolean("status", parsed);
        Message parsedMessage = new Message();
        parsedMessage.setData(bundle);
        // Posted at the front of the queue so it runs before messages already waiting; code 8
        // stores the bundle, then calls sendAdMessage(true).
        parsedMessage.what = 8;
        this.handler.sendMessageAtFrontOfQueue(parsedMessage);
        return;
      }
      catch (Exception exception)
      {
        Elmelia.Logger.debug(this, "Exception in adParseStatus" + Elmelia.stackTraceToString(exception) + exception);
        return;
      }
    }
    // A failed fetch, or a parse whose xhtml element never closed, posts code 9 with no data.
    Message failedMessage = new Message();
    failedMessage.setData(null);
    failedMessage.what = 9;
    this.handler.sendMessageAtFrontOfQueue(failedMessage);
  }

  /**
   * With bitmapReady, success goes to VDO.handler as 5 and failure as 6, and VDO.handler is then
   * cleared, so a second result finds it null and only sets VDO.debugMode. Without a bitmap,
   * results loop back to this handler as 1 for an interstitial, 3 for a banner or 7 for a failure.
   */
  public final void sendAdMessage(boolean success)
  {
    if ((this.interstitialMode) || (this.adObject.returnAdtypeForObject() == VDO.AD_TYPE_BANNER))
    {
      Message message = new Message();
      if (!success)
      {
        if (this.bitmapReady)
        {
          message.what = 6;
          if (VDO.handler != null)
          {
            VDO.handler.sendMessageAtFrontOfQueue(message);
            VDO.handler = null;
          }
          else
          {
            VDO.debugMode = true;
          }
        }
        else
        {
          message.what = 7;
          this.handler.sendMessageAtFrontOfQueue(message);
        }
        this.fetchInProgress = false;
        return;
      }
      if ((this.adObject.returnAdtypeForObject() != VDO.AD_TYPE_BANNER) && (!this.bitmapReady) && (AdHelper.checkTempLinearAds(false)))
      {
        AdHelper.dispatchAdEvent(this.adObject, -1, false, false);
        return;
      }
      Bundle bundle = this.pendingData;
      // Receivers of code 5 can read the bundle from either obj or getData.
      message.obj = bundle;
      message.setData(bundle);
      if (this.bitmapReady)
      {
        if (VDO.handler != null)
        {
          message.what = 5;
          VDO.handler.sendMessageAtFrontOfQueue(message);
          VDO.handler = null;
        }
        else
        {
          VDO.debugMode = true;
        }
      }
      else
      {
        if (this.adObject.returnAdtypeForObject() == VDO.AD_TYPE_BANNER)
          message.what = 3;
        else
          message.what = 1;
        this.handler.sendMessageAtFrontOfQueue(message);
      }
    }
  }

  /**
   * Returns the connectivity state; when offline, it notifies VDO for the matching ad type, and
   * any other type gets only the false result.
   */
  public final boolean showAdIfOnline(VDOAdObject adObject)
  {
    boolean online = isOnline();
    if (!online)
      if (adObject.returnAdtypeForObject() == VDO.AD_TYPE_PRE_APP_VIDEO)
        VDO.noPreApp(adObject);
      else if (adObject.returnAdtypeForObject() == VDO.AD_TYPE_IN_APP_VIDEO)
        VDO.noInApp(adObject);
      else if (adObject.returnAdtypeForObject() == VDO.AD_TYPE_BANNER)
        VDO.noBanner(this.bannerView);
    return online;
  }

  private boolean isOnline()
  {
    try
    {
      ConnectivityManager connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivityManager == null)
        return false;
      // With no active network, getActiveNetworkInfo returns null and this call throws, so the
      // catch reports offline.
      boolean connected = connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
      return connected;
    }
    catch (Exception exception)
    {
      Elmelia.Logger.debug(this, "Exception in isOnline" + Elmelia.stackTraceToString(exception) + exception);
    }
    return false;
  }
}
