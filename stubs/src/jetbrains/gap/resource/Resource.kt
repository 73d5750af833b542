// Stand-in for the host's REST entity framework (jetbrains.gap.resource): the entity and resource
// markers of the newer REST layer.
package jetbrains.gap.resource

/** An object that the REST layer reads from and writes to JSON. */
interface Entity

/** A REST resource whose requests and answers are entities of type T. */
interface Resource<T : Entity>
