/*
 * Drives one render job from a RenderRequest. configure builds the video renderer and a timeline
 * orchestrator, then starts a video encoder; its onEncoderStart callback creates the audio encoder
 * and the audio renderer and marks configuration complete. start spins up a helper thread, then
 * posts MSG_START to a private handler thread, where doStart waits for that configuration and
 * starts the orchestrator. As the orchestrator begins clips, each clip gets a decoder thread (a
 * producer thread for blank clips) held in a video or audio DecodingPool. The muxer starts only
 * once both the video and audio tracks are added. When both clip lists report finished, stop tears
 * everything down and reports completion to the listener.
 */
package com.zennovia.fjrender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.fjrender.audioprocessors.AudioProcessorFadeOut;
import com.zennovia.fjrender.codecs.AudioDecoder;
import com.zennovia.fjrender.codecs.AudioEncoder;
import com.zennovia.fjrender.codecs.AudioOutput;
import com.zennovia.fjrender.codecs.AudioPreviewer;
import com.zennovia.fjrender.codecs.AudioProducer;
import com.zennovia.fjrender.codecs.AudioRenderer;
import com.zennovia.fjrender.codecs.BaseAudioEncoder;
import com.zennovia.fjrender.codecs.VideoDecoder;
import com.zennovia.fjrender.codecs.VideoEncoder;
import com.zennovia.fjrender.codecs.VideoEncoderCore;
import com.zennovia.fjrender.codecs.VideoProducer;
import com.zennovia.fjrender.codecs.VideoRenderer;
import com.zennovia.fjrender.orchestrator.AudioAction;
import com.zennovia.fjrender.orchestrator.AudioClip;
import com.zennovia.fjrender.orchestrator.RenderOrchestrator;
import com.zennovia.fjrender.orchestrator.Theme;
import com.zennovia.fjrender.orchestrator.ThemeManager;
import com.zennovia.fjrender.orchestrator.VideoAction;
import com.zennovia.fjrender.orchestrator.VideoClip;
import com.zennovia.fjrender.orchestrator.VideoEffect;
import com.zennovia.fjrender.orchestrator.VideoTransition;
import com.zennovia.fjrender.orchestrator.VideoTransitionEnum;
import com.zennovia.fjrender.scripts.ScriptBlur;
import com.zennovia.fjrender.scripts.ScriptBrightness;
import com.zennovia.fjrender.scripts.ScriptCopyBitmap;
import com.zennovia.fjrender.scripts.ScriptTransSlide;
import com.zennovia.fjrender.scripts.ScriptVintage;
import com.zennovia.media.Camera.Helpers.FJSysMedia;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.SynchronousQueue;

public class Renderer implements VideoRenderer.OnRenderListener, VideoDecoder.OnDecoderListener,
        VideoEncoderCore.OnEncoderListener, Runnable,
        RenderOrchestrator.OrchestratorListener, AudioDecoder.AudioDecoderListener,
        BaseAudioEncoder.AudioEncoderListener {
    /**
     * Callbacks to the owner. onRendererStarted comes from doStart on the handler thread,
     * onRendererProgress from onRenderFrameFinish in steps of at least 5 percent, and
     * onRendererFinished at the end of onEncoderStop.
     */
    public interface OnRendererListener {
        void onRendererStarted();

        void onRendererProgress(int progress);

        void onRendererFinished();
    }

    private static final String TAG = Renderer.class.getSimpleName();
    /**
     * Lifecycle: the constructor sets STARTING, doStart sets STARTED and stop sets STOPPING, then
     * onEncoderStop sets STOPPED. stop acts only in STARTED, and onStartVideoClip refuses new
     * clips in STOPPING or STOPPED.
     */
    private static final int STATE_STARTING = 1;
    private static final int STATE_STARTED = 2;
    private static final int STATE_STOPPING = 3;
    private static final int STATE_STOPPED = 4;
    /**
     * start waits on mReadyFence until run notifies it. doStart waits on mConfigurationReady until
     * onEncoderStart sets mConfigureCompleted.
     */
    private final Object mReadyFence = new Object();
    private final Object mConfigurationReady = new Object();

    private int mState;
    /**
     * Wall-clock milliseconds taken when doStart begins. onVideoClipsFinished logs the elapsed
     * seconds: a start at 10,000 and a finish at 25,500 logs 15.5.
     */
    private long duration;

    private Context mContext;
    private RenderRequest mRenderRequest;

    private RenderOrchestrator mOrchestrator;

    private HandlerThread mRendererHandlerThread;
    private Handler mRendererHandler;

    private VideoRenderer mVideoRenderer;
    private VideoEncoder mVideoEncoder;

    private BaseAudioEncoder mAudioEncoder;
    /**
     * Set by start so that a second call only logs a warning.
     */
    private boolean mRunning;

    /**
     * The render queues come from the VideoRenderer and go to every video decoder and producer.
     * mVideoSyncQueue is made in configure and shared by those decoders and the video encoder.
     * mAudioSyncQueue plays the same role for audio and is made in onEncoderStart. A
     * SynchronousQueue holds no elements, so each put waits for a matching take; the fair flag
     * serves waiting threads in FIFO order.
     */
    private SynchronousQueue<Long> mPrimaryRenderQueue;
    private SynchronousQueue<Long> mSecondaryRenderQueue;
    private SynchronousQueue<Long> mVideoSyncQueue;
    private SynchronousQueue<AudioOutput> mAudioSyncQueue;

    private AudioRenderer mAudioRenderer;
    private SynchronousQueue<Long> mAudioPrimaryRenderQueue;
    private SynchronousQueue<Long> mAudioSecondaryRenderQueue;
    private RenderScript mRs;

    /**
     * A stream is taken from a pool when a clip starts and freed when that clip's decoder reports
     * finished. stop() stops streams 1 and 2 of each pool.
     */
    private DecodingPool mVideoDecodingPool;
    private DecodingPool mAudioDecodingPool;

    private OnRendererListener onRendererListener;

    /**
     * Last percentage sent to the listener. It only rises, because it is updated only when a
     * report is sent.
     */
    private int mLastProgress;

    /**
     * Written on codec callback threads, so they are volatile. mAudioFormat stays null until the
     * first audio format arrives, and that null test decides whether the audio track is added.
     */
    private volatile MediaFormat mVideoFormat;
    private volatile MediaFormat mAudioFormat;

    /**
     * Set by the orchestrator's finished callbacks and read by doCheckEnd on the handler thread.
     * Both must be true before stop runs.
     */
    private boolean mAudioClipsFinished;
    private boolean mVideoClipsFinished;
    private boolean mConfigureCompleted;

    /**
     * Set only inside the synchronized startMuxer, so the muxer starts once however many format
     * callbacks reach it.
     */
    private volatile boolean mMuxerStarted;

    /**
     * Each format callback sets its own flag, then waits until the other's flag is set, so neither
     * returns before both tracks exist.
     */
    private boolean mAudioFormatChanged;
    private boolean mVideoFormatChanged;

    /**
     * Message codes for the handler thread. MSG_STOP is accepted but does nothing.
     */
    private static final int MSG_START = 200;
    private static final int MSG_STOP = 201;
    private static final int MSG_CHECK_END = 202;

    /**
     * mSyncVideoFormat and mSyncAudioFormat pair the two format callbacks. mSyncAudioEncoder lets
     * onEncoderStop wait for onAudioEncoderStop. mSyncVideoDecoder keeps the start of a video clip
     * from overlapping the stop of the video streams.
     */
    private final Object mSyncVideoFormat = new Object();
    private final Object mSyncAudioFormat = new Object();
    private final Object mSyncAudioEncoder = new Object();
    private final Object mSyncVideoDecoder = new Object();

    /**
     * Runs on the renderer handler thread, so doStart, doCheckEnd and the stop() it may call all
     * run there. It returns false only when mRendererHandler is null, as after stopHandler.
     * Unknown codes throw.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            int what = msg.what;
            boolean isOk = true;
            if (mRendererHandler == null) {
                FJLog.warn(TAG, "RendererHandler.handleMessage: encoder is null");
                isOk = false;
            } else {
                switch (what) {
                    case MSG_START:
                        doStart();
                        break;
                    case MSG_STOP:
                        break;
                    case MSG_CHECK_END:
                        doCheckEnd();
                        break;
                    default:
                        throw new RuntimeException("Unhandled msg what = " + what);
                }
            }
            return isOk;
        }
    };

    /**
     * Creates the RenderScript context that the renderer, encoder, decoders and orchestrator all
     * share; onEncoderStop destroys it. The handler thread starts here, so a Renderer owns a live
     * looper thread from construction onward.
     */
    public Renderer(Context context) {
        mContext = context;
        mRs = RenderScript.create(mContext);
        mVideoDecodingPool = new DecodingPool();
        mAudioDecodingPool = new DecodingPool();
        mLastProgress = 0;
        mAudioClipsFinished = false;
        mVideoClipsFinished = false;
        mConfigureCompleted = false;
        mMuxerStarted = false;
        mAudioFormatChanged = false;
        mVideoFormatChanged = false;
        mState = STATE_STARTING;
        initHandler();
    }

    private void initHandler() {
        // Urgent-display priority puts the control messages ahead of normal background threads.
        mRendererHandlerThread = new HandlerThread("RendererHandlerThread",
                Process.THREAD_PRIORITY_URGENT_DISPLAY);
        mRendererHandlerThread.start();
        mRendererHandler = new Handler(mRendererHandlerThread.getLooper(), messageCallback);
    }

    /**
     * Pending messages are dropped first so that a queued MSG_START or MSG_CHECK_END does not run
     * while the looper quits. join waits for the looper to end. If the join is interrupted, the
     * thread and handler fields stay set.
     */
    private void stopHandler() {
        if (mRendererHandlerThread != null) {
            try {
                mRendererHandler.removeCallbacksAndMessages(null);
                mRendererHandlerThread.quitSafely();
                mRendererHandlerThread.join();
                mRendererHandlerThread = null;
                mRendererHandler = null;
            } catch (InterruptedException e) {
                // Ignore
            }
        }
    }

    /**
     * Runs on the thread that start spawns. After waking start it blocks joining the handler
     * thread, so this thread lives until the quitSafely in onEncoderStop lets the looper finish.
     */
    @Override
    public void run() {
        synchronized (mReadyFence) {
            mReadyFence.notify();
        }
        try {
            mRendererHandlerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void start() {
        if (mRunning) {
            FJLog.warn(TAG, "Renderer thread already running");
            return;
        }
        mRunning = true;
        synchronized (mReadyFence) {
            // Started under the lock, so run() cannot notify before the wait below.
            new Thread(this).start();
            try {
                mReadyFence.wait();
            } catch (InterruptedException ie) {
                // no problem
            }
        }
        // MSG_START is posted only after run has begun. doStart then runs on the handler thread,
        // not on the caller's thread.
        mRendererHandler.obtainMessage(MSG_START).sendToTarget();
    }

    /**
     * Both finished callbacks post this check, and only the later one sees both flags true.
     * Example: video finishes first, so this check finds audio false and does nothing; when audio
     * finishes, the next check finds both true and calls stop.
     */
    private void doCheckEnd() {
        if (mAudioClipsFinished && mVideoClipsFinished) {
            stop();
        }
    }

    /**
     * The orchestrator is stopped first, then the audio and video decoders, and last
     * onEncoderStop, which blocks until the audio encoder reports stopped. A call before doStart
     * has set STARTED, or any repeat call, does nothing.
     */
    public void stop() {
        if (mState == STATE_STARTED) {
            mState = STATE_STOPPING;
            FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "Stopping Renderer");
            mOrchestrator.stop();
            FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "Stopping Audio Decoders");
            stopAudioDecoders();
            FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "Stopping Video Decoders");
            stopVideoDecoders();
            onEncoderStop();
        }
    }

    public void setRequest(RenderRequest request) {
        mRenderRequest = request;
    }

    /**
     * Uses mVideoEncoder, so it can run only after initVideoEncoder; it is called from
     * onEncoderStart. A non-preview request writes audio into the video encoder's muxer, while a
     * preview uses an AudioPreviewer. The encoder is configured and wired before its own thread
     * starts.
     */
    private void initAudioEncoder() {
        if (!mRenderRequest.IsPreview()) {
            mAudioEncoder = new AudioEncoder(mAudioSyncQueue);
            ((AudioEncoder) mAudioEncoder).setMuxer(mVideoEncoder.getMuxer());
        } else {
            mAudioEncoder = new AudioPreviewer(mAudioSyncQueue);
        }
        mAudioEncoder.configure();
        mAudioEncoder.setOrchestrator(mOrchestrator);
        mAudioEncoder.setEncoderListener(this);
        Thread encoderThread = new Thread(mAudioEncoder);
        encoderThread.start();
    }

    /**
     * Any existing output file is removed before the encoder is built. Passing this as the
     * listener is what later brings onEncoderStart and the rest of setup.
     */
    private void initVideoEncoder() {
        deleteOutputFile();
        mVideoEncoder = new VideoEncoder(mVideoSyncQueue, mRs, mRenderRequest);
        mVideoEncoder.start(this);
    }

    /**
     * Used for clips that are not blank. The decoder comes back unstarted; onStartVideoClip runs
     * it on its own thread.
     */
    private VideoDecoder initVideoDecoder(VideoClip inputClip) {
        VideoDecoder decoder = new VideoDecoder(inputClip, mVideoSyncQueue, mRs, mRenderRequest);
        decoder.setPrimaryRenderQueue(mPrimaryRenderQueue);
        decoder.setSecondaryRenderQueue(mSecondaryRenderQueue);
        decoder.configure();
        decoder.setOnDecoderListener(this);
        decoder.setOrchestrator(mOrchestrator);
        return decoder;
    }

    /**
     * Used for blank clips instead of a file decoder. Unlike initVideoDecoder, configure runs here
     * before the render queues are set.
     */
    private VideoProducer initVideoProducer(VideoClip inputClip) {
        VideoProducer decoder = new VideoProducer(inputClip, mVideoSyncQueue, mRs, mRenderRequest);
        decoder.configure();
        decoder.setPrimaryRenderQueue(mPrimaryRenderQueue);
        decoder.setSecondaryRenderQueue(mSecondaryRenderQueue);
        decoder.setOnDecoderListener(this);
        decoder.setOrchestrator(mOrchestrator);
        return decoder;
    }

    /**
     * Used for audio clips that are not blank. Listener and queues are set before configure.
     */
    private AudioDecoder initAudioDecoder(AudioClip inputAudioClip) {
        AudioDecoder audioDecoder = new AudioDecoder(inputAudioClip, mAudioSyncQueue);
        audioDecoder.setOrchestrator(mOrchestrator);
        audioDecoder.setDecoderListener(this);
        audioDecoder.setPrimaryRenderQueue(mAudioPrimaryRenderQueue);
        audioDecoder.setSecondaryRenderQueue(mAudioSecondaryRenderQueue);
        audioDecoder.configure();
        return audioDecoder;
    }

    /**
     * Used for blank audio clips. The channel count is fixed at 2 before configure runs.
     */
    private AudioProducer initAudioProducer(AudioClip inputAudioClip) {
        AudioProducer audioProducer = new AudioProducer(inputAudioClip, mAudioSyncQueue);
        audioProducer.setChannelCount(2);
        audioProducer.configure();
        audioProducer.setDecoderListener(this);
        audioProducer.setPrimaryRenderQueue(mAudioPrimaryRenderQueue);
        audioProducer.setSecondaryRenderQueue(mAudioSecondaryRenderQueue);
        audioProducer.setOrchestrator(mOrchestrator);
        return audioProducer;
    }

    /**
     * Runs on the handler thread. If onEncoderStart has already set mConfigureCompleted, the wait
     * is skipped; otherwise this blocks until its notify. STARTED is set only after the
     * orchestrator starts, so stop() is a no-op before that point.
     */
    public void doStart() {
        duration = System.currentTimeMillis();
        synchronized (mConfigurationReady) {
            if (!mConfigureCompleted) {
                try {
                    mConfigurationReady.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        mOrchestrator.start(0);
        mState = STATE_STARTED;
        if (onRendererListener != null) {
            onRendererListener.onRendererStarted();
        }
    }

    /**
     * Needs setRequest first. The render queues are read from the VideoRenderer before the
     * orchestrator and the encoder exist. Frame size comes from the request's camcorder profile.
     */
    public void configure() {
        mVideoRenderer = new VideoRenderer(mRs, mRenderRequest);
        mVideoRenderer.setOnRenderListener(this);
        mPrimaryRenderQueue = mVideoRenderer.getPrimaryRenderQueue();
        mSecondaryRenderQueue = mVideoRenderer.getSecondaryRenderQueue();
        mVideoSyncQueue = new SynchronousQueue<>(true);
        initOrchestrator2(mRs,
                mRenderRequest.getCamcorderProfile().videoFrameWidth,
                mRenderRequest.getCamcorderProfile().videoFrameHeight);
        initVideoEncoder();
    }

    /**
     * Finishes the setup that needs a running video encoder. The audio sync queue must exist
     * before initAudioEncoder passes it on. The video renderer draws into the encoder's input
     * surface. Setting mConfigureCompleted under the lock before notify means a doStart that runs
     * later skips its wait, and one already waiting wakes.
     */
    @Override
    public void onEncoderStart() {
        mAudioSyncQueue = new SynchronousQueue<>(true);
        initAudioEncoder();
        mAudioRenderer = new AudioRenderer();
        mAudioRenderer.setOrchestrator(mOrchestrator);
        mAudioPrimaryRenderQueue = mAudioRenderer.getPrimaryRenderQueue();
        mAudioSecondaryRenderQueue = mAudioRenderer.getSecondaryRenderQueue();
        mVideoRenderer.setInputSurface(mVideoEncoder.getEncoderInputSurface());
        mVideoRenderer.setOrchestrator(mOrchestrator);
        mVideoRenderer.setEncoder(mVideoEncoder);
        synchronized (mConfigurationReady) {
            mConfigureCompleted = true;
            mConfigurationReady.notify();
        }
    }

    /**
     * Only the first call adds the video track and stores its index. The call then blocks until
     * the audio side has added its track. Example: video arrives first and waits; the audio
     * callback adds its track, finds mVideoFormatChanged already true, starts the muxer and
     * notifies; video wakes and finds the muxer started.
     */
    @Override
    public void onVideoFormatChanged(MediaFormat format) {
        if (!mVideoFormatChanged) {
            mVideoFormat = format;
            int track = mVideoEncoder.addTrack(mVideoFormat);
            mVideoEncoder.setTrackIndex(track);
            mVideoFormatChanged = true;
            FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "Video format changed");
        }
        synchronized (mSyncAudioFormat) {
            if (!mAudioFormatChanged) {
                try {
                    mSyncAudioFormat.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Both callbacks may get here. startMuxer's own lock and flag make the second call return
        // at once.
        if (mVideoFormatChanged && mAudioFormatChanged && !mMuxerStarted) {
            startMuxer();
        }
        // Wakes an audio callback that is waiting for the video track.
        synchronized (mSyncVideoFormat) {
            mSyncVideoFormat.notify();
        }
    }

    /**
     * Mirrors onVideoFormatChanged with the locks swapped. The track index goes to the encoder
     * only when it is a real AudioEncoder; an AudioPreviewer gets none.
     */
    @Override
    public void onAudioFormatChanged(MediaFormat format) {
        if (mAudioFormat == null) {
            mAudioFormat = format;
            int track = mVideoEncoder.addTrack(format);
            if (mAudioEncoder instanceof AudioEncoder) {
                ((AudioEncoder) mAudioEncoder).setTrackIndex(track);
            }
            mAudioFormatChanged = true;
            FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "Audio format changed");
        }
        synchronized (mSyncVideoFormat) {
            if (!mVideoFormatChanged) {
                try {
                    mSyncVideoFormat.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (mVideoFormatChanged && mAudioFormatChanged && !mMuxerStarted) {
            startMuxer();
        }
        synchronized (mSyncAudioFormat) {
            mSyncAudioFormat.notify();
        }
    }

    /**
     * Synchronized on this Renderer with a flag check, so the two format callbacks cannot start
     * the muxer twice.
     */
    public synchronized void startMuxer() {
        if (mMuxerStarted) {
            return;
        }
        FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "Going to start Muxer");
        mVideoEncoder.startMuxer();
        mMuxerStarted = true;
        FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "Muxer started");
    }

    /**
     * Done under mSyncVideoDecoder. Together with the state check in onStartVideoClip, a new video
     * decoder cannot be attached to a stream while the streams are being stopped.
     */
    private void stopVideoDecoders() {
        synchronized (mSyncVideoDecoder) {
            mVideoDecodingPool.stopStream(1);
            mVideoDecodingPool.stopStream(2);
        }
    }

    /**
     * Unlike the video streams, no lock is taken here, and onStartAudioClip makes no state check.
     */
    private void stopAudioDecoders() {
        mAudioDecodingPool.stopStream(1);
        mAudioDecodingPool.stopStream(2);
    }

    /**
     * Places the text near the bottom-right. Example: on a 1280x720 bitmap with text bounds
     * 400x50, x = 1280-400-80 = 800 and y = 720-50-15 = 655; y is used as the text baseline.
     */
    private void drawLogo(Bitmap bitmap, String logo) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(61, 61, 61));
        paint.setTextSize(70);
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
        Rect textBounds = new Rect();
        paint.getTextBounds(logo, 0, logo.length(), textBounds);
        int x = bitmap.getWidth() - textBounds.width() - 80;
        int y = bitmap.getHeight() - textBounds.height() - 15;
        canvas.drawText(logo, x, y, paint);
    }

    /**
     * Centres the text by its bounds. Example: on a 1280x720 bitmap with bounds 400x50, x =
     * (1280-400)/2 = 440 and y = (720-50)/2 = 335; y is used as the baseline, so the glyphs sit
     * above that line.
     */
    public static void drawText(Bitmap bitmap, String text) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(255, 255, 255));
        paint.setTextSize(70);
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
        Rect textBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounds);
        int x = (bitmap.getWidth() - textBounds.width()) / 2;
        int y = (bitmap.getHeight() - textBounds.height()) / 2;
        canvas.drawText(text, x, y, paint);
    }

    /**
     * Builds a fixed timeline at 1280x720 instead of the request's size. It reads the first two
     * entries of the media list, so that list needs at least two, and it loads two image files
     * from external storage.
     */
    private void initOrchestrator(RenderScript rs) {
        Theme theme = new Theme.Builder()
                .setName("Christmas")
                .setVideoEffect(VideoEffect.Cinema)
                .setStartVideoEffect(VideoEffect.FadeIn)
                .setEndVideoEffect(VideoEffect.FadeOut)
                .addTransition(VideoTransitionEnum.SlideHorizontal)
                .addTransition(VideoTransitionEnum.SlideVertical)
                .setStartTitle("Christmas")
                .setEndTitle("The End")
                .setUseOriginalSound(true)
                .setUseSoundTrack(true)
                .build();

        RenderOrchestrator.Builder builder = new RenderOrchestrator.Builder();
        VideoClip fileClip = new VideoClip(new
                File(mRenderRequest.getMediaList().get(0).getFilename()), "f1", 1, -1, -1);
        VideoClip fileClip2 = new VideoClip(new
                File(mRenderRequest.getMediaList().get(1).getFilename()), "f3", 3, -1, -1);
        int width = 1280;
        int height = 720;
        ScriptTransSlide tran2 = new ScriptTransSlide(width, height);
        tran2.setType(2);
        VideoTransition transition = new VideoTransition(500000, tran2);
        fileClip2.setTransition(transition);
        VideoClip imageClip = new VideoClip("i1", 4, 3000000);
        imageClip.setFile(new File(Environment.getExternalStorageDirectory()
                + File.separator + "Movies/FJCamera" + File.separator + "image1.jpg"));
        ScriptTransSlide tran3 = new ScriptTransSlide(width, height);
        tran3.setType(3);
        VideoTransition transition3 = new VideoTransition(500000, tran3);
        imageClip.setTransition(transition3);

        VideoClip imageClip2 = new VideoClip("i2", 5, 3000000);
        imageClip2.setFile(new File(Environment.getExternalStorageDirectory()
                + File.separator + "Movies/FJCamera" + File.separator + "image2.jpg"));
        VideoTransition transition4 = new VideoTransition(500000, new ScriptTransSlide(width,
                height));
        imageClip2.setTransition(transition4);
        builder
                .addVideoClip(new VideoClip("empty", 0, 4000000))
                .addVideoClip(new VideoClip("empty2", 6, 3000000))
                .addVideoClip(fileClip)
                .addVideoClip(fileClip2)
                .addVideoClip(imageClip)
                .addVideoClip(imageClip2)
                .addAudioClip(new AudioClip("emptyAudio", 0, 4000000))
                .addAudioClip(new AudioClip("f1audio", "f1"))
                .addAudioClip(new AudioClip("f3audio", "f3"))
                .addAudioClip(new AudioClip("i1audio", "i1"))
                .addAudioClip(new AudioClip("i2audio", "i2"))
                .addAudioClip(new AudioClip("empty2Audio", 6, 3000000));

        ScriptVintage scriptVintage = new ScriptVintage(width, height);
        VideoAction actionVintage = new VideoAction("BW", scriptVintage,
                3, null, 0);
        actionVintage.setPriority(1);
        builder.addAction(actionVintage);

        ScriptBrightness scriptBrightness = new ScriptBrightness(width, height);
        scriptBrightness.setFade(1);
        VideoAction actionFadeIn = new VideoAction("FADEIN", scriptBrightness, 1, "f1",
                0);
        actionFadeIn.setPriority(0);
        builder.addAction(actionFadeIn);

        ScriptBrightness scriptBrightness1 = new ScriptBrightness(width, height);
        scriptBrightness1.setFade(2);
        VideoAction actionFadeOut = new VideoAction("FADEOUT", scriptBrightness1, 2, "i2",
                0);
        actionFadeOut.setPriority(0);
        builder.addAction(actionFadeOut);

        ScriptBlur blur1 = new ScriptBlur(width, height);
        blur1.setConstantBlur(false);
        VideoAction blurAction1 = new VideoAction("blur",
                blur1, 1, "f1", 3000000);
        builder.addAction(blurAction1);

        // The logo overlay is blended at weight 0.5 and tied to the FADEIN and FADEOUT tags.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ScriptCopyBitmap overlay = new ScriptCopyBitmap(width, height);
        drawLogo(bitmap, "Zennovia");
        overlay.setBitmapWeight(0.5f);
        overlay.setBitmap(bitmap);
        VideoAction logoAction = new VideoAction("DRAWTEXT", overlay);
        logoAction.setAfterActionTag("FADEIN");
        logoAction.setBeforeActionTag("FADEOUT");
        builder.addAction(logoAction);


        // Each text gets its own bitmap and overlay instead of redrawing the one already handed to
        // the earlier action.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        overlay = new ScriptCopyBitmap(width, height);
        drawText(bitmap, "Christmas!");
        overlay.setBitmapWeight(1);
        overlay.setBitmap(bitmap);
        VideoAction textAction = new VideoAction("DRAWSTART", overlay,
                3, "empty", 0);
        builder.addAction(textAction);

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        overlay = new ScriptCopyBitmap(width, height);
        drawText(bitmap, "The End");
        overlay.setBitmapWeight(1);
        overlay.setBitmap(bitmap);
        VideoAction textAction2 = new VideoAction("DRAWSTART", overlay,
                3, "empty2", 0);
        builder.addAction(textAction2);

        AudioProcessorFadeOut fadeOut = new AudioProcessorFadeOut(3000000);
        AudioAction fadeOutAction = new AudioAction("AUDIOVOLUME", fadeOut, 2, null,
                3000000);
        builder.addAction(fadeOutAction);

        // build and prepare run before the listener is set, the same order as in
        // initOrchestrator2.
        builder.setRenderScript(rs, width, height);
        mOrchestrator = builder.build();
        mOrchestrator.prepare();
        mOrchestrator.setOrchestratorListener(this);
    }

    /**
     * The theme is loaded from "Christmas" after the media list, soundtrack and frame size are set
     * on the ThemeManager; the theme built here stays when that file can't be read. The builder
     * gets RenderScript and size before the theme is applied.
     */
    private void initOrchestrator2(RenderScript rs, int width, int height) {
        Theme theme = new Theme.Builder()
                .setName("Christmas")
                .setVideoEffect(VideoEffect.Embossing)
                .setStartVideoEffect(VideoEffect.FadeIn)
                .setEndVideoEffect(VideoEffect.FadeOut)
                .addTransition(VideoTransitionEnum.Double)
                .addTransition(VideoTransitionEnum.SlideVertical)
                .setStartTitle("Christmas")
                .setStartTitleDuration(3000000)
                .setEndTitle("The End")
                .setEndTitleDuration(3000000)
                .setUseOriginalSound(true)
                .setOriginalSoundLevel(1)
                .setUseSoundTrack(true)
                .setSoundTrackLevel(0.5f)
                .build();
        // The theme built above is set before loadFromFile, so it is the fallback that the file
        // can replace.
        ThemeManager themeManager = new ThemeManager(mContext);
        themeManager.setMediaList(mRenderRequest.getMediaList());
        themeManager.setSoundTrack(new File(FJSysMedia.getMediaStorageDir() + File.separator + "christmas_48.m4a"));
        themeManager.setWidth(width);
        themeManager.setHeight(height);
        themeManager.setTheme(theme);
        themeManager.loadFromFile("Christmas");
        RenderOrchestrator.Builder builder = new RenderOrchestrator.Builder();
        builder.setRenderScript(rs, width, height);
        // The builder gets RenderScript and frame size before the ThemeManager's timeline is
        // applied.
        builder.applyTheme(themeManager);
        mOrchestrator = builder.build();
        mOrchestrator.prepare();
        mOrchestrator.setOrchestratorListener(this);
    }

    /**
     * Only a successful delete is logged; if the delete fails, the old file stays with no message.
     */
    private void deleteOutputFile() {
        File f = mRenderRequest.getOutputFile();
        if (f.exists()) {
            if (f.delete())
                FJLog.debug(FJLog.DEBUG_RENDERER_ORCH, TAG,
                        f.getAbsolutePath() + " deleted");
        }
    }

    /**
     * Called by the orchestrator. The state check and the pool lookup run under mSyncVideoDecoder,
     * so a clip that arrives during or after stop gets no decoder. The stream records thread,
     * decoder and clip before the thread starts, so freeStreamForClip can find it once the decoder
     * finishes.
     */
    @Override
    public void onStartVideoClip(VideoClip videoClip) {
        synchronized (mSyncVideoDecoder) {
            if (mState == STATE_STOPPING || mState == STATE_STOPPED) {
                return;
            }
            DecodingStream stream = mVideoDecodingPool.getAvailableStream();
            if (stream != null) {
                Runnable decoder = null;
                Thread thread;
                if (!videoClip.isBlank()) {
                    decoder = initVideoDecoder(videoClip);
                } else {
                    decoder = initVideoProducer(videoClip);
                }
                thread = new Thread(decoder);
                stream.setThread(thread);
                stream.setDecoder(decoder);
                stream.setClip(videoClip);
                stream.setStarted(true);
                stream.setStopping(false);
                thread.start();
            } else {
                // Thrown when every stream is still held by a clip whose decoder has not reported
                // finished.
                throw new RuntimeException("No available decoding stream");
            }
        }
    }

    @Override
    public void onStopVideoClip(VideoClip videoClip) {
    }

    /**
     * Same pattern as onStartVideoClip, but with no lock and no state check.
     */
    @Override
    public void onStartAudioClip(AudioClip audioClip) {
        Runnable decoder = null;
        Thread thread = null;
        DecodingStream stream = mAudioDecodingPool.getAvailableStream();
        if (stream != null) {
            if (!audioClip.isBlank()) {
                decoder = initAudioDecoder(audioClip);
            } else {
                decoder = initAudioProducer(audioClip);
            }
            thread = new Thread(decoder);
            stream.setThread(thread);
            stream.setDecoder(decoder);
            stream.setClip(audioClip);
            stream.setStarted(true);
            stream.setStopping(false);
            thread.start();
        } else {
            throw new RuntimeException("No available decoding stream");
        }
    }

    @Override
    public void onStopAudioClip(AudioClip audioClip) {
    }

    /**
     * Runs on whichever thread the orchestrator calls from. Posting MSG_CHECK_END moves the end
     * check and any stop() onto the handler thread.
     */
    @Override
    public void onVideoClipsFinished() {
        mVideoClipsFinished = true;
        FJLog.info(TAG, "Video rendering total time: " + ((System.currentTimeMillis() - duration) / 1000f));
        mRendererHandler.obtainMessage(MSG_CHECK_END).sendToTarget();
    }

    @Override
    public void onPrimaryVideoClipChanged(VideoClip videoClip) {
    }

    /**
     * End of stream is signalled to the audio encoder before the end check is posted, so the
     * encoder can finish while stop() waits for it in onEncoderStop.
     */
    @Override
    public void onAudioClipsFinished() {
        mAudioClipsFinished = true;
        mAudioEncoder.signalEndOfStream();
        FJLog.debug(FJLog.DEBUG_RENDERER_ORCH, TAG, "Audio rendering finished");
        mRendererHandler.obtainMessage(MSG_CHECK_END).sendToTarget();
    }

    @Override
    public void onPrimaryAudioClipChanged(AudioClip audioClip) {
    }

    /**
     * Runs on the decoder's thread and hands the frame straight to the video renderer.
     */
    @Override
    public void onDecoderFrameAvailable(boolean emptyFrame, Allocation allocation) {
        mVideoRenderer.frameAvailable(emptyFrame, allocation);
    }

    /**
     * Frees the stream so a later clip can take it.
     */
    @Override
    public void onDecoderFinished(VideoClip videoClip) {
        mVideoDecodingPool.freeStreamForClip(videoClip);
    }

    /**
     * Percentage of presentation time over total duration, truncated to int. Example: 2,500,000 of
     * 10,000,000 gives 25; with mLastProgress at 20 it is reported (25 >= 25), but 24 would not
     * be.
     */
    @Override
    public void onRenderFrameFinish(Allocation allocation, long time) {
        int progress = (int) (((float) mOrchestrator.getVideoPresentationTimeValue() / mOrchestrator.getVideoTotalDuration()) * 100);
        if (progress >= mLastProgress + 5) {
            if (onRendererListener != null) {
                onRendererListener.onRendererProgress(progress);
            }
            mLastProgress = progress;
        }
    }

    /**
     * Wakes onEncoderStop if it is waiting for the audio encoder.
     */
    @Override
    public void onAudioEncoderStop() {
        synchronized (mSyncAudioEncoder) {
            mSyncAudioEncoder.notify();
        }
    }

    /**
     * Called by stop() and reachable through the video encoder listener. It waits only while an
     * audio encoder exists and is not yet stopped. The renderer, which draws into the encoder's
     * input surface, is destroyed before the encoder is stopped and released. RenderScript goes
     * after the orchestrator, and the null check keeps a repeat call from destroying it twice.
     */
    @Override
    public void onEncoderStop() {
        synchronized (mSyncAudioEncoder) {
            if (mAudioEncoder != null && !mAudioEncoder.isStopped()) {
                try {
                    mSyncAudioEncoder.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "Destroy Video Renderer");
        mVideoRenderer.destroy();
        FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "Stop Video Encoder");
        mVideoEncoder.stop();
        FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "Before release videoencoder");
        mVideoEncoder.release();
        FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "After release videoencoder");
        mOrchestrator.destroy();
        FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "After destroy orchestrator");

        if (mRs != null) {
            mRs.destroy();
            mRs = null;
        }
        FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "After destroy mRs");
        mState = STATE_STOPPED;
        if (onRendererListener != null) {
            onRendererListener.onRendererFinished();
        }
        // Ending the looper lets the join in run() return. mRendererHandler stays set, so messages
        // posted later are dropped by the quit looper.
        if (mRendererHandlerThread != null) {
            mRendererHandlerThread.quitSafely();
        }
    }

    public void setListener(OnRendererListener listener) {
        onRendererListener = listener;
    }

    /**
     * Runs on the audio decoder's thread. The primary flag tells the renderer which of the two
     * inputs the buffer belongs to.
     */
    @Override
    public void onAudioDecoderFrameAvailable(ByteBuffer output, boolean primary) {
        mAudioRenderer.renderFrame(output, primary);
    }

    /**
     * Frees the audio stream so a later audio clip can take it.
     */
    @Override
    public void onAudioDecoderFinished(AudioClip audioClip) {
        mAudioDecodingPool.freeStreamForClip(audioClip);
    }
}
