/*
 * A vertical list cell that hosts one banner ad inside a container view and requests a new ad when
 * ad sync metadata arrives. initialize creates the banner wrapper from the request controller and
 * registers the cell with the sync controller. requestAd builds a listener once, moves a detached
 * container into a hidden layout, and issues a banner request built from the cell's AdCellItem.
 * The load callbacks record whether an ad arrived and post onAdLoaded to the controller's handler;
 * that flag drives both onAdMetadata and the height reported by getViewHeight.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdCellItem;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.ads.AdLoggerHelper;
import com.mirabex.tunekast3.utils.ads.AdMetadataReceiver;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.WithInterstitialRequest;
import com.axhive.utils.RunnableWithParams;
import com.axhive.utils.StringUtils;

import java.util.HashMap;

public class VerticalViewAdCell extends VerticalItemView implements VerticalUiController.ActivityListener, AdMetadataReceiver
{
  private ImageView adLoadingImage;
  private AdSyncController adSyncController;
  private AdBannerRequestController adRequestController;
  private RunnableWithParams<VerticalViewAdCell> onAdLoaded;
  private boolean adLoaded = false;
  private AdCellItem adCellItem;
  private AdBannerRequestController.AdBannerWrapper adWrapper;
  private RelativeLayout adParentView;
  private Object adListener;
  private boolean viewJsutCreated = true;
  private AdLoggerHelper logger = new AdLoggerHelper(VerticalViewAdCell.class);

  private static int internalIdCounter;
  private int internalId;

  /**
   * Each constructor takes the next value from a shared static counter, so cells get distinct ids
   * starting at 1; the id only labels request contexts in logs.
   */
  public static int nextId()
  {
    return ++internalIdCounter;
  }

  public VerticalViewAdCell(Context context)
  {
    super(context);
    internalId = nextId();
  }

  public VerticalViewAdCell(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    internalId = nextId();
  }

  public VerticalViewAdCell(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    internalId = nextId();
  }

  public void setAdSyncController(AdSyncController adSyncController)
  {
    this.adSyncController = adSyncController;
  }

  public int getInternalId()
  {
    return internalId;
  }

  /**
   * Must be set before initialize, which calls createBannerForBlock on it.
   */
  public void setAdRequestController(AdBannerRequestController adRequestController)
  {
    this.adRequestController = adRequestController;
  }

  public AdBannerRequestController.AdBannerWrapper getAdWrapper()
  {
    return adWrapper;
  }

  public RelativeLayout getAdParentView()
  {
    return adParentView;
  }

  public void setAdCellItem(AdCellItem adCellItem)
  {
    this.adCellItem = adCellItem;
  }

  public AdCellItem getAdCellItem()
  {
    return adCellItem;
  }

  @Override
  public void initialize()
  {
    super.initialize();
    // Reset on every initialize so the first requestAd after it never moves the container.
    viewJsutCreated = true;
    adParentView = (RelativeLayout) findViewById(R.id.ad_banner_container);
    adWrapper = adRequestController.createBannerForBlock(adParentView);
    adLoadingImage = (ImageView) findViewById(R.id.ad_loading_image);
    adSyncController = controller.getAdSyncController();

    // From here on the sync controller can call onAdMetadata on this cell.
    controller.getAdSyncController().registerAdMetadataReceiver(this, "Ad Cell, initialize");
  }

  public ImageView getAdLoadingImage()
  {
    return adLoadingImage;
  }

  public void setOnAdLoaded(RunnableWithParams<VerticalViewAdCell> onAdLoaded)
  {
    this.onAdLoaded = onAdLoaded;
  }

  public boolean isAdLoaded()
  {
    return adLoaded;
  }

  @Override
  public void onAdMetadata()
  {
    logger.i("onAdMetadata");
    // Only a cell that already shows an ad reacts: it is scrolled to when the sync value is
    // non-empty, then a new request waits for the sync tag and the block's ad polling is reset.
    if (isAdLoaded())
    {
      logger.i("isAdLoaded, adSync = " + adSyncController.getAdSync());
      if (!StringUtils.isEmpty(adSyncController.getAdSync()))
      {
        controller.scrollTo(data);
      }
      requestAd(controller.getMainActivity(), true, "adSync received");
      ((AdBlockData)data.getData()).resetAdPooling();
    }
  }

  public void requestAd(final WithInterstitialRequest activityProvider, boolean waitForSyncTag, String from)
  {
    // The listener is created on the first request and reused by every later one, so its callbacks
    // keep pointing at this cell.
    if (adListener == null)
    {
      Runnable onAdReceived = new Runnable()
      {
        @Override
        public void run()
        {
          adLoaded = true;
          logger.i("AdCell: ad was recevied");
          if (onAdLoaded != null)
          {
            onAdLoaded.setParam(VerticalViewAdCell.this);
            // Success and failure both post the same callback to the controller's handler, so the
            // callback tells them apart only through isAdLoaded.
            controller.getHandler().post(onAdLoaded);
          }
        }
      };

      Runnable onAdFailed = new Runnable()
      {
        @Override
        public void run()
        {
          adLoaded = false;
          logger.e("AdCell: fail to recevied ad");
          if (VerticalViewAdCell.this.onAdLoaded != null)
          {
            VerticalViewAdCell.this.onAdLoaded.setParam(VerticalViewAdCell.this);
            controller.getHandler().post(VerticalViewAdCell.this.onAdLoaded);
          }
        }
      };

      adListener = adRequestController.createListener(onAdReceived, onAdFailed, "AdCell", activityProvider.asActivity(), adWrapper.getAdView());
    }

    // Stores on the view itself, under the ad sync tag id, whether this request waits for the sync
    // tag.
    this.setTag(R.id.block_view_cell_ad_sync_tag, waitForSyncTag);
    
    // move the detached ad container into the hidden layout
    if (!viewJsutCreated && adParentView.getParent() != controller.getAdMarvelHidedLayout() && adParentView.getParent().getParent().getParent() == null)
    {
      ((ViewGroup) adParentView.getParent()).removeView(adParentView);
      // The move needs all three: the cell has been initialized before, the container is outside
      // the hidden layout, and the parent's grandparent is null.
      controller.getAdMarvelHidedLayout().addView(adParentView);
    }

    // The container fills the width and wraps its height, wherever it is attached.
    ViewGroup.LayoutParams layoutParams = adParentView.getLayoutParams();
    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    adParentView.setLayoutParams(layoutParams);

    HashMap<String, Object> adFilteringAttribs = MirabexAppUtils.createMapFromAdParameters(adCellItem.getAdDisplayParameters());
    String context = "CellAd-" + getInternalId() + ", from:" + from;
    // The same attribute map goes to the sync controller's targeting update and into the request
    // properties, alongside the cell's site and partner ids.
    controller.getAdSyncController().updateTargetParameters(adFilteringAttribs,
            context);
    AdRequestProperties properties = new AdRequestProperties();
    properties.setParsedAdParameters(adFilteringAttribs);
    properties.setSiteId(adCellItem.getAdDisplaySiteId());
    properties.setPartnerId(adCellItem.getAdDisplayPartnerId());
    logger.i(context + ", createAdBannerRequest");
    controller.getAdBannerRequestController().createAdBannerRequest(context, activityProvider, adWrapper.getAdView(), adListener, properties);
  }

  @Override
  public int getViewHeight()
  {
    // Until an ad has loaded the base height is used; once loaded, the banner's natural height
    // from an unspecified measure is returned.
    if (adWrapper.getAdView() != null && isAdLoaded())
    {
      adWrapper.getAdView().measure(0, 0);
      return adWrapper.getAdView().getMeasuredHeight();
    }
    return super.getViewHeight();
  }

  public void centerAdByWidth()
  {
    if (adWrapper.getAdView() != null && isAdLoaded())
    {
      RelativeLayout.LayoutParams adViewLayoutParams = (RelativeLayout.LayoutParams) adWrapper.getAdView().getLayoutParams();
      // Only the left margin is changed; other layout rules on the ad view stay as they are.
      adViewLayoutParams.leftMargin = 0;
      adWrapper.getAdView().setLayoutParams(adViewLayoutParams);
    }
  }

  @Override
  public void onPause(Activity activity)
  {
    // Activity pause and resume are forwarded straight to the banner wrapper.
    adWrapper.pause(activity);
  }

  @Override
  public void onResume(Activity activity)
  {
    adWrapper.resume(activity);
  }

  public boolean isViewJsutCreated()
  {
    return viewJsutCreated;
  }

  public void setViewJsutCreated(boolean viewJsutCreated)
  {
    // Setting this false lets the next requestAd move a detached container into the hidden layout.
    this.viewJsutCreated = viewJsutCreated;
  }


  public static interface OnAdLoaded
  {
    void run(VerticalViewAdCell targetAdView);
  }
}
