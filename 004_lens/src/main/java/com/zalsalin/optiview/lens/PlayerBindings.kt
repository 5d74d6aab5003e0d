/*
 * Keeps one Binding per attached player, so every SessionMember bound to the same player object
 * shares that player's session state. bind() resolves the key (an adapter's target, or the player
 * itself), then either joins the member to the live binding or publishes a fresh one in place of a
 * missing or released one. Calls without a player get their own binding each time, held only
 * weakly. The registry monitor also guards appHidden, so a new joiner and a visibility broadcast
 * never both miss the same change. Delivery and broadcasts copy the bindings under the monitor and
 * call them after releasing it.
 */
package com.zalsalin.optiview.lens

import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap

/**
 * Process-wide mapping from an attached player to its single bound [Binding].
 *
 * Keyed by object identity, so the player's own [Any.equals] plays no part.
 */
object PlayerBindings {

    /**
     * The map's monitor also guards playerless and every write of appHidden. Identity keys mean
     * two distinct players that compare equal still get separate bindings.
     */
    private val bindings = IdentityHashMap<Any, Binding>()

    /** Bindings without a player. Weakly held; guarded by the [bindings] monitor. */
    private val playerless: MutableSet<Binding> =
        Collections.newSetFromMap(WeakHashMap<Binding, Boolean>())

    /** Last app visibility Lens was told about; passed to bindings joining later. */
    @Volatile
    var appHidden: Boolean? = null
        private set

    /** Binds [member] to [player]'s binding, creating the binding on the player's first bind.
     *  Returns the binding and the observer its join produced; a `null` player gets a playerless
     *  binding and no observer. */
    internal fun bind(
        player: Any?,
        member: SessionMember,
        strict: Boolean,
    ): Pair<Binding, PlayerObserver?> {
        // A null player always gets a new binding that is never reused. The member is added
        // directly without a join, so no observer exists.
        if (player == null) {
            val binding = Binding(null)
            binding.handles.add(member)
            // Weak keys let a playerless binding drop out once nothing else references it. It
            // needs no forget() for that.
            synchronized(bindings) { playerless += binding }
            return Pair(binding, null)
        }
        // An adapter may stand in for another object, which is then the key.
        val adapter = player as? LensPlayerAdapter
        // An adapter whose target is X is keyed by X, so attaching X directly or through that
        // adapter reaches the same binding. A non-adapter is its own key.
        val key: Any = adapter?.target ?: player
        val executor = adapter?.executor
        // An empty name or version is stored as null, and players that are not adapters get no
        // product at all.
        val product = adapter?.let {
            PlayerProduct(
                it.playerName.takeIf { name -> name.isNotEmpty() },
                it.playerVersion?.takeIf { version -> version.isNotEmpty() },
            )
        }
        // Locks are taken in this order: the registry monitor first, then a binding's own lock.
        synchronized(bindings) {
            val existing = bindings[key]
            if (existing != null) {
                synchronized(existing.lock) {
                    // released is read under the binding's lock, so the binding cannot be released
                    // between this check and join().
                    if (!existing.released) {
                        return Pair(
                            existing,
                            existing.join(member, adapter, executor, product, strict, appHidden),
                        )
                    }
                }
                // A released binding is replaced by a fresh one below.
            }
            // The fresh binding is joined before it is stored under the key. That store overwrites
            // a released predecessor.
            val fresh = Binding(key)
            val observer = synchronized(fresh.lock) {
                fresh.join(member, adapter, executor, product, strict, appHidden)
            }
            bindings[key] = fresh
            return Pair(fresh, observer)
        }
    }

    /** Removes [binding] from the registry so a later attach starts clean. */
    internal fun forget(binding: Binding) {
        synchronized(bindings) {
            val key = binding.key
            if (key == null) {
                playerless.remove(binding)
            } else if (bindings[key] === binding) {
                bindings.remove(key)
            }
        }
    }

    /** Delivers what every player's binding holds pending. */
    fun deliverPending() {
        // Playerless bindings are not included here. Deliveries run outside the monitor, against a
        // copy.
        val all = synchronized(bindings) { bindings.values.toList() }
        for (binding in all) {
            binding.deliverPending()
        }
    }

    /** Tells Lens the whole application was backgrounded or foregrounded; applied across every
     *  binding, playerless ones included. */
    fun appVisibilityChanged(hidden: Boolean) {
        val all = synchronized(bindings) {
            // bind() reads appHidden under this same monitor, so each binding gets the new value
            // either through its join or through this snapshot.
            appHidden = hidden
            bindings.values.toList() + playerless.toList()
        }
        for (binding in all) {
            binding.appChanged(hidden)
        }
    }

    /** Test hook: detach every player observer and empty the registry between tests. */
    fun resetForTesting() {
        // Playerless bindings are dropped without any call. detach() runs only after the monitor
        // is released.
        val all = synchronized(bindings) {
            appHidden = null
            playerless.clear()
            bindings.values.toList().also { bindings.clear() }
        }
        for (binding in all) {
            binding.player?.detach()
        }
    }
}
