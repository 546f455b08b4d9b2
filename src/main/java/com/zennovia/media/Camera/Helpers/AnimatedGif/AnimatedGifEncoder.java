package com.zennovia.media.Camera.Helpers.AnimatedGif;

/**
 * Animated GIF encoder (NeuQuant colour quantisation, LZW): the one Glide 3 ships.
 */
public class AnimatedGifEncoder extends com.bumptech.glide.gifencoder.AnimatedGifEncoder {
}
