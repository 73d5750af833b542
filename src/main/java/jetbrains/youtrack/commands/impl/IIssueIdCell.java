package jetbrains.youtrack.commands.impl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.commands.ICell;

/**
 * A cell that names an issue and can return that issue's entity.
 */
public interface IIssueIdCell extends ICell {
  
  public Entity getIssue();
}
