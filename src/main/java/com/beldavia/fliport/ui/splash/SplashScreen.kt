/*
 * Shows a startup screen that waits for six admin data streams to produce a fresh value, ticking
 * off a checklist row and advancing a progress bar as each one arrives, then passes the current
 * auth state to onComplete. A single LaunchedEffect starts one child coroutine per stream, and
 * each waits in awaitFirstReal with its own timeout, so a slow or silent stream still counts as
 * finished. The children write shared Compose state (doneSteps, activeStep, rawProgress), and the
 * step list and progress bar read it on recomposition. onComplete runs only after every child has
 * finished and the bar has dwelt at full.
 */
package com.beldavia.fliport.ui.splash

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.beldavia.fliport.R
import com.beldavia.fliport.ui.theme.loginDark
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthState
import com.beldavia.fliport.viewmodel.AuthViewModel

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

// ─── Splash Screen ─────────────────────────────────────────────────────────────
// Real load tracking: awaits the first real emission from each data flow.

private data class LoadStep(val label: String)

/**
 * Row i is ticked by the i-th entry of flowSteps, so both lists must keep the same length and
 * order; total comes from this list, so a mismatch would push progress past 1 or leave rows that
 * never tick.
 */
private val STEPS = listOf(
    LoadStep("Connecting to Beldavia"),
    LoadStep("Loading projects"),
    LoadStep("Loading files"),
    LoadStep("Syncing messages"),
    LoadStep("Loading quotes"),
    LoadStep("Tracking updates"),
)

// Awaits the first emission from a flow with a timeout.
// drop(1) skips the current value — we wait for the next, real emission.
private suspend fun <T> awaitFirstReal(flow: Flow<T>, timeoutMs: Long = 7000L) {
    /**
     * A timeout returns null instead of throwing, and the caller ignores the result, so the step
     * is marked done whether data arrived or not.
     */
    withTimeoutOrNull(timeoutMs) {
        // Every caller passes a StateFlow, which replays its current value at once and emits again
        // only when the value changes; a refresh that produces an equal value therefore emits
        // nothing, and the wait runs to the timeout.
        flow.drop(1).first()
    }
}

/**
 * The caller owns navigation: this composable never leaves the screen itself and only reports the
 * auth state once loading ends.
 */
@Composable
fun SplashScreen(
    adminViewModel: AdminViewModel,
    authViewModel: AuthViewModel,
    onComplete: (AuthState) -> Unit
) {
    // Overall progress, animated
    var rawProgress by remember { mutableFloatStateOf(0f) }
    // Each change of rawProgress retargets a 400 ms ease from wherever the bar currently is, so
    // quick completions blend into one smooth motion.
    val animatedProgress by animateFloatAsState(
        targetValue  = rawProgress,
        animationSpec = tween(400, easing = FastOutSlowInEasing),
        label = "progress"
    )

    // Read through the delegate, so the later call to onComplete gets the value current at that
    // moment, not the one from the first composition.
    val authState by authViewModel.state.collectAsState()
    // Holds step indices in the order they finished, which need not be index order.
    val doneSteps = remember { mutableStateListOf<Int>() }
    // Index of the lowest unfinished step; it becomes total (6) once all are done, which matches
    // no row.
    var activeStep by remember { mutableIntStateOf(0) }

    // Keep the data flows collected while loading
    val clients  by adminViewModel.clients.collectAsState()
    val projects by adminViewModel.projects.collectAsState()
    val files    by adminViewModel.files.collectAsState()
    val threads  by adminViewModel.threads.collectAsState()
    val quotes   by adminViewModel.quotes.collectAsState()
    val services by adminViewModel.services.collectAsState()

    // The progress denominator: with six steps, each completion adds 1/6.
    val total = STEPS.size

    // Keyed on Unit, so loading starts once per entry into composition; if the screen leaves
    // composition, the effect and its children are cancelled and onComplete is never called.
    LaunchedEffect(Unit) {
        // Await the first real emission from each flow in parallel,
        // moving on after the step's timeout.
        val flowSteps = listOf(
            adminViewModel.clients  to 7_000L,
            adminViewModel.projects to 7_000L,
            adminViewModel.files    to 7_000L,
            adminViewModel.threads  to 2_500L,
            adminViewModel.quotes   to 7_000L,
            adminViewModel.services to 7_000L,
        )

        // Counts completions, not indices, so progress rises evenly whichever stream finishes
        // first.
        var loaded = 0
        // The jobs run in parallel as children of the effect's coroutine, so the total wait is
        // bounded by the longest timeout (7 s), not by the sum of them.
        val jobs = flowSteps.mapIndexed { i, (flow, timeout) ->
            launch {
                awaitFirstReal(flow, timeout)
                doneSteps.add(i)
                loaded++
                rawProgress = loaded.toFloat() / total
                // Example: with steps 0 and 2 done, the first index not in doneSteps is 1, so row
                // 1 pulses next.
                activeStep  = (0 until total).firstOrNull { it !in doneSteps } ?: total
            }
        }
        // Waits for every child, including any that ended by timeout, before finishing.
        jobs.forEach { it.join() }

        rawProgress = 1f
        // Matches the 400 ms progress tween, so the bar visibly reaches 100% before the screen is
        // handed off.
        delay(400)  // brief dwell at 100%
        onComplete(authState)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(loginDark),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(32.dp)
        ) {

            // App icon
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // A null description marks the icon as decorative for accessibility; the 22 dp
                // corner clip rounds the 80 dp square.
                Image(
                    painter = painterResource(R.mipmap.ic_launcher),
                    contentDescription = null,
                    modifier = Modifier
                        .size(80.dp)
                        .clip(RoundedCornerShape(22.dp))
                )

            }

            // Step list
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                STEPS.forEachIndexed { idx, step ->
                    val isDone   = idx in doneSteps
                    // A row is in exactly one of three states: done, active (the lowest unfinished
                    // index) or pending.
                    val isActive = idx == activeStep && !isDone
                    // Done rows ignore this value because they are filled orange; for other rows
                    // it sets the circle's white alpha to 0.15 when active and 0.045 when pending,
                    // fading over 300 ms.
                    val dotAlpha by animateFloatAsState(
                        targetValue  = if (isDone) 1f else if (isActive) 1f else 0.3f,
                        animationSpec = tween(300),
                        label = "dot$idx"
                    )

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Animated dot / checkmark
                        Box(
                            modifier = Modifier
                                .size(22.dp)
                                .background(
                                    if (isDone) orange
                                    else Color.White.copy(dotAlpha * 0.15f),
                                    CircleShape
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            if (isDone) {
                                Icon(
                                    Icons.Default.Check,
                                    contentDescription = null,
                                    modifier = Modifier.size(13.dp),
                                    tint = Color.Black
                                )
                            } else if (isActive) {
                                // This transition lives inside the isActive branch, so it is
                                // created when a row becomes active and dropped once the row is
                                // done.
                                val inf = rememberInfiniteTransition(label = "pulse$idx")
                                // The dot's alpha swings from 0.4 to 1 in 500 ms and back again, a
                                // full pulse each second.
                                val pulse by inf.animateFloat(
                                    0.4f, 1f,
                                    infiniteRepeatable(tween(500), RepeatMode.Reverse),
                                    label = "pulseAlpha"
                                )
                                Box(
                                    modifier = Modifier
                                        .size(8.dp)
                                        .background(
                                            orange.copy(alpha = pulse),
                                            CircleShape
                                        )
                                )
                            }
                        }

                        // Only the active row gets the trailing ellipsis and orange text; pending
                        // rows are dimmed to 30% white.
                        Text(
                            text = step.label + if (isActive) "…" else "",
                            color = if (isDone) Color.White
                                    else if (isActive) orange
                                    else Color.White.copy(alpha = 0.3f),
                            fontSize = 14.sp,
                            fontWeight = if (isDone || isActive) FontWeight.SemiBold
                                         else FontWeight.Normal
                        )
                    }
                }
            }

            // Progress bar + percentage
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The track is drawn at 10% white, so the unfilled part stays faint against
                // loginDark.
                LinearProgressIndicator(
                    progress = { animatedProgress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(5.dp)
                        .clip(RoundedCornerShape(3.dp)),
                    color = orange,
                    trackColor = Color.White.copy(alpha = 0.1f),
                    strokeCap = StrokeCap.Round,
                )
                // toInt truncates, so one finished step shows 16%, not 17% (0.1667 × 100 = 16.67);
                // the number follows the animated value and climbs during each ease.
                Text(
                    text = "${(animatedProgress * 100).toInt()}%",
                    color = orange,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
