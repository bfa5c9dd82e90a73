/*
 * Records every listener call of the interstitial and video ads as a string in arrival order, and
 * can echo each one to standard output, so that a test can poll has or count while the SDK calls
 * in.
 */
package com.tormevex.example;

import com.tormevex.listener.InterstitialListener;
import com.tormevex.listener.VideoListener;

import java.util.ArrayList;
import java.util.List;

/** The host app's listener: it keeps each call, and prints it when asked to. */
public class Calls implements InterstitialListener, VideoListener {
    /**
     * Public and kept in arrival order. Calls that carry a message or progress keep it after a
     * space, as in "onVideoAdPlayProgress 1000/3000".
     */
    public final List<String> list = new ArrayList<>();
    private final boolean print;

    public Calls(boolean print) {
        this.print = print;
    }

    private void add(String call) {
        list.add(call);
        if (print)
            System.out.println("  listener: " + call);
    }

    public boolean has(String call) {
        return list.contains(call);
    }

    /**
     * Matches by prefix so that entries carrying a message still count: count("onVideoAdFailed")
     * counts "onVideoAdFailed" followed by any message as one.
     */
    public int count(String prefix) {
        return (int) list.stream().filter(call -> call.startsWith(prefix)).count();
    }

    @Override public void onInterstitialAdReady() { add("onInterstitialAdReady"); }
    @Override public void onInterstitialAdShow() { add("onInterstitialAdShow"); }
    @Override public void onInterstitialAdClose() { add("onInterstitialAdClose"); }
    @Override public void onInterstitialAdFailed(String msg) { add("onInterstitialAdFailed " + msg); }
    @Override public void onVideoAdReady() { add("onVideoAdReady"); }
    @Override public void onVideoAdFailed(String msg) { add("onVideoAdFailed " + msg); }
    @Override public void onVideoAdPlayComplete() { add("onVideoAdPlayComplete"); }
    @Override public void onVideoAdPlayFailed(String msg) { add("onVideoAdPlayFailed " + msg); }
    @Override public void onVideoAdClose() { add("onVideoAdClose"); }

    @Override
    public void onVideoAdPlayProgress(int position, int duration) {
        add("onVideoAdPlayProgress " + position + "/" + duration);
    }
}
