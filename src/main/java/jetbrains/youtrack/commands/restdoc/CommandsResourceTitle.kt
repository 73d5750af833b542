/*
 * Returns the constant title of the commands resource and takes no input.
 */
package jetbrains.youtrack.commands.restdoc

object CommandsResourceTitle : () -> String {
    override fun invoke(): String {
        return "Commands"
    }
}
