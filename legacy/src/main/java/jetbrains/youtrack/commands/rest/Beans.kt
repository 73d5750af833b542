/*
 * Fetches three services from ServiceLocator by bean name on each call and casts each one to its
 * expected type, so the package's REST code has one shared place to look them up.
 */
package jetbrains.youtrack.commands.rest

import jetbrains.mps.webr.userManagement.runtime.PrincipalManager
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.commands.CommandService
import jetbrains.youtrack.commands.service.CommandRestService

/**
 * Nothing is cached here, and a bean registered under this name with another type makes the cast
 * throw at call time.
 */
internal fun getPrincipalManager(): PrincipalManager {
    return ServiceLocator.getBean("principalManager") as PrincipalManager
}

internal fun getCommandService(): CommandService {
    return ServiceLocator.getBean("commandService") as CommandService
}

internal fun getCommandRestService(): CommandRestService {
    return ServiceLocator.getBean("commandRestService") as CommandRestService
}
