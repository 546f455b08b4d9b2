/*
 * An action carrying an audio processor. Its three constructors match BaseAction's untimed form,
 * its absolute start and end form, and its form attached to a clip by alignment.
 */
package com.zennovia.fjrender.orchestrator;

import com.zennovia.fjrender.audioprocessors.BaseAudioProcessor;

public class AudioAction extends BaseAction {
    /**
     * Set only at construction; there is no setter.
     */
    private BaseAudioProcessor mProcessor;
    public AudioAction(String tag, BaseAudioProcessor processor) {
        super(tag);
        this.mProcessor = processor;
    }

    public AudioAction(String tag, BaseAudioProcessor processor, long startTime, long endTime) {
        super(tag, startTime, endTime);
        this.mProcessor = processor;
    }

    public AudioAction(String tag, BaseAudioProcessor processor, int alignment, String attachClipTag, long duration) {
        super(tag, alignment, attachClipTag, duration);
        this.mProcessor = processor;
    }

    public BaseAudioProcessor getAudioProcessor() {
        return mProcessor;
    }
}
