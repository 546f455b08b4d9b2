/*
 * Applies a 3x3 color matrix to each pixel of the input allocation through the RenderScript
 * color-matrix intrinsic, with presets chosen by setType. createScript must run first, because it
 * builds the intrinsic that every other setter writes to, and it loads the GrayScale preset. Each
 * preset helper only fills the shared mMatrix3f, and Negative and Brightness also set the
 * intrinsic's additive offset. setType clears that offset, calls one helper, then uploads the
 * matrix. run then filters mInputAllocation into mOutputAllocation with whatever matrix and offset
 * were set last.
 */
package com.zennovia.fjrender.scripts;

import android.renderscript.Allocation;
import android.renderscript.Matrix3f;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptIntrinsicColorMatrix;

public class ScriptColorMatrix extends ScriptBase {

    public static enum ColorMatrixType {
        GrayScale,
        Saturation,
        Sepia,
        Negative,
        Brightness,
        Temperature
    }

    private ColorMatrixType mColorMatrixType;

    /**
     * Every preset helper writes into this object. Once setColorMatrix has swapped in the caller's
     * matrix, later presets overwrite that caller-owned object.
     */
    private Matrix3f mMatrix3f = new Matrix3f();
    private ScriptIntrinsicColorMatrix mScript_ColorMatrix;

    /**
     * Per-channel tables of 19 entries each, indexed from 0 to 18 by setTemperature and divided by
     * 255 to become diagonal gains.
     */
    private final static float kelvin_r[] = {255.f, 255.f, 255.f, 255.f, 255.f, 255.f, 255.f, 255.f,
            255.f, 255.f, 255.f, 255.f, 245.f, 235.f, 227.f, 220.f, 214.f, 208.f, 204.f};
    private final static float kelvin_g[] = {56.f, 109.f, 137.f, 161.f, 180.f, 196.f, 209.f, 219.f,
            228.f, 236.f, 243.f, 249.f, 243.f, 238.f, 233.f, 229.f, 225.f, 222.f, 219.f};
    private final static float kelvin_b[] = {0.0f, 0.0f, 18.0f, 72.0f, 107.0f, 137.0f, 163.0f, 186.0f,
            206.0f, 224.0f, 239.0f, 253.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f};


    public ScriptColorMatrix(int width, int height) {
        super(width, height);
    }

    @Override
    public void createScript(RenderScript renderScript) {
        super.createScript(renderScript);

        mScript_ColorMatrix = ScriptIntrinsicColorMatrix.create(mRs);

        setType(ColorMatrixType.GrayScale);
    }

    /**
     * Keeps the caller's matrix by reference and uploads it at once. The offset left by the
     * current preset is not reset here.
     */
    public void setColorMatrix(Matrix3f matrix3f) {
        mMatrix3f = matrix3f;
        mScript_ColorMatrix.setColorMatrix(mMatrix3f);
    }

    /**
     * Each coefficient is weight*(1-level), plus level on the diagonal, so the coefficients
     * feeding each output channel sum to 1 and grays stay gray. Level 0 gives every channel
     * 0.299R+0.587G+0.114B, and level 1 gives the identity. Level 1.5 gives 1.3505 on the red
     * diagonal and -0.1495 for the other two red entries.
     */
    private void setSaturation(float level) {
        final float l    =  level;
        final float rwgt = 0.299f;
        final float gwgt = 0.587f;
        final float bwgt = 0.114f;

        final float a = (  rwgt * (1.0f-l)) + l;
        final float b = (  rwgt * (1.0f-l));
        final float c = (  rwgt * (1.0f-l));
        final float d = (  gwgt * (1.0f-l));
        final float e = (  gwgt * (1.0f-l)) + l;
        final float f = (  gwgt * (1.0f-l));
        final float g = (  bwgt * (1.0f-l));
        final float h = (  bwgt * (1.0f-l));
        final float i = (  bwgt * (1.0f-l)) + l;

        mMatrix3f.set(0, 0, a);
        mMatrix3f.set(0, 1, b);
        mMatrix3f.set(0, 2, c);
        mMatrix3f.set(1, 0, d);
        mMatrix3f.set(1, 1, e);
        mMatrix3f.set(1, 2, f);
        mMatrix3f.set(2, 0, g);
        mMatrix3f.set(2, 1, h);
        mMatrix3f.set(2, 2, i);
    }

    private void setSepia() {
        final float c_red_red = 0.393f;
        final float c_red_green = 0.769f;
        final float c_red_blue = 0.189f;
        final float c_green_red = 0.349f;
        final float c_green_green = 0.686f;
        final float c_green_blue = 0.168f;
        final float c_blue_red = 0.272f;
        final float c_blue_green = 0.534f;
        final float c_blue_blue = 0.131f;

        final float red = c_red_red;
        final float red1 = c_red_green;
        final float red2 = c_red_blue;

        final float blue = c_blue_red;
        final float blue1 = c_blue_green;
        final float blue2 = c_blue_blue;

        final float green = c_green_red;
        final float green1 = c_green_green;
        final float green2 = c_green_blue;

        // The first index picks the input channel, so output red is 0.393R+0.769G+0.189B. Here
        // red, green and blue name the output channel that each group of three feeds.
        mMatrix3f.set(0, 0, red);
        mMatrix3f.set(1, 0, red1);
        mMatrix3f.set(2, 0, red2);

        mMatrix3f.set(0, 1, green);
        mMatrix3f.set(1, 1, green1);
        mMatrix3f.set(2, 1, green2);

        mMatrix3f.set(0, 2, blue);
        mMatrix3f.set(1, 2, blue1);
        mMatrix3f.set(2, 2, blue2);
    }

    /**
     * A diagonal of -1 plus an offset of 1 maps each color channel v to 1 - v in normalized units,
     * so 0.25 becomes 0.75.
     */
    private void setNegative() {
        mMatrix3f.set(0, 0, -1.0f);
        mMatrix3f.set(1, 0, 0.0f);
        mMatrix3f.set(2, 0, 0.0f);

        mMatrix3f.set(0, 1, 0.0f);
        mMatrix3f.set(1, 1, -1.0f);
        mMatrix3f.set(2, 1, 0.0f);

        mMatrix3f.set(0, 2, 0.0f);
        mMatrix3f.set(1, 2, 0.0f);
        mMatrix3f.set(2, 2, -1.0f);

        mScript_ColorMatrix.setAdd(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Scales each channel by contrast and then adds brightness. The Brightness preset (1.1, 0.2)
     * maps 0.5 to 0.75.
     */
    private void setContrast(float contrast, float brightness) {
        final float b = brightness;

        mMatrix3f.set(0, 0, contrast);
        mMatrix3f.set(1, 0, 0.0f);
        mMatrix3f.set(2, 0, 0.0f);

        mMatrix3f.set(0, 1, 0.0f);
        mMatrix3f.set(1, 1, contrast);
        mMatrix3f.set(2, 1, 0.0f);

        mMatrix3f.set(0, 2, 0.0f);
        mMatrix3f.set(1, 2, 0.0f);
        mMatrix3f.set(2, 2, contrast);

        mScript_ColorMatrix.setAdd(b, b, b, b);
    }

    private void setTemperature(int temp) {
        // index into the kelvin tables, 500K per step starting at 1000K
        int i = (temp - 1000) * 18 / 9000;

        // The default 8000K gives (7000*18)/9000 = 14, which picks 214, 225 and 255, or gains of
        // about 0.84, 0.88 and 1.0. Integer division keeps the index within 0..18 only for temp
        // from 1000 to 10499.
        float r = kelvin_r[i];
        float g = kelvin_g[i];
        float b = kelvin_b[i];

        mMatrix3f.set(0, 0, r/255);
        mMatrix3f.set(1, 0, 0.0f);
        mMatrix3f.set(2, 0, 0.0f);

        mMatrix3f.set(0, 1, 0.0f);
        mMatrix3f.set(1, 1, g/255);
        mMatrix3f.set(2, 1, 0.0f);

        mMatrix3f.set(0, 2, 0.0f);
        mMatrix3f.set(1, 2, 0.0f);
        mMatrix3f.set(2, 2, b/255);
    }

    public void setType(ColorMatrixType type) {
        mColorMatrixType = type;
        // Clears the offset left by an earlier preset; Negative and Brightness set their own.
        mScript_ColorMatrix.setAdd(0.0f, 0.0f, 0.0f, 0.0f);
        // The helpers only fill mMatrix3f, so the upload after the switch is the step that
        // actually reaches the intrinsic.
        switch (mColorMatrixType) {
            case GrayScale:
                setSaturation(0.0f);
                break;
            case Saturation:
                setSaturation(1.5f);
                break;
            case Sepia:
                setSepia();
                break;
            case Negative:
                setNegative();
                break;
            case Brightness:
                setContrast(1.1f, 0.2f);
                break;
            case Temperature:
                setTemperature(8000);
                break;
            default:
                setSaturation(1.0f);
                break;
        }
        mScript_ColorMatrix.setColorMatrix(mMatrix3f);
    }

    @Override
    public void run() {
        super.run();
        mScript_ColorMatrix.forEach(mInputAllocation, mOutputAllocation);
    }

    @Override
    public void setInputAllocation(Allocation inputAllocation) {
        super.setInputAllocation(inputAllocation);
    }

    /**
     * Nulling the field lets a second destroy skip the intrinsic. setType, setColorMatrix or run
     * after this would dereference null.
     */
    @Override
    public void destroy() {
        if (mScript_ColorMatrix != null) {
            mScript_ColorMatrix.destroy();
            mScript_ColorMatrix = null;
        }
        super.destroy();
    }

    @Override
    public Script.KernelID getKernelID() {
        return mScript_ColorMatrix.getKernelID();
    }
}
