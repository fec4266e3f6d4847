// Stand-in for the Umeng social share content type.
package com.umeng.socialize.media;

public interface UMediaObject {
}
