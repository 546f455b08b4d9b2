/*
 * A BaseAction that carries a ScriptBase to run. Its three constructors forward a tag alone, a
 * start and end time, or an alignment, attach tag and duration to BaseAction, and the script can
 * only be read back.
 */
package com.zennovia.fjrender.orchestrator;

import com.zennovia.fjrender.scripts.ScriptBase;

public class VideoAction extends BaseAction {
    private ScriptBase mScript;

    public VideoAction(String tag, ScriptBase script) {
        super(tag);
        mScript = script;
    }

    public VideoAction(String tag, ScriptBase script, long timeStart, long timeEnd) {
        super(tag, timeStart, timeEnd);
        mScript = script;
    }

    public VideoAction(String tag, ScriptBase script, int alignment, String attachClipTag, long duration) {
        super(tag, alignment, attachClipTag, duration);
        mScript = script;
    }

    public ScriptBase getScriptBase() {
        return mScript;
    }
}
