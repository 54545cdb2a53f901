/*
 * Chooses a Keycloak deployment for each request from the realm named in the bearer token's
 * issuer. resolve pulls the token from the header, reads its issuer and takes the segment after
 * /realms/. It falls back to a fixed default realm when any step yields nothing. Each deployment
 * is built from one shared AdapterConfig whose realm is overwritten under a lock, then cached by
 * realm name.
 */
package com.valrenia.app.sec.keycloak.customization

import java.util.concurrent.ConcurrentHashMap
import mu.KotlinLogging
import org.keycloak.TokenVerifier
import org.keycloak.adapters.KeycloakConfigResolver
import org.keycloak.adapters.KeycloakDeployment
import org.keycloak.adapters.KeycloakDeploymentBuilder
import org.keycloak.adapters.spi.HttpFacade
import org.keycloak.adapters.springboot.KeycloakSpringBootConfigResolver
import org.keycloak.common.VerificationException
import org.keycloak.representations.AccessToken
import org.keycloak.representations.adapters.config.AdapterConfig

private val logger = KotlinLogging.logger {}

class MultitenantConfigResolver(val adapterConfig: AdapterConfig) : KeycloakSpringBootConfigResolver(), KeycloakConfigResolver {
    private val cache: ConcurrentHashMap<String, KeycloakDeployment> = ConcurrentHashMap()
    private val defaultRealm = "noumena"

    override fun resolve(request: HttpFacade.Request): KeycloakDeployment? {
        // A missing header, an unparsed token, or an issuer without /realms/ all give
        // defaultRealm; an issuer ending in /realms/acme gives acme.
        val realm = getIssuer(request)?.let {
            REALM_REGEX.matchEntire(it)?.groupValues?.get(1) ?: defaultRealm
        } ?: defaultRealm

        return getDeployment(realm)
    }

    // The bearer token is only parsed here to pick the realm; it is not verified.
    private fun getIssuer(request: HttpFacade.Request): String? =
        request.getHeader("Authorization")
            ?.let { header ->
                AUTHORIZATION_REGEX.matchEntire(header)?.groupValues?.get(1)
            }?.let { token ->
                try {
                    TokenVerifier.create(token, AccessToken::class.java).token.issuer
                } catch (e: VerificationException) {
                    logger.warn { e.message }
                    null
                }
            }

    private fun getDeployment(realm: String): KeycloakDeployment =
        cache[realm] ?: synchronized(adapterConfig) {
            cache.getOrPut(realm) {
                // When 100 realms are cached, the whole cache is emptied before the new realm is
                // added.
                if (cache.size >= MAX_REALMS) cache.clear()
                adapterConfig.realm = realm
                KeycloakDeploymentBuilder.build(adapterConfig)
            }
        }

    companion object {
        private const val MAX_REALMS = 100
        /**
         * For "Bearer abc.def==" the captured token is abc.def, without the trailing padding.
         */
        private val AUTHORIZATION_REGEX = "Bearer ([a-zA-Z0-9-._~+/]+)=*".toRegex()
        private val REALM_REGEX = ".*\\/realms\\/([a-zA-Z0-9-._\\-~]+)".toRegex()
    }
}
