/*
 * Tests PlayerViewModel directly under Robolectric, with no UI. JUnit builds a new instance for
 * each test, so every test gets a fresh view model and a queue of four 200-second songs. Each test
 * calls commands and reads state.value. index() idles the main looper before it reads the index.
 */
package com.rensario.shengyu.ui.screen.player

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.rensario.shengyu.data.model.Song
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PlayerViewModelTest {
    private val vm = PlayerViewModel(ApplicationProvider.getApplicationContext<Application>())
    private val queue = (0..3).map { Song("s$it", "歌$it", "歌手", "gradient_$it", duration = 200) }

    private fun index(): Int {
        ShadowLooper.idleMainLooper()
        return vm.state.value.index
    }

    @Test
    fun nextAndPreviousWrapAndPreviousRestartsAfterThreeSeconds() {
        // From index 3, next wraps to 0 and previous wraps back to 3. seekTo(0.5f) then puts the
        // position at 100 of 200 seconds, so previous restarts song 3 at 0 instead of moving.
        vm.playSong(queue[3], queue)
        assertEquals(3, index())
        vm.next()
        assertEquals(0, index())
        vm.previous()
        assertEquals(3, index())
        vm.seekTo(0.5f)
        assertEquals(100, vm.state.value.positionSec)
        vm.previous()
        assertEquals(3, index())
        assertEquals(0, vm.state.value.positionSec)
        vm.playAt(1)
        assertEquals(queue[1], vm.state.value.current)
    }

    @Test
    fun songOutsideTheContextPlaysAlone() {
        val single = Song("x", "单曲", "歌手", "gradient_1")
        // A song missing from the given context replaces the queue on its own. An empty list
        // passed to playQueue leaves that queue unchanged.
        vm.playSong(single, queue)
        assertEquals(listOf(single), vm.state.value.queue)
        vm.playQueue(emptyList())
        assertEquals(listOf(single), vm.state.value.queue)
    }

    @Test
    fun shuffleNeverRepeatsTheSongJustHeardAndRepeatCycles() {
        vm.playQueue(queue, 0)
        vm.toggleShuffle()
        assertTrue(vm.state.value.shuffle)
        // Twelve skips use up the shuffled order several times; a new order never starts with
        // the song just heard.
        var last = index()
        repeat(12) {
            vm.next()
            val now = index()
            assertTrue(now != last && now in queue.indices)
            last = now
        }

        // Repeat starts as ALL here, and each cycleRepeat steps ALL to ONE, ONE to OFF, and OFF
        // back to ALL.
        assertEquals(RepeatMode.ALL, vm.state.value.repeat)
        val modes = (1..3).map { vm.cycleRepeat(); vm.state.value.repeat }
        assertEquals(listOf(RepeatMode.ONE, RepeatMode.OFF, RepeatMode.ALL), modes)
    }

    @Test
    fun sleepTimerIsClampedAndCancelled() {
        vm.playQueue(queue, 0)
        // A request for 500 minutes is clamped to 120, and 0 cancels the timer.
        vm.setSleepTimer(500)
        assertEquals(120, vm.state.value.sleepMinutes)
        vm.setSleepTimer(0)
        assertEquals(0, vm.state.value.sleepMinutes)
        assertFalse(vm.state.value.loading)
    }
}
