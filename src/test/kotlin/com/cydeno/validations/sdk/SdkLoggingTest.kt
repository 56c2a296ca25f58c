package com.cydeno.validations.sdk

import com.cydeno.validations.models.EventLevel
import com.cydeno.validations.models.EventType
import com.cydeno.validations.models.SDKEvent
import com.cydeno.validations.models.SDKLog
import com.cydeno.thrownWhenCancelled
import com.cydeno.waitUntil
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import stubs.ValidationsBackendStub

class SdkLoggingTest {
    private val stub = ValidationsBackendStub()

    @AfterTest
    fun tearDown() {
        // The manager test ends with a logger still initialized, and reset is what lets a later
        // initialize succeed, so a following test that touches the manager depends on this call.
        SdkLogManager.reset()
        stub.close()
    }

    /**
     * The defaults give a buffer of two events, so the second logged event sends a batch, and a
     * one-minute timer, so within these tests only size, flush and close send anything.
     */
    private fun logger(maxBufferSize: Int = 2, flushIntervalMs: Long = 60_000, sampleRate: Double = 1.0) =
        SdkLogger("test-key", "1.0", "android", stub.baseUrl, maxBufferSize = maxBufferSize, flushIntervalMs = flushIntervalMs, sampleRate = sampleRate)

    @Test
    fun clientSendsOneLogAndRefusesAMissingKey() = runBlocking {
        val log = SDKLog("1.0", "Android", 1, events = listOf(SDKEvent(EventType.CAMERA, "camera_open", EventLevel.INFO)))
        val client = SdkLogClient(stub.baseUrl, "test-key", "1.0")
        val response = client.log(log)
        assertEquals(1, response.events_logged)
        assertEquals("android", response.platform)
        client.close()
        // Cancelling the call must surface as CancellationException rather than being turned into
        // an SDK error type.
        assertIs<CancellationException>(thrownWhenCancelled { SdkLogClient(it, "test-key", "1.0").log(log) })

        // With an empty key the outcome is UNAUTHORIZED, the same type a 401 maps to.
        val keyless = SdkLogClient(stub.baseUrl, "", "1.0")
        assertEquals(SdkLogErrorType.UNAUTHORIZED, assertFailsWith<SdkLogException> { keyless.log(log) }.errorType)
        keyless.close()
    }

    @Test
    fun loggerSendsAFullBufferAndFlushesTheRest() = runBlocking {
        val logger = logger()
        logger.setContext(validationId = "val-1", accountId = "acc-1")
        logger.logView("selfie")
        logger.logCamera("camera_open", EventLevel.INFO, metadata = mapOf("fps" to 30))
        // Two events fill the buffer of two, so one batch goes out without any flush.
        waitUntil { stub.receivedLogs.size == 1 }
        val full = stub.receivedLogs[0]
        assertEquals("val-1", full.validation_id)
        // Events are buffered by coroutines, so their order within a batch is not fixed.
        assertEquals(setOf("view_selfie", "camera_open"), full.events.map { it.event_name }.toSet())
        val camera = full.events.single { it.event_name == "camera_open" }
        // Metadata keys come back prefixed by value type: the Int 30 sits under i_fps. The
        // accountId from setContext appears as the string s_account_id, merged into the event's
        // own metadata.
        assertEquals(JsonPrimitive(30), camera.metadata?.get("i_fps"))
        assertEquals(JsonPrimitive("acc-1"), camera.metadata?.get("s_account_id"))

        logger.logDevice("app_background")
        // Waiting until the event is buffered matters, because a flush issued straight after
        // logDevice could run first and send nothing.
        waitUntil { logger.eventBufferSize == 1 }
        logger.flush()
        assertEquals(listOf("app_background"), stub.receivedLogs[1].events.map { it.event_name })

        // One event is below the buffer size of two, yet a third log arrives with no flush, so
        // logBatch sends its events at once.
        logger.logBatch(listOf(SDKEvent(EventType.ML_MODEL, "model_loaded", EventLevel.INFO)))
        waitUntil { stub.receivedLogs.size == 3 }

        logger.logML("inference", EventLevel.INFO)
        waitUntil { logger.eventBufferSize == 1 }
        // close sends what is still buffered, so the inference event arrives as the fourth log.
        logger.close()
        assertEquals(listOf("inference"), stub.receivedLogs[3].events.map { it.event_name })
    }

    @Test
    fun loggerFlushesOnItsTimer() {
        // A buffer of 20 cannot fill with one event, so only the 100 ms timer can send it.
        val logger = logger(maxBufferSize = 20, flushIntervalMs = 100)
        logger.logView("start")
        waitUntil { stub.receivedLogs.size == 1 }
        // This test does not run inside runBlocking, so it needs closeNow, which can be called
        // outside a coroutine.
        logger.closeNow()
    }

    @Test
    fun unsampledSessionSendsItsEventsOnlyWithAnError() = runBlocking {
        // With a sample rate of 0.0 the session is unsampled: events collect in the session buffer
        // rather than the send buffer.
        val logger = logger(sampleRate = 0.0)
        logger.logView("a")
        logger.logView("b")
        logger.logView("c")
        waitUntil { logger.sessionBufferSize == 3 }
        logger.flush()
        // Flushing an unsampled session sends nothing.
        assertTrue(stub.receivedLogs.isEmpty())

        // The error event releases the held session events and goes out with them in one log.
        logger.logCameraError("camera_failed", IllegalStateException("no camera"))
        waitUntil { stub.receivedLogs.size == 1 }
        val events = stub.receivedLogs[0].events
        // The three held events come first in no fixed order. The error event is last and carries
        // the exception's message as error_message.
        assertEquals(setOf("view_a", "view_b", "view_c"), events.dropLast(1).map { it.event_name }.toSet())
        assertEquals("no camera", events.last().error_message)
        logger.close()
    }

    @Test
    fun managerHoldsOneLoggerAtATime() = runBlocking {
        // Logging before initialize fails, and so does a second initialize while a logger is held.
        assertFailsWith<IllegalStateException> { SdkLogManager.logView("early") }
        SdkLogManager.initialize("test-key", "1.0", "android", stub.baseUrl)
        assertFailsWith<IllegalStateException> { SdkLogManager.initialize("test-key", "1.0", "android", stub.baseUrl) }

        SdkLogManager.setContext(flowId = "flow-1")
        SdkLogManager.logView("home")
        // Flushing inside the wait loop retries until the view event has been buffered and then
        // sent.
        waitUntil {
            runBlocking { SdkLogManager.flush() }
            stub.receivedLogs.isNotEmpty()
        }
        SdkLogManager.close()
        // The flow id from setContext is carried on the log itself, while accountId went into
        // event metadata.
        assertEquals("flow-1", stub.receivedLogs.single().flow_id)

        // After close a new initialize works, and reset also permits one while a logger is still
        // held.
        SdkLogManager.initialize("test-key", "1.0", "ios", stub.baseUrl)
        SdkLogManager.reset()
        SdkLogManager.initialize("test-key", "1.0", "ios", stub.baseUrl)
    }
}
