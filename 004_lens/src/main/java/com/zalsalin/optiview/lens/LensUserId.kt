/*
 * Hands a host LensUserIdStore to UserIdRuntime.store, and each call replaces the previous store.
 */
package com.zalsalin.optiview.lens

/** Optional configuration of user ID storage. */
object LensUserId {

    /** Persist the userId with the given store. */
    fun persistWith(store: LensUserIdStore) {
        UserIdRuntime.store = store
    }
}
