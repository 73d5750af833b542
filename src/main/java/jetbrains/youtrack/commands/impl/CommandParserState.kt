/*
 * Defines the states of the command parser's state machine, one subclass per step in reading a
 * command, such as a field name, a field value, a work item date or period, or an issue id to add
 * or remove. Each state carries the shared CommandParserData, which handlers read, change and pass
 * on to the state they move to.
 */
package jetbrains.youtrack.commands.impl

sealed class CommandParserState(val data: CommandParserData) {
  class CommandType(data: CommandParserData) : CommandParserState(data)
  class SpaceOrColonAfterCommandType(data: CommandParserData) : CommandParserState(data)
  class ColonOrSpaceAfterLinkType(data: CommandParserData) : CommandParserState(data)
  class IssueId(data: CommandParserData) : CommandParserState(data)
  class Start(data: CommandParserData) : CommandParserState(data)
  class FieldNameOrFieldValue(data: CommandParserData) : CommandParserState(data)
  class SpaceOrColonAfterFieldName(data: CommandParserData) : CommandParserState(data)
  class FieldValue(data: CommandParserData) : CommandParserState(data)
  class WorkTypeOrDateOrPeriod(data: CommandParserData) : CommandParserState(data)
  class SpaceBeforeWorkItemDateOrPeriod(data: CommandParserData) : CommandParserState(data)
  class WorkItemDateOrPeriod(data: CommandParserData) : CommandParserState(data)
  class SpaceBeforeWorkItemPeriod(data: CommandParserData) : CommandParserState(data)
  class WorkItemPeriod(data: CommandParserData) : CommandParserState(data)
  class IssueIdToAdd(data: CommandParserData) : CommandParserState(data)
  class IssueIdToRemove(data: CommandParserData) : CommandParserState(data)
}
