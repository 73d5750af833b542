// Stand-in for the host's API annotations (jetbrains.youtrack.core.annotations).
package jetbrains.youtrack.core.annotations

enum class ApiScope { WORKFLOW }

@Target(AnnotationTarget.FUNCTION)
annotation class ApiMethod(val scope: ApiScope)

@Target(AnnotationTarget.FUNCTION)
annotation class ApiJsIgnore

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER)
annotation class ApiDoc(val text: String)

/** Marks a bean that keeps state of this node only. */
@Target(AnnotationTarget.CLASS)
annotation class LocalScoped
