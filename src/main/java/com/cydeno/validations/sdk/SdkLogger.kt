package com.cydeno.validations.sdk

import com.cydeno.validations.models.EventLevel
import com.cydeno.validations.models.EventType
import com.cydeno.validations.models.MetadataBuilder
import com.cydeno.validations.models.SDKEvent
import com.cydeno.validations.models.SDKLog
import io.ktor.util.date.getTimeMillis
import kotlin.collections.ArrayDeque
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * SDK Logger for sending telemetry and diagnostic data to the backend.
 * Uses buffering to batch events before sending.
 *
 * Features:
 * - **Session-level sampling**: Uses configurable sampling rate (0.0-1.0)
 * - **Escalation**: An error in a session that is not sampled in turns sampling on for the session
 * - **Session buffer**: Keeps last N events for context when escalating
 * - **Rehydration**: On error escalation, all session events are sent with the error
 */
@Suppress("LongParameterList")
class SdkLogger(
    private val apiKey: String,
    private val sdkVersion: String,
    private val platform: String,
    private val baseUrl: String = "https://logs.api.example/v1",
    private val deviceModel: String? = null,
    private val osVersion: String? = null,
    private val maxBufferSize: Int = 20,
    private val flushIntervalMs: Long = 30_000L,
    private val sampleRate: Double = 1.0,
    internal val clientOverride: SdkLogClient? = null,
    scopeOverride: CoroutineScope? = null
) {
    private val job = SupervisorJob()
    /**
     * When a scope is supplied, job is not part of it, so job.cancel() in close does not stop
     * coroutines launched there; flushJob is cancelled on its own for that reason.
     */
    private val scope = scopeOverride ?: CoroutineScope(job + Dispatchers.Default)
    private val client = clientOverride ?: SdkLogClient(baseUrl, apiKey, sdkVersion)

    /**
     * duration_ms on each event counts from this moment, the logger's construction.
     */
    private val startTime = getTimeMillis()

    private val eventBuffer = mutableListOf<SDKEvent>()
    private val bufferMutex = Mutex()

    // Session context annotations (sent with every batch)
    private var processId: String? = null
    private var flowId: String? = null
    private var validationId: String? = null
    private var accountId: String? = null
    private var clientId: String? = null

    // Session-level sampling fields
    private var isSampledIn: Boolean = sampleRate >= 1.0 || Random.nextDouble() < sampleRate
    private val sessionBuffer = ArrayDeque<SDKEvent>()
    private val maxSessionBufferSize = 500

    /** Stored reference to the flush job so it can be cancelled in [close] and [closeNow] */
    private var flushJob: Job? = null

    // Test accessors
    internal val eventBufferSize: Int get() = eventBuffer.size
    internal val sessionBufferSize: Int get() = sessionBuffer.size
    internal val sampledIn: Boolean get() = isSampledIn

    /**
     * Property initializers and init blocks run in declaration order, so this block must stay
     * below flushJob; placed above it, flushJob's null initializer would overwrite the launched
     * job.
     */
    init {
        // Auto-flush periodically
        startAutoFlush()
    }

    /**
     * Set context IDs that will be sent with all future events in this logger instance lifecycle.
     */
    fun setContext(
        processId: String? = null,
        flowId: String? = null,
        validationId: String? = null,
        accountId: String? = null,
        clientId: String? = null
    ) {
        // Every call replaces all five IDs; an omitted argument resets that ID to null.
        this.processId = processId
        this.flowId = flowId
        this.validationId = validationId
        this.accountId = accountId
        this.clientId = clientId
    }

    /**
     * Build metadata map with the context IDs that are set.
     */
    private fun buildContextMetadata(): Map<String, JsonElement> {
        val context = mutableMapOf<String, JsonElement>()

        accountId?.let { context["s_account_id"] = JsonPrimitive(it) }
        validationId?.let { context["s_validation_id"] = JsonPrimitive(it) }
        processId?.let { context["s_process_id"] = JsonPrimitive(it) }
        flowId?.let { context["s_flow_id"] = JsonPrimitive(it) }
        clientId?.let { context["s_client_id"] = JsonPrimitive(it) }

        return context
    }

    /**
     * Log an event and add it to the buffer.
     * Events are batched and sent together for better performance.
     */
    fun logEvent(
        eventType: EventType,
        eventName: String,
        level: EventLevel,
        errorMessage: String? = null,
        metadata: Map<String, JsonElement>? = null,
        stackTrace: String? = null
    ) {
        // Only ERROR and FATAL count as failures; every other level is marked as success.
        val success = level != EventLevel.ERROR && level != EventLevel.FATAL

        // Merge context metadata with event-specific metadata; event metadata wins on key clashes
        val contextMetadata = buildContextMetadata()
        val mergedMetadata = if (contextMetadata.isEmpty() && metadata == null) {
            // No context and no event metadata gives null, not an empty map.
            null
        } else {
            contextMetadata.toMutableMap().apply { metadata?.let { putAll(it) } }
        }

        val event = SDKEvent(
            event_type = eventType,
            event_name = eventName,
            level = level,
            success = success,
            error_message = errorMessage,
            duration_ms = getTimeMillis() - startTime,
            metadata = mergedMetadata,
            stack_trace = stackTrace
        )
        addEventToBuffer(event)
    }

    /**
     * Log exception (convenience method)
     */
    fun logException(
        eventType: EventType,
        eventName: String,
        exception: Throwable,
        level: EventLevel = EventLevel.ERROR,
        metadata: Map<String, JsonElement>? = null
    ) {
        // Exceptions without a message fall back to the class name, which is null for anonymous
        // classes.
        val message = exception.message ?: exception::class.simpleName
        logEvent(
            eventType = eventType,
            eventName = eventName,
            level = level,
            errorMessage = message,
            metadata = metadata,
            stackTrace = exception.stackTraceToString()
        )
    }

    /**
     * Handle session-level sampling and escalation logic.
     *
     * - Every event is kept in sessionBuffer (bounded)
     * - Sampled-in session: events also go to eventBuffer, flushed when full
     * - ERROR/FATAL in a session not sampled in: the session becomes sampled in and
     *   all buffered session events are sent
     */
    private fun addEventToBuffer(event: SDKEvent) {
        // logEvent returns before the event is buffered, and the order in which launched
        // coroutines take the lock need not match call order.
        scope.launch {
            bufferMutex.withLock {
                // Always add to session buffer for potential rehydration
                if (sessionBuffer.size >= maxSessionBufferSize) {
                    // Drops the oldest event so the session buffer never exceeds 500 entries.
                    sessionBuffer.removeFirst()
                }
                sessionBuffer.addLast(event)

                // Sampled-in events stay in sessionBuffer too; it is cleared only on escalation or
                // close.
                if (isSampledIn) {
                    eventBuffer.add(event)
                    if (eventBuffer.size >= maxBufferSize) {
                        // Mutex is not reentrant, so the lock-free flushBuffer is used here;
                        // calling flush() while holding the lock would suspend forever. The
                        // network send also runs under the lock, holding back other events until
                        // it returns.
                        flushBuffer()
                    }
                } else {
                    val isEscalationEvent = event.level == EventLevel.ERROR || event.level == EventLevel.FATAL
                    if (isEscalationEvent) {
                        isSampledIn = true
                        // eventBuffer is always empty in a session not sampled in, and
                        // sessionBuffer already holds the current error, so the batch is the error
                        // plus up to 499 earlier events.
                        eventBuffer.addAll(sessionBuffer)
                        sessionBuffer.clear()
                        flushBuffer()
                    }
                }
            }
        }
    }

    /**
     * Log multiple events at once.
     * Bypasses buffer and sends immediately.
     */
    fun logBatch(events: List<SDKEvent>) {
        if (events.isEmpty()) return

        scope.launch {
            // These events skip sampling and the session buffer, so they are sent even when the
            // session is not sampled in.
            sendEvents(events)
        }
    }

    /**
     * Flush all buffered events immediately.
     */
    suspend fun flush() {
        bufferMutex.withLock {
            flushBuffer()
        }
    }

    /**
     * Internal flush without mutex (caller must hold lock)
     */
    private suspend fun flushBuffer() {
        if (eventBuffer.isEmpty()) return

        val eventsToSend = eventBuffer.toList()
        // The buffer is cleared before sending and sendEvents swallows failures, so a failed batch
        // is lost with no retry.
        eventBuffer.clear()
        sendEvents(eventsToSend)
    }

    /**
     * Send events to backend
     */
    private suspend fun sendEvents(events: List<SDKEvent>) {
        try {
            // Context IDs are read at send time, so a batch carries the values from the latest
            // setContext, while event metadata holds those current when each event was logged.
            val sdkLog = SDKLog(
                sdk_version = sdkVersion,
                platform = platform,
                timestamp = getTimeMillis(),
                device_model = deviceModel,
                os_version = osVersion,
                process_id = processId,
                flow_id = flowId,
                validation_id = validationId,
                account_id = accountId,
                client_id = clientId,
                events = events
            )
            client.log(sdkLog)
        } catch (e: Exception) {
            // Silently fail - don't crash app due to logging errors
        }
    }

    /**
     * Start automatic flush every N milliseconds
     */
    private fun startAutoFlush() {
        flushJob = scope.launch {
            while (true) {
                // The first periodic flush runs only after one full interval.
                delay(flushIntervalMs)
                bufferMutex.withLock {
                    flushBuffer()
                }
            }
        }
    }

    // ========================================
    // CONVENIENCE METHODS FOR COMMON EVENT TYPES
    // ========================================

    /**
     * Log view lifecycle event.
     */
    fun logView(viewName: String, level: EventLevel = EventLevel.INFO, metadata: Map<String, Any>? = null) {
        // The name gets a "view_" prefix, so viewName "selfie" is logged as "view_selfie".
        logEvent(
            eventType = EventType.VIEW,
            eventName = "view_$viewName",
            level = level,
            metadata = metadata?.let { MetadataBuilder.build(*it.toList().toTypedArray()) }
        )
    }

    /**
     * Log camera lifecycle event.
     */
    fun logCamera(eventName: String, level: EventLevel, errorMessage: String? = null, metadata: Map<String, Any>? = null) {
        logEvent(
            eventType = EventType.CAMERA,
            eventName = eventName,
            level = level,
            errorMessage = errorMessage,
            metadata = metadata?.let { MetadataBuilder.build(*it.toList().toTypedArray()) }
        )
    }

    /**
     * Log camera error.
     */
    fun logCameraError(eventName: String, exception: Throwable, level: EventLevel = EventLevel.ERROR, metadata: Map<String, Any>? = null) {
        logException(
            eventType = EventType.CAMERA,
            eventName = eventName,
            exception = exception,
            level = level,
            metadata = metadata?.let { MetadataBuilder.build(*it.toList().toTypedArray()) }
        )
    }

    /**
     * Log ML model event.
     */
    fun logML(eventName: String, level: EventLevel, errorMessage: String? = null, metadata: Map<String, Any>? = null) {
        logEvent(
            eventType = EventType.ML_MODEL,
            eventName = eventName,
            level = level,
            errorMessage = errorMessage,
            metadata = metadata?.let { MetadataBuilder.build(*it.toList().toTypedArray()) }
        )
    }

    /**
     * Log ML model error.
     */
    fun logMLError(eventName: String, exception: Throwable, level: EventLevel = EventLevel.ERROR, metadata: Map<String, Any>? = null) {
        logException(
            eventType = EventType.ML_MODEL,
            eventName = eventName,
            exception = exception,
            level = level,
            metadata = metadata?.let { MetadataBuilder.build(*it.toList().toTypedArray()) }
        )
    }

    /**
     * Log device/app lifecycle event.
     */
    fun logDevice(eventName: String, level: EventLevel = EventLevel.INFO, metadata: Map<String, Any>? = null) {
        logEvent(
            eventType = EventType.DEVICE,
            eventName = eventName,
            level = level,
            metadata = metadata?.let { MetadataBuilder.build(*it.toList().toTypedArray()) }
        )
    }

    /**
     * Close the logger and cleanup resources.
     * Flushes buffered events before shutting down.
     * Call this when the SDK session ends.
     */
    suspend fun close() {
        // NonCancellable lets the final flush and client close finish even if the caller's
        // coroutine is cancelled.
        withContext(NonCancellable) {
            flushJob?.cancel()
            flush()
            bufferMutex.withLock { sessionBuffer.clear() }
            // With the default scope, this also drops events whose buffering coroutine has not run
            // yet.
            job.cancel()
            client.close()
        }
    }

    /**
     * Synchronous non-suspend close for non-coroutine cleanup.
     * Clears session buffer and cancels jobs without flushing.
     */
    fun closeNow() {
        flushJob?.cancel()
        // Blocks the calling thread until the lock is free, which may mean waiting for a send in
        // progress; events left in eventBuffer are never sent.
        runBlocking { bufferMutex.withLock { sessionBuffer.clear() } }
        job.cancel()
        client.close()
    }
}
