/*
 * Wraps RenderNode.setRenderEffect in a static call; that method exists only from Android API
 * level 31.
 */
package com.melvidex.bilinovel.NovelInfo;

import android.graphics.RenderEffect;
import android.graphics.RenderNode;

public abstract class RenderEffectUtil {
    public static void apply(final RenderNode renderNode, final RenderEffect renderEffect) {
        renderNode.setRenderEffect(renderEffect);
    }
}
