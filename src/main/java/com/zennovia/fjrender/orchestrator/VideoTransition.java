/*
 * Pairs a transition duration, held by Transition, with the ScriptTransition that draws it; the
 * script can be swapped after construction.
 */
package com.zennovia.fjrender.orchestrator;

import com.zennovia.fjrender.scripts.ScriptTransition;

public class VideoTransition extends Transition {
    private ScriptTransition mScriptTransition;

    public VideoTransition(long duration, ScriptTransition scriptTransition) {
        super(duration);
        mScriptTransition = scriptTransition;
    }

    public ScriptTransition getScriptTransition() {
        return mScriptTransition;
    }

    public void setScriptTransition(ScriptTransition transition) {
        mScriptTransition = transition;
    }
}
