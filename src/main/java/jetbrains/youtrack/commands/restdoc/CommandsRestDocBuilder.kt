/*
 * Registers REST documentation for the command API in a GapDocContainer: entity descriptions for
 * CommandList, the three visibility types and ParsedCommand, followed by two root resources built
 * on CommandList and CommandResource. Callers reach it through invoke, which builds each entity
 * with apply and adds it to container.entities, then adds the resources to container.resources.
 * Every property goes through the private addProperty extension, which rejects a second
 * declaration of the same property on one entity.
 */
package jetbrains.youtrack.commands.restdoc

import jetbrains.youtrack.commands.rest.CommandLimitedVisibility
import jetbrains.youtrack.commands.rest.CommandList
import jetbrains.youtrack.commands.rest.CommandResource
import jetbrains.youtrack.commands.rest.CommandUnlimitedVisibility
import jetbrains.youtrack.commands.rest.CommandVisibility
import jetbrains.youtrack.commands.rest.ParsedCommand
import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapEntityDocRef
import jetbrains.youtrack.gaprest.doc.model.GapPropertyDocRef
import jetbrains.youtrack.gaprest.doc.model.GapRootResourceDocRef
import kotlin.reflect.KProperty1

/**
 * Implementing the function type lets the object itself be passed wherever a (GapDocContainer) ->
 * Unit is expected.
 */
object CommandsRestDocBuilder : (GapDocContainer) -> Unit {
    /**
     * Each call appends new entries, so invoking it twice on one container registers every entity
     * and resource twice.
     */
    override fun invoke(container: GapDocContainer) {
        container.entities.add(GapEntityDocRef(CommandList::class).apply {
            doc { }

            addProperty(CommandList::query) {
                doc { }
            }

            addProperty(CommandList::issues) {
                // Only issues, caret, visibility, commands, usesMarkdown and suggestions are
                // marked primary on CommandList; query, comment, silent and runAs are not.
                primary { true }
                doc { }
            }

            addProperty(CommandList::comment) {
                doc { }
            }

            addProperty(CommandList::caret) {
                primary { true }
                doc { }
            }

            addProperty(CommandList::visibility) {
                primary { true }
                doc { }
            }

            addProperty(CommandList::silent) {
                doc { }
            }

            addProperty(CommandList::runAs) {
                doc { }
            }

            addProperty(CommandList::commands) {
                primary { true }
                // Commands and suggestions are the only CommandList properties flagged read-only.
                readOnly { true }
                doc { }
            }

            addProperty(CommandList::usesMarkdown) {
                primary { true }
                doc { }
            }

            addProperty(CommandList::suggestions) {
                primary { true }
                readOnly { true }
                doc { }
            }
        })

        container.entities.add(GapEntityDocRef(CommandVisibility::class).apply {
            doc { }
        })

        container.entities.add(GapEntityDocRef(CommandUnlimitedVisibility::class).apply {
            doc { }
        })

        container.entities.add(GapEntityDocRef(CommandLimitedVisibility::class).apply {
            doc { }

            // Of the three visibility entities, only the limited one documents properties.
            addProperty(CommandLimitedVisibility::permittedUsers) {
                primary { true }
                doc { }
            }

            addProperty(CommandLimitedVisibility::permittedGroups) {
                primary { true }
                doc { }
            }
        })

        container.entities.add(GapEntityDocRef(ParsedCommand::class).apply {
            doc { }

            addProperty(ParsedCommand::description) {
                // ParsedCommand properties take shared doc values instead of inline blocks, and
                // only error also gets an example.
                doc(DescriptionFieldDoc)
            }

            addProperty(ParsedCommand::delete) {
                primary { true }
                doc(DeleteFieldDoc)
            }

            addProperty(ParsedCommand::error) {
                primary { true }
                doc(ErrorFieldDoc)
                example(ErrorFieldExampleValue)
            }
        })

        container.resources.add(GapRootResourceDocRef(CommandList::class, CommandResource::class).apply {
            doc(CommandsResourceDoc)

            title(CommandsResourceTitle)

            // The method doc receives the same container that is being filled.
            create(ExecuteCommandMethodDoc(container))
        })

        // This describes the same CommandList entity and resource as the Commands resource, on the
        // assist path.
        container.resources.add(GapRootResourceDocRef(CommandList::class, CommandResource::class, "commands/assist").apply {
            doc(CommandsRestDocSuggestionsDescription)

            title(CommandsRestDocSuggestionsTitle)

            create(CommandsRestDocSuggestionsMethod(container))
        })
    }

    // Each property may be declared only once per entity.
    private fun GapEntityDocRef.addProperty(prop: KProperty1<*, *>, block: GapPropertyDocRef.() -> Unit) {
        // The scan compares KProperty1 values. A repeat throws before the entity is added, while
        // entities added earlier stay in the container.
        if (properties.any { it.property == prop }) {
            throw IllegalStateException("Property $prop has already been declared.")
        }
        // The entity's type is passed along so each property doc is tied to its owner.
        properties.add(GapPropertyDocRef(type, prop).apply(block))
    }
}
