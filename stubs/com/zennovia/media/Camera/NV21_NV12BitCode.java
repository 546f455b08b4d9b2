package com.zennovia.media.Camera;

/**
 * Stand-in for the llvm-rs-cc output of the nv21_nv12 RenderScript kernel: no .rs source and no
 * RenderScript compiler exist here, so there is no bitcode. ScriptC_NV21_NV12 compiles against it;
 * creating that script needs the real bitcode.
 */
public class NV21_NV12BitCode {
    public static byte[] getBitCode32() {
        return new byte[0];
    }

    public static byte[] getBitCode64() {
        return new byte[0];
    }
}
