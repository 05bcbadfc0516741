/*
 * Tracks offline playback leases for one bound owner and runtime, timed by an injected clock whose
 * boot id must stay fixed and whose elapsed time must never go back. A caller binds once, opens a
 * Request per Binding with a fresh nonce, and completes it with a VerifiedLease that becomes a
 * Permit with a deadline in local elapsed milliseconds. Permits are checked through authorize,
 * validatePermit or withValidPermit. An expired permit is dropped and queued as an
 * InvalidatePlayback effect, which the caller collects with drainEffects and passes to applyEffect
 * to stop playback. A clock fault or bad bind input retires the authority permanently,
 * invalidating every lease and clearing owner, runtime and device.
 */
package land.orna.mobile.playback

class OfflineLeaseAuthority(private val clock: () -> Clock) {
    data class Owner(val accountId: String, val generation: Long)
    data class Binding(val sessionId: String, val renditionId: String, val inventoryDigest: String)

    data class Clock(val bootId: Long, val elapsedMs: Long)
    data class VerifiedLease(
        val owner: Owner,
        val deviceBinding: String,
        val binding: Binding,
        val nonce: String,
        val leaseId: String,
        val issuedUs: Long,
        val expiresUs: Long,
    )

    class Request internal constructor(
        internal val authority: OfflineLeaseAuthority,
        internal val binding: Binding,
        internal val nonce: String,
        internal val startMs: Long,
    )

    /**
     * Holds the owner and runtime from when it was issued, so applyEffect can still match them
     * after retirement has cleared the authority's own fields.
     */
    class Permit internal constructor(
        internal val authority: OfflineLeaseAuthority,
        internal val binding: Binding,
        val deadlineMs: Long,
        internal val owner: Owner,
        internal val runtime: Any,
    )

    class InvalidatePlayback internal constructor(internal val permit: Permit)

    private var owner: Owner? = null
    private var runtime: Any? = null
    private var device: String? = null
    private var boot: Long? = null
    private var retired = false
    private var recovering = false
    /**
     * Starts at -1 so that a first clock reading of 0 is accepted.
     */
    private var lastElapsed = -1L
    private val pending = LinkedHashMap<Binding, Request>()
    /**
     * Nonces are never removed, so a nonce stays spent even after its request is cancelled or
     * fails.
     */
    private val nonces = mutableSetOf<String>()
    private val leaseIds = mutableSetOf<String>()
    private val leases = LinkedHashMap<Binding, Permit>()
    private val effects = mutableListOf<InvalidatePlayback>()
    /**
     * The permit chosen by selectPlayback; applyEffect acts only on effects for this permit.
     */
    private var playbackPermit: Permit? = null

    /**
     * Succeeds only once per instance; bad owner or device input retires it, and the first clock
     * reading fixes the boot id.
     */
    @Synchronized fun bind(expectedOwner: Owner, expectedRuntime: Any, expectedDeviceBinding: String): Boolean {
        if (retired || owner != null) return false
        if (!opaque(expectedOwner.accountId) || expectedOwner.generation < 0 || !opaque(expectedDeviceBinding)) {
            retireLocked()
            return false
        }
        val now = nowLocked() ?: return false
        owner = expectedOwner
        runtime = expectedRuntime
        device = expectedDeviceBinding
        boot = now.bootId
        return true
    }

    @Synchronized fun beginRequest(
        expectedOwner: Owner,
        expectedRuntime: Any,
        binding: Binding,
        nonce: String,
    ): Request? {
        // While recovering, new requests are refused, but existing permits still authorize.
        if (!matches(expectedOwner, expectedRuntime) || recovering) return null
        val now = nowLocked() ?: return null
        if (!validBinding(binding) || !opaque(nonce) || nonce in nonces || binding in pending) return null
        // This counts every nonce ever issued, so the 1025th request retires the authority instead
        // of just failing.
        if (nonces.size >= MAX_REQUESTS) {
            retireLocked()
            return null
        }
        nonces += nonce
        return Request(this, binding, nonce, now.elapsedMs).also { pending[binding] = it }
    }

    @Synchronized fun cancelRequest(request: Request) { if (request.authority === this && pending[request.binding] === request) pending.remove(request.binding) }
    @Synchronized fun completeRequest(request: Request, result: VerifiedLease): Boolean {
        if (request.authority !== this || pending[request.binding] !== request) return false
        // The request is removed before validation, so a rejected result still uses it up.
        pending.remove(request.binding)
        val now = nowLocked() ?: return false
        if (retired || recovering || result.owner != owner || result.deviceBinding != device || result.binding != request.binding ||
            result.nonce != request.nonce || !opaque(result.leaseId) || result.leaseId in leaseIds || result.issuedUs <= 0 || result.expiresUs <= result.issuedUs
        ) return false
        val duration = result.expiresUs - result.issuedUs
        if (duration > MAX_DURATION_US) return false
        // The lease lifetime is counted on the local elapsed clock from when the request began.
        val receiveMarginMs = duration / 1_000 - 1
        if (receiveMarginMs <= 0) return false
        val deadline = try { Math.addExact(request.startMs, receiveMarginMs) } catch (e: ArithmeticException) { return false }
        if (now.elapsedMs >= deadline) return false
        // The lease id is recorded only after every check passes, so rejected results do not use
        // up ids.
        leaseIds += result.leaseId
        val old = leases[request.binding]
        val finalOwner = owner ?: return false
        val finalRuntime = runtime ?: return false
        val permit = Permit(this, request.binding, deadline, finalOwner, finalRuntime)
        leases[request.binding] = permit
        // On renewal, active playback moves to the new permit. The old one is no longer in leases,
        // so it stops validating.
        if (old != null && playbackPermit === old) playbackPermit = permit
        return true
    }

    @Synchronized fun authorize(binding: Binding, expectedOwner: Owner, expectedRuntime: Any): Permit? {
        if (!matches(expectedOwner, expectedRuntime)) return null
        val now = nowLocked() ?: return null
        val permit = leases[binding] ?: return null
        // Expiry is found lazily here, which removes the lease and queues an effect.
        if (now.elapsedMs >= permit.deadlineMs) { invalidateLocked(permit); return null }
        return permit
    }

    /**
     * Identity comparison makes a permit that has been replaced for the same binding fail.
     */
    @Synchronized fun validatePermit(permit: Permit, expectedOwner: Owner, expectedRuntime: Any): Boolean = permit.authority === this && authorize(permit.binding, expectedOwner, expectedRuntime) === permit

    @Synchronized fun <T> withValidPermit(permit: Permit, expectedOwner: Owner, expectedRuntime: Any, expectedDeviceBinding: String, copyOrPublish: () -> T): T {
        // The callback runs while holding the lock, so the permit cannot expire or be invalidated
        // during it; failure throws IllegalStateException.
        check(device == expectedDeviceBinding && validatePermit(permit, expectedOwner, expectedRuntime)) { "Offline authority unavailable" }
        return copyOrPublish()
    }

    /**
     * Permits that were already replaced or removed are ignored, so each one queues an effect at
     * most once here.
     */
    @Synchronized fun observeDeadline(permit: Permit) {
        if (permit.authority !== this || leases[permit.binding] !== permit) return
        val now = nowLocked() ?: return
        if (now.elapsedMs >= permit.deadlineMs) invalidateLocked(permit)
    }

    @Synchronized fun transientRecovery(expectedOwner: Owner, expectedRuntime: Any): Boolean = matches(expectedOwner, expectedRuntime) && nowLocked() != null && run { recovering = true; true }
    @Synchronized fun onlineRestored(expectedOwner: Owner, expectedRuntime: Any): Boolean = matches(expectedOwner, expectedRuntime) && nowLocked() != null && run { recovering = false; true }
    @Synchronized fun retire() = retireLocked()
    /**
     * Copies and then clears the list, so each effect is handed out once.
     */
    @Synchronized fun drainEffects(): List<InvalidatePlayback> = effects.toList().also { effects.clear() }

    @Synchronized fun selectPlayback(permit: Permit, serviceOwner: Owner, serviceRuntime: Any): Boolean {
        if (!validatePermit(permit, serviceOwner, serviceRuntime)) return false
        playbackPermit = permit
        return true
    }

    @Synchronized fun applyEffect(effect: InvalidatePlayback, serviceOwner: Owner, serviceRuntime: Any, stopReleaseAndClear: () -> Unit): Boolean {
        // Stale effects, for permits not currently selected, return false without calling the
        // callback. Retirement is not checked, so effects queued by retireLocked can still be
        // applied.
        if (playbackPermit !== effect.permit || effect.permit.owner != serviceOwner || effect.permit.runtime !== serviceRuntime || effect.permit.authority !== this) return false
        playbackPermit = null
        stopReleaseAndClear()
        return true
    }

    private fun matches(expectedOwner: Owner, expectedRuntime: Any) = !retired && owner == expectedOwner && runtime === expectedRuntime

    private fun nowLocked(): Clock? {
        if (retired) return null
        val clock = try { clock() } catch (e: Exception) { retireLocked(); return null }
        // Negative values, a changed boot id or a backward step in elapsed time all retire the
        // authority.
        if (clock.bootId < 0 || clock.elapsedMs < 0 || (boot != null && boot != clock.bootId) || clock.elapsedMs < lastElapsed) {
            retireLocked()
            return null
        }
        lastElapsed = clock.elapsedMs
        return clock
    }

    private fun invalidateLocked(permit: Permit) {
        // The identity check means that only the permit currently stored for its binding is
        // removed and reported.
        if (leases[permit.binding] === permit) {
            leases.remove(permit.binding)
            effects += InvalidatePlayback(permit)
        }
    }

    private fun retireLocked() {
        if (retired) return
        retired = true
        recovering = false
        pending.clear()
        val authorized = leases.values.toList()
        // Every live lease gets an effect. If the selected permit is not among them, an extra
        // effect is queued for it below.
        authorized.forEach(::invalidateLocked)
        val active = playbackPermit
        if (active != null) {
            if (active in authorized) {
                owner = null
                runtime = null
                device = null
                return
            }
            effects += InvalidatePlayback(active)
        }
        owner = null
        runtime = null
        device = null
    }

    /**
     * Accepts strings of 1 to 128 characters.
     */
    private fun opaque(value: String) = value.isNotEmpty() && value.length <= 128
    private fun validBinding(value: Binding) = opaque(value.sessionId) && opaque(value.renditionId) && opaque(value.inventoryDigest)

    private companion object {
        const val MAX_REQUESTS = 1024
        // Seven days in microseconds, which is 604_800_000_000.
        const val MAX_DURATION_US = 7L * 24L * 60L * 60L * 1_000_000L
    }
}
