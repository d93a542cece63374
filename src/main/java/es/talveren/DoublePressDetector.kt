/*
 * Recognises a run of short taps from key-down and key-up times. Each down() records when a press
 * starts, and up() returns true only on the key-up that completes the required count, then starts
 * over.
 */
package es.talveren

class DoublePressDetector {
    private var downAt = -1L
    private var firstDownAt = -1L
    private var held = false
    private var count = 0

    fun reset() {
        downAt = -1L
        firstDownAt = -1L
        held = false
        count = 0
    }

    fun down(now: Long, repeat: Int) {
        if (repeat > 0) {
            // Sustained presses are not counted; the following key-up is ignored.
            held = true
            firstDownAt = -1L
            count = 0
            return
        }
        downAt = now
        held = false
    }

    fun up(now: Long, maximumGapMillis: Long, cancelled: Boolean = false, required: Int = 2): Boolean {
        require(required in 1..5)
        val start = downAt
        // A press that was held, cancelled, unmatched or lasted 300 ms or more restarts the run.
        if (start < 0 || held || cancelled || now - start >= 300 || now < start) {
            reset()
            return false
        }
        downAt = -1L
        // For example, with a 400 ms gap, downs at 1000 and 1350 make count 2, while downs at 1000
        // and 1500 restart the count at 1.
        count = if (firstDownAt >= 0 && start - firstDownAt in 1..maximumGapMillis) count + 1 else 1
        firstDownAt = start
        return if (count == required) {
            reset()
            true
        } else false
    }
}
