/*
 * Registers a custom Keycloak config resolver as the keycloakConfigResolver bean. It extends the
 * adapter's auto-configuration and applies only in web applications where keycloak.enabled is not
 * set to false.
 */
package com.valrenia.app.sec.keycloak.customization

import org.keycloak.adapters.springboot.KeycloakAutoConfiguration
import org.keycloak.adapters.springboot.KeycloakSpringBootProperties
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
@ConditionalOnWebApplication
@EnableConfigurationProperties(KeycloakSpringBootProperties::class)
@ConditionalOnProperty(matchIfMissing = true, value = ["keycloak.enabled"])
class KeycloakCustomConfiguration : KeycloakAutoConfiguration() {
    @Bean
    fun keycloakConfigResolver(properties: KeycloakSpringBootProperties): MultitenantConfigResolver {
        return MultitenantConfigResolver(properties)
    }
}
