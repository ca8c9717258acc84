/*
 * Runs all credential store work as tasks on one executor, single-threaded by default, builds the
 * store lazily inside the first task that needs it, and calls each reply from within that task.
 */
package com.jalbelia.mobile

import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.json.JSONObject

internal class AndroidCredentialQueue(
    private val storeFactory: () -> AndroidCredentialStore,
    private val executor: Executor = Executors.newSingleThreadExecutor(),
) {
    private val store by lazy(storeFactory)

    fun initialize() {
        executor.execute {
            store
        }
    }

    fun read(origin: String, reply: (JSONObject) -> Unit) {
        executor.execute {
            reply(store.read(origin))
        }
    }

    fun save(origin: String, payload: JSONObject, reply: (Boolean) -> Unit) {
        // Copies the payload as text now, so the caller's later edits cannot reach the queued
        // save.
        val capturedPayload = payload.toString()
        executor.execute {
            reply(store.save(origin, JSONObject(capturedPayload)))
        }
    }
}
