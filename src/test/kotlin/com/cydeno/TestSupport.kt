package com.cydeno

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import javax.imageio.ImageIO
import kotlin.test.fail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** A small real PNG image. */
fun pngBytes(): ByteArray =
    ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

/** Waits, at most [timeoutMs], until [condition] holds. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("Condition not met within $timeoutMs ms")
        Thread.sleep(20)
    }
}

/** Runs [call] against a server that never answers, cancels it once connected, and returns what it threw. */
fun thrownWhenCancelled(call: suspend (baseUrl: String) -> Unit): Throwable? = runBlocking {
    ServerSocket(0).use { silent ->
        var thrown: Throwable? = null
        val job = launch(Dispatchers.IO) {
            try {
                call("http://127.0.0.1:${silent.localPort}/v1")
            } catch (e: Throwable) {
                thrown = e
            }
        }
        silent.accept().use { job.cancelAndJoin() }
        thrown
    }
}
