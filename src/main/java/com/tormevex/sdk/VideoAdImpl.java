package com.tormevex.sdk;

import com.tormevex.ad.core.VideoAd;

/** The single VideoAd that VideoAd.getInstance() creates. */
public class VideoAdImpl extends VideoAd {
}
