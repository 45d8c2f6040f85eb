/*
 * Stand-in for the ad SDK's entry point (com.yinli.sspad.sdk), which no registry serves. It shows
 * no ad: it answers on the main thread that the ad was not watched to the end, unless a test's
 * own call to rewardNext has asked for one reward.
 */
package com.yinli.sspad.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.yinli.sspad.sdk.bean.AdInfo;
import com.yinli.sspad.sdk.listener.YLRewardAdAdapter;

import java.util.HashMap;

public class YLAdSdk {
    private static boolean rewardNext;

    public static void loadRewardAd(Activity activity, String adId, YLRewardAdAdapter listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean watched = rewardNext;
            rewardNext = false;
            listener.onReward(new AdInfo(), watched, new HashMap<>());
        });
    }

    /** For tests only: the next ad counts as watched to the end. */
    public static void rewardNext() {
        rewardNext = true;
    }
}
