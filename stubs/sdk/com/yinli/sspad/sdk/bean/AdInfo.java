/* Stand-in for the ad SDK's ad description (com.yinli.sspad.sdk.bean); it carries nothing. */
package com.yinli.sspad.sdk.bean;

public class AdInfo {
}
