/*
 * Callback that receives a list of URL strings as its result.
 */
package com.tormevex.ad.core;

import java.util.ArrayList;

public interface ResultCallback {
    public void onResult(ArrayList<String> urls);
}
