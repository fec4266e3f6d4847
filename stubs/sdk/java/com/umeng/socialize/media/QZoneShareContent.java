// Stand-in for the Umeng social share content of one platform.
package com.umeng.socialize.media;

public class QZoneShareContent extends BaseShareContent {
}
