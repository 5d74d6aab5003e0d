/*
 * Installs the given store as the shared UserIdRuntime store, replacing any earlier one.
 */
package com.zalsalin.optiview.lens

object LensUserId {
    fun persistWith(store: LensUserIdStore) {
        UserIdRuntime.store = store
    }
}
