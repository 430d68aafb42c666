package app.fenvatec.player

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// ShadowAudioTrack принимает звук мгновенно: под Robolectric трек доигрывает до конца за один шаг.
@RunWith(RobolectricTestRunner::class)
class EngineTest : Harness() {

    @Before fun up() { startStub(); MainActivity.base = base }

    /** Две деки: трек из запаса, стык по плану, переход, громкость по lufs/peakDb, история. */
    @Test fun playsFromReserveAndCrossfadesToNext() {
        val p = NativeHub.player(app)
        p.cfg = NativePlayer.Cfg(fadeSeconds = 0.5, minFadeSeconds = 0.3)
        assertTrue(p.restore(track("a"), 0.0, null, emptyList()))
        p.setReserve(listOf(track("b"), track("c")), listOf("jazz", "ambient"), JSONObject(), null)
        assertEquals("b", p.upcoming?.id)
        // стык за 0,5 с до cueOut
        assertEquals(3.5, p.snapshot().getDouble("joinAt"), 0.001)
        // lufs -20, peakDb -3: +2 дБ, деке 10^(-4/20)
        assertEquals(0.631f, p.decks[p.active].volume, 0.01f)
        p.play()
        idleUntil { p.fading }
        assertEquals("b", p.current?.id)
        idleUntil { !p.fading }
        assertEquals(listOf("a"), p.pastIds().map { it.id })
        // lufs -14, peakDb -1: 0 дБ
        assertEquals(0.501f, p.decks[p.active].volume, 0.01f)
        assertEquals("c", p.upcoming?.id)
    }
}
