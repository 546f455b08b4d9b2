/*
 * Lays video clips, audio clips and timed actions out on one global timeline and then steers
 * playback over it. A Builder gathers the lists and a RenderScript context; prepare() sorts them,
 * measures non-blank clip files with MediaExtractor to snap crop points to real sample times,
 * gives each clip start and end times with overlaps for transitions, places actions against those
 * times and creates their scripts. During rendering, clip-local sample times are mapped to global
 * presentation times, and the same checks start the next clips and notify an OrchestratorListener.
 * Stop requests run on two background handler threads. The expected call order is build, prepare,
 * start, then destroy, which releases the scripts and the threads.
 */
package com.zennovia.fjrender.orchestrator;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.renderscript.RenderScript;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.fjrender.helpers.MediaHelper;
import com.zennovia.fjrender.helpers.Utils;
import com.zennovia.fjrender.scripts.ScriptBase;
import com.zennovia.fjrender.scripts.ScriptTransition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class responsible for providing information for composing video based on the settings from different components.
 */
public class RenderOrchestrator {
    private final static String TAG = RenderOrchestrator.class.getSimpleName();

    /**
     * Collects the inputs for one orchestrator. build() hands its lists over by reference, so
     * clips or actions added through this builder after build() still land in the built
     * orchestrator's lists.
     */
    public static class Builder {

        /**
         * Video and audio actions. prepare() sorts these by their natural ordering and then fixes
         * their start and end times.
         */
        private List<BaseAction> mActions = new ArrayList<>();
        /**
         * Clips are kept in the order they were added. Timeline order comes from the sort in
         * prepare(), not from this order.
         */
        private List<VideoClip> mVideoClips = new ArrayList<>();
        /**
         * Audio clips that carry a video tag get their file and timing copied from that video clip
         * during prepare().
         */
        private List<AudioClip> mAudioClips = new ArrayList<>();
        private RenderScript mRs;
        private int mWidth;
        private int mHeight;

        private ThemeManager mThemeManager;

        public Builder() {
        }


        /**
         * Stores the theme manager and passes it this builder at once, so the theme manager works
         * on the lists as they stand at this call.
         */
        public Builder applyTheme(ThemeManager themeManager) {
            mThemeManager = themeManager;
            mThemeManager.applyTheme(this);
            return this;
        }

        public Builder addAction(BaseAction action) {
            mActions.add(action);
            return this;
        }

        public Builder addVideoClip(VideoClip videoClip) {
            mVideoClips.add(videoClip);
            return this;
        }

        public Builder addAudioClip(AudioClip audioClip) {
            mAudioClips.add(audioClip);
            return this;
        }

        public RenderOrchestrator build() {
            return new RenderOrchestrator(this);
        }

        /**
         * This context is the one handed to every action script and transition script in prepare()
         * when the scripts are created.
         */
        public Builder setRenderScript(RenderScript rs, int width, int height) {
            mRs = rs;
            mWidth = width;
            mHeight = height;
            return this;
        }
    }
    /**
     * Callbacks fired from the clip checks. Start and primary-change notices come while the video
     * or audio checker lock is held, and they can run on whichever thread drives the presentation
     * times or on a stop handler thread. Stop notices come after the lock is released. The
     * finished notices can fire on every check that finds nothing running.
     */
    public interface OrchestratorListener {

        void onStartVideoClip(VideoClip videoClip);
        void onStopVideoClip(VideoClip videoClip);
        void onVideoClipsFinished();

        void onStartAudioClip(AudioClip audioClip);
        void onStopAudioClip(AudioClip audioClip);
        void onAudioClipsFinished();
        void onPrimaryAudioClipChanged(AudioClip audioClip);
        void onPrimaryVideoClipChanged(VideoClip videoClip);
    }
    /**
     * 1,000,000 / 30.0 = 33,333.33, truncated to 33,333 µs per video frame.
     */
    private static final long FRAME_DURATION_30 = (long) (1000000 / 30.0);
    /**
     * One audio frame is 1024 samples at 48,000 Hz: 1,024,000,000 / 48,000.0 = 21,333.33,
     * truncated to 21,333 µs. The integer product still fits in an int.
     */
    private static final long AUDIO_FRAME_DURATION_48 = (long) (1024 * 1000000 / 48000.0);

    /**
     * Fixed at 30 fps for every instance. Clip lengths, clip end times, action tolerance and the
     * one-frame look-ahead in the video check are all computed from this value.
     */
    private final long mFrameDuration;
    /**
     * Audio counterpart: added to each measured audio clip length, and used as the step when the
     * audio clock skips ahead.
     */
    private final long mAudioFrameDuration;

    private List<BaseAction> mActions;
    private List<VideoClip> mVideoClips;
    private List<AudioClip> mAudioClips;

    private RenderScript mRs;

    /**
     * Duration of main video
     * calculated in checkVideoClips call
     */
    private long mVideoTotalDuration;
    /**
     * After checkAudioClips this is the sum of measured audio lengths minus their transitions.
     * calculateAudioTimes then replaces it with the end of the back-to-back audio timeline, just
     * as calculateVideoTimes replaces the video total.
     */
    private long mAudioTotalDuration;

    /**
     * Current position of the video clock on the global timeline, in microseconds. It is set from
     * a clip's pts plus the offset below, or advanced by one frame when no clip is running.
     */
    private long mVideoPresentationTime;
    /**
     * Global start time of the most recently started video clip; it is added to clip-local pts to
     * get a global time. It stays 0 for a clip that starts at time 0.
     */
    private long mVideoOffsetPresentationTime;
    /**
     * The audio clock and offset work like the video pair above. They are driven by checkAudios
     * and computeAudioPresentationTime.
     */
    private long mAudioPresentationTime;
    private long mAudioOffsetPresentationTime;
    /**
     * True after a checkAudios pass in which no started audio clip is primary. It makes the audio
     * check step ahead one audio frame even while a secondary clip still plays.
     */
    private boolean mAudioPrimaryFinished;

    /**
     * Holds the most recently started video clip. When another clip starts while this one still
     * runs, this one is demoted to secondary. During a transition the incoming clip is therefore
     * primary and the outgoing clip secondary.
     */
    private VideoClip mPrimaryVideoClip;
    private VideoClip mSecondaryVideoClip;
    /**
     * Number of video clips marked started at the last checkVideos pass. Presentation-time mapping
     * branches on whether this is 1, 2 or something else.
     */
    private int mConcurrentVideos;


    /**
     * Set by stop() and cleared by start(). While it is set, newly started clips skip onStart
     * callbacks but still send primary-change callbacks.
     */
    private boolean mStopped;

    private OrchestratorListener mOrchestratorListener;
    /**
     * Guards the video clip start and stop state, the primary and secondary references and the
     * video clock. It is separate from the audio lock, so video and audio checks do not wait on
     * each other.
     */
    private final Object mVideoCheckerLock = new Object();
    private final Object mAudioCheckerLock = new Object();

    /**
     * Each pair is a looper thread plus its handler. stopVideoClip and stopAudioClip post onto
     * them, so stops are processed in order, off the caller's thread.
     */
    private HandlerThread mVideoHandlerThread;
    private Handler mVideoHandler;
    private HandlerThread mAudioHandlerThread;
    private Handler mAudioHandler;
    /**
     * An audio clip takes the primary or secondary role purely from its always-secondary flag when
     * it starts, replacing the reference held for that role.
     */
    private AudioClip mPrimaryAudioClip;
    private AudioClip mSecondaryAudioClip;
    /**
     * Number of audio clips marked started at the last checkAudios pass.
     */
    private int mConcurrentAudios;

    /**
     * Takes the builder's lists themselves, not copies, and starts both handler threads
     * immediately. Every built orchestrator therefore needs destroy() to end those threads.
     */
    private RenderOrchestrator(Builder builder) {
        mActions = builder.mActions;
        mVideoClips = builder.mVideoClips;
        mAudioClips = builder.mAudioClips;
        mRs = builder.mRs;
        mFrameDuration = FRAME_DURATION_30;
        mAudioFrameDuration = AUDIO_FRAME_DURATION_48;

        initHandlers();
    }

    /**
     * Background-priority threads. getLooper() waits until a started thread has its looper, so
     * each handler can be bound right after start().
     */
    private void initHandlers() {
        mVideoHandlerThread = new HandlerThread("OrchestratorVideoHandler", Process.THREAD_PRIORITY_BACKGROUND);
        mVideoHandlerThread.start();
        mVideoHandler = new Handler(mVideoHandlerThread.getLooper());

        mAudioHandlerThread = new HandlerThread("OrchestratorAudioHandler", Process.THREAD_PRIORITY_BACKGROUND);
        mAudioHandlerThread.start();
        mAudioHandler = new Handler(mAudioHandlerThread.getLooper());
    }

    /**
     * quitSafely lets stop messages already queued run before the looper exits, and join waits for
     * that. If the join is interrupted, the thread and handler fields stay set. After a completed
     * stop the handlers are null, so stopVideoClip and stopAudioClip cannot be used after
     * destroy().
     */
    private void stopHandlers() {
        if (mVideoHandlerThread != null) {
            try {
                mVideoHandlerThread.quitSafely();
                mVideoHandlerThread.join();
                mVideoHandlerThread = null;
                mVideoHandler = null;
            } catch (InterruptedException unused) {
                // Ignore
            }
        }

        if (mAudioHandlerThread != null) {
            try {
                mAudioHandlerThread.quitSafely();
                mAudioHandlerThread.join();
                mAudioHandlerThread = null;
                mAudioHandler = null;
            } catch (InterruptedException unused) {
                // Ignore
            }
        }
    }

    /**
     * Frame duration mayby necessary to change to real one calculated from selected fps in video transcode
     *
     * @return default frame duration in microseconds 33333 for 30 fps
     */
    public long getFrameDuration() {
        return mFrameDuration;
    }

    /**
     * Releases the scripts prepare() created: each video action's ScriptBase and each video clip
     * transition's ScriptTransition. Null ones are skipped.
     */
    private void destroyScripts() {
        for (BaseAction action : mActions) {
            if (action instanceof VideoAction) {
                ScriptBase scriptBase = ((VideoAction) action).getScriptBase();
                if (scriptBase != null) {
                    scriptBase.destroy();
                }
            }
        }
        for (VideoClip vc : mVideoClips) {
            VideoTransition vt = vc.getTransition();
            if (vt != null) {
                ScriptTransition st = vt.getScriptTransition();
                if (st != null) {
                    st.destroy();
                }
            }
        }
    }

    /**
     * Scripts are released first; then the handler threads are quit and joined, and queued stop
     * requests still run during that join.
     */
    public void destroy() {
        destroyScripts();
        stopHandlers();
    }

    /**
     * Opens the file and selects the track index MediaHelper.selectTrack reports for the MIME
     * prefix ("video" or "audio"). When no track matches, the extractor is released before
     * throwing, so it is not leaked.
     */
    private MediaExtractor createExtractor(String path, String mimePrefix) {
        MediaExtractor extractor = MediaHelper.createExtractor(path);
        int trackIndex = MediaHelper.selectTrack(extractor, mimePrefix);
        if (trackIndex < 0) {
            extractor.release();
            throw new RuntimeException("No " + mimePrefix + " track found in");
        }
        extractor.selectTrack(trackIndex);
        return extractor;
    }

    /**
     * Iterating thru video clips and get file duration and if needed set cropping times
     */
    private void checkVideoClips() {
        // The total is accumulated across the clips below, so it starts from zero on each
        // prepare().
        mVideoTotalDuration = 0;

        for (int i = 0; i < mVideoClips.size(); i++) {
            VideoClip vc = mVideoClips.get(i);
            long duration;
            // Blank clips have no file. Their configured duration is used as is, and their crop
            // times are left untouched.
            if (vc.isBlank()) {
                duration = vc.getDuration();
            } else {
                MediaExtractor extractor = createExtractor(vc.getFile().getAbsolutePath(), "video");
                // After selectTrack, getSampleTrackIndex gives the selected track, so this reads
                // that track's duration from its format, in microseconds.
                duration = extractor.getTrackFormat(extractor.getSampleTrackIndex()).getLong(MediaFormat.KEY_DURATION);

                long start = 0;
                long end = 0;
                long cropStart = vc.getCropStartTime();
                long cropEnd = vc.getCropEndTime();
                // -1 means no crop start. Otherwise the seek lands on the closest sync frame and
                // start takes that frame's real time. For example, a request for 2,400,000 with a
                // sync frame every second gives 2,000,000.
                if (cropStart != -1 && cropStart < duration) {
                    extractor.seekTo(cropStart, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    start = extractor.getSampleTime();
                }
                // Written back even when no crop was asked for, so a file clip holds a concrete
                // start, 0 by default.
                vc.setCropStartTime(start);

                // With no crop end, or one past the file, this finds the last sample: it seeks
                // near the end and steps forward until a sample time reaches the duration or
                // advance() fails. A -1 from getSampleTime at end of stream is skipped, so end
                // keeps the last real time.
                if (cropEnd == -1 || cropEnd > duration) {
                    extractor.seekTo(duration, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    end = extractor.getSampleTime();
                    while (extractor.getSampleTime() < duration) {
                        if (extractor.getSampleTime() != -1) {
                            end = extractor.getSampleTime();
                        }

                        if (!extractor.advance()) {
                            break;
                        }
                    }
                } else {
                    // A crop end inside the file is snapped to a sync frame the same way as the
                    // start.
                    extractor.seekTo(cropEnd, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    end = extractor.getSampleTime();
                }
                vc.setCropEndTime(end);

                // end is the start time of the last frame, so one frame length is added to cover
                // its display. For example, start 0 and a last frame at 9,966,667 give 10,000,000.
                duration = end - start + getFrameDuration();
                extractor.release();
            }
            vc.setDuration(duration);

            // Each clip's transition overlaps the clip before it, so only the non-overlapping part
            // adds to the total. Clips of 10,000,000 and 5,000,000 with a 1,000,000 transition on
            // the second give 14,000,000.
            mVideoTotalDuration += duration - vc.getTransitionDuration();
        }

        FJLog.debug(FJLog.DEBUG_RENDERER_ORCH, TAG, "Total duration of video files: " + mVideoTotalDuration);
    }

    /**
     * sync audio clips with video clips
     */
    private void audioClipsCopyFromAttachedVideos() {
        // This runs after checkVideoClips, so the copied crop times are the sync-snapped values.
        // It runs before the audio sort, so the copied order decides where each attached audio
        // clip sorts.
        for (int i = 0; i < mAudioClips.size(); i++) {
            AudioClip ac = mAudioClips.get(i);
            if (ac.getVideoTag() != null) {
                VideoClip vc = getVideoClipByTag(ac.getVideoTag());
                // The tag is required to match a clip in the video list.
                assert vc != null;
                ac.setBlank(vc.isBlank());
                // A blank video gives a blank audio clip with no file. checkAudioClips then times
                // that clip from the copied duration alone.
                if (!ac.isBlank()) {
                    ac.setFile(vc.getFile());
                }
                ac.setOrder(vc.getOrder());
                ac.setCropStartTime(vc.getCropStartTime());
                ac.setCropEndTime(vc.getCropEndTime());
                ac.setTransitionDuration(vc.getTransitionDuration());
                ac.setDuration(vc.getDuration());
            }
        }
    }

    /**
     * Checking audio clip for crop times and duration
     */
    private void checkAudioClips() {
        mAudioTotalDuration = 0;

        for (int i = 0; i < mAudioClips.size(); i++) {
            AudioClip ac = mAudioClips.get(i);

            // The next clip's transition is taken off this clip's end, so the outgoing clip is
            // shortened by the overlap. With a 1,000,000 transition following, a duration of
            // 10,000,000 becomes 9,000,000 and a crop end of 8,000,000 becomes 7,000,000. For file
            // clips, the measured length below then replaces the duration.
            AudioClip nextAc = null;
            if (i + 1 < mAudioClips.size()) {
                nextAc = mAudioClips.get(i + 1);
            }
            long nextTransition = 0;
            if (nextAc != null) {
                nextTransition = nextAc.getTransitionDuration();
            }
            // A crop end of -1 stays as the no-crop marker instead of being shifted. It is
            // resolved against the file duration below.
            if (ac.getCropEndTime() != -1) {
                ac.setCropEndTime(ac.getCropEndTime() - nextTransition);
            }
            ac.setDuration(ac.getDuration() - nextTransition);

            long duration;
            if (ac.isBlank()) {
                duration = ac.getDuration();
            } else {
                MediaExtractor extractor = createExtractor(ac.getFile().getAbsolutePath(), "audio");
                duration = extractor.getTrackFormat(extractor.getSampleTrackIndex()).getLong(MediaFormat.KEY_DURATION);

                long start = 0;
                long end = 0;
                long cropStart = ac.getCropStartTime();
                long cropEnd = ac.getCropEndTime();
                // A file clip with no crop end but a following transition ends the overlap length
                // before the file end.
                if (cropEnd == -1 && nextTransition > 0) {
                    cropEnd = duration - nextTransition;
                }
                // -1 means no crop start. Otherwise the start snaps to the closest sync sample, as
                // in checkVideoClips.
                if (cropStart != -1 && cropStart < duration) {
                    extractor.seekTo(cropStart, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    start = extractor.getSampleTime();
                }
                ac.setCropStartTime(start);

                if (cropEnd == -1 || cropEnd > duration) {
                    // Start scanning for the last sample half a second before the end
                    extractor.seekTo(duration - 500000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    end = extractor.getSampleTime();
                    while (extractor.getSampleTime() < duration) {
                        if (extractor.getSampleTime() != -1) {
                            end = extractor.getSampleTime();
                        }

                        if (!extractor.advance()) {
                            break;
                        }
                    }
                } else {
                    extractor.seekTo(cropEnd, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    end = extractor.getSampleTime();
                }

                // Same last-sample rule as for video, padded by one audio frame of 21,333. A last
                // sample at 4,978,667 from start 0 gives 5,000,000.
                duration = end - start + getAudioFrameDuration();
                ac.setCropEndTime(end);

                extractor.release();
            }
            ac.setDuration(duration);

            // Like the video total, this running sum is replaced by calculateAudioTimes
            // afterwards.
            mAudioTotalDuration += duration - ac.getTransitionDuration();
        }

        FJLog.debug(FJLog.DEBUG_RENDERER_ORCH, TAG, "Total duration of audio files: " + mAudioTotalDuration);
    }

    /**
     * Linear search that returns the first clip whose tag equals the given one, or null for a null
     * or unmatched tag. Every clip in the list is expected to have a non-null tag, since equals is
     * called on it.
     */
    private VideoClip getVideoClipByTag(String tag) {
        if (tag != null) {
            for (VideoClip vc : mVideoClips) {
                if (vc.getTag().equals(tag)) {
                    return vc;
                }
            }
        }
        return null;
    }

    /**
     * Chains the clips so each starts its transition length before the previous clip's timeline
     * end. Each end time is the time of the clip's last frame, one frame before the running total.
     */
    private void calculateVideoTimes() {
        long totalDuration = 0;
        VideoClip lastVc = null;
        FJLog.debug(FJLog.DEBUG_RENDERER_ORCH, TAG, "Calculate video times");
        for (int i = 0; i < mVideoClips.size(); i++) {
            VideoClip vc = mVideoClips.get(i);
            lastVc = vc;
            // Trace with 33,333 frames. Clip A of 10,000,000 with no transition gets 0 to
            // 9,966,667, and the total becomes 10,000,000. Clip B of 5,000,000 with a 1,000,000
            // transition gets 9,000,000 to 13,966,667, and the total becomes 14,000,000.
            vc.setStartTime(totalDuration - vc.getTransitionDuration());
            totalDuration += (vc.getDuration() - vc.getTransitionDuration()) - getFrameDuration();
            vc.setEndTime(totalDuration);
            totalDuration += getFrameDuration();
            FJLog.debug(FJLog.DEBUG_RENDERER_ORCH, TAG, vc.getTag() + ": Start time: " + vc.getStartTime() + ", End time: " + vc.getEndTime());
        }
        // Only the last clip is stretched by one frame, so its end equals the timeline length
        // (14,000,000 in the example) rather than its last frame time.
        if (lastVc != null) {
            lastVc.setEndTime(lastVc.getEndTime() + getFrameDuration());
        }
        // Overwrites the measured sum from checkVideoClips. Action alignment and the audio cut-off
        // read this value.
        mVideoTotalDuration = totalDuration;
    }

    public long getVideoTotalDuration() {
        return mVideoTotalDuration;
    }

    /**
     * Clips with a track-times transition are laid from 0 on their own and do not move the running
     * total. Every other clip follows the previous one back to back, with no overlap.
     */
    private void calculateAudioTimes() {
        long totalDuration = 0;
        AudioClip lastAc = null;
        AudioClip lastBg = null;
        for (int i = 0; i < mAudioClips.size(); i++) {
            AudioClip ac = mAudioClips.get(i);
            boolean useTrackTimes = ac.getTransition() != null && ac.getTransition().isUseTrackTimes();
            if (!useTrackTimes) {
                lastAc = ac;
                // Example with 21,333-µs frames: clips of 5,000,000 and 3,000,000 get 0 to
                // 4,978,667 and 5,000,000 to 7,978,667. The total reaches 8,000,000.
                ac.setStartTime(totalDuration);
                totalDuration += ac.getDuration() - getAudioFrameDuration();
                ac.setEndTime(totalDuration);
                totalDuration += getAudioFrameDuration();
            } else {
                lastBg = ac;
                ac.setStartTime(0L);
                ac.setEndTime(ac.getDuration() - getAudioFrameDuration());
            }
            FJLog.debug(FJLog.DEBUG_RENDERER_ORCH, TAG, ac.getTag() + ": Start time: " + ac.getStartTime() + ", End time: " + ac.getEndTime());
        }
        // Only the last clip of each kind is stretched by one audio frame, so it ends on its
        // timeline end rather than on its last frame. In the example the second clip ends at
        // 8,000,000.
        if (lastAc != null) {
            lastAc.setEndTime(lastAc.getEndTime() + getAudioFrameDuration());
        }
        if (lastBg != null) {
            lastBg.setEndTime(lastBg.getEndTime() + getAudioFrameDuration());
        }
        // This total covers only the back-to-back clips; a longer track-times clip does not extend
        // it.
        mAudioTotalDuration = totalDuration;
    }


    /**
     * Returns the first action with an equal tag, or null. Action tags are expected non-null,
     * since equals is called on them.
     */
    private BaseAction getActionByTag(String tag) {
        if (tag != null) {
            for (BaseAction action : mActions) {
                if (action.getTag().equals(tag)) {
                    return action;
                }
            }
        }
        return null;
    }

    /**
     * Works through the actions in sorted order. Each gets a window from its alignment, and then
     * its after and before references can override it. A referenced action is read as it stands at
     * that point, so its window reflects this pass only if it comes earlier in the list.
     */
    private void calculateActionTimes() {
        for (BaseAction action : mActions) {
            int align = action.getAlignment();
            // A video action with a script and no times or duration takes its length from the
            // script's frame count. For example, 90 frames give 2,999,970.
            if (action instanceof VideoAction &&
                    ((VideoAction) action).getScriptBase() != null &&
                    action.getStartTime() == 0 &&
                    action.getEndTime() == 0 &&
                    action.getDuration() == 0) {
                action.setDuration(((VideoAction) action).getScriptBase().getFramesDuration() * getFrameDuration());
            }
            // Alignment 1 anchors the start to the timeline or attached-clip start, 2 anchors the
            // end to its end, and 3 spans it whole. Any other value keeps the action's own times.
            // An attach tag must name an existing video clip.
            switch (align) {
                case 1:
                    if (action.getAttachClipTag() == null) {
                        action.setStartTime(0);
                        // Capped at the timeline end: a 20,000,000 action on a 14,000,000 timeline
                        // ends at 14,000,000.
                        action.setEndTime(Math.min(action.getDuration(), mVideoTotalDuration));
                    } else {
                        VideoClip vc = getVideoClipByTag(action.getAttachClipTag());
                        action.setStartTime(vc.getStartTime());
                        action.setEndTime(Math.min(vc.getStartTime() + action.getDuration(), vc.getEndTime()));
                    }
                    break;
                case 2:
                    if (action.getAttachClipTag() == null) {
                        // Counted back from the end and clamped at 0: a 3,000,000 action on a
                        // 14,000,000 timeline runs from 11,000,000 to 14,000,000.
                        action.setStartTime(Math.max(mVideoTotalDuration - action.getDuration(), 0));
                        action.setEndTime(mVideoTotalDuration);
                    } else {
                        VideoClip vc = getVideoClipByTag(action.getAttachClipTag());
                        action.setStartTime(Math.max(vc.getEndTime() - action.getDuration(), vc.getStartTime()));
                        action.setEndTime(vc.getEndTime());
                    }
                    break;
                case 3:
                    if (action.getAttachClipTag() == null) {
                        action.setStartTime(0);
                        action.setEndTime(mVideoTotalDuration);
                    } else {
                        VideoClip vc = getVideoClipByTag(action.getAttachClipTag());
                        action.setStartTime(vc.getStartTime());
                        action.setEndTime(vc.getEndTime());
                    }
                    break;
            }
            // A zero end time on the referenced action counts as unset and is ignored. Without a
            // duration, only this action's start moves.
            if (action.getAfterActionTag() != null ) {
                BaseAction prevAction = getActionByTag(action.getAfterActionTag());
                if (prevAction != null && prevAction.getEndTime() != 0) {
                    action.setStartTime(prevAction.getEndTime());
                    if (action.getDuration() != 0) {
                        action.setEndTime(Math.min(action.getStartTime() + action.getDuration(), mVideoTotalDuration));
                    }
                }
            }

            // Likewise, a referenced start of 0 counts as unset, so an action cannot be placed
            // before one that begins at time 0.
            if (action.getBeforeActionTag() != null ) {
                BaseAction nextAction = getActionByTag(action.getBeforeActionTag());
                if (nextAction != null && nextAction.getStartTime() != 0) {
                    action.setEndTime(nextAction.getStartTime());
                    if (action.getDuration() != 0) {
                        action.setStartTime(Math.max(action.getEndTime() - action.getDuration(), 0));
                    }
                }
            }
        }
    }

    /**
     * 1. Sorting video clips
     * 2. Checking files durations also aligning to frame times 33333. Investigate how framerate will affect this one
     * 3. Set audio clips also on corresponding video clips
     * 4. Sorting audio clips
     * 5. checking files durations also aligning to audio frame times 21333
     * 6. sorting actions
     * 7. checking for options and align actions
     * 8. create renderscripts for overlays or filters
     */
    public void prepare() {
        // First reset times that offset current position on overall timeline
        mVideoPresentationTime = 0L;
        // Only the clocks are reset here. Clips' started and finished flags and the primary and
        // secondary references keep whatever an earlier run left.
        mVideoOffsetPresentationTime = 0L;
        mAudioPresentationTime = 0L;
        mAudioOffsetPresentationTime = 0L;

        // Video clips are measured and timed first, because the audio copy reads their snapped
        // crop times. Actions are aligned last, because they read clip times and the video total.
        Collections.sort(mVideoClips);
        checkVideoClips();
        calculateVideoTimes();

        audioClipsCopyFromAttachedVideos();
        Collections.sort(mAudioClips);
        checkAudioClips();
        calculateAudioTimes();

        // Actions are sorted before their times are computed, because the after and before rules
        // read the results of earlier actions.
        Collections.sort(mActions);
        calculateActionTimes();

        // Every video action is expected to carry a ScriptBase here. Each script is created with
        // the builder's RenderScript context.
        for (BaseAction action : mActions) {
            if (action instanceof VideoAction) {
                ((VideoAction)action).getScriptBase().createScript(mRs);
            }
        }
        // Each transition script is given its length and the frame length before it is created.
        for (VideoClip vc : mVideoClips) {
            VideoTransition vt = vc.getTransition();
            if (vt != null) {
                vt.getScriptTransition().setDuration(vt.getDuration());
                vt.getScriptTransition().setFrameDuration(getFrameDuration());
                vt.getScriptTransition().createScript(mRs);
            }
        }
    }

    /**
     * Widens the window by one video frame on each side. An action from 1,000,000 to 2,000,000
     * matches pts from 966,667 to 2,033,333.
     */
    private boolean timeInAction(long pts, BaseAction action) {
        long tolerance = getFrameDuration();
        return pts >= action.getStartTime() - tolerance && pts <= action.getEndTime() + tolerance;
    }

    /**
     * Returns a fresh list on each call, sorted by the actions' natural ordering.
     */
    public List<VideoAction> getVideoActionsForTime(long pts) {
        List<VideoAction> actions = new ArrayList<>();
        // TODO: Investigate tolerance here
        for (BaseAction action : mActions) {
            if (action instanceof VideoAction &&
                    timeInAction(pts, action)) {
                actions.add((VideoAction) action);
            }
        }
        Collections.sort(actions);
        return actions;
    }

    /**
     * Uses the same one-video-frame tolerance as for video actions, not the audio frame length.
     */
    public List<AudioAction> getAudioActionsForTime(long pts) {
        List<AudioAction> actions = new ArrayList<>();
        for (BaseAction action : mActions) {
            if (action instanceof AudioAction &&
                    timeInAction(pts, action)) {
                actions.add((AudioAction) action);
            }
        }
        Collections.sort(actions);
        return actions;
    }

    /**
     * Returns presentation time used to mux frames in global timeline
     */
    public long getVideoPresentationTime(VideoClip videoClip, long pts) {
        // With one running clip, that clip's pts drives the clock. During an overlap only the
        // primary clip's pts does, and the outgoing clip's frames get the current clock value.
        // With no running clip, or more than two, the clock is returned unchanged.
        synchronized (mVideoCheckerLock) {
            if (mConcurrentVideos == 1) {
                return computeVideoPresentationTime(pts);
            } else if (mConcurrentVideos == 2) {
                if (videoClip.isPrimary()) {
                    return computeVideoPresentationTime(pts);
                } else {
                    return mVideoPresentationTime;
                }
            } else {
                // TODO: More than two??? - Not yet return current presentation time;
                return mVideoPresentationTime;
            }
        }
    }

    private long computeVideoPresentationTime(long pts) {
        // Example: the second clip starts at 9,000,000, so its pts of 500,000 maps to 9,500,000.
        // The check that follows may start the next clip and move the offset for later calls.
        mVideoPresentationTime = mVideoOffsetPresentationTime + pts;
        checkVideoClipsForTime();
        return mVideoPresentationTime;
    }

    public long getVideoPresentationTimeValue() {
        return mVideoPresentationTime;
    }


    /**
     * Returns -1 for any time past one audio frame before the video total, so audio is not placed
     * beyond the video length. With a 14,000,000 video, 13,978,667 is the last accepted time.
     */
    private long computeAudioPresentationTime(long pts) {
        mAudioPresentationTime = mAudioOffsetPresentationTime + pts;
        checkAudioClipsForTime();
        return mAudioPresentationTime > mVideoTotalDuration - getAudioFrameDuration() ? -1 : mAudioPresentationTime;
    }

    /**
     * Returns presentation time used to mux frames in global timeline
     *
     * @param audioClip - AudioClip for which pts is checked
     * @param pts       - Presentation time for current track sample
     */
    public long getAudioPresentationTime(AudioClip audioClip, long pts) {
        // Same branching as the video version, under the audio lock.
        synchronized (mAudioCheckerLock) {
            if (mConcurrentAudios == 1) {
                return computeAudioPresentationTime(pts);
            } else if (mConcurrentAudios == 2) {
                if (audioClip.isPrimary()) {
                    return computeAudioPresentationTime(pts);
                } else {
                    return mAudioPresentationTime;
                }
            } else {
                // TODO: More than two??? - Not yet return current presentation time;
                return mAudioPresentationTime;
            }
        }
    }

    public void stopVideoClip(final VideoClip videoClip) {
        // Returns at once. The stop runs later on the video handler thread, in posting order with
        // other stop requests.
        mVideoHandler.post(new Runnable() {
            @Override
            public void run() {
                doStopVideoClip(videoClip);
            }
        });
    }

    public VideoClip getSecondaryVideoClip() {
        return mSecondaryVideoClip;
    }

    /**
     * Marks the clip finished so checkVideos skips it from then on, and drops it from the primary
     * or secondary slot. The listener is called outside the lock. The clips are then rechecked at
     * the current clock, so a following clip can start or the finished callback can fire.
     */
    public void doStopVideoClip(VideoClip videoClip) {
        synchronized (mVideoCheckerLock) {
            videoClip.setStarted(false);
            videoClip.setFinished(true);
            videoClip.setPrimary(false);

            if (mPrimaryVideoClip == videoClip) {
                mPrimaryVideoClip = null;
            }

            if (mSecondaryVideoClip == videoClip) {
                mSecondaryVideoClip = null;
            }
        }

        if (mOrchestratorListener != null) {
            mOrchestratorListener.onStopVideoClip(videoClip);
        }
        checkVideoClipsForTime();
    }

    private boolean checkVideos(long pts) {
        // Returns true only if no clip is left started after the pass. The count of started clips
        // is rebuilt from zero each time.
        boolean finished = true;
        mConcurrentVideos = 0;
        for (VideoClip videoClip : mVideoClips) {
            // A clip starts here once: when it is not finished and not yet started, its start time
            // passes Utils.lessOrEqualTolerance against pts with a 1000 µs tolerance, and its end
            // is still ahead of pts.
            if (!videoClip.isFinished() && !videoClip.isStarted() &&
                    Utils.lessOrEqualTolerance(videoClip.getStartTime(), pts, 1000) && videoClip.getEndTime() > pts) {
                videoClip.setStarted(true);

                // The newly started clip becomes primary, and a clip already primary moves to
                // secondary, so at a transition the incoming clip drives the clock.
                if (mPrimaryVideoClip == null) {
                    mPrimaryVideoClip = videoClip;
                } else {
                    mPrimaryVideoClip.setPrimary(false);
                    mSecondaryVideoClip = mPrimaryVideoClip;
                    mPrimaryVideoClip = videoClip;
                }

                videoClip.setPrimary(true);

                // Reset offset time to recalculated current time. Substract offset from pts to get new video presentation time
                if (pts > 0) {
                    // The offset is not moved at pts 0, so the first clip keeps offset 0. Later,
                    // the offset becomes the new clip's start, and the clip's own pts counting
                    // from 0 continue the timeline from there.
                    mVideoOffsetPresentationTime = videoClip.getStartTime();
                    FJLog.debug(FJLog.DEBUG_RENDERER_ORCH, TAG, "Change VideoOffsetPresentationTime to " + mVideoOffsetPresentationTime);
                }
                if (!mStopped && mOrchestratorListener != null) {
                    mOrchestratorListener.onStartVideoClip(videoClip);
                }
                if (mOrchestratorListener != null) {
                    mOrchestratorListener.onPrimaryVideoClipChanged(videoClip);
                }
            }
            if (videoClip.isStarted()) {
                finished = false;
                mConcurrentVideos++;
            }
        }
        return finished;
    }

    /**
     * Check if we have to invoke listener on video clip started or stopped
     *
     * @param pts - presentation time of current video frame
     */

    public void checkVideoClipsForTime(long pts) {
        // The clock is set outside the lock, before the locked check.
        mVideoPresentationTime = pts;
        checkVideoClipsForTime();
    }

    public void checkVideoClipsForTime() {
        synchronized (mVideoCheckerLock) {
            // When nothing is running, the check is repeated one frame later, because back-to-back
            // clips leave a one-frame step. After a clip ending at 9,966,667 stops, the next clip
            // starting at 10,000,000 is found on the retry. The clock keeps the advanced value.
            boolean finished = checkVideos(mVideoPresentationTime);
            // no clip running at this time, check again at the next video frame time
            if (finished) {
                mVideoPresentationTime += getFrameDuration();
                finished = checkVideos(mVideoPresentationTime);
            }
            if (finished && mOrchestratorListener != null) {
                mOrchestratorListener.onVideoClipsFinished();
            }
        }
    }

    public int getConcurrentVideos() {
        return mConcurrentVideos;
    }

    public long getAudioFrameDuration() {
        return mAudioFrameDuration;
    }


    /**
     * The start test reads the stored audio clock and the end test reads the pts argument. Within
     * this class, both are the same value.
     */
    public boolean checkAudios(long pts) {
        boolean finished = true;
        mAudioPrimaryFinished = true;
        mConcurrentAudios = 0;
        for (AudioClip audioClip : mAudioClips) {
            if (!audioClip.isFinished() && !audioClip.isStarted() &&
                    Utils.lessOrEqualTolerance(audioClip.getStartTime(), mAudioPresentationTime, 1000) && audioClip.getEndTime() > pts) {
                // Any clip starting here, secondary ones included, resets the audio offset to its
                // start once the clock is past 0.
                audioClip.setStarted(true);
                // The role comes from the always-secondary flag alone. A new primary replaces the
                // primary reference, and a new secondary replaces the secondary one.
                if (!audioClip.isAlwaysSecondary()) {
                    mPrimaryAudioClip = audioClip;
                    audioClip.setPrimary(true);
                } else {
                    mSecondaryAudioClip = audioClip;
                    audioClip.setPrimary(false);
                }

                // Reset offset time to recalculated current time. Substract offset from pts to get new video presentation time
                if (mAudioPresentationTime > 0) {
                    // TODO: probably find common index for all tracks
                    mAudioOffsetPresentationTime = audioClip.getStartTime();
                    FJLog.debug(FJLog.DEBUG_RENDERER_ORCH, TAG, "1: Change AudioOffsetPresentationTime to " + mAudioOffsetPresentationTime);
                }
                if (!mStopped && mOrchestratorListener != null) {
                    mOrchestratorListener.onStartAudioClip(audioClip);
                }
                if (mOrchestratorListener != null) {
                    mOrchestratorListener.onPrimaryAudioClipChanged(audioClip);
                }
            }
            // A started secondary clip keeps the track unfinished but leaves the primary-finished
            // flag set.
            if (audioClip.isStarted()) {
                finished = false;
                if (audioClip.isPrimary()) {
                    mAudioPrimaryFinished = false;
                }
                mConcurrentAudios++;
            }
        }
        return finished;
    }

    public void checkAudioClipsForTime(long pts) {
        mAudioPresentationTime = pts;
        checkAudioClipsForTime();
    }

    public void checkAudioClipsForTime() {
        synchronized (mAudioCheckerLock) {
            boolean finished = checkAudios(mAudioPresentationTime);
            // The clock steps one audio frame ahead whenever no primary clip runs, even while a
            // secondary clip keeps playing. The listener hears of completion only when no clip at
            // all is started.
            if (mAudioPrimaryFinished) {
                mAudioPresentationTime += getAudioFrameDuration();
                finished = checkAudios(mAudioPresentationTime);
            }

            if (finished && mOrchestratorListener != null) {
                mOrchestratorListener.onAudioClipsFinished();
            }
        }
    }


    /**
     * Clears the stopped flag and checks both tracks at the given time, so clips due then start
     * and the listener hears about them.
     */
    public void start(long presentationTime) {
        mStopped = false;
        checkVideoClipsForTime(presentationTime);
        checkAudioClipsForTime(presentationTime);
    }

    /**
     * Only the flag changes: clips keep running and checks go on, but new starts skip onStart
     * callbacks.
     */
    public void stop() {
        mStopped = true;
    }


    public void setOrchestratorListener(OrchestratorListener orchestratorListener) {
        mOrchestratorListener = orchestratorListener;
    }

    public int getConcurrentAudios() {
        return mConcurrentAudios;
    }


    public long getAudioPresentationTimeValue() {
        return mAudioPresentationTime;
    }

    /**
     * Audio counterpart of doStopVideoClip, under the audio lock, with the listener called outside
     * it.
     */
    public void doStopAudioClip(AudioClip audioClip) {
        synchronized (mAudioCheckerLock) {
            audioClip.setStarted(false);
            audioClip.setFinished(true);
            audioClip.setPrimary(false);

            if (mPrimaryAudioClip == audioClip) {
                mPrimaryAudioClip = null;
            }

            if (mSecondaryAudioClip == audioClip) {
                mSecondaryAudioClip = null;
            }
        }

        if (mOrchestratorListener != null) {
            mOrchestratorListener.onStopAudioClip(audioClip);
        }

        checkAudioClipsForTime();
    }

    /**
     * Posted to the audio handler thread; this returns before the stop happens.
     */
    public void stopAudioClip(final AudioClip audioClip) {
        mAudioHandler.post(new Runnable() {
            @Override
            public void run() {
                doStopAudioClip(audioClip);
            }
        });
    }

    public AudioClip getSecondaryAudioClip() {
        return mSecondaryAudioClip;
    }

    public AudioClip getPrimaryAudioClip() {
        return mPrimaryAudioClip;
    }

    public VideoClip getPrimaryVideoClip() {
        return mPrimaryVideoClip;
    }
}
