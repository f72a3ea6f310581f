/*
 * Draws an on-screen game pad and turns its touches into a six-byte state array that is handed to
 * a callback. PressReleaseButton reports when a press starts and ends. JoyStick reports its dot's
 * offset from the centre, scaled by the stick's radius. GamePad writes all of these into one
 * remembered array and passes it to onData on every change and again every 200 ms. JoyStick keeps
 * the finger and dot positions in Compose state, moves the dot in its drag handler and derives the
 * reported values from where the dot is placed after layout.
 */
package com.dorvelio.app

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A rounded box in the primary colour that calls onPress when a pointer goes down and onRelease
 * once when it lifts or the gesture is cancelled; it has no separate tap or click action.
 */
@Composable
fun PressReleaseButton(
    modifier: Modifier = Modifier,
    text: String,
    onPress: () -> Unit,
    onRelease: () -> Unit
) {
    Box(
        modifier = modifier
            .background(
                color = MaterialTheme.colorScheme.primary,
                shape = RoundedCornerShape(12.dp)
            )
            .padding(horizontal = 20.dp, vertical = 10.dp)
            .pointerInput(Unit) {
                detectTapGestures(
                    onPress = {
                        onPress()
                        try {
                            // Release is reported whether the gesture ends or is cancelled
                            awaitRelease()
                            onRelease()
                        } catch (e: Exception) {
                            onRelease()
                        }
                    }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onPrimary
        )
    }
}

/**
 * Places two button pairs in the top corners and two joysticks in the bottom corners, all writing
 * into one array. Stick values arrive roughly in -1..1 and are scaled by 128, rounded and clamped
 * to a signed byte: 0.5 gives 64, 1.0 gives 128, which clamps to 127, and -1.0 gives -128.
 */
@Composable
fun GamePad(
    modifier: Modifier = Modifier,
    onData: (ByteArray) -> Unit = {}
) {
    // Bytes 0 and 1 hold the left stick's x and y, bytes 2 and 3 the right stick's, byte 4 the
    // left pair's shift and byte 5 the right pair's. The array is remembered, so its values
    // survive recomposition, but it is not Compose state, so writes to it trigger no
    // recomposition. The same instance is passed on every call, so a receiver that keeps it will
    // see later writes.
    val buttonsData = remember { byteArrayOf(0, 0, 0, 0, 0, 0) }

    // The loop below is launched once with key Unit; reading onData through this holder makes that
    // loop call the latest callback rather than the one from the first composition.
    val currentOnData by rememberUpdatedState(onData)

    Box(
        modifier = modifier
    ) {
        // Left pair, button [<]: shift value at index 4
        PressReleaseButton(
            modifier = Modifier
                .offset(x = 25.dp, y = 0.dp)
                .align(Alignment.TopStart),
            text = "<",
            onPress = {
                // press: set shift value to -128 and send
                buttonsData[4] = -128
                currentOnData(buttonsData)
            },
            onRelease = {
                // release: set shift value to 0 and send
                buttonsData[4] = 0
                currentOnData(buttonsData)
            }
        )

        // Left pair, button [>]: shift value at index 4
        PressReleaseButton(
            modifier = Modifier
                .offset(x = 85.dp, y = 0.dp)
                .align(Alignment.TopStart),
            text = ">",
            onPress = {
                // press: set shift value to 127 and send
                buttonsData[4] = 127
                currentOnData(buttonsData)
            },
            onRelease = {
                // release: set shift value to 0 and send
                buttonsData[4] = 0
                currentOnData(buttonsData)
            }
        )

        // Right pair, button [>]: shift value at index 5
        PressReleaseButton(
            modifier = Modifier
                .offset(x = -25.dp, y = 0.dp)
                .align(Alignment.TopEnd),
            text = ">",
            onPress = {
                // press: set shift value to 127 and send
                buttonsData[5] = 127
                currentOnData(buttonsData)
            },
            onRelease = {
                // release: set shift value to 0 and send
                buttonsData[5] = 0
                currentOnData(buttonsData)
            }
        )

        // Right pair, button [<]: shift value at index 5
        PressReleaseButton(
            modifier = Modifier
                .offset(x = -85.dp, y = 0.dp)
                .align(Alignment.TopEnd),
            text = "<",
            onPress = {
                // press: set shift value to -128 and send
                buttonsData[5] = -128
                currentOnData(buttonsData)
            },
            onRelease = {
                // release: set shift value to 0 and send
                buttonsData[5] = 0
                currentOnData(buttonsData)
            }
        )

        // Left joystick aligned to bottom-start
        JoyStick(
            modifier = Modifier
                .offset(x = 10.dp)
                .align(Alignment.BottomStart),
            size = 150.dp,
            dotSize = 30.dp,
            onMove = { x, y ->
                buttonsData[0] = max(-128, min((x * 128f).roundToInt(), 127)).toByte()
                buttonsData[1] = max(-128, min((y * 128f).roundToInt(), 127)).toByte()
                currentOnData(buttonsData)
            }
        )

        // Right joystick aligned to bottom-end
        JoyStick(
            modifier = Modifier
                .offset(x = -10.dp)
                .align(Alignment.BottomEnd),
            size = 150.dp,
            dotSize = 30.dp,
            onMove = { x, y ->
                buttonsData[2] = max(-128, min((x * 128f).roundToInt(), 127)).toByte()
                buttonsData[3] = max(-128, min((y * 128f).roundToInt(), 127)).toByte()
                currentOnData(buttonsData)
            }
        )
    }

    // Resend the current state periodically
    LaunchedEffect(Unit) {
        // Runs until GamePad leaves composition, which cancels the effect's coroutine at delay, so
        // the receiver gets the state every 200 ms even when no input changes.
        while (true) {
            delay(200)
            currentOnData(buttonsData)
        }
    }
}

/**
 * Draws a background image with a draggable dot and reports the dot's offset from the centre,
 * divided by half of size, through onMove; y is negated so that up is positive.
 */
@Composable
fun JoyStick(
    modifier: Modifier = Modifier,
    size: Dp = 170.dp,
    dotSize: Dp = 40.dp,
    @DrawableRes backgroundRes: Int = R.drawable.joystick_background_1,
    @DrawableRes dotRes: Int = R.drawable.joystick_dot_1,
    onMove: (x: Float, y: Float) -> Unit = { x: Float, y: Float ->},
) {
    Box(
        modifier = modifier.size(size),
        contentAlignment = Alignment.TopStart
    ) {
        val density = LocalDensity.current
        // All geometry here is in pixels. For size 150.dp and dotSize 30.dp, maxRadius is 75.dp
        // and the centred dot's top-left corner sits at 60.dp on each axis.
        val maxRadius = with(density) { (size / 2f).toPx() }
        val centerOffsetX = with(density) { ((size - dotSize) / 2f).toPx() }
        val centerOffsetY = with(density) { ((size - dotSize) / 2f).toPx() }

        // The dot's top-left corner as the finger has moved it, starting at the centred position;
        // unlike dotX and dotY it is never clamped and can move outside the stick.
        var dragX by remember { mutableStateOf(centerOffsetX) }
        var dragY by remember { mutableStateOf(centerOffsetY) }

        // The finger's position relative to the centre in polar form: radius in pixels and angle
        // in radians, in screen coordinates where y grows downward.
        var dragRadius by remember { mutableStateOf(0f) }
        var dragTheta by remember { mutableStateOf(0f) }

        // The dot's offset from the centred position after clamping; this is what gets drawn and,
        // through the layout callback, reported.
        var dotX by remember { mutableStateOf(0f) }
        var dotY by remember { mutableStateOf(0f) }

        Image(
            painter = painterResource(backgroundRes),
            contentDescription = "JoyStickBackground",
            modifier = Modifier.size(size)
        )

        Image(
            painter = painterResource(dotRes),
            contentDescription = "JoyStickDot",
            modifier = Modifier
                .offset {
                    // The lambda form of offset reads dotX and dotY during placement, so a drag
                    // moves the dot by placing it again.
                    IntOffset(
                        x = (dotX + centerOffsetX).roundToInt(),
                        y = (dotY + centerOffsetY).roundToInt()
                    )
                }
                .size(dotSize)
                .pointerInput(Unit) {
                    // An ended or a cancelled drag puts the dot back at the centre
                    val onDragEnd = {
                        dragX = centerOffsetX
                        dragY = centerOffsetY
                        dragRadius = 0f
                        dragTheta = 0f
                        dotX = 0f
                        dotY = 0f
                    }
                    // Each drag event adds its delta to the finger position, computes the angle
                    // and distance from the centre, then places the dot at that angle no farther
                    // than maxRadius. Ending or cancelling resets all six values, which snaps the
                    // dot back and so reports about (0, 0).
                    detectDragGestures(
                        onDragEnd = onDragEnd,
                        onDragCancel = onDragEnd,
                        onDrag = { change, dragAmount ->
                            val relativeX = dragX + dragAmount.x - centerOffsetX
                            val relativeY = dragY + dragAmount.y - centerOffsetY

                            change.consume()

                            dragTheta = when {
                                // atan only covers -π/2..π/2, so the quadrant branches extend
                                // theta to -π..π. If relativeX is 0, the division gives ±Infinity
                                // and atan returns ±π/2. At the centre itself 0/0 has no angle,
                                // and any angle puts a dot of radius 0 there.
                                relativeX == 0f && relativeY == 0f -> 0f
                                relativeX >= 0 && relativeY >= 0 -> {
                                    atan(relativeY / relativeX)
                                }
                                // Example: relativeX = -10 and relativeY = 10 give atan(-1) =
                                // -π/4, plus π gives 3π/4.
                                relativeX < 0 && relativeY >= 0 -> {
                                    atan(relativeY / relativeX) + PI.toFloat()
                                }
                                // Example: relativeX = -10 and relativeY = -10 give atan(1) = π/4,
                                // minus π gives -3π/4.
                                relativeX < 0 && relativeY < 0 -> {
                                    atan(relativeY / relativeX) - PI.toFloat()
                                }
                                else -> {
                                    // Here relativeX >= 0 and relativeY < 0, so atan already gives
                                    // an angle in -π/2..0; relativeX = 0 with relativeY < 0 also
                                    // lands here and gives -π/2.
                                    atan(relativeY / relativeX)
                                }
                            }

                            dragRadius = sqrt(relativeX.pow(2) + relativeY.pow(2))

                            dragX += dragAmount.x
                            dragY += dragAmount.y

                            // Keep the dot inside the background circle
                            val (newDotX, newDotY) = if (dragRadius > maxRadius) {
                                // Past the edge the dot keeps the finger's angle at radius
                                // maxRadius: a finger 150 px right of centre with maxRadius 112.5
                                // px puts the dot at (112.5, 0).
                                polarToCartesian(maxRadius, dragTheta)
                            } else {
                                polarToCartesian(dragRadius, dragTheta)
                            }

                            dotX = newDotX
                            dotY = newDotY
                        }
                    )
                }
                .onGloballyPositioned { layoutCoordinates ->
                    val x = layoutCoordinates.positionInParent().x
                    // positionInParent is the dot's top-left corner within the Box, which already
                    // includes the offset rounded to whole pixels, so at rest the values are close
                    // to 0 but not always exactly 0.
                    val y = layoutCoordinates.positionInParent().y

                    // Dividing by maxRadius maps the clamped range to -1..1: a dot pushed fully
                    // right gives 1, and a dot pushed fully up gives 1 after the sign flip.
                    val normalizedX = (x - centerOffsetX) / maxRadius
                    val normalizedY = -(y - centerOffsetY) / maxRadius

                    // Called each time the dot's coordinates are reported, including at first
                    // layout, not only during drags.
                    onMove(normalizedX, normalizedY)
                }
        )
    }
}

/**
 * Uses the same y-down convention as dragTheta, so the angle taken from the drag puts the dot on
 * the same side of the centre as the finger.
 */
private fun polarToCartesian(radius: Float, theta: Float): Pair<Float, Float> {
    val newX = radius * cos(theta)
    val newY = radius * sin(theta)
    return newX to newY
}
