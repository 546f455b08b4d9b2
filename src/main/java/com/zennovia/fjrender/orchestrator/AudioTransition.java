/*
 * A transition of fixed duration paired with an audio processor; the processor can be replaced
 * later through the setter.
 */
package com.zennovia.fjrender.orchestrator;

import com.zennovia.fjrender.audioprocessors.BaseAudioProcessor;

public class AudioTransition extends Transition {
    private BaseAudioProcessor mProcessor;

    public AudioTransition(long duration, BaseAudioProcessor processor) {
        super(duration);
        this.mProcessor = processor;
    }

    public BaseAudioProcessor getProcessor() {
        return mProcessor;
    }

    public void setProcessor(BaseAudioProcessor processor) {
        this.mProcessor = processor;
    }
}
