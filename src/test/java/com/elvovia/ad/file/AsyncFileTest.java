/*
 * Exercises the asynchronous file reader and writer against a ten-byte ASCII file in a temporary
 * folder. Every listener callback is recorded as a string in events, so each test compares the
 * whole sequence at once. Both classes are given a handler on the main looper. Each test queues
 * all its calls, then idles that looper before asserting.
 */
package com.elvovia.ad.file;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ErrorInfo;
import com.elvovia.ad.internal.environment.AdEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AsyncFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    final List<String> events = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The content "0123456789" makes each byte equal its own offset, so the text of a read shows
     * where in the file it started.
     */
    File tenBytes() throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), "0123456789".getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    AdEnvironment environment() {
        return new AdEnvironment(folder.getRoot());
    }

    AsyncFileReader reader(File file, int skip) {
        return AsyncFileReader.create(file, skip, handler, new AsyncFileReader.FileReaderListener() {
            @Override
            public void onData(byte[] data, int length) {
                // A negative length marks the end of the file and is logged as "end"; otherwise
                // only the first length bytes of data are decoded.
                events.add(length < 0 ? "end" : new String(data, 0, length, StandardCharsets.US_ASCII));
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                events.add(errorInfo.code.name());
            }

            @Override
            public void onCloseError(ErrorInfo errorInfo) {
                events.add("close " + errorInfo.code.name());
            }
        }, environment()).value;
    }

    @Test
    public void readerSkipsThenReadsInOrderUntilTheEndAndBreaksOnANegativeLength() throws Exception {
        // Skipping 3 bytes starts at '3'. The first read of 4 gives "3456", and the next gives
        // only the 3 bytes left, "789". The third read hits the end. After the negative length the
        // reader is broken, so the read of 1 is refused.
        AsyncFileReader reader = reader(tenBytes(), 3);
        reader.read(4);
        reader.read(4);
        reader.read(4);
        reader.read(-1);
        reader.read(1);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("3456", "789", "end", "FILE_READER_READ_NEGATIVE_LENGTH",
                "FILE_READER_READ_CLOSED_OR_BROKEN_READER"), events);
    }

    @Test
    public void readerSkippedPastTheEndReadsTheEndAndAMissingFileIsAnErrorResult() throws Exception {
        // A skip of 20 past a 10-byte file yields "end" on the first read rather than an error.
        reader(tenBytes(), 20).read(4);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("end"), events);
        // A file under a missing directory can't be opened, so create returns the error instead of
        // a reader, and no listener is involved.
        assertEquals(ErrorCode.FILE_READER_FILE_INPUT_STREAM_CONSTRUCT_ERROR, AsyncFileReader.create(
                new File(folder.getRoot(), "none/missing"), 0, handler, null, environment()).error.code);
    }

    @Test
    public void writerTruncatesThenAppendsAndReportsAWriteAfterClose() throws Exception {
        File file = tenBytes();
        AsyncFileWriter writer = AsyncFileWriter.create(file, 4, handler, new AsyncFileWriter.FileWriterListener() {
            @Override
            public void onError(ErrorInfo errorInfo) {
                events.add(errorInfo.code.name());
            }
        }, environment()).value;
        // Creating with 4 cuts the file to "0123". "abc" is appended whole, and only "yz" of "xyz"
        // (offset 1, length 2), giving "0123abcyz". The write after close adds nothing and reports
        // a closed writer.
        writer.write("abc".getBytes(StandardCharsets.US_ASCII), 0, 3);
        writer.write("xyz".getBytes(StandardCharsets.US_ASCII), 1, 2);
        writer.close();
        writer.write("!".getBytes(StandardCharsets.US_ASCII), 0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("0123abcyz", new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII));
        assertEquals(List.of("FILE_WRITER_WRITE_CLOSED_OR_BROKEN_WRITER"), events);
    }
}
