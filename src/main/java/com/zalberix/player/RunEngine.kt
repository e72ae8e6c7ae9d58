package com.zalberix.player

/** Runs the player engine. */
internal suspend fun MainActivity.runEngine() {
    // Exceptions from the engine propagate to the caller's coroutine scope.
    engine.run()
}
