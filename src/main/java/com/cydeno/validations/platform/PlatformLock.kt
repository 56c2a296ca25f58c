package com.cydeno.validations.platform

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock as withJvmLock

/**
 * A mutual-exclusion lock for plain (non-suspending) code.
 */
class PlatformLock {
    @PublishedApi
    internal val lock = ReentrantLock()
}

/**
 * Runs [block] while holding [lock] and returns its value.
 */
inline fun <T> withLock(lock: PlatformLock, block: () -> T): T = lock.lock.withJvmLock(block)
