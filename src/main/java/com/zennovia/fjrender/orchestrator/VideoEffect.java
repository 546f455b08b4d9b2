/*
 * Lists the image effects a theme can name, each with a fixed int value. The values skip 2, 3 and
 * 8. ThemeManager turns each constant into a configured script.
 */
package com.zennovia.fjrender.orchestrator;

public enum VideoEffect {

    OldMovie(0),
    Vintage(1),
    Binary(4),
    Embossing(5),
    Blur(6),
    StartBlur(7),
    Brightness(9),
    LumaHistogram(10),
    FadeIn(11),
    FadeOut(12),
    Cinema(13),
    Convolve3x3(14),
    Convolve5x5(15),
    ColorMatrix(16);

    private final int value;

    VideoEffect(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Maps each value back to the constant's own name, the same text name() returns. Every
        // declared value has a case, so the empty default is never reached.
        switch (value) {
            case 0:
                return "OldMovie";
            case 1:
                return "Vintage";
            case 4:
                return "Binary";
            case 5:
                return "Embossing";
            case 6:
                return "Blur";
            case 7:
                return "StartBlur";
            case 9:
                return "Brightness";
            case 10:
                return "LumaHistogram";
            case 11:
                return "FadeIn";
            case 12:
                return "FadeOut";
            case 13:
                return "Cinema";
            case 14:
                return "Convolve3x3";
            case 15:
                return "Convolve5x5";
            case 16:
                return "ColorMatrix";
            default:
                return "";
        }
    }
}
