package com.cydeno.validations.sdk

import com.cydeno.validations.models.EventLevel
import com.cydeno.validations.models.EventType
import com.cydeno.validations.models.SDKEvent
import com.cydeno.validations.platform.PlatformLock
import com.cydeno.validations.platform.withLock

import kotlinx.serialization.json.JsonElement

/**
 * Singleton manager for SdkLogger instance
 *
 * Provides global access to SDK logging without requiring dependency injection.
 * Must be initialized before use with configuration parameters.
 */
object SdkLogManager {
    /**
     * Volatile so a logger set or cleared on one thread is seen by isInitialized and
     * requireLogger, which read it without taking initLock.
     */
    @Volatile
    private var logger: SdkLogger? = null
    /**
     * Only initialize takes this lock. The close, reset and test methods write the field without
     * it.
     */
    private val initLock = PlatformLock()

    /**
     * Initialize the SDK logging manager
     *
     * Must be called once before using any other methods.
     * Can only be initialized once; subsequent calls will throw an exception.
     *
     * @param apiKey API key for authentication
     * @param sdkVersion SDK version (e.g., "1.0.0")
     * @param platform Platform identifier ("android" or "ios")
     * @param baseUrl API base URL
     * @param deviceModel Device model (optional)
     * @param osVersion Operating system version (optional)
     * @param maxBufferSize Maximum buffer size (default: 20)
     * @param flushIntervalMs Flush interval in milliseconds (default: 30000ms)
     * @param sampleRate Sample rate (0.0-1.0, default: 1.0)
     * @throws IllegalStateException if already initialized
     */
    fun initialize(
        apiKey: String,
        sdkVersion: String,
        platform: String,
        baseUrl: String = "https://api.validations.example/v1",
        deviceModel: String? = null,
        osVersion: String? = null,
        maxBufferSize: Int = 20,
        flushIntervalMs: Long = 30000L,
        sampleRate: Double = 1.0
    ) {
        // The null check and the assignment share one lock, so two concurrent calls cannot both
        // create a logger. The second call throws IllegalStateException.
        withLock(initLock) {
            check(logger == null) {
                "SdkLogManager is already initialized"
            }

            logger =
                SdkLogger(
                    apiKey = apiKey,
                    sdkVersion = sdkVersion,
                    platform = platform,
                    baseUrl = baseUrl,
                    deviceModel = deviceModel,
                    osVersion = osVersion,
                    maxBufferSize = maxBufferSize,
                    flushIntervalMs = flushIntervalMs,
                    sampleRate = sampleRate
                )
        }
    }

    /**
     * Check if the manager has been initialized
     *
     * @return true if initialized, false otherwise
     */
    val isInitialized: Boolean
        get() = logger != null

    /**
     * Get the managed SdkLogger instance
     *
     * @return Configured SdkLogger instance
     * @throws IllegalStateException if not initialized
     */
    private fun requireLogger(): SdkLogger {
        // Every delegating method below throws this before initialize, and again after close,
        // closeNow or reset until initialize is called again.
        return logger ?: throw IllegalStateException(
            "SdkLogManager not initialized. Call SdkLogManager.initialize() first."
        )
    }

    // Delegated methods - forward to singleton instance

    /**
     * Set context information for all subsequent events
     *
     * @param processId Process identifier
     * @param flowId Flow identifier
     * @param validationId Validation identifier
     * @param accountId Account identifier
     * @param clientId Client identifier
     */
    fun setContext(
        processId: String? = null,
        flowId: String? = null,
        validationId: String? = null,
        accountId: String? = null,
        clientId: String? = null
    ) {
        requireLogger().setContext(processId, flowId, validationId, accountId, clientId)
    }

    /**
     * Log an event with optional metadata and stack trace
     *
     * @param eventType Type of event
     * @param eventName Specific event name (max 35 chars)
     * @param level Log level
     * @param errorMessage Optional error message
     * @param metadata Optional event-specific metadata
     * @param stackTrace Optional stack trace
     */
    fun logEvent(
        eventType: EventType,
        eventName: String,
        level: EventLevel,
        errorMessage: String? = null,
        metadata: Map<String, JsonElement>? = null,
        stackTrace: String? = null
    ) {
        requireLogger().logEvent(
            eventType = eventType,
            eventName = eventName,
            level = level,
            errorMessage = errorMessage,
            metadata = metadata,
            stackTrace = stackTrace
        )
    }

    /**
     * Log an exception with stack trace
     *
     * @param eventType Type of event
     * @param eventName Specific event name
     * @param exception Exception to log
     * @param level Log level
     * @param metadata Optional additional metadata
     */
    fun logException(
        eventType: EventType,
        eventName: String,
        exception: Throwable,
        level: EventLevel = EventLevel.ERROR,
        metadata: Map<String, JsonElement>? = null
    ) {
        requireLogger().logException(
            eventType = eventType,
            eventName = eventName,
            exception = exception,
            level = level,
            metadata = metadata
        )
    }

    /**
     * Log a UI View event
     *
     * @param viewName Name of the view
     * @param level Log level
     * @param metadata Optional view-specific metadata
     */
    fun logView(
        viewName: String,
        level: EventLevel = EventLevel.INFO,
        metadata: Map<String, Any>? = null
    ) {
        requireLogger().logView(viewName, level, metadata)
    }

    /**
     * Log a camera lifecycle event
     *
     * @param eventName Name of the camera event
     * @param level Log level
     * @param errorMessage Optional error message
     * @param metadata Optional camera-specific metadata
     */
    fun logCamera(
        eventName: String,
        level: EventLevel,
        errorMessage: String? = null,
        metadata: Map<String, Any>? = null
    ) {
        requireLogger().logCamera(eventName, level, errorMessage, metadata)
    }

    /**
     * Log a camera error
     *
     * @param eventName Name of the camera event
     * @param exception Exception that occurred
     * @param level Log level
     * @param metadata Optional additional metadata
     */
    fun logCameraError(
        eventName: String,
        exception: Throwable,
        level: EventLevel = EventLevel.ERROR,
        metadata: Map<String, Any>? = null
    ) {
        requireLogger().logCameraError(eventName, exception, level, metadata)
    }

    /**
     * Log a machine learning event
     *
     * @param eventName Name of the ML event
     * @param level Log level
     * @param errorMessage Optional error message
     * @param metadata Optional ML-specific metadata
     */
    fun logML(
        eventName: String,
        level: EventLevel,
        errorMessage: String? = null,
        metadata: Map<String, Any>? = null
    ) {
        requireLogger().logML(eventName, level, errorMessage, metadata)
    }

    /**
     * Log a machine learning error
     *
     * @param eventName Name of the ML event
     * @param exception Exception that occurred
     * @param level Log level
     * @param metadata Optional additional metadata
     */
    fun logMLError(
        eventName: String,
        exception: Throwable,
        level: EventLevel = EventLevel.ERROR,
        metadata: Map<String, Any>? = null
    ) {
        requireLogger().logMLError(eventName, exception, level, metadata)
    }

    /**
     * Log a device event
     *
     * @param eventName Name of the device event
     * @param level Log level
     * @param metadata Optional device-specific metadata
     */
    fun logDevice(
        eventName: String,
        level: EventLevel = EventLevel.INFO,
        metadata: Map<String, Any>? = null
    ) {
        requireLogger().logDevice(eventName, level, metadata)
    }

    /**
     * Log multiple events in batch
     *
     * @param events List of SDKEvent objects to log
     */
    fun logBatch(events: List<SDKEvent>) {
        requireLogger().logBatch(events)
    }

    /**
     * Flush pending events to backend
     */
    suspend fun flush() {
        // Unlike close, flush throws when not initialized instead of doing nothing.
        requireLogger().flush()
    }

    /**
     * Close the logger instance
     *
     * The manager will need to be re-initialized after closing.
     */
    suspend fun close() {
        // The logger's suspending close finishes before the reference is cleared. With no logger
        // this is a no-op.
        logger?.close()
        logger = null
    }

    /**
     * Close the logger without suspending
     *
     * The manager will need to be re-initialized after closing.
     */
    fun closeNow() {
        // This is the non-suspending path for callers outside a coroutine. Clearing the field lets
        // initialize succeed again.
        logger?.closeNow()
        logger = null
    }

    /**
     * Reset the manager (closes logger and allows re-initialization)
     *
     * After calling this, the manager can be re-initialized with different configuration.
     */
    fun reset() {
        // This has the same effect as closeNow: the current logger is closed and initialize
        // becomes callable again, with any configuration.
        logger?.closeNow()
        logger = null
    }

    /**
     * Internal method for testing only
     * Allows tests to inject a mock SdkLogger instance
     *
     * @param testLogger The test logger instance to inject
     */
    internal fun setInstanceForTesting(testLogger: SdkLogger) {
        // This skips initLock and the already-initialized check, replacing any existing logger
        // without closing it.
        logger = testLogger
    }
}
