package app.calls

/**
 * A chunk in flight: when it was last sent, and done once it has been sent again, so that its ack
 * no longer gives a round-trip sample.
 */
class ThrottleState(var timestampMs: Long, var done: Boolean)
