/*
 * Receives click-throughs and closes, each close carrying its fullscreen configuration.
 */
package com.socdm.d.adgeneration.video;

import com.socdm.d.adgeneration.video.config.FullscreenConfiguration;

public interface AdManagerListener {
    void onClickThrough();

    void onClose(FullscreenConfiguration configuration);
}
