/*
 * Builds a bold HTML anchor to an issue's page, which the link executors use as the issue
 * reference in their previews.
 */
@file:JvmName("LinkCommandExecutorKt")

package jetbrains.youtrack.commands.impl.executor

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.spring.controller.BaseApplication

import org.apache.commons.lang3.StringEscapeUtils.escapeHtml4

val XdIssue.reference: String
    get() {
        // This needs a current request, because the issue URL is prefixed with the request's
        // context path.
        val path = BaseApplication.getNotNullRequest().contextPath
        // The URL and the summary are HTML-escaped because they sit inside attribute values.
        return "<span class=\"bold\"><a href=\"" + escapeHtml4(path + "/issue/" + idReadable) + "\" title=\"" + escapeHtml4(summary) + "\">" + idReadable + "</a></span>"
    }
