/*
 * Response parser that logs the raw response and returns its string form unchanged.
 */
package com.tormevex.ad.core;

import com.tormevex.ad.util.AdLogger;

public class TrackParser extends ResponseParser<String> {
    @Override
    public Object parse(Object obj) {
        AdLogger.debug("TrackParser", obj.toString());
        return obj.toString();
    }
}
