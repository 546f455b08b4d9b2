package com.zennovia.fjrender.scripts;

/**
 * Stand-in for the bitcode holder the Android build generates from trans_zoom.rs. No .rs source
 * and no RenderScript compiler exist here, so there is no bitcode: both arrays are empty.
 */
public class trans_zoomBitCode {
    public static byte[] getBitCode32() {
        return new byte[0];
    }

    public static byte[] getBitCode64() {
        return new byte[0];
    }
}
