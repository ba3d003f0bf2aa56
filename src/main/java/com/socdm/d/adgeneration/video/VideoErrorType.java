/*
 * Kinds of video error; only an unspecified kind is defined.
 */
package com.socdm.d.adgeneration.video;

public enum VideoErrorType {
    UNSPECIFIED
}
