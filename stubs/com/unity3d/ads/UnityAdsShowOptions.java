package com.unity3d.ads;

/** Stand-in for Unity Ads' show options: the code sets none. */
public class UnityAdsShowOptions {
}
