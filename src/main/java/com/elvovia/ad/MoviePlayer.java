package com.elvovia.ad;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.elvovia.ad.audio.codec.MediaCodecAudioPlayer;
import com.elvovia.ad.audio.codec.ReleaseCallback;
import com.elvovia.ad.audio.codec.ResumeCallback;
import com.elvovia.ad.audio.codec.ScheduleCallback;
import com.elvovia.ad.audio.codec.StartCallback;
import com.elvovia.ad.audio.queue.DecoderConfigCallback;
import com.elvovia.ad.audio.queue.DrainCallback;
import com.elvovia.ad.audio.queue.DrainInputCallback;
import com.elvovia.ad.audio.queue.OutputCallback;
import com.elvovia.ad.audio.queue.PendingDrainCallback;
import com.elvovia.ad.audio.queue.ResetCallback;
import com.elvovia.ad.audio.queue.StopCallback;
import com.elvovia.ad.audio.queue.VideoDecoder;
import com.elvovia.ad.internal.AdData;
import com.elvovia.ad.internal.ErrorInfo;
import com.elvovia.ad.internal.codec.CodecFactory;
import com.elvovia.ad.internal.dispatch.Callback;
import com.elvovia.ad.internal.download.movie.DownloadError;
import com.elvovia.ad.internal.download.movie.MovieDownloadListener;
import com.elvovia.ad.internal.download.movie.StartPlayingRunnable;
import com.elvovia.ad.internal.error.PlayerError;
import com.elvovia.ad.internal.resource.ResourceStatus;
import com.elvovia.ad.internal.util.Tasks;
import com.elvovia.ad.media.extractor.Extractor;
import com.elvovia.ad.media.extractor.InputRequester;
import com.elvovia.ad.media.extractor.MediaCodecExtractor;
import com.elvovia.ad.view.ViewVisibility;

import java.util.Collections;

/**
 * Plays a shown ad's movie on its view's TextureView once the movie is whole in the cache, and
 * raises the ad's start, pause, resume, view-through and replay events. One player lives from the
 * view's attach to its detach; its parts and its clock are driven from the main thread.
 */
final class MoviePlayer implements MovieDownloadListener, Extractor.ExtractorListener,
        TextureView.SurfaceTextureListener, VideoDecoder.ReleaseCallback, InputRequester,
        Callback<PlayerError>, Thread.UncaughtExceptionHandler {
    /**
     * About 30 ticks a second, each checking visibility and handing the decoder the time played.
     */
    private static final long FRAME_INTERVAL_MS = 33;
    /**
     * Handed to the video decoder as its window: 300 ms of video.
     */
    private static final long VIDEO_WINDOW_US = 300_000L;
    /**
     * Handed to the audio player as its queue span; CodecState.isFull is true once the queued
     * samples span more than this.
     */
    private static final long AUDIO_QUEUE_US = 1_000_000L;

    private final AdLayout view;
    private final AdManager manager;
    private final AdData adData;
    private final ResourceStatus status;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Button replay;
    // False once released; the movie download asks it.
    private volatile boolean active = true;
    // The rest is set on the main thread; the extractor's thread also feeds the decoders.
    private MediaCodecExtractor extractor;
    /**
     * Volatile because onVideoSampleAvailable and onAudioSampleAvailable read these on the
     * extractor's thread.
     */
    private volatile VideoDecoder decoder;
    private volatile MediaCodecAudioPlayer audioPlayer;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private Surface surface;
    /**
     * Keeps the configuration to one, whichever of the tracks and the surface arrives last.
     */
    private boolean videoConfigured;
    /**
     * Makes onFiveAdStart fire only for the first play; a replay's clock start leaves it set.
     */
    private boolean started;
    private boolean playing;
    private boolean paused;
    // The time played before the clock's current run, and where that run began.
    private long playedUs;
    /**
     * The position now is playedUs + (uptimeMillis - runStartMs) * 1000; e.g. 2,000,000 us banked
     * plus 500 ms since the last resume gives 2,500,000 us.
     */
    private long runStartMs;

    MoviePlayer(AdLayout view, AdManager manager, AdData adData) {
        this.view = view;
        this.manager = manager;
        this.adData = adData;
        // The main resource's status, looked up once; its file is what the extractor plays.
        status = manager.downloader.getStatus(adData.ad.mainKey);
        replay = new Button(view.activity);
        replay.setText("Replay");
        replay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replay();
            }
        });
    }

    /**
     * Asks for the movie at playing priority; it plays once it is whole in the cache.
     */
    void start() {
        view.textureView.setSurfaceTextureListener(this);
        // Posted before the cache check below; the same handler runs them in that order.
        manager.movieDownloads.handler.post(new StartPlayingRunnable(manager.movieDownloads, adData, this));
        // A movie cached already, or whole before the request joined its download, plays at once.
        manager.movieDownloads.handler.post(new Runnable() {
            @Override
            public void run() {
                if (status.isCached()) {
                    onFinished();
                }
            }
        });
    }

    @Override
    public void onFinished() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // onFinished can come both from the download and from the cache check in start();
                // only the first makes an extractor, and none is made after release.
                if (active && extractor == null) {
                    extractor = new MediaCodecExtractor(MoviePlayer.this, manager.environment,
                            new CodecFactory(status.file, manager.environment), manager.environment.reporter,
                            manager.movieDownloads, MoviePlayer.this);
                    extractor.start();
                }
            }
        });
    }

    /**
     * The download retries by itself; the player waits for onFinished.
     */
    @Override
    public void onError(DownloadError error) {
    }

    /**
     * The player reads the whole cached file, so the bytes passing through the download are
     * ignored.
     */
    @Override
    public void onData(byte[] data, int offset, int length, int readPos) {
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void onTracksAvailable(int durationMs, final MediaFormat videoFormat, final MediaFormat audioFormat) {
        // Called on the extractor's thread; the formats are taken over on the main thread, where
        // the other fields are set.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Tracks that arrive after release make no decoder.
                if (!active) {
                    return;
                }
                MoviePlayer.this.videoFormat = videoFormat;
                MoviePlayer.this.audioFormat = audioFormat;
                decoder = new VideoDecoder(MoviePlayer.this, VIDEO_WINDOW_US, extractor);
                decoder.start();
                // The surface may already be there; if not, onSurfaceTextureAvailable configures
                // the decoder later.
                configureVideo();
            }
        });
    }

    @Override
    public void onVideoSampleAvailable() {
        // Read once into a local because the field is set on the main thread; samples that arrive
        // before there is a decoder post nothing.
        VideoDecoder decoder = this.decoder;
        if (decoder != null) {
            decoder.post(new DrainCallback(decoder));
        }
    }

    @Override
    public void onAudioSampleAvailable() {
        MediaCodecAudioPlayer audioPlayer = this.audioPlayer;
        if (audioPlayer != null) {
            audioPlayer.post(new ResumeCallback(audioPlayer));
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // The tracks may already be known; configureVideo acts once both are there.
        surface = new Surface(texture);
        configureVideo();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Returning true leaves the texture's release to the TextureView.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    /**
     * Once both the tracks and the surface are there, the video decoder is configured onto it.
     */
    private void configureVideo() {
        if (decoder != null && surface != null && !videoConfigured) {
            videoConfigured = true;
            decoder.post(new DecoderConfigCallback(decoder, videoFormat, this, surface, prepare));
        }
    }

    // On the decoder's thread, once its codec is configured: from the start, the window is filled
    // and queued to the codec, then the clock starts.
    private final Runnable prepare = new Runnable() {
        @Override
        public void run() {
            final VideoDecoder decoder = MoviePlayer.this.decoder;
            decoder.post(new ResetCallback(decoder, Tasks.EMPTY));
            decoder.postCallback(Tasks.EMPTY);
            decoder.post(new PendingDrainCallback(decoder, new Runnable() {
                @Override
                public void run() {
                    decoder.post(new DrainInputCallback(decoder, new Runnable() {
                        @Override
                        public void run() {
                            // The clock is started on the main thread, where its fields live;
                            // prepare itself runs on the decoder's thread.
                            mainHandler.post(startClock);
                        }
                    }));
                }
            }));
        }
    };

    private final Runnable startClock = new Runnable() {
        @Override
        public void run() {
            // A decoder that finishes preparing after release starts no clock.
            if (!active) {
                return;
            }
            playing = true;
            paused = false;
            // Every run of prepare, the first play or a replay, restarts the clock from zero.
            playedUs = 0;
            runStartMs = SystemClock.uptimeMillis();
            // Only the first play reports a start; replays report onFiveAdReplay instead.
            if (!started) {
                started = true;
                if (view.listener != null) {
                    view.listener.onFiveAdStart(view);
                }
            }
            // With sound off no audio player is made; soundChanged or a resume starts it later at
            // the current position.
            if (view.isSoundEnabled()) {
                startAudio(0);
            }
            mainHandler.post(tick);
        }
    };

    /**
     * The clock: each frame interval it checks how much of the view is visible, pauses or resumes,
     * and while playing hands the decoder the time played.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Not reposting ends the loop, after release or once the video has ended.
            if (!active || !playing) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            // Visible when at least half of the view shows; exactly 0.5 counts as visible.
            boolean visible = ViewVisibility.getVisibleAreaRatio(view, false, Collections.emptySet()) >= 0.5;
            if (!paused && !visible) {
                paused = true;
                // Banks this run's time; e.g. a run begun at 10,000 ms and paused at 12,500 ms
                // adds 2,500,000 us.
                playedUs += (now - runStartMs) * 1000;
                if (audioPlayer != null) {
                    audioPlayer.stopAsync(Tasks.EMPTY);
                }
                if (view.listener != null) {
                    view.listener.onFiveAdPause(view);
                }
            } else if (paused && visible) {
                paused = false;
                // A new run begins now, so the time spent paused is not counted.
                runStartMs = now;
                decoder.postCallback(Tasks.EMPTY);
                if (view.isSoundEnabled()) {
                    startAudio(playedUs);
                }
                if (view.listener != null) {
                    view.listener.onFiveAdResume(view);
                }
            }
            if (!paused) {
                decoder.post(new OutputCallback(decoder, MoviePlayer.this, MoviePlayer.this,
                        (now - runStartMs) * 1000, 0));
            }
            // Reposted while paused too, so a hidden view is checked again and can resume.
            mainHandler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    @Override
    public void request() {
        // Posted so the drain runs on the decoder's thread, whichever thread asks.
        decoder.post(new DrainCallback(decoder));
    }

    /**
     * The video reached the end of its stream: the codec is released, and the view offers a replay.
     */
    @Override
    public void onReleased(boolean codecHasReleased) {
        // Only a codec that was actually released marks the end.
        if (!codecHasReleased) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Skips a release that comes after release() or after the end was already handled;
                // setting playing false also stops the tick.
                if (!active || !playing) {
                    return;
                }
                playing = false;
                if (view.listener != null) {
                    view.listener.onFiveAdViewThrough(view);
                }
                view.addView(replay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
        });
    }

    /**
     * Plays the movie again from the start through the same parts: the codecs released at the end
     * are configured again.
     */
    private void replay() {
        // Removed first, so the button cannot be pressed again during this replay.
        view.removeView(replay);
        if (view.listener != null) {
            view.listener.onFiveAdReplay(view);
        }
        // Captured now, so the seek's completion uses these parts whenever it runs.
        final VideoDecoder decoder = this.decoder;
        final MediaCodecAudioPlayer audioPlayer = this.audioPlayer;
        final MediaFormat videoFormat = this.videoFormat;
        final MediaFormat audioFormat = this.audioFormat;
        final Surface surface = this.surface;
        // The codecs are configured again only after the extractor is back at 0; prepare then
        // refills the window and restarts the clock.
        extractor.seekTo(0, new Runnable() {
            @Override
            public void run() {
                decoder.post(new DecoderConfigCallback(decoder, videoFormat, MoviePlayer.this, surface, prepare));
                if (audioPlayer != null) {
                    // The audio codec is released, configured again and then flushed before any
                    // replayed audio starts.
                    audioPlayer.post(new ReleaseCallback(audioPlayer, Tasks.EMPTY));
                    audioPlayer.post(new com.elvovia.ad.audio.codec.DecoderConfigCallback(audioFormat, MoviePlayer.this));
                    audioPlayer.flushAsync(true, Tasks.EMPTY);
                }
            }
        });
    }

    /**
     * Starts the audio at positionUs, with an audio player made and configured the first time.
     */
    private void startAudio(long positionUs) {
        // A movie without an audio track plays silently.
        if (audioFormat == null) {
            return;
        }
        // Made and configured on first use only; later starts reuse it.
        if (audioPlayer == null) {
            audioPlayer = new MediaCodecAudioPlayer(this, AUDIO_QUEUE_US, extractor);
            audioPlayer.start();
            audioPlayer.post(new com.elvovia.ad.audio.codec.DecoderConfigCallback(audioFormat, this));
        }
        final MediaCodecAudioPlayer audioPlayer = this.audioPlayer;
        // The start is posted only when the schedule completes, so the audio begins at positionUs.
        audioPlayer.post(new ScheduleCallback(audioPlayer, new Runnable() {
            @Override
            public void run() {
                audioPlayer.post(new StartCallback(audioPlayer));
            }
        }, positionUs));
    }

    /**
     * The ad's sound switch changed: while the movie plays, the audio stops, or starts at the
     * current position.
     */
    void soundChanged() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // While paused or after the end, the audio is left alone; a resume in tick starts
                // it if sound is on then.
                if (!active || !playing || paused) {
                    return;
                }
                if (view.isSoundEnabled()) {
                    startAudio(playedUs + (SystemClock.uptimeMillis() - runStartMs) * 1000);
                } else if (audioPlayer != null) {
                    audioPlayer.stopAsync(Tasks.EMPTY);
                }
            }
        });
    }

    @Override
    public void onError(ErrorInfo error) {
        fail(error.toString());
    }

    @Override
    public void onResult(PlayerError error) {
        fail(error.toString());
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // An uncaught exception on any part's thread ends playback like a codec error.
        fail(thread.getName() + ": " + e);
    }

    /**
     * An error of the extractor or a decoder ends playback.
     */
    private void fail(String message) {
        // Reported on the failing thread; the release waits for the main thread.
        manager.environment.reporter.report(message);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                release();
            }
        });
    }

    /**
     * Stops the clock and releases the parts; their threads end.
     */
    void release() {
        // A second call, such as a failure after detach, does nothing.
        if (!active) {
            return;
        }
        // Cleared first so that callbacks posted earlier find it false and do nothing.
        active = false;
        playing = false;
        // Drops the pending tick so the clock stops at once.
        mainHandler.removeCallbacks(tick);
        if (extractor != null) {
            extractor.release();
        }
        final VideoDecoder decoder = this.decoder;
        if (decoder != null) {
            // The stop is posted first; the decoder is released only after it has run on its
            // thread.
            decoder.post(new StopCallback(decoder, new Runnable() {
                @Override
                public void run() {
                    decoder.release();
                }
            }));
        }
        final MediaCodecAudioPlayer audioPlayer = this.audioPlayer;
        if (audioPlayer != null) {
            audioPlayer.post(new ReleaseCallback(audioPlayer, new Runnable() {
                @Override
                public void run() {
                    audioPlayer.release();
                }
            }));
        }
    }
}
