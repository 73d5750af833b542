/*
 * Command cell for a work item value that flags itself as an error when the selected issues cannot
 * receive work items, and then explains why. isError and getText both read the same context:
 * whether the selection holds drafts, and for each selected project whether time tracking is
 * enabled and write-accessible through the time tracking provider. getText picks one localized
 * message by a fixed priority; otherwise it returns the field value cell's own text.
 */
package jetbrains.youtrack.commands.impl;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.timeTracking.TimeTrackingProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

public class WorkItemValueCell extends FieldValueCell {
  protected final Iterable<String> trees;

  public WorkItemValueCell(int startToken, int endToken, Iterable<String> trees) {
    super(startToken, endToken, null, null);
    this.trees = trees;
  }

  public boolean isError() {
    final TimeTrackingProvider provider = (TimeTrackingProvider) ServiceLocator.getBean("timeTrackingProvider");
    // The cell is an error when any selected issue is a draft, or when at least one selected
    // project has time tracking disabled or lacks write access to it. With no drafts and no
    // selected projects, the cell is valid.
    return getContext().containsDrafts() || !(QueryOperations.isEmpty(Sequence.fromIterable(getContext().getSelectedProjects()).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(provider.isTimeTrackingEnabled(it)) || !(provider.isTimeTrackingWriteAccessible(it));
      }
    })));
  }

  public String getText() {
    if (isError()) {
      // Drafts take priority: even if some projects also lack time tracking, only the draft
      // message is shown.
      if (getContext().containsDrafts()) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkItemDateOrDurationCell.Can_not_add_work_item_to_issue_draft", new Object[0]);
      } else {
        final TimeTrackingProvider provider = (TimeTrackingProvider) ServiceLocator.getBean("timeTrackingProvider");
        // Disabled time tracking is reported before missing access, so a project with both
        // problems appears only in this list.
        Iterable<Entity> projectsNoTT = Sequence.fromIterable(getContext().getSelectedProjects()).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return !(provider.isTimeTrackingEnabled(it));
          }
        });
        // Project names are joined with a localized separator. A project without a name
        // contributes the value that IssueFolderImpl.getNullName returns.
        String comma = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkItemDateOrDurationCell.comma", new Object[0]);
        if (!(QueryOperations.isEmpty(projectsNoTT))) {
          String list = IterableUtils.join(Sequence.fromIterable(projectsNoTT).select(new ISelector<Entity, String>() {
            public String select(Entity it) {
              return PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName());
            }
          }), comma);
          // Skipping one element leaves nothing only when the list holds exactly one project,
          // which selects the singular message. For example, two disabled projects A and B produce
          // the plural message, with A and B joined by the separator.
          if (QueryOperations.isEmpty(QueryOperations.skip(projectsNoTT, 1))) {
            return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkItemDateOrDurationCell.Time_tracking_is_not_enabled_for_project_{0}", new Object[]{list});
          } else {
            return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkItemDateOrDurationCell.Time_tracking_is_not_enabled_for_projects_{projects_list}", new Object[]{list});
          }
        } else {
          // Reached only when every selected project has time tracking enabled, so this list names
          // the projects the user may not write work items to.
          Iterable<Entity> projectsNoAccess = Sequence.fromIterable(getContext().getSelectedProjects()).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              return !(provider.isTimeTrackingWriteAccessible(it));
            }
          });
          if (!(QueryOperations.isEmpty(projectsNoAccess))) {
            String list = IterableUtils.join(Sequence.fromIterable(projectsNoAccess).select(new ISelector<Entity, String>() {
              public String select(Entity it) {
                return PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName());
              }
            }), comma);
            if (QueryOperations.isEmpty(QueryOperations.skip(projectsNoAccess, 1))) {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkItemDateOrDurationCell.You_have_no_permissions_to_add_work_items_to_project_{0}", new Object[]{list});
            } else {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkItemDateOrDurationCell.You_have_no_rights_to_add_work_items_to_projects_{projects_list}", new Object[]{list});
            }
          }
        }
      }
    }
    // Reached when isError is false, or when neither filtered list turns out to be non-empty.
    return super.getText();
  }
}
