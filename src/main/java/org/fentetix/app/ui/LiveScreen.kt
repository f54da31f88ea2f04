/*
 * Draws the fullscreen live voice mode entirely from a ChatController's observable state
 * (messages, plans, heard entries, voice phase and state, mute, running, error) and sends user
 * actions back through its stopVoice, toggleMute, confirm and cancel calls. LiveScreen switches
 * the window to screen-on with light bar icons on entry and restores the previous icon settings
 * when it leaves composition. It then stacks a top bar, the animated Orb, a status line, a
 * scrolling transcript built from Said bubbles, an optional plan card and a Stop button. Phase
 * strings are matched literally, so any unrecognised phase takes the slate, slow-pulse idle look.
 */
package org.fentetix.app.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import org.fentetix.app.data.Markdown
import org.fentetix.app.data.PlanSteps

// Fullscreen live voice mode: a dark surface with a pulsing orb that reflects the
// current voice phase.

private val LiveTop = Color(0xFF0A0F24)
/**
 * LiveTop and LiveBottom are the two ends of the background gradient; LiveTop is also the tint of
 * the orb's centre icon, so the glyph matches the top of the screen.
 */
private val LiveBottom = Color(0xFF1C1450)
private val LiveText = Color(0xFFF1F3FF)
private val LiveMuted = Color(0xFFAEB4D6)
/**
 * ExitRed colours both the LIVE badge dot (and its faint pill) and the Stop button.
 */
private val ExitRed = Color(0xFFE5484D)

// Speaking = violet, listening = blue, hearing = green, thinking = amber, idle = slate.
private fun phaseColor(phase: String): Color = when (phase) {
    "speaking" -> Color(0xFFB794FF)
    "hearing" -> Color(0xFF66D17A)
    "listening" -> Color(0xFF4FC3F7)
    "thinking" -> Color(0xFFFFB547)
    else -> Color(0xFF7C8AA5)
}

/**
 * Recomposes whenever the controller state it reads changes; every button hands its action to the
 * controller, and leaving live mode is left to the controller after stopVoice.
 */
@Composable
fun LiveScreen(chat: ChatController) {
    // The same view both supplies the window for the insets controller and carries the
    // keep-screen-on flag.
    val view = LocalView.current

    // System back is routed to stopVoice, the same action as the Stop button, instead of default
    // back navigation.
    BackHandler { chat.stopVoice() }

    // Keep the screen on and use light system-bar icons while live; restore on leave.
    DisposableEffect(Unit) {
        // If the view's context is not itself an Activity, window and controller become null and
        // only the keep-screen-on flag is applied.
        val activity = view.context as? Activity
        val window = activity?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        // Each bar's setting is recorded and restored on leave. If there is no Activity or
        // controller, these stay null and nothing is restored.
        val lightBefore = controller?.isAppearanceLightStatusBars
        val lightNavBefore = controller?.isAppearanceLightNavigationBars
        // False asks for light icons, which stay readable against the dark gradient.
        controller?.isAppearanceLightStatusBars = false
        controller?.isAppearanceLightNavigationBars = false
        view.keepScreenOn = true
        // Runs when LiveScreen leaves composition; because the effect is keyed on Unit it is set
        // up once per entry, not on each recomposition.
        onDispose {
            view.keepScreenOn = false
            if (lightBefore != null) controller?.isAppearanceLightStatusBars = lightBefore
            if (lightNavBefore != null) controller?.isAppearanceLightNavigationBars = lightNavBefore
        }
    }

    // The newest assistant message and the newest user message are picked separately, so the reply
    // shown need not answer the question shown.
    val reply = chat.messages.lastOrNull { !it.user }
    val lastQuestion = chat.messages.lastOrNull { it.user }
    // Takes the last open plan in the map's iteration order; its presence alone switches the
    // layout into the compact confirmation mode.
    val openPlan = chat.plans.values.lastOrNull { it.open }

    val scroll = rememberScrollState()
    // Keyed on the reply's key, so the transcript scrolls to its end each time a different reply
    // becomes the latest; maxValue is read when the effect starts.
    LaunchedEffect(reply?.key) { scroll.animateScrollTo(scroll.maxValue) }

    // While a confirmation is waiting, shrink the orb so the plan card with
    // Confirm / Cancel gets the room.
    val seekingConfirm = openPlan != null

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(LiveTop, LiveBottom)))
    ) {
        // safeDrawingPadding keeps every control clear of the system bars and display cutouts that
        // the gradient is drawn behind.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Top bar: LIVE badge and the mute toggle.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // RoundedCornerShape(50) rounds by 50 percent of the size, giving a full pill
                // around the dot and label.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(ExitRed.copy(alpha = 0.18f))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(8.dp).clip(CircleShape).background(ExitRed))
                    Spacer(Modifier.size(8.dp))
                    Text(
                        "LIVE",
                        color = LiveText,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 2.sp,
                    )
                }
                // The weighted spacer takes all free width, pushing the mute button to the far
                // right.
                Spacer(Modifier.weight(1f))
                // Icon and accessibility text both follow chat.muted, so they always describe the
                // action the next tap will take.
                IconButton(onClick = { chat.toggleMute() }) {
                    Icon(
                        imageVector = if (chat.muted) Icons.AutoMirrored.Filled.VolumeOff
                        else Icons.AutoMirrored.Filled.VolumeUp,
                        contentDescription = if (chat.muted) "Turn spoken answers on"
                        else "Mute spoken answers",
                        tint = LiveText,
                    )
                }
            }

            // With a plan pending, the three vertical gaps shrink (24, 20 and 16 dp down to 8 dp
            // each) alongside the orb to free room for the plan card.
            Spacer(Modifier.height(if (seekingConfirm) 8.dp else 24.dp))

            // Keying on both values discards the Orb's remembered transition, so the pulse
            // restarts from its new range whenever the phase or the confirmation mode changes.
            key(chat.voicePhase, seekingConfirm) {
                Orb(phase = chat.voicePhase, scale = if (seekingConfirm) 0.55f else 1f)
            }

            Spacer(Modifier.height(if (seekingConfirm) 8.dp else 20.dp))

            // A blank voice state shows "Connecting…".
            Text(
                chat.voiceState.ifBlank { "Connecting…" },
                color = LiveText,
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center,
            )
            // Shown under the status as a reminder, since the orb itself does not change with
            // mute.
            if (chat.muted) {
                Text(
                    "Spoken answers are muted",
                    color = LiveMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Spacer(Modifier.height(if (seekingConfirm) 8.dp else 16.dp))

            // What was heard, the reply and any error. While a confirmation is waiting,
            // only the latest heard request is kept.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(scroll),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Copies heard into a list; with a plan pending, only the last entry remains, e.g.
                // three heard entries become just the third.
                val visibleHeard = chat.heard.toList().let { if (seekingConfirm) it.takeLast(1) else it }
                // When nothing heard is listed, the newest typed or spoken user message stands in
                // with an empty status, so its bubble has no status line.
                if (visibleHeard.isEmpty() && lastQuestion != null) {
                    Said(lastQuestion.text, "")
                }
                visibleHeard.forEach { h -> Said(h.text, h.status) }
                // During confirmation, a reply that carries an actionId is hidden, while a reply
                // without one is still shown.
                if (reply != null && (!seekingConfirm || reply.actionId == null)) {
                    Text(
                        Markdown.plain(reply.text),
                        color = LiveText,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                // The hint appears only with no heard entries and no reply; the fallback question
                // bubble above can still appear with it.
                if (visibleHeard.isEmpty() && reply == null) {
                    Text(
                        "Just talk. You can add to your request while the answer is being worked on.",
                        color = LiveMuted,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Any controller error is drawn last in the transcript, in light red.
                chat.error?.let {
                    Text(
                        it, color = Color(0xFFFF8A8A),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            // A pending change plan waits for confirmation: say "yes" or tap Confirm.
            openPlan?.let { plan ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White.copy(alpha = 0.08f))
                        .border(1.dp, phaseColor("thinking").copy(alpha = 0.6f), RoundedCornerShape(16.dp))
                        .padding(14.dp),
                ) {
                    // The label reuses the amber "thinking" colour, matching the card border.
                    Text(
                        "Needs your confirmation: say “yes” or tap Confirm",
                        color = phaseColor("thinking"),
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // A blank summary falls back to "Change plan"; long summaries are cut at three
                    // lines with an ellipsis.
                    Text(
                        plan.summary.ifBlank { "Change plan" },
                        color = LiveText,
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Counts only the steps PlanSteps.visible returns, not the raw list; 1 gives
                    // "1 step", while 0 or 2 give "0 steps" or "2 steps".
                    val stepCount = PlanSteps.visible(plan.steps).size
                    Text(
                        "$stepCount step${if (stepCount == 1) "" else "s"}",
                        color = LiveMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Row(
                        modifier = Modifier.padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Both buttons are disabled while chat.running is true, so neither action
                        // can be sent during a run.
                        Button(
                            onClick = { chat.confirm(plan) },
                            enabled = !chat.running,
                        ) {
                                Text("Confirm", maxLines = 1)
                        }
                        Button(
                            onClick = { chat.cancel(plan) },
                            enabled = !chat.running,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.White.copy(alpha = 0.12f),
                                contentColor = LiveText,
                            ),
                        ) {
                                Text("Cancel", maxLines = 1)
                        }
                    }
                }
            }

            // Large Stop button at the bottom; ends live mode.
            Button(
                onClick = { chat.stopVoice() },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp),
                shape = RoundedCornerShape(32.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ExitRed, contentColor = Color.White),
            ) {
                // The icon has no description because the "Stop" text next to it already labels
                // the button.
                Icon(Icons.Filled.Close, contentDescription = null)
                Spacer(Modifier.size(8.dp))
                Text("Stop", maxLines = 1)
            }
        }
    }
}

/**
 * Draws one utterance as a right-aligned translucent bubble with the text in curly quotes and, if
 * non-blank, its status underneath in muted small type.
 */
@Composable
private fun Said(text: String, status: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White.copy(alpha = 0.10f))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.End,
        ) {
            Text(
                "“$text”",
                color = LiveText,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Blank or whitespace-only status adds no second line, which is how the fallback
            // question with an empty status is drawn.
            if (status.isNotBlank()) {
                Text(
                    status,
                    color = LiveMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

// The orb: two pulsing halos around a core; colour, icon, pulse speed and depth
// follow the voice phase.
@Composable
private fun Orb(phase: String, scale: Float = 1f) {
    // The core colour comes from the same phase table as the status palette, so the orb and the
    // plan card's amber share colours.
    val core = phaseColor(phase)
    val transition = rememberInfiniteTransition(label = "orb")

    // Milliseconds for one half of the pulse; with RepeatMode.Reverse a full cycle takes twice
    // this, e.g. hearing swells for 450 ms and shrinks for 450 ms.
    val speed = when (phase) {
        "listening" -> 1600
        "hearing" -> 450
        "thinking" -> 900
        "speaking" -> 600
        else -> 1100
    }
    // Pulse amplitude as a fraction of size: hearing at 0.16 swings the halos between 0.84 and
    // 1.16 of their size, listening at 0.06 between 0.94 and 1.06.
    val depth = when (phase) {
        "listening" -> 0.06f
        "hearing" -> 0.16f
        "thinking" -> 0.08f
        "speaking" -> 0.16f
        else -> 0.06f
    }
    val pulse by transition.animateFloat(
        initialValue = 1f - depth,
        targetValue = 1f + depth,
        animationSpec = infiniteRepeatable(tween(speed), RepeatMode.Reverse),
        label = "pulse",
    )
    // The halo alpha runs between 0.15 and 0.35 at half the pulse's pace, so glow and size drift
    // in and out of step.
    val haze by transition.animateFloat(
        0.15f, 0.35f,
        animationSpec = infiniteRepeatable(tween(speed * 2), RepeatMode.Reverse),
        label = "glow",
    )

    // All sizes multiply by scale: at 0.55 the box, mid halo and core are 121, 93.5 and 66 dp, and
    // the icon 26.4 dp. The graphicsLayer scaling below only changes drawing, so an enlarged halo
    // can paint past this box without moving the layout.
    Box(contentAlignment = Alignment.Center, modifier = Modifier.size(220.dp * scale)) {
        // Outer glow ring.
        Box(
            Modifier
                .size(220.dp * scale)
                .graphicsLayer { scaleX = pulse; scaleY = pulse }
                .clip(CircleShape)
                .background(core.copy(alpha = haze * 0.5f)),
        )
        // Mid halo.
        Box(
            Modifier
                .size(170.dp * scale)
                .graphicsLayer { scaleX = pulse; scaleY = pulse }
                .clip(CircleShape)
                .background(core.copy(alpha = haze)),
        )
        // Core.
        Box(
            modifier = Modifier
                .size(120.dp * scale)
                .clip(CircleShape)
                .background(Brush.radialGradient(listOf(core, core.copy(alpha = 0.75f)))),
            contentAlignment = Alignment.Center,
        ) {
            // The icon follows the same phase strings as colour and pulse; any other phase shows
            // the Sync glyph.
            val glyph: ImageVector = when (phase) {
                "listening" -> Icons.Filled.Mic
                "hearing" -> Icons.Filled.GraphicEq
                "thinking" -> Icons.Filled.AutoAwesome
                "speaking" -> Icons.AutoMirrored.Filled.VolumeUp
                else -> Icons.Filled.Sync
            }
            // The core does not pulse; only the two halos above use the pulse value.
            Icon(glyph, contentDescription = null, tint = LiveTop, modifier = Modifier.size(48.dp * scale))
        }
    }
}
