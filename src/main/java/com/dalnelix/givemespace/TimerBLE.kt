/*
 * Pairs a display label with milliseconds; string conversion yields only the label.
 */
package com.dalnelix.givemespace

data class TimerBLE(val time: String, val timeInMillis: Long) {
    override fun toString(): String {
        return time
    }
}
