package com.norvitix.puremusic.desktop

import androidx.compose.a.az
import androidx.compose.a.d.l
import androidx.compose.a.d.m
import androidx.compose.a.f.B
import androidx.compose.a.f.aE
import androidx.compose.a.f.aS
import androidx.compose.a.f.aY
import androidx.compose.c.U
import androidx.compose.c.bH
import androidx.compose.c.ba
import androidx.compose.c.cb
import androidx.compose.c.d.h
import androidx.compose.c.p
import androidx.compose.d.B.ab
import androidx.compose.d.B.af
import androidx.compose.d.B.ag
import androidx.compose.d.B.z
import androidx.compose.d.f_2
import androidx.compose.d.m.aO
import androidx.compose.d.n
import androidx.compose.d.p.i
import androidx.compose.d.v
import androidx.compose.d.y.f
import androidx.compose.d.y.g
import androidx.compose.d.y.j
import androidx.compose.d.y.r
import androidx.compose.material3.dr
import com.norvitix.puremusic.media.k.a_2
import com.norvitix.puremusic.media.k.c
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlin.math.ceil

/**
 * Desktop lyric window of 720 by 90 dp, placed at the saved position and sized in height to fit
 * the lyric.
 */
fun DesktopLyricWindow(pVar: p?, i: Int) {
    val pVarC = pVar!!.c(277471128)
    if (pVarC.a(i != 0, i and 1)) {
        val lyricFontSize = a_2.a(c.aA(), 16, pVarC, 48)
        var savedX = pVarC.s()
        // The saved X is read once and remembered, so later changes to the stored value do not
        // move an open window.
        if (savedX == p.a.a()) {
            val x = c.ay()
            pVarC.a(x)
            savedX = x
        }
        val lyricX = (savedX as Number).toInt()
        var savedY = pVarC.s()
        if (savedY == p.a.a()) {
            val y = c.az()
            pVarC.a(y)
            savedY = y
        }
        val lyricY = (savedY as Number).toInt()
        // Initial size is 720 by 90 dp; the height is changed later to fit the text.
        val windowState = af.a(null, false, ab.a(f.c(lyricX), f.c(lyricY)), g.a(f.c(720.0f), f.c(90.0f)), pVarC, 3072, 3)

        // Persist the window position once it stops moving
        val stateChanged = pVarC.c(windowState)
        var positionEffect = pVarC.s()
        // The collector is rebuilt only when the window state object changes.
        if (stateChanged || positionEffect == p.a.a()) {
            // Position changes are deduplicated and debounced by 300 ms, so a drag saves only
            // where it ends.
            val collectPosition: suspend CoroutineScope.() -> Unit = {
                bH.b { windowState.c() }
                    .distinctUntilChanged()
                    .debounce(300L)
                    .collect(DesktopLyricWindowCollector)
            }
            pVarC.a(collectPosition)
            positionEffect = collectPosition
        }
        @Suppress("UNCHECKED_CAST")
        U.a(windowState, positionEffect as suspend CoroutineScope.() -> Unit, pVarC, 0)

        // The close callback is remembered once so the window gets the same lambda on each
        // recomposition.
        var onCloseRequest = pVarC.s()
        if (onCloseRequest == p.a.a()) {
            // Closing only turns the lyric setting off; nothing is disposed here.
            val closeLyric: () -> Unit = {
                c.J(false)
            }
            // Stored as a remembered value, not as a node factory
            pVarC.a(closeLyric as Any)
            onCloseRequest = closeLyric
        }
        @Suppress("UNCHECKED_CAST")
        ag.a(onCloseRequest as () -> Unit, windowState, false, "", null, true, true, false, false, false, true, null, null, h.a(-402565882, true, { windowScope: z, pVar2: p, i2: Int ->
            var dirty = i2
            // When the caller has not supplied change bits for windowScope, they are computed here
            // from whether it changed.
            if ((i2 and 6) == 0) {
                dirty = dirty or (if (pVar2.b(windowScope)) 4 else 2)
            }
            if (pVar2.a((dirty and 0x13) != 18, dirty and 1)) {
                // The interaction source is remembered so it survives recomposition.
                var savedSource = pVar2.s()
                if (savedSource == p.a.a()) {
                    val source = l.a()
                    pVar2.a(source)
                    savedSource = source
                }
                val interactionSource = savedSource as m
                val textColor = androidx.compose.d.i.p.a_2.d()
                val density = pVar2.a(androidx.compose.d.q.l.d()) as androidx.compose.d.y.c
                val lyricContent = h.a(146380402, true, { pVar3: p, i3: Int ->
                    if (pVar3.a((i3 and 3) != 2, i3 and 1)) {
                        val modifierC = aY.c(v.b, 0.0f, 1)
                        val boxPolicy = B.a(f_2.a_2.e(), false)
                        val boxKeyHash = androidx.compose.c.j.d(pVar3, 0).hashCode()
                        val boxLocals = pVar3.t()
                        val modifierA = n.a(pVar3, modifierC)
                        val function02 = i.a.a()
                        if (pVar3.a() !is androidx.compose.c.c) {
                            androidx.compose.c.j.a()
                        }
                        pVar3.o()
                        if (pVar3.b()) {
                            pVar3.a(function02)
                        } else {
                            pVar3.p()
                        }
                        cb.a(pVar3, boxPolicy, i.a.e())
                        cb.a(pVar3, boxLocals, i.a.d())
                        cb.a(pVar3, boxKeyHash, i.a.f())
                        cb.b(pVar3, i.a.g())
                        cb.a(pVar3, modifierA, i.a.c())
                        val modifierA2 = androidx.compose.d.f.h.a(aY.a(v.b, null, false, 3), androidx.compose.a.l.j.a(f.c(8.0f)))
                        val modifierA3 = az.a(aE.a(androidx.compose.a.p.a(modifierA2, androidx.compose.d.i.p.a(androidx.compose.d.i.p.a_2.a(), 0.45f, 0.0f, 0.0f, 0.0f, 14), null, 2), f.c(16.0f), f.c(8.0f)), interactionSource, false, 2)
                        // The height callback is rebuilt when density or window state changes,
                        // because it captures both.
                        val zB = pVar3.b(density) or pVar3.c(windowState)
                        var objS6 = pVar3.s()
                        if (zB || objS6 == p.a.a()) {
                            // Fit the window height to the measured lyric plus vertical padding
                            val fitHeight: (r) -> Unit = { size ->
                                val fC = f.c(density.toDp_u2uoSUM(size.a().toInt()) + f.c(24.0f))
                                if (ceil(fC) != ceil(j.b(windowState.d()))) {
                                    // Only the height is changed; the width is kept.
                                    windowState.a(j.a(windowState.d(), 0.0f, fC, 1))
                                }
                            }
                            pVar3.a(fitHeight)
                            objS6 = fitHeight
                        }
                        @Suppress("UNCHECKED_CAST")
                        val modifierA4 = aO.a(modifierA3, objS6 as (r) -> Unit)
                        val columnPolicy = aS.a(androidx.compose.a.f.g.a(), f_2.a_2.j(), pVar3, 0)
                        val columnKeyHash = androidx.compose.c.j.d(pVar3, 0).hashCode()
                        val columnLocals = pVar3.t()
                        val modifierA5 = n.a(pVar3, modifierA4)
                        val function03 = i.a.a()
                        if (pVar3.a() !is androidx.compose.c.c) {
                            androidx.compose.c.j.a()
                        }
                        pVar3.o()
                        if (pVar3.b()) {
                            pVar3.a(function03)
                        } else {
                            pVar3.p()
                        }
                        cb.a(pVar3, columnPolicy, i.a.e())
                        cb.a(pVar3, columnLocals, i.a.d())
                        cb.a(pVar3, columnKeyHash, i.a.f())
                        cb.b(pVar3, i.a.g())
                        cb.a(pVar3, modifierA5, i.a.c())
                        // Reads the controller text, so each lyric change recomposes only this
                        // content.
                        dr.a(DesktopLyricController.text.value, null, textColor, null, androidx.compose.d.y.v.a((lyricFontSize.value as Number).toInt()), null, null, null, 0L, null, androidx.compose.d.x.f.h.d(androidx.compose.d.x.f.h.d()), 0L, 0, false, 0, 0, null, null, pVar3, 384, 0, 261098)
                        // Closes both the column and the box nodes, in the reverse of their
                        // opening order.
                        pVar3.q()
                        pVar3.q()
                    } else {
                        pVar3.n()
                    }
                }, pVar2, 54)
                // Wraps the lyric content in a window-scoped container that uses interactionSource
                // above.
                androidx.compose.a.o.f.a(windowScope, null, h.a(-187162072, true, { pVar3: p, i3: Int ->
                    if (pVar3.a((i3 and 3) != 2, i3 and 1)) {
                        lyricContent.invoke(pVar3, 6)
                    } else {
                        pVar3.n()
                    }
                }, pVar2, 54), pVar2, 0x180 or (0xe and dirty), 1)
            } else {
                pVar2.n()
            }
        }, pVarC, 54), pVarC, 14355462, 3078, 6932)
    } else {
        pVarC.n()
    }
    // Registers a restart so this window can recompose on its own, with the changed flag forced
    // on.
    val brVarM = pVarC.m()
    if (brVarM != null) {
        brVarM.a { pVar2: p, _: Int ->
            DesktopLyricWindow(pVar2, ba.a(i or 1))
        }
    }
}
