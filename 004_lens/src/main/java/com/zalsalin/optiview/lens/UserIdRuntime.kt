/*
 * Holds the user id sent as report key `u`: loaded from the host's LensUserIdStore, or minted once
 * and saved there; without a store it lives for this process only.
 */
package com.zalsalin.optiview.lens

import java.util.UUID

internal object UserIdRuntime {
    private var id: String? = null

    /** The host store; replacing it drops the in-memory id, so the next read asks the new store. */
    var store: LensUserIdStore? = null
        @Synchronized set(value) {
            field = value
            id = null
        }

    /** The stable user id. */
    @Synchronized
    fun current(): String? {
        id?.let { return it }
        val persisted = store
        val minted = persisted?.load() ?: UUID.randomUUID().toString().also { persisted?.save(it) }
        id = minted
        return minted
    }

    /** Forgets the id, in memory and in the store (consent denied). */
    @Synchronized
    fun clear() {
        id = null
        store?.clear()
    }
}
