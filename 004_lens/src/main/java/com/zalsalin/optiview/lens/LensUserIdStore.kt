package com.zalsalin.optiview.lens

/** Host-supplied persistence for the stable userId. */
interface LensUserIdStore {
    /** Reads the persisted userId. Null if none previously saved. */
    fun load(): String?

    /** Writes the userId to persistent storage. */
    fun save(id: String)

    /** Clears the persisted userId from persistent storage. */
    fun clear()
}
