/*
 * Gives code outside Spring injection the commandTreeKey bean, looking it up again on every
 * access.
 */
@file:JvmName("CommandTreeKeyKt")

package jetbrains.youtrack.commands.plugin

import jetbrains.youtrack.spring.runtime.ServiceLocator

val commandTreeKey: CommandTreeKey
    get() = ServiceLocator.getBean("commandTreeKey") as CommandTreeKey
