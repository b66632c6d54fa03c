/*
 * Checks that a broker registration request is signed with the network's EC private key over the
 * network ID and device ID joined by "|". It also checks that a private key that cannot be decoded
 * gives no request at all instead of throwing.
 */
package com.prinotra.app.data.linking

import android.util.Base64
import java.security.KeyPairGenerator
import java.security.Signature
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BrokerRegistrationSignerTest {
    /**
     * A fresh 256-bit EC key pair per test instance, stored in the credentials as NO_WRAP Base64
     * of the encoded keys.
     */
    private val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    private val credentials = NetworkCredentials(
        networkId = "net-1",
        publicKey = Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP),
        privateKey = Base64.encodeToString(keyPair.private.encoded, Base64.NO_WRAP),
    )

    /**
     * Verifies with the public half, so true means the signature was made by the matching private
     * key over exactly this text.
     */
    private fun verifies(input: String, signature: String) = Signature.getInstance("SHA256withECDSA").run {
        initVerify(keyPair.public)
        update(input.toByteArray())
        verify(Base64.decode(signature, Base64.NO_WRAP))
    }

    @Test
    fun registrationIsSignedOverNetworkAndDevice() {
        val request = createSignedBrokerRegistrationRequest(credentials, "device-a")!!
        assertTrue(verifies("net-1|device-a", request.signature))
        assertFalse(verifies("net-1|device-b", request.signature))
    }

    @Test
    fun undecodableKeyGivesNoRequest() {
        assertNull(createSignedBrokerRegistrationRequest(credentials.copy(privateKey = "not a key"), "device-a"))
    }
}
