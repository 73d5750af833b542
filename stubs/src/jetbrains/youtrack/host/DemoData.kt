// Stand-in for the host's database (part of the example host): loads the demo data file (projects,
// users, groups, roles, fields and values, tags, link types, issues) into the in-memory store.
package jetbrains.youtrack.host

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.exodus.entitystore.InMemoryEntityStore
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Grant
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdBundle
import jetbrains.youtrack.persistent.XdBundleElement
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdWorkItemType
import jetbrains.youtrack.persistent.tags
import kotlinx.dnq.query.toList
import java.io.InputStream
import java.util.Locale

object DemoData {
    fun load(input: InputStream) {
        val data = ObjectMapper().readTree(input)
        InMemoryEntityStore.clear()
        HostFields.custom.clear()
        security.grants.clear()
        XdApplicationMetaData.locale = Locale(data.path("locale").asText("en"))

        data.path("groups").forEach { XdUserGroup.new { name = it["name"].asText(); allUsersGroup = it.path("allUsers").asBoolean() } }
        data.path("users").forEach { user ->
            XdUser.new {
                login = user["login"].asText()
                fullName = user.path("fullName").textOrNull()
                banned = user.path("banned").asBoolean()
                timeZoneId = user.path("timeZone").textOrNull()
                user.path("groups").forEach { groups.add(XdUserGroup.findByName(it.asText())!!) }
            }
        }
        val roles = data.path("roles").fields().asSequence().associate { (name, permissions) ->
            name to permissions.flatMap { if (it.asText() == "*") Permission.values().toList() else listOf(Permission.valueOf(it.asText())) }.toSet()
        }
        data.path("grants").forEach {
            security.grants.add(Grant(roles.getValue(it["role"].asText()), it.path("user").textOrNull(), it.path("group").textOrNull(), it.path("project").textOrNull()))
        }
        data.path("projects").forEach { project ->
            val xdProject = XdProject.new {
                shortName = project["shortName"].asText()
                name = project.path("name").asText(shortName)
                typeName = project.path("type").textOrNull()
                timeTrackingEnabled = project.path("timeTracking").asBoolean()
            }
            project.path("workTypes").forEach { type ->
                val existing = XdWorkItemType.all().toList().firstOrNull { it.name == type.asText() }
                (existing ?: XdWorkItemType.new { name = type.asText() }).projects.add(xdProject)
            }
        }
        data.path("fields").forEach { field ->
            val kind = FieldKind.valueOf(field.path("type").asText("enum").uppercase())
            val bundle = if (kind != FieldKind.ENUM) null else XdBundle.new {
                name = field["name"].asText()
                acceptsNewValues = field.path("acceptsNewValues").asBoolean()
                field.path("values").forEach { value ->
                    values.add(XdBundleElement.new {
                        name = value.path("name").textOrNull() ?: value.asText()
                        resolved = value.path("resolved").asBoolean()
                    })
                }
            }
            HostFields.custom.add(HostField(field["name"].asText(), kind, field.path("multi").asBoolean(), field.path("required").asBoolean(),
                bundle, listOf(field["name"].asText()) + field.path("aliases").map { it.asText() }))
        }
        data.path("tags").forEach { tag -> XdIssueTag.new { name = tag["name"].asText(); owner = tag.path("owner").textOrNull()?.let { XdUser.findUser(it) } } }
        data.path("linkTypes").forEach { type ->
            XdIssueLinkPrototype.new {
                name = type["name"].asText()
                sourceToTarget = type["sourceToTarget"].asText()
                targetToSource = type.path("targetToSource").asText(sourceToTarget)
                directed = type.path("directed").asBoolean()
            }
        }
        val issues = data.path("issues").map { loadIssue(it) }
        data.path("issues").zip(issues).forEach { (issue, source) ->
            issue.path("links").forEach { link ->
                val type = XdIssueLinkPrototype.all().toList().first { it.sourceToTarget == link["type"].asText() }
                type.link(source, XdIssue.findById(link["issue"].asText())!!)
            }
        }
        InMemoryEntityStore.flush()
    }

    private fun loadIssue(issue: JsonNode) =
        XdIssue.new {
            moveTo(XdProject.findByShortName(issue["project"].asText())!!)
            summary = issue.path("summary").textOrNull()
            description = issue.path("description").textOrNull()
            reporter = issue.path("reporter").textOrNull()?.let { XdUser.findUser(it) }
            isDraft = issue.path("draft").asBoolean()
            issue.path("fields").fields().forEach { (fieldName, values) ->
                val field = HostFields.custom.first { it.name == fieldName }
                (if (values.isArray) values.toList() else listOf(values)).forEach { value ->
                    val node = field.values().first { it.first == value.asText() }.second
                    entity.addLink(field.link, node.getFieldValue().entity)
                }
            }
            issue.path("tags").forEach { tag -> tags.add(XdIssueTag.all().toList().first { it.name == tag.asText() }) }
        }

    private fun JsonNode.textOrNull() = if (isMissingNode || isNull) null else asText()
}
