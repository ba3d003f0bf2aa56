package com.elvovia.ad;

/**
 * Kinds of ads: MOVIE is the type of an ad whose main resource is a movie.
 */
public enum AdType {
    MOVIE
}
