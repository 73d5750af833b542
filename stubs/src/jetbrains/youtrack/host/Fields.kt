// Stand-in for the host's command fields (part of the example host): the custom fields of the demo
// data and the predefined fields, their names and values in the prefix trees, and the executors
// that their values create.
package jetbrains.youtrack.host

import jetbrains.charisma.parser.filter.Alias
import jetbrains.charisma.parser.filter.EntityFieldValue
import jetbrains.charisma.parser.filter.WriteableFieldNode
import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.parser.LocalContext
import jetbrains.youtrack.api.parser.Suggestion
import jetbrains.youtrack.api.parser.SuggestionType
import jetbrains.youtrack.api.timeTracking.timeTrackingProvider
import jetbrains.youtrack.core.LogicException
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.parser.api.IdentityPrefixCollectionKey
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.persistent.XdBundle
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdIssueWorkItem
import jetbrains.youtrack.persistent.XdWorkItemType
import jetbrains.youtrack.persistent.security.issueSecurity
import jetbrains.youtrack.persistent.tags
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.toList
import org.apache.commons.lang3.StringEscapeUtils.escapeHtml4

class TreeKey<T>(private val name: String) : IdentityPrefixCollectionKey<T> {
    override fun toString() = name
}

/**
 * Custom fields of the demo data take one of these kinds by their type name in this stub. YouTrack
 * also has fields of dates, numbers, strings, periods, states, versions and builds.
 */
enum class FieldKind { ENUM, USER, PROJECT, TAG, STAR, WORK, VISIBILITY }

class HostField(
    val name: String,
    val kind: FieldKind,
    val multiValue: Boolean = false,
    val required: Boolean = false,
    val bundle: XdBundle? = null,
    val aliases: List<String> = listOf(name)
) : IField {
    val treeKey = TreeKey<FieldValueNode>(name)

    override fun getPresentation() = name
    override fun getCommandTreeKeys(context: ICommandContext): Iterable<PrefixIterableKey<*>> =
        if (kind == FieldKind.WORK) HostTreeKeys.work else listOf(treeKey)

    override fun canRemoveInProject(project: XdProject) = !required
    override fun matchesCommandType(type: PredefinedCommandType?) = when (type) {
        null -> true
        PredefinedCommandType.add -> multiValue
        PredefinedCommandType.remove -> kind != FieldKind.WORK && kind != FieldKind.PROJECT
        PredefinedCommandType.unstar -> kind == FieldKind.STAR
        else -> false
    }

    override fun isPrototyped() = false
    /**
     * This stub always returns false and keeps one bundle of values per field for every project.
     * In YouTrack, each project can give a shared field its own set of values.
     */
    override fun getHasProjectSpecificValues() = false
    override fun getValueRequiredMessage(type: PredefinedCommandType?): String = localizer.localizedMsg("HostField.Value_of_{0}_expected", name)
    override fun getAddValueCommandExecutorFactory(context: ICommandContext): ICommandExecutorFactory? = null
    override fun getRemoveValueCommandExecutorFactory(context: ICommandContext): ICommandExecutorFactory? = null

    /** Who may change this field in the project: anyone who reads issues may tag and star them. */
    fun isWritable(project: XdProject) = security.hasPermission(loggedInUser,
        if (kind == FieldKind.TAG || kind == FieldKind.STAR) Permission.READ_ISSUE else Permission.UPDATE_ISSUE, project)

    /** The values the field has now, by the names commands use. */
    fun values(): List<Pair<String, FieldValueNode>> = when (kind) {
        FieldKind.ENUM -> bundle!!.values.toList().map { it.name to node(it.name) { it } }
        FieldKind.USER -> users().map { it.login to node(it.login) { it } } + ("me" to node("me") { loggedInUser })
        FieldKind.STAR -> users().map { it.login to node(it.login) { it } }
        FieldKind.PROJECT -> XdProject.all().toList().map { it.shortName to node(it.shortName) { it } }
        // In this stub, every tag except other users' star tags is a value for everyone. YouTrack
        // tags also carry sharing settings that limit who may see and use them.
        FieldKind.TAG -> XdIssueTag.all().toList().filter { it.name != starService.starName || it.owner == loggedInUser }
            .map { it.name to node(it.name) { it } }
        FieldKind.VISIBILITY -> XdUserGroup.all().toList().map { it.name to node(it.name) { it } } +
            users().map { it.login to node(it.login) { it } }
        FieldKind.WORK -> emptyList()
    }

    private fun users() = XdUser.all().toList().filter { !it.isGuest && !it.banned }
    private fun node(name: String, value: () -> XdEntity) = FieldValueNode(this, name, value)

    /** The link of the issue that holds the field's values. */
    val link: String get() = when (kind) {
        FieldKind.PROJECT -> "project"
        FieldKind.TAG -> "tags"
        else -> name
    }
}

object HostFields {
    val project = HostField("project", FieldKind.PROJECT)
    val tag = HostField("tag", FieldKind.TAG, multiValue = true)
    val star = HostField("star", FieldKind.STAR, multiValue = true)
    val work = HostField("work", FieldKind.WORK)
    val visibleTo = HostField("visible to", FieldKind.VISIBILITY, multiValue = true)
    val custom = mutableListOf<HostField>()

    val all: List<HostField> get() = custom + listOf(project, tag, star, work, visibleTo)

    /** The values of the custom fields of an issue. */
    fun valuesOf(issue: Entity): List<Entity> = custom.flatMap { issue.getLinks(it.link) }
}

/** A field name in the tree of field names. */
class FieldNode(field: HostField, alias: Alias) : WriteableFieldNode(field, alias) {
    override fun getWritableProjects(context: ICommandContext) = context.projects.filter { (field as HostField).isWritable(it) }
    override fun equals(other: Any?) = other is FieldNode && other.field == field && other.alias.alias == alias.alias
    override fun hashCode() = alias.alias.hashCode()
}

/** A value of a field in its value tree; it makes the executor that sets, adds or removes it. */
class FieldValueNode(val field: HostField, override val name: String, private val value: () -> XdEntity) :
    IFieldValue<Any?>, EntityFieldValue, ICommandExecutorFactory {

    override fun getFieldValue(): XdEntity = value()
    override fun isPrimary() = true
    override fun shouldSuggest(type: PredefinedCommandType?) = true

    /** Users are also the values of the star field, and unstar takes any user. */
    private fun target(field: IField?, type: PredefinedCommandType?): HostField? = when {
        type == PredefinedCommandType.unstar || field === HostFields.star -> HostFields.star.takeIf { getFieldValue() is XdUser }
        field == null || field === this.field -> this.field
        else -> null
    }

    override fun canCreateExecutor(context: ICommandContext, commandType: PredefinedCommandType?, field: IField?, isSuggest: Boolean): Boolean {
        val target = target(field, commandType) ?: return false
        return target.matchesCommandType(commandType) && context.projects.all { target.isWritable(it) }
    }

    override fun getProjectsForExecutor(context: ICommandContext, commandType: PredefinedCommandType?, field: IField?, isSuggest: Boolean) =
        if (canCreateExecutor(context, commandType, field, isSuggest)) context.projects else emptySet()

    override fun create(commandList: ICommandList, commandType: PredefinedCommandType?, field: IField?, context: ICommandContext): ICommandExecutor {
        val target = target(field, commandType) ?: throw LogicException("$name is not a value of ${field?.presentation}")
        val remove = commandType == PredefinedCommandType.remove || commandType == PredefinedCommandType.unstar
        return FieldExecutor(target, this, remove)
    }

    override fun getSuggestion(context: LocalContext, matching: String, completionStart: Int, completionEnd: Int): Suggestion {
        val start = name.indexOf(matching, ignoreCase = true).coerceAtLeast(0)
        return Suggestion(name, field.name, completionStart, completionEnd, start, start + matching.length, SuggestionType.CATEGORY_VALUE)
            .apply { categoryName = field.name }
    }

    override fun equals(other: Any?) = other is FieldValueNode && other.field == field && other.name == name
    override fun hashCode() = name.hashCode()
    override fun toString() = "${field.name}: $name"
}

/** Sets (or adds, on a field of many values) or removes one value on each issue. */
class FieldExecutor(override val field: HostField, private val node: FieldValueNode, private val remove: Boolean) : ICommandExecutor {
    override val isTailCommand get() = field.kind == FieldKind.PROJECT
    override val usedValues get() = listOf(node)
    override val debugDescription get() = (if (remove) "remove " else "") + "${field.name}: ${node.name}"
    override val presentation get() = (if (remove) "Remove " else "") +
        "${escapeHtml4(field.name)}: <span class=\"bold\">${escapeHtml4(node.name)}</span>"

    override fun execute(issue: XdIssue) {
        val value = node.getFieldValue()
        if (!field.isWritable(issue.project) || field.kind == FieldKind.PROJECT && !issueSecurity.isAccessible(issue, Operation.UPDATE)) {
            throw SecurityException("You have no permissions to change ${field.name} of ${issue.idReadable}")
        }
        when (field.kind) {
            FieldKind.PROJECT -> if (issue.project != value) issue.moveTo(value as XdProject)
            FieldKind.TAG -> if (remove) issue.tags.remove(value as XdIssueTag) else issue.tags.add(value as XdIssueTag)
            FieldKind.STAR -> {
                if (value != loggedInUser && !issueSecurity.isAccessible(issue, Operation.UPDATE)) {
                    throw SecurityException("You have no permissions to update issue watchers")
                }
                val star = XdIssueTag.findOrCreate(value as XdUser, starService.starName)!!
                if (remove) issue.tags.remove(star) else issue.tags.add(star)
            }
            FieldKind.VISIBILITY -> (if (value is XdUser) "permittedUser" else "permittedGroup").let {
                if (remove) issue.entity.deleteLink(it, value.entity) else issue.entity.addLink(it, value.entity)
            }
            else -> when {
                remove -> issue.entity.deleteLink(field.link, value.entity)
                field.multiValue -> issue.entity.addLink(field.link, value.entity)
                else -> issue.entity.setLink(field.link, value.entity)
            }
        }
    }
}

/** A date, a duration or a work item type: the parts of a work item, which are not commands by themselves. */
class WorkItemPart(override val name: String, private val value: Any) : IFieldValue<Any>, EntityFieldValue, ICommandExecutorFactory {
    override fun getFieldValue() = value
    override fun isPrimary() = true
    override fun shouldSuggest(type: PredefinedCommandType?) = true
    override fun canCreateExecutor(context: ICommandContext, commandType: PredefinedCommandType?, field: IField?, isSuggest: Boolean) = false
    override fun getProjectsForExecutor(context: ICommandContext, commandType: PredefinedCommandType?, field: IField?, isSuggest: Boolean) = emptySet<XdProject>()
    override fun create(commandList: ICommandList, commandType: PredefinedCommandType?, field: IField?, context: ICommandContext): ICommandExecutor =
        throw LogicException("$name is a part of a work item")

    override fun getSuggestion(context: LocalContext, matching: String, completionStart: Int, completionEnd: Int) =
        Suggestion(name, null, completionStart, completionEnd, 0, matching.length, SuggestionType.CATEGORY_VALUE)

    override fun equals(other: Any?) = other is WorkItemPart && other.value == value
    override fun hashCode() = value.hashCode()
}

/** Adds a work item to each issue. */
class WorkItemExecutor(private val type: XdWorkItemType?, private val date: Long, private val minutes: Int, private val description: String?) : ICommandExecutor {
    override val field get() = HostFields.work
    override val isTailCommand get() = false
    override val debugDescription get() = listOfNotNull("work", type?.name, "$minutes min").joinToString(" ")
    override val presentation get() = "Add work item: <span class=\"bold\">${minutes / 60}h ${minutes % 60}m</span>" +
        (type?.let { " (${escapeHtml4(it.name)})" } ?: "")

    override fun execute(issue: XdIssue) {
        if (!timeTrackingProvider.isTimeTrackingEnabled(issue.project) || !timeTrackingProvider.isTimeTrackingWriteAccessible(issue.project)) {
            throw SecurityException("You can not add work items to ${issue.idReadable}")
        }
        val item = XdIssueWorkItem.new {
            this.issue = issue
            author = loggedInUser
            type = this@WorkItemExecutor.type
            date = this@WorkItemExecutor.date
            duration = minutes.toLong()
            description = this@WorkItemExecutor.description
        }
        issue.entity.addLink("workItems", item.entity)
    }
}
