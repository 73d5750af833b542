/*
 * Matches when any non-null predicate matches; with no predicates, or only nulls, nothing matches.
 */
package jetbrains.youtrack.commands.predicate

import jetbrains.youtrack.parser.api.IPredicate

class OrPredicate(private vararg val predicates: IPredicate?) : IPredicate {
    override fun matches(value: Any?): Boolean = predicates.any { it != null && it.matches(value) }
}
