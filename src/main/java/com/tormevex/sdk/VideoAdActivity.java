package com.tormevex.sdk;

import com.tormevex.ad.core.VideoAdActivity2;

/** The video screen, under the name that VideoAd starts and the manifest registers. */
public class VideoAdActivity extends VideoAdActivity2 {
}
