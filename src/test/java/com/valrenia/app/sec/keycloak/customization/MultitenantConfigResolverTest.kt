package com.valrenia.app.sec.keycloak.customization

import java.security.KeyPairGenerator
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.keycloak.adapters.KeycloakConfigResolver
import org.keycloak.adapters.spi.HttpFacade
import org.keycloak.jose.jws.JWSBuilder
import org.keycloak.representations.AccessToken
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.http.RequestEntity

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MultitenantConfigResolverTest {
    @Autowired
    lateinit var rest: TestRestTemplate

    @Autowired
    lateinit var resolver: KeycloakConfigResolver

    private fun bearer(issuer: String) =
        "Bearer " + JWSBuilder().jsonContent(AccessToken().issuer(issuer).subject("user").type("Bearer")).rsa256(keys.private)

    /**
     * Only the Authorization header is stubbed on the mocked request, so any other getter the
     * resolver calls gets Mockito's default null.
     */
    private fun resolve(authorization: String?) = resolver.resolve(
        mock(HttpFacade.Request::class.java).also { `when`(it.getHeader("Authorization")).thenReturn(authorization) }
    )

    @Test
    fun `issuer realm passes the valve, no token is refused`() {
        val request = RequestEntity.get("/").header("Authorization", bearer("$AUTH/realms/acme")).build()
        // A 404 rather than 401 means the signed token was accepted and the request got past
        // authentication.
        assertEquals(404, rest.exchange(request, String::class.java).statusCodeValue)
        assertEquals(401, rest.getForEntity("/", String::class.java).statusCodeValue)
    }

    @Test
    fun `realm from issuer else noumena, cached per realm`() {
        assertEquals("acme", resolve(bearer("$AUTH/realms/acme"))?.realm)
        assertSame(resolve(bearer("$AUTH/realms/acme")), resolve(bearer("$AUTH/realms/acme")))
        assertEquals("noumena", resolve(null)?.realm)
        assertEquals("noumena", resolve("Bearer not.a.token")?.realm)
        // An issuer missing the /realms/ segment also falls back to the default realm.
        assertEquals("noumena", resolve(bearer("$AUTH/acme"))?.realm)
    }

    companion object {
        const val AUTH = "http://localhost:8180/auth"
        val keys = KeyPairGenerator.getInstance("RSA").genKeyPair()

        init {
            System.setProperty("keycloak.realm-key", Base64.getEncoder().encodeToString(keys.public.encoded))
            val stub = ProcessBuilder("java", "stubs/KeycloakStub.java", "8180").start()
            Runtime.getRuntime().addShutdownHook(Thread(stub::destroy))
            stub.inputStream.read()
        }
    }
}
