/*
 * Decides whether a parsed field node can be used in a command. It rejects anything that is not a
 * field node, non-primary nodes when onlyPrimary() is set, aliases not marked as commands, and
 * writeable fields that cannot be written in the context's projects. The project field is then
 * accepted only if every selected issue allows a project change. Any other field is asked whether
 * it fits this predicate's command type.
 */
package jetbrains.youtrack.commands.impl;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.WriteableFieldNode;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.ICommandParserPredicate;
import jetbrains.youtrack.api.parser.IField;

public abstract class BaseFieldPredicate implements ICommandParserPredicate {

  public BaseFieldPredicate() {
  }

  @Override
  public boolean matches(Object object) {
    if (!(object instanceof BaseFieldNode)) {
      return false;
    }
    BaseFieldNode node = (BaseFieldNode) object;
    if (onlyPrimary() && !node.isPrimary()) {
      return false;
    }
    if (!node.getFieldAlias().isCommand()) {
      return false;
    }

    // castOrNull yields null for nodes that are not WriteableFieldNode, so those nodes skip the
    // write-access check.
    WriteableFieldNode writeableNode = castOrNull(node, WriteableFieldNode.class);
    if (writeableNode != null && !writeableNode.isWriteAccessibleInProjects(getContext())) {
      return false;
    }

    // This is a reference comparison with the bean instance, so only that exact object takes the
    // project branch.
    if (node.getField() == (IField) ServiceLocator.getBean("predefinedFieldProject")) {
      return getContext().allSelectedIssues(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
        public Boolean invoke(Entity it) {
          return ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).canChangeProject(it);
        }
      });
    } else
      return node.getField().matchesCommandType(getCommandType());
  }

  public IField getField() {
    // Returns null unless a subclass overrides it.
    return null;
  }

  private static <T> T castOrNull(Object object, Class<T> clazz) {
    // The cast cannot fail because isInstance has already confirmed the type, and a null object
    // gives null.
    return clazz.isInstance(object) ? (T) object : null;
  }
}
