/*
 * Keeps the cached movie file and the environment so that openReader can open a new asynchronous
 * reader of that file at any byte offset.
 */
package com.elvovia.ad.internal.codec;

import android.os.Handler;

import com.elvovia.ad.file.AsyncFileReader;
import com.elvovia.ad.internal.environment.AdEnvironment;
import com.elvovia.ad.internal.util.Result;

import java.io.File;

// Opens readers of the cached movie file that an extractor plays.
public final class CodecFactory {
    private final File movieFile;
    private final AdEnvironment environment;

    public CodecFactory(File movieFile, AdEnvironment environment) {
        this.movieFile = movieFile;
        this.environment = environment;
    }

    /**
     * The returned Result holds either the reader or the error from AsyncFileReader.create.
     */
    public Result<AsyncFileReader> openReader(int offset, Handler handler,
                                              AsyncFileReader.FileReaderListener listener) {
        return AsyncFileReader.create(movieFile, offset, handler, listener, environment);
    }
}
