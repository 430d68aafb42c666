package app.fenvatec.player

import androidx.media3.common.Player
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
        assertEquals(listOf("a"), p.pastTracks().map { it.id })
        // lufs -14, peakDb -1: 0 дБ
        assertEquals(0.501f, p.decks[p.active].volume, 0.01f)
        assertEquals("c", p.upcoming?.id)
    }

    /** Запас пуст 6 с — движок сам берёт треки с /api/preview, жанр из state первым, и играет дальше. */
    @Test fun emptyReserveFetchesPreviewAndPlaysOn() {
        val p = NativeHub.player(app)
        p.restore(track("a"), 0.0, null, emptyList())
        p.setReserve(emptyList(), emptyList(), json("genre" to "jazz"), null)
        p.play()
        idle(3.0)
        assertEquals(null, p.upcoming)
        idleUntil { p.current?.id != "a" }
        assertTrue(p.current?.id in setOf("b", "d"))
        assertEquals(listOf("a"), p.pastTracks().map { it.id })
    }

    /** Битый трек пропускается; сетевой сбой повторяет тот же трек, когда сервер вернулся. */
    @Test fun skipsBrokenTrackAndRetriesAfterNetworkError() {
        val p = NativeHub.player(app)
        p.cfg = NativePlayer.Cfg(skipFadeSeconds = 0.3)
        val broken = NativePlayer.Track(JSONObject(track("a").json.toString()).put("id", "x").put("src", "/media/none.wav"))
        p.restore(broken, 0.0, track("b"), emptyList())
        p.play()
        idleUntil { p.current?.id == "b" && p.decks[p.active].playbackState == Player.STATE_ENDED }

        stopStub()
        p.playNow(track("c"))
        idleUntil { p.decks[p.active].playerError != null }
        assertEquals("c", p.current?.id)
        startStub()
        idleUntil { p.decks[p.active].playbackState == Player.STATE_ENDED }
        assertEquals("c", p.current?.id)
    }

    /** Битый трек без следующего: дека не остаётся висеть, трек со страницы играет сразу. */
    @Test fun brokenTrackWithNothingQueuedMovesOnWhenTrackArrives() {
        val p = NativeHub.player(app)
        val broken = NativePlayer.Track(JSONObject(track("a").json.toString()).put("id", "x").put("src", "/media/none.wav"))
        p.restore(broken, 0.0, null, emptyList())
        p.play()
        idleUntil { p.decks[p.active].playerError != null }
        idle(1.0)
        p.setUpcoming(track("b"))
        idleUntil { p.current?.id == "b" && p.decks[p.active].playbackState == Player.STATE_ENDED }
    }
}
