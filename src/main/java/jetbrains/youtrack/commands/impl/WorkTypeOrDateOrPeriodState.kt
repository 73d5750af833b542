package jetbrains.youtrack.commands.impl

import com.tinder.StateMachine
import jetbrains.charisma.parser.dateFieldService
import jetbrains.youtrack.api.parser.IFieldValue
import kotlinx.dnq.XdEntity

/**
 * Transitions of the state that expects a work item type, a work item date or a work item period.
 *
 * - token: tried as a work item type first, then as a date or a duration value.
 * - eof: reports an unexpected work type, date or period.
 */
internal val workTypeOrDateOrPeriodState: StateMachine.GraphBuilder<CommandParserState, CommandParserEvent, Any>.StateDefinitionBuilder<CommandParserState.WorkTypeOrDateOrPeriod>.() -> Unit = {
    on(matchToken(AlwaysTrueTokenMatcher)) {
        // Order matters: a token accepted as a work item type never reaches the date or duration
        // check.
        when {
            data.tryWorkItemType() -> {
                data.workTypeCell = data.fieldValueCell
                // Relies on tryWorkItemType having left an IFieldValue holding an entity in
                // commandFactory; otherwise this throws.
                data.workType = (data.commandFactory!! as IFieldValue<*>).fieldValue as XdEntity
                transitionTo(CommandParserState.SpaceBeforeWorkItemDateOrPeriod(data))
            }
            data.tryWorkDateOrDurationValue() -> {
                val commandFactory = data.commandFactory
                // A date value may still be followed by a period, so a space is expected next.
                if (commandFactory is IFieldValue<*> && dateFieldService.isDatePeriodFieldValue(commandFactory)) {
                    data.processWorkItemDate()
                    transitionTo(CommandParserState.SpaceBeforeWorkItemPeriod(data))
                } else if (commandFactory != null) {
                    data.processWorkItemPeriod()
                    transitionTo(CommandParserState.Start(data))
                } else {
                    data.unexpectedWorkTypeOrDateOrPeriod()
                    transitionTo(CommandParserState.Start(data))
                }
            }
            else -> {
                data.unexpectedWorkTypeOrDateOrPeriod()
                transitionTo(CommandParserState.Start(data))
            }
        }
    }
    on(CommandParserEvent.Eof) {
        data.unexpectedWorkTypeOrDateOrPeriod()
        dontTransition()
    }
}
