/*
 * Checks OfflineLeaseAuthority: binding an owner and runtime to a device, the begin, complete and
 * authorize path that turns a verified lease into a Permit, the effects that stop the selected
 * playback at expiry, and how a clock that goes back or a boot change retires the authority. The
 * authority reads the mutable clock field through its lambda, so advance moves time between calls
 * without touching the authority. The lease helper runs one full request with a fresh nonce, lets
 * a test swap the lease's owner, device or nonce, and returns null at whichever step refuses.
 */
package land.orna.mobile.playback

import land.orna.mobile.playback.OfflineLeaseAuthority.Binding
import land.orna.mobile.playback.OfflineLeaseAuthority.Clock
import land.orna.mobile.playback.OfflineLeaseAuthority.Owner
import land.orna.mobile.playback.OfflineLeaseAuthority.VerifiedLease
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class OfflineLeaseAuthorityTest {
    private val owner = Owner("account", 1)
    private val runtime = Any()
    private val first = Binding("session", "rendition", "digest-1")
    private val second = Binding("session", "rendition", "digest-2")
    /**
     * Boot id 1 at elapsed 1,000 ms.
     */
    private var clock = Clock(1, 1_000)
    /**
     * Bound once here, so every test starts bound and a second bind returns false.
     */
    private val authority = OfflineLeaseAuthority { clock }.also { it.bind(owner, runtime, "device") }
    private var nonces = 0

    /** Requests and completes a lease of durationMs for binding; null when either step is refused. */
    private fun lease(
        binding: Binding,
        durationMs: Long = 60_000,
        leaseOwner: Owner = owner,
        device: String = "device",
        nonce: String? = null,
    ): OfflineLeaseAuthority.Permit? {
        // A new nonce per call, since a nonce once used is refused again.
        val requested = "nonce-${++nonces}"
        val request = authority.beginRequest(owner, runtime, binding, requested) ?: return null
        val issuedUs = 5_000_000L
        // Lease times are microseconds: the default 60,000 ms runs from 5,000,000 to 65,000,000
        // µs.
        val lease = VerifiedLease(leaseOwner, device, binding, nonce ?: requested, "lease-$nonces", issuedUs, issuedUs + durationMs * 1_000)
        return if (authority.completeRequest(request, lease)) authority.authorize(binding, owner, runtime) else null
    }

    private fun advance(ms: Long, bootId: Long = clock.bootId) {
        // Keeps the boot id unless one is given, so a plain advance is the same boot moving
        // forward.
        clock = Clock(bootId, clock.elapsedMs + ms)
    }

    @Test
    fun leaseIsGrantedAuthorizedAndItsExpiryInvalidatesThePlayback() {
        val permit = lease(first)!!
        assertTrue(authority.selectPlayback(permit, owner, runtime))
        assertSame(permit, authority.authorize(first, owner, runtime))
        // At exactly 60,000 ms the permit no longer authorizes, so the deadline is exclusive.
        advance(60_000)
        assertNull(authority.authorize(first, owner, runtime))
        var stopped = 0
        // One expiry queues one effect; applied to the selected permit it returns true and calls
        // the stop block once.
        assertEquals(listOf(true), authority.drainEffects().map { authority.applyEffect(it, owner, runtime) { stopped++ } })
        assertEquals(1, stopped)
    }

    @Test
    fun bindingAndLeaseRules() {
        assertFalse(authority.bind(owner, runtime, "device"))
        // Cancelling a request does not free its nonce: reusing it is refused even for another
        // binding.
        authority.cancelRequest(authority.beginRequest(owner, runtime, first, "nonce-0")!!)
        assertNull(authority.beginRequest(owner, runtime, second, "nonce-0"))
        // One millisecond over seven days is refused.
        assertNull(lease(first, durationMs = 7L * 24 * 60 * 60 * 1_000 + 1))
        // A lease for the same account with a different second value, another device or another
        // nonce does not complete.
        assertNull(lease(first, leaseOwner = Owner("account", 2)))
        assertNull(lease(first, device = "other-device"))
        assertNull(lease(first, nonce = "other-nonce"))
        // The deadline counts from the request's start, not from its completion.
        val request = authority.beginRequest(owner, runtime, first, "late")!!
        advance(5_000)
        assertTrue(authority.completeRequest(request, VerifiedLease(owner, "device", first, "late", "late", 1, 10_000_001)))
        // The lease runs 1 to 10,000,001 µs, 10,000 ms, so the deadline is 1,000 + 9,999 = 10,999
        // from the request's start at 1,000, not 6,000 from completion.
        assertEquals(1_000L + 9_999, authority.authorize(first, owner, runtime)!!.deadlineMs)
    }

    @Test
    fun expiryQueuesOneEffectAppliedOnlyToTheSelectedPermitAndRenewalMovesTheSelection() {
        val selected = lease(first)!!
        authority.selectPlayback(selected, owner, runtime)
        // Renewing the same binding returns a new permit, and the selection moves to it.
        val renewed = lease(first, durationMs = 120_000)!!
        lease(second)
        advance(60_000)
        // Two refusals of the expired second lease queue a single effect. It returns false because
        // that permit is not the one selected.
        assertNull(authority.authorize(second, owner, runtime))
        assertNull(authority.authorize(second, owner, runtime))
        assertEquals(listOf(false), authority.drainEffects().map { authority.applyEffect(it, owner, runtime) {} })
        assertSame(renewed, authority.authorize(first, owner, runtime))
        advance(60_000)
        // At 120,000 ms the renewed permit expires; observeDeadline queues its effect, which
        // applies because the selection moved to it.
        authority.observeDeadline(renewed)
        assertEquals(listOf(true), authority.drainEffects().map { authority.applyEffect(it, owner, runtime) {} })
    }

    @Test
    fun clockGoingBackOrBootChangeRetiresTheAuthorityAndInvalidatesPlayback() {
        // Each change is either the elapsed clock going back by 1 ms or a new boot id after 1 ms;
        // each runs on a fresh authority.
        listOf<() -> Unit>({ clock = Clock(1, clock.elapsedMs - 1) }, { advance(1, bootId = 2) }).forEach { change ->
            clock = Clock(1, 1_000)
            val authority = OfflineLeaseAuthority { clock }.also { it.bind(owner, runtime, "device") }
            val request = authority.beginRequest(owner, runtime, first, "nonce")!!
            authority.completeRequest(request, VerifiedLease(owner, "device", first, "nonce", "lease", 1, 60_000_001))
            authority.selectPlayback(authority.authorize(first, owner, runtime)!!, owner, runtime)
            change()
            assertNull(authority.authorize(first, owner, runtime))
            // Restoring the original clock does not revive the authority: new requests stay
            // refused.
            clock = Clock(1, 1_000)
            assertNull(authority.beginRequest(owner, runtime, second, "after"))
            assertEquals(listOf(true), authority.drainEffects().map { authority.applyEffect(it, owner, runtime) {} })
        }
    }

    @Test
    fun recoveryRefusesNewRequestsButKeepsLeases() {
        val permit = lease(first)!!
        // During transient recovery, new requests are refused but an existing permit still
        // authorizes; onlineRestored lets new leases through again.
        assertTrue(authority.transientRecovery(owner, runtime))
        assertNull(authority.beginRequest(owner, runtime, second, "during"))
        assertSame(permit, authority.authorize(first, owner, runtime))
        assertTrue(authority.onlineRestored(owner, runtime))
        assertNotNull(lease(second))
    }
}
