/*
 * Looks up the commandRestService bean through the service locator on every read.
 */
package jetbrains.youtrack.commands.service

import jetbrains.youtrack.spring.runtime.ServiceLocator

val commandRestService: CommandRestService
    get() = ServiceLocator.getBean("commandRestService") as CommandRestService
