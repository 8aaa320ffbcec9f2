/*
 * Forwards ImageDecoder header-decoded callbacks to AvatarImagePreparation.configureDecoder, so
 * the decoder is set up once image info is known and before pixels are decoded.
 */
package com.melvidex.bilinovel.User;

import android.graphics.ImageDecoder;

public final class AvatarHeaderDecodedListener implements ImageDecoder.OnHeaderDecodedListener {
    public final void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        AvatarImagePreparation.configureDecoder(decoder, info, source);
    }
}
