/*
 * Boots the Spring Boot application from main with Keycloak's Spring Boot auto-configuration
 * excluded.
 */
package com.valrenia.app

import org.keycloak.adapters.springboot.KeycloakAutoConfiguration
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication

@SpringBootApplication(exclude = [KeycloakAutoConfiguration::class])
class Application

fun main(args: Array<String>) {
    runApplication<Application>(*args)
}
