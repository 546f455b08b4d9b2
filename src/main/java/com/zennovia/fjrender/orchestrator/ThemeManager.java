/*
 * Turns a Theme and a list of Media into render instructions: applyTheme adds video clips, audio
 * clips, transitions and actions to a RenderOrchestrator.Builder. The layout is an optional start
 * title, then one clip per media item, then an optional end title. Theme JSON is read from or
 * written to app-private storage with Gson. The setters hold the media list, soundtrack file and
 * frame size that applyTheme reads. Call those setters and set a theme (setTheme or loadFromFile)
 * before applyTheme, because every script is built from mWidth and mHeight at that moment and the
 * media list is iterated directly.
 */
package com.zennovia.fjrender.orchestrator;

import android.content.Context;
import android.graphics.Bitmap;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.fjrender.audioprocessors.AudioProcessorDRC;
import com.zennovia.fjrender.audioprocessors.AudioProcessorFadeOut;
import com.zennovia.fjrender.scripts.ScriptBase;
import com.zennovia.fjrender.scripts.ScriptBinary;
import com.zennovia.fjrender.scripts.ScriptBlur;
import com.zennovia.fjrender.scripts.ScriptBrightness;
import com.zennovia.fjrender.scripts.ScriptCinema;
import com.zennovia.fjrender.scripts.ScriptColorMatrix;
import com.zennovia.fjrender.scripts.ScriptConvolve3x3;
import com.zennovia.fjrender.scripts.ScriptConvolve5x5;
import com.zennovia.fjrender.scripts.ScriptCopyBitmap;
import com.zennovia.fjrender.scripts.ScriptEmbossing;
import com.zennovia.fjrender.scripts.ScriptLumaHistogram;
import com.zennovia.fjrender.scripts.ScriptOldMovie;
import com.zennovia.fjrender.scripts.ScriptTransClock;
import com.zennovia.fjrender.scripts.ScriptTransDouble;
import com.zennovia.fjrender.scripts.ScriptTransFlash;
import com.zennovia.fjrender.scripts.ScriptTransMix;
import com.zennovia.fjrender.scripts.ScriptTransSlide;
import com.zennovia.fjrender.scripts.ScriptTransZoom;
import com.zennovia.fjrender.scripts.ScriptTransition;
import com.zennovia.fjrender.scripts.ScriptVintage;
import com.zennovia.media.DB.Media;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ThemeManager {
    private static final String TAG = ThemeManager.class.getSimpleName();
    private final Context mContext;
    private Theme mTheme;
    /**
     * Held by reference, not copied, so the caller's later changes show up in the next applyTheme;
     * it must be non-null before applyTheme runs.
     */
    private ArrayList<Media> mMediaList;
    /**
     * Output frame size passed to every script constructor; both stay 0 until setWidth and
     * setHeight are called.
     */
    private int mWidth, mHeight;
    /**
     * Read only when the theme enables a soundtrack, where it becomes the file of the order-999
     * audio clip.
     */
    private File mSoundTrack;

    public ThemeManager(Context context) {
        mContext = context;
    }

    public Theme getTheme() {
        return mTheme;
    }

    public void setTheme(Theme theme) {
        mTheme = theme;
    }

    /**
     * Reads a theme from app-private storage by file name. A missing or unreadable file is only
     * printed, and mTheme stays as it was.
     */
    public void loadFromFile(String themeFile) {
        // Reads in 1024-byte chunks and appends each decoded chunk, so the whole file is collected
        // before parsing.
        byte[] buffer = new byte[1024];
        StringBuffer content = new StringBuffer("");
        FileInputStream inputStream;
        try {
            inputStream = mContext.openFileInput(themeFile);
            int readed;
            while ((readed = inputStream.read(buffer)) != -1) {
                content.append(new String(buffer, 0, readed));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Gson gson = new GsonBuilder().create();
        // On success the parsed object replaces the current theme outright; nothing from the
        // previous theme is merged in.
        mTheme = gson.fromJson(content.toString(), Theme.class);
    }

    /**
     * Serializes the current theme to JSON, logs it, and stores it in app-private storage under
     * the theme's own name, replacing an older file of that name. mTheme must be non-null, and
     * write failures are printed rather than thrown.
     */
    public void saveToFile(File themeFile) {
        Gson gson = new GsonBuilder().create();
        String themeJson = gson.toJson(mTheme);
        FJLog.debug(FJLog.DEBUG_RENDERER_ORCH, TAG, themeJson);
        FileOutputStream outputStream;
        try {
            outputStream = mContext.openFileOutput(mTheme.getName(), Context.MODE_PRIVATE);
            outputStream.write(themeJson.getBytes());
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh transition for one clip from the enum value. Each of the nine constants has
     * its own case, so the result is never null. The four slide variants share ScriptTransSlide
     * and differ only in the number passed to setType.
     */
    private VideoTransition getTransition(VideoTransitionEnum transition, long duration) {
        VideoTransition videoTransition;
        switch (transition) {
            case SlideHorizontal:
                ScriptTransSlide scriptTransSlide = new ScriptTransSlide(mWidth, mHeight);
                // The setType numbers do not follow the enum's own values: SlideHorizontal(0) uses
                // type 2 here, and SlideHorizontalPush(2) uses type 0.
                scriptTransSlide.setType(2);
                videoTransition = new VideoTransition(duration, scriptTransSlide);
                break;
            case SlideHorizontalPush:
                scriptTransSlide = new ScriptTransSlide(mWidth, mHeight);
                scriptTransSlide.setType(0);
                videoTransition = new VideoTransition(duration, scriptTransSlide);
                break;
            case SlideVertical:
                scriptTransSlide = new ScriptTransSlide(mWidth, mHeight);
                scriptTransSlide.setType(3);
                videoTransition = new VideoTransition(duration, scriptTransSlide);
                break;
            case SlideVerticalPush:
                scriptTransSlide = new ScriptTransSlide(mWidth, mHeight);
                scriptTransSlide.setType(1);
                videoTransition = new VideoTransition(duration, scriptTransSlide);
                break;
            case Double:
                ScriptTransDouble scriptTransDouble = new ScriptTransDouble(mWidth, mHeight);
                videoTransition = new VideoTransition(duration, scriptTransDouble);
                break;
            case Clock:
                ScriptTransition scriptTransClock = new ScriptTransClock(mWidth, mHeight);
                videoTransition = new VideoTransition(duration, scriptTransClock);
                break;
            case Mix:
                ScriptTransition scriptTransMix = new ScriptTransMix(mWidth, mHeight);
                videoTransition = new VideoTransition(duration, scriptTransMix);
                break;
            case Flash:
                ScriptTransition scriptTransFlash = new ScriptTransFlash(mWidth, mHeight);
                videoTransition = new VideoTransition(duration, scriptTransFlash);
                break;
            case Zoom:
                ScriptTransition scriptTransZoom = new ScriptTransZoom(mWidth, mHeight);
                videoTransition = new VideoTransition(duration, scriptTransZoom);
                break;
            // No current constant reaches this branch; it falls back to the same slide as
            // SlideHorizontalPush.
            default:
                scriptTransSlide = new ScriptTransSlide(mWidth, mHeight);
                scriptTransSlide.setType(0);
                videoTransition = new VideoTransition(duration, scriptTransSlide);
        }
        return videoTransition;
    }

    /**
     * Maps an effect to a newly built script sized to the current frame, and all fourteen
     * constants have a case. Some cases set parameters after construction, so two effects can
     * share one script class yet be configured differently.
     */
    private ScriptBase getScriptForEffect(VideoEffect effect) {
        ScriptBase scriptBase = null;
        switch (effect) {
            case OldMovie:
                scriptBase = new ScriptOldMovie(mWidth, mHeight);
                break;
            case Vintage:
                scriptBase = new ScriptVintage(mWidth, mHeight);
                break;
            case Binary:
                scriptBase = new ScriptBinary(mWidth, mHeight);
                break;
            case Embossing:
                scriptBase = new ScriptEmbossing(mWidth, mHeight);
                break;
            case Blur:
                scriptBase = new ScriptBlur(mWidth, mHeight);
                ((ScriptBlur) scriptBase).setConstantBlur(true);
                ((ScriptBlur) scriptBase).setRadius(15);
                break;
            case StartBlur:
                scriptBase = new ScriptBlur(mWidth, mHeight);
                ((ScriptBlur) scriptBase).setConstantBlur(false);
                break;
            case Brightness:
                scriptBase = new ScriptBrightness(mWidth, mHeight);
                ((ScriptBrightness) scriptBase).setParams(1.0f, -100.0f);
                break;
            case LumaHistogram:
                scriptBase = new ScriptLumaHistogram(mWidth, mHeight);
                ((ScriptLumaHistogram) scriptBase).setBins(16);
                ((ScriptLumaHistogram) scriptBase).setNormAdjust(1000);
                break;
            case FadeIn:
                scriptBase = new ScriptBrightness(mWidth, mHeight);
                ((ScriptBrightness) scriptBase).setFade(1);
                break;
            case FadeOut:
                scriptBase = new ScriptBrightness(mWidth, mHeight);
                ((ScriptBrightness) scriptBase).setFade(2);
                break;
            case Cinema:
                scriptBase = new ScriptCinema(mWidth, mHeight);
                break;
            case Convolve3x3:
                scriptBase = new ScriptConvolve3x3(mWidth, mHeight);
                break;
            case Convolve5x5:
                scriptBase = new ScriptConvolve5x5(mWidth, mHeight);
                break;
            case ColorMatrix:
                scriptBase = new ScriptColorMatrix(mWidth, mHeight);
                break;
        }
        return scriptBase;
    }

    /**
     * Appends the whole theme layout to the builder. Clips carry order numbers that place them in
     * sequence. Actions are tied either to a clip tag or, when the tag is null, to no single clip.
     */
    public void applyTheme(RenderOrchestrator.Builder builder) {
        int index;
        // Start title
        if (mTheme.getStartTitle() != null && !mTheme.getStartTitle().isEmpty()) {
            VideoClip videoClip = new VideoClip("start_title", 0, mTheme.getStartTitleDuration());
            builder.addVideoClip(videoClip);
            AudioClip audioClip = new AudioClip("start_audio", videoClip.getTag());
            builder.addAudioClip(audioClip);
            ScriptCopyBitmap scriptCopyBitmap = new ScriptCopyBitmap(mWidth, mHeight);
            Bitmap bm = Painter.drawText(mWidth, mHeight, mTheme.getStartTitle());
            scriptCopyBitmap.setBitmapWeight(1.0f);
            scriptCopyBitmap.setBitmap(bm);
            // Attached to the clip tagged start_title with alignment 3 and duration 0; the end
            // title below repeats this pattern with its own tags.
            VideoAction videoAction = new VideoAction("start_text", scriptCopyBitmap, 3, "start_title", 0);
            builder.addAction(videoAction);
        }
        // Kept across loop turns so transitions rotate through the theme's list instead of
        // restarting for each clip.
        int transitionIndex = 0;
        // Video clips
        for (index = 0; index < mMediaList.size(); index++) {
            Media media = mMediaList.get(index);
            // Media clips take orders 1 to n, after the start title's 0, and the media name
            // becomes the tag that effects and audio clips attach to.
            VideoClip videoClip = new VideoClip(new File(media.getFilename()), media.getName(), index + 1, -1, -1);
            VideoTransitionEnum transition = null;
            // Cycle through the theme's transitions, one per clip after the first
            if (index > 0 && mTheme.getTransitions().size() > 0) {
                transition = mTheme.getTransitions().get(transitionIndex);
                if (transitionIndex < mTheme.getTransitions().size() - 1)
                    transitionIndex++;
                else
                    transitionIndex = 0;
            }
            if (transition != null) {
                // Every transition uses the same fixed duration of 500000, and setTransition
                // copies it into the clip's transition duration.
                VideoTransition videoTransition = getTransition(transition, 500000);
                if (videoTransition != null)
                    videoClip.setTransition(videoTransition);
            }
            builder.addVideoClip(videoClip);
            // The start effect goes on the first media clip, not on the title, with alignment 1
            // and priority 0.
            if (index == 0 && mTheme.getStartVideoEffect() != null) {
                ScriptBase scriptBase = getScriptForEffect(mTheme.getStartVideoEffect());
                VideoAction videoAction = new VideoAction("start_effect", scriptBase, 1, videoClip.getTag(), 0);
                videoAction.setPriority(0);
                builder.addAction(videoAction);
            }
            // The end effect goes on the last media clip with alignment 2. With a single media
            // item, index 0 is also the last, so both effects attach to that one clip.
            if (index == mMediaList.size() - 1 && mTheme.getEndVideoEffect() != null) {
                ScriptBase scriptBase = getScriptForEffect(mTheme.getEndVideoEffect());
                VideoAction videoAction = new VideoAction("end_effect", scriptBase, 2, videoClip.getTag(), 0);
                videoAction.setPriority(0);
                builder.addAction(videoAction);
            }
            // Each media clip gets its own audio clip, tagged audio0, audio1 and so on, bound to
            // the clip's tag at the theme's original sound level.
            if (mTheme.useOriginalSound()) {
                AudioClip audioClip = new AudioClip("audio" + String.valueOf(index), videoClip.getTag());
                audioClip.setLevel(mTheme.getOriginalSoundLevel());
                builder.addAudioClip(audioClip);
            }
        }
        // Video effects
        if (mTheme.getVideoEffect() != null) {
            ScriptBase scriptBase = getScriptForEffect(mTheme.getVideoEffect());
            VideoAction videoAction = new VideoAction("effect", scriptBase, 3, null, 0);
            videoAction.setPriority(1);
            builder.addAction(videoAction);
        }
        // Audio clips
        if (mTheme.useSoundTrack()) {
            // The soundtrack is an ordinary audio clip from mSoundTrack with order 999, marked
            // always secondary and set to the theme's soundtrack level.
            AudioClip audioClip = new AudioClip(mSoundTrack, "soundtrack", 999, -1, -1);
            // Its transition has duration 0, uses track times, and carries an AudioProcessorDRC in
            // Linear mode.
            AudioTransition transition = new AudioTransition(0, new AudioProcessorDRC(AudioProcessorDRC.Method.Linear));
            transition.setUseTrackTimes(true);
            audioClip.setLevel(mTheme.getSoundTrackLevel());
            audioClip.setTransition(transition);
            audioClip.setAlwaysSecondary(true);
            builder.addAudioClip(audioClip);
        }
        // Audio fadeOut
        AudioProcessorFadeOut audioProcessorFadeOut = new AudioProcessorFadeOut(3000000L);
        AudioAction audioAction = new AudioAction("audio_fadeout", audioProcessorFadeOut, 2, null, 3000000L);
        builder.addAction(audioAction);
        // Final title
        if (mTheme.getEndTitle() != null && !mTheme.getEndTitle().isEmpty()) {
            // After the loop, index equals the media count, so the end title's order is the count
            // plus 1; for three media items (orders 1 to 3) it is 4.
            VideoClip videoClip = new VideoClip("end_title", index + 1, mTheme.getEndTitleDuration());
            builder.addVideoClip(videoClip);
            AudioClip audioClip = new AudioClip("end_audio", videoClip.getTag());
            builder.addAudioClip(audioClip);
            ScriptCopyBitmap scriptCopyBitmap = new ScriptCopyBitmap(mWidth, mHeight);
            Bitmap bm = Painter.drawText(mWidth, mHeight, mTheme.getEndTitle());
            scriptCopyBitmap.setBitmapWeight(1.0f);
            scriptCopyBitmap.setBitmap(bm);
            VideoAction videoAction = new VideoAction("end_text", scriptCopyBitmap, 3, "end_title", 0);
            builder.addAction(videoAction);
        }
    }

    public void setMediaList(ArrayList<Media> mediaList) {
        mMediaList = mediaList;
    }

    public void setSoundTrack(File soundTrack) {
        mSoundTrack = soundTrack;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setHeight(int height) {
        mHeight = height;
    }
}
