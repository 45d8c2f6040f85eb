/* Stand-in for the ad SDK's reward ad listener (com.yinli.sspad.sdk.listener); it does nothing. */
package com.yinli.sspad.sdk.listener;

import com.yinli.sspad.sdk.bean.AdInfo;

import java.util.Map;

public class YLRewardAdAdapter {
    public void onError(int code, String message) {
    }

    public void onReward(AdInfo adInfo, boolean rewarded, Map<String, Object> extra) {
    }
}
