/*
 * Builds a bad-request error listing the text of each erroneous command, one per line.
 */
package jetbrains.youtrack.commands.rest

import javax.ws.rs.BadRequestException

import jetbrains.youtrack.api.commands.ICommandList

import org.apache.commons.lang3.StringEscapeUtils

class BadCommandException(commandList: ICommandList) : BadRequestException(
        commandList.commands.filter { it.isError }.map {
            // Escaped so command text is not read as HTML markup; trim() later drops the final
            // newline.
            StringEscapeUtils.escapeHtml4(it.text)
        }.fold(StringBuilder()) { builder, item ->
            builder.append(item).append("\n")
        }.toString().trim()
)
