// Stand-in for the host's cluster role (jetbrains.charisma.persistent.multinode): the example host is one node.
package jetbrains.charisma.persistent.multinode

fun isSecondary() = false
