package com.cyvazo.sdk.smartlook.analytics.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public final class VideoSupport {
    private static final String MIME_TYPE = "video/avc";

    /**
     * The first H.264 codec of the device that is an encoder when flags hold
     * MediaCodec.CONFIGURE_FLAG_ENCODE (1), or a decoder otherwise; null when there is none.
     */
    public static MediaCodecInfo selectCodec(int flags) {
        boolean encoder = (flags & MediaCodec.CONFIGURE_FLAG_ENCODE) != 0;
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder() != encoder) {
                continue;
            }
            for (String type : codecInfo.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MIME_TYPE)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }
}
