/*
 * Serializable holder for fullscreen settings that declares no fields or methods.
 */
package com.socdm.d.adgeneration.video.config;

import java.io.Serializable;

public class FullscreenConfiguration implements Serializable {
}
