/*
 * String keys for an alert flag and a finished time, shared app-wide.
 */
package com.dalnelix.givemespace

const val KEY_IS_ALERT = "isAlert"
const val KEY_FINISHED_TIME = "finished_time"
