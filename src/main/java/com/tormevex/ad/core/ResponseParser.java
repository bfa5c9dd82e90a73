package com.tormevex.ad.core;

/**
 * Turns the body of an answer into the result that ApiClient hands back as ApiRequest.result.
 */
public abstract class ResponseParser<T> {
    public abstract Object parse(Object obj) throws Exception;
}
