package com.google.android.exoplayer2;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/*
 * Stand-in for ExoPlayer 2.x's ExoPlayer, made by ExoPlayerFactory. Playback is handed to
 * android.media.MediaPlayer:
 * - prepare() reports STATE_BUFFERING, then on a background thread opens the source's data source
 *   (for http(s) a GET that fails on a status >= 400, for a file an existence check). A failure is
 *   reported as onPlayerError(TYPE_SOURCE) followed by STATE_IDLE. Otherwise a MediaPlayer is set
 *   up on the main thread and prepared asynchronously.
 * - Once prepared, the pending seek, speed, volume and playWhenReady are applied and STATE_READY is
 *   reported. Every completed seek reports STATE_READY again; the end of the media reports
 *   STATE_ENDED; a MediaPlayer error reports onPlayerError(TYPE_UNEXPECTED) followed by STATE_IDLE.
 * - stop() drops the MediaPlayer and reports STATE_IDLE; release() drops it and all listeners.
 * Call it from the main thread. Listeners are always called on the main looper, through posted
 * messages, so a test has to run the main looper to see them.
 */
public final class ExoPlayer {

    /** Volume control, as returned by getAudioComponent(). */
    public interface AudioComponent {
        void setVolume(float volume);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final AudioComponent audioComponent = this::applyVolume;

    private MediaPlayer mediaPlayer;
    // Bumped whenever the current media is dropped, so a source check still running for it is ignored.
    private int generation;
    private int state = Player.STATE_IDLE;
    private boolean prepared;
    private boolean isFile;
    private boolean playWhenReady;
    private boolean released;
    private float speed = 1f;
    private float volume = 1f;
    private long pendingSeekMs;
    private int bufferedPercent;

    ExoPlayer() {
    }

    /** Adds a listener; null is ignored. */
    public void addListener(Player.EventListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Loads the media. resetPosition starts it at 0 instead of at a position sought before; there is
     * no other state to reset, so resetState changes nothing.
     */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        if (released) {
            throw new IllegalStateException("player released");
        }
        if (!(mediaSource instanceof ExtractorMediaSource)) {
            throw new IllegalArgumentException("unsupported media source: " + mediaSource);
        }
        ExtractorMediaSource source = (ExtractorMediaSource) mediaSource;
        dropMediaPlayer();
        if (resetPosition) {
            pendingSeekMs = 0;
        }
        String scheme = source.getUri().getScheme();
        isFile = scheme == null || "file".equalsIgnoreCase(scheme);
        setState(Player.STATE_BUFFERING);
        final int token = generation;
        new Thread(() -> checkSource(source, token), "ExoPlayer-source-check").start();
    }

    public void stop() {
        stop(false);
    }

    /** Stops playback and unloads the media; reset also forgets the position. */
    public void stop(boolean reset) {
        pendingSeekMs = reset ? 0 : getCurrentPosition();
        dropMediaPlayer();
        if (state != Player.STATE_IDLE) {
            setState(Player.STATE_IDLE);
        }
    }

    public void release() {
        dropMediaPlayer();
        released = true;
        listeners.clear();
    }

    public AudioComponent getAudioComponent() {
        return audioComponent;
    }

    public void seekTo(long positionMs) {
        pendingSeekMs = Math.max(0, positionMs);
        if (prepared) {
            mediaPlayer.seekTo((int) pendingSeekMs);
            if (state == Player.STATE_ENDED && playWhenReady) {
                mediaPlayer.start();
            }
        }
    }

    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : pendingSeekMs;
    }

    /** Duration in ms, or 0 while unknown. */
    public long getDuration() {
        return prepared ? Math.max(0, mediaPlayer.getDuration()) : 0;
    }

    /** How far the media is loaded, in ms: all of it for a file. */
    public long getBufferedPosition() {
        long duration = getDuration();
        return isFile ? duration : duration * bufferedPercent / 100;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (!prepared) {
            return;
        }
        if (playWhenReady && state != Player.STATE_ENDED && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        } else if (!playWhenReady && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlaybackParameters(PlaybackParameters parameters) {
        speed = parameters.speed;
        if (prepared) {
            applySpeed();
        }
    }

    private void checkSource(ExtractorMediaSource source, int token) {
        DataSource dataSource = source.getDataSourceFactory().createDataSource();
        try {
            dataSource.open(new DataSpec(source.getUri()));
            mainHandler.post(() -> startMediaPlayer(source.getUri(), token));
        } catch (IOException e) {
            mainHandler.post(() -> failIfCurrent(ExoPlaybackException.TYPE_SOURCE, e, token));
        } catch (RuntimeException e) {
            mainHandler.post(() -> failIfCurrent(ExoPlaybackException.TYPE_UNEXPECTED, e, token));
        } finally {
            dataSource.close();
        }
    }

    private void startMediaPlayer(Uri uri, int token) {
        if (token != generation || released) {
            return;
        }
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        player.setOnPreparedListener(mp -> {
            if (mp == mediaPlayer) {
                onPrepared();
            }
        });
        player.setOnSeekCompleteListener(mp -> {
            if (mp == mediaPlayer && prepared) {
                setState(Player.STATE_READY);
            }
        });
        player.setOnCompletionListener(mp -> {
            if (mp == mediaPlayer && prepared) {
                setState(Player.STATE_ENDED);
            }
        });
        player.setOnBufferingUpdateListener((mp, percent) -> {
            if (mp == mediaPlayer) {
                bufferedPercent = percent;
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            if (mp == mediaPlayer) {
                fail(ExoPlaybackException.TYPE_UNEXPECTED,
                        new RuntimeException("MediaPlayer error what=" + what + " extra=" + extra));
            }
            return true;
        });
        try {
            String path = uri.getPath();
            player.setDataSource(isFile && path != null ? path : uri.toString());
            player.prepareAsync();
        } catch (IOException e) {
            fail(ExoPlaybackException.TYPE_SOURCE, e);
        } catch (RuntimeException e) {
            fail(ExoPlaybackException.TYPE_UNEXPECTED, e);
        }
    }

    private void onPrepared() {
        prepared = true;
        applyVolume(volume);
        applySpeed();
        if (pendingSeekMs > 0) {
            mediaPlayer.seekTo((int) pendingSeekMs);
        }
        if (playWhenReady) {
            mediaPlayer.start();
        }
        setState(Player.STATE_READY);
    }

    private void applyVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    private void applySpeed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        try {
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
            // A non-zero speed makes MediaPlayer play, so a paused player is paused again.
            if (!playWhenReady && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } catch (RuntimeException e) {
            // Some devices and streams cannot change speed; playback goes on at the old one.
        }
    }

    private void failIfCurrent(int type, Exception cause, int token) {
        if (token == generation && !released) {
            fail(type, cause);
        }
    }

    private void fail(int type, Exception cause) {
        ExoPlaybackException error = new ExoPlaybackException(type, cause);
        dropMediaPlayer();
        notifyListeners(listener -> listener.onPlayerError(error));
        setState(Player.STATE_IDLE);
    }

    private void dropMediaPlayer() {
        generation++;
        prepared = false;
        bufferedPercent = 0;
        if (mediaPlayer != null) {
            MediaPlayer player = mediaPlayer;
            mediaPlayer = null;
            player.release();
        }
    }

    private void setState(int newState) {
        state = newState;
        boolean play = playWhenReady;
        notifyListeners(listener -> listener.onPlayerStateChanged(play, newState));
    }

    private void notifyListeners(Consumer<Player.EventListener> event) {
        mainHandler.post(() -> {
            if (released) {
                return;
            }
            for (Player.EventListener listener : listeners) {
                event.accept(listener);
            }
        });
    }
}
