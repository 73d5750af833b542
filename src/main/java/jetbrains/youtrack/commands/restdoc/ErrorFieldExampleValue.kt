/*
 * Provides true as the constant example value for the error field.
 */
package jetbrains.youtrack.commands.restdoc

object ErrorFieldExampleValue : () -> Boolean {
    override fun invoke(): Boolean {
        return true
    }
}
