/*
 * Copies one shared scale value onto both axes of a graphics layer, reading the state each time
 * the layer block runs.
 */
package com.rensario.shengyu.ui.screen.player

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class FullLyricsScaleLayer(
    private val scale: State<Float>
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.scaleX = scale.value
        graphicsLayer.scaleY = scale.value
    }
}
