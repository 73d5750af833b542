/*
 * Holds a token range in a parsed command that names one issue to link to, and supplies issue
 * suggestions while it is typed. The issue comes from the IssueFieldValue given at construction.
 * isError and getText flag a missing issue, an issue the user cannot LINK, and a target that is
 * the single selected issue. Suggestions combine matches on the issue id with full-text matches
 * once the prefix has at least three characters. Both lists exclude the selected issues and pass
 * through Permissions.apply for the current user.
 */
package jetbrains.youtrack.commands.impl.cell;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueFieldValue;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.highlight.IssueFieldsDecorator;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.exodus.query.PropertyStartsWith;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.context.ICommandContext;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.api.parser.Suggestion;
import jetbrains.youtrack.api.parser.SuggestionType;
import jetbrains.youtrack.api.security.IssueSecurityService;
import jetbrains.youtrack.core.persistent.issue.XdIssue;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permissions;
import jetbrains.youtrack.parser.api.IWord;
import jetbrains.youtrack.parser.api.WordStringUtil;
import jetbrains.youtrack.parser.base.SuggestItem;
import jetbrains.youtrack.textindex.TextIndexManagerCompat;

import kotlinx.dnq.XdEntity;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class AnyIssueIdCell extends AbstractTokensCell implements IIssueIdCell {
  private IssueFieldValue issueFieldValue;

  public AnyIssueIdCell(int startToken, int endToken, IFieldValue<XdIssue> issueFieldValue) {
    super(startToken, endToken, null, null);
    // The cast requires an IssueFieldValue; any other IFieldValue implementation fails here with a
    // ClassCastException.
    this.issueFieldValue = (IssueFieldValue) issueFieldValue;
  }

  @Override
  public Iterable<SuggestItem> getSuggestions(int pos) {
    // Delegates to the static variant, passing the text from the start token up to pos as the
    // completion prefix.
    return getSuggestions(getTokens(), getStartToken(), stopToken, getContext(), getStartOffset(pos), getEndOffset(pos), getMatch(pos), getText(getStartToken(), pos));
  }

  @Override
  public String getDebugDescription() {
    // "(bad)" is appended when no issue entity could be resolved.
    return "issueId:" + super.getCellText() + (EntityOperations.equals(getIssueEntity(), null) ? "(bad)" : "");
  }

  @Override
  public XdIssue getIssue() {
    return issueFieldValue.getFieldValue();
  }

  private Entity getIssueEntity() {
    return issueFieldValue.getIssueEntity();
  }

  @Override
  public boolean isError() {
    // Also an error when exactly one issue is selected and it is the target. With two selected
    // issues that include the target, this returns false.
    if (EntityOperations.equals(getIssueEntity(), null) || !((IssueSecurityService) ServiceLocator.getBean("issueSecurityService")).isAccessible(getIssueEntity(), Operation.LINK)) {
      return true;
    }
    Iterable<XdIssue> selected = getContext().getSelectedIssues();
    return (QueryOperations.getSize(selected) == 1) && QueryOperations.contains(selected, getIssue());
  }

  @Override
  public String getText() {
    Entity issue = getIssueEntity();
    String error = null;
    // Messages are built only for a resolved issue; an unresolved one falls through to the plain
    // text even though isError is true.
    if (!EntityOperations.equals(issue, null)) {
      if (!((IssueSecurityService) ServiceLocator.getBean("issueSecurityService")).isAccessible(issue, Operation.LINK)) {
        error = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AnyIssueIdCell.You_do_not_have_permission_to_add_link_for_issue_{0}", new Object[]{((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)});
      } else if (isError()) {
        error = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AnyIssueIdCell.Can_t_link_issue_with_itself", new Object[0]);
      }
    }
    return error != null ? error : super.getText();
  }

  @Override
  public String getUnderlineStyle() {
    return "field";
  }

  public static Iterable<SuggestItem> getSuggestions(List<IWord> tokens, final int startToken, final int endToken, ICommandContext ctx, final int completionStart, final int completionEnd, final int match, final String prefix) {
    List<Entity> allSelectedIssues = Sequence.fromIterable(ctx.getSelectedIssues()).select(XdEntity::getEntity).toListSequence();
    Collection<Entity> selectedIssuesById = Collections.emptyList();
    final String lowerCasePrefix = prefix.toLowerCase();
    // The id-substring filter on selected issues runs only when more than one is selected. For
    // example, prefix "b-1" matches "AB-12" after lowercasing.
    if (allSelectedIssues.size() > 1) {
      selectedIssuesById = ListSequence.<Entity>fromList(allSelectedIssues).where(new IWhereFilter<Entity>() {
            @Override
            public boolean accept(Entity it) {
              return ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).getId(it).toLowerCase().indexOf(lowerCasePrefix) != -1;
            }
      }).toListSequence();
    }
    Entity preferableProject = null;
    // A preferable project is set only when all selected issues share a project. It then narrows
    // number-only searches and puts that project's text matches first.
    if (ctx.isSelectedIssuesFromSameProject()) {
      preferableProject = QueryOperations.getFirst(ctx.getSelectedProjects());
    }

    // Every suggestion path filters against this set, so no selected issue is ever offered.
    final Set<Entity> selected = new HashSet<Entity>();
    selected.addAll(allSelectedIssues);

    Iterable<Entity> issuesById = getIssuesByIdSearch(lowerCasePrefix, preferableProject);

    if (selectedIssuesById.size() > 0) {
      issuesById = QueryOperations.concat(selectedIssuesById, issuesById);
    }

    Iterable<SuggestItem> resById = Sequence.fromIterable(((Permissions) ServiceLocator.getBean("permissions")).apply(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), issuesById)).where(new IWhereFilter<Entity>() {
          @Override
          public boolean accept(Entity it) {
            return !selected.contains(it);
          }
    }).select(new ISelector<Entity, SuggestItem>() {
          @Override
          public SuggestItem select(Entity it) {
            return AnyIssueIdCell.getSuggestion(it, completionStart, completionEnd, lowerCasePrefix);
          }
    });
    return getTextSearchSuggests(lowerCasePrefix, preferableProject, tokens, startToken, endToken, completionStart, completionEnd, resById, selected);
  }

  /**
   * An empty prefix yields all issues, or the preferable project's issues; otherwise the prefix
   * search runs. Both results are ordered by the updated property.
   */
  private static Iterable<Entity> getIssuesByIdSearch(String prefix, Entity preferableProject) {
    Iterable<Entity> issuesById;
    if (prefix == null || prefix.length() == 0) {
      issuesById = (EntityOperations.equals(preferableProject, null) ? QueryOperations.queryGetAll("Issue") : AssociationSemantics.getToMany(preferableProject, "issues"));
    } else {
      issuesById = getIssuesByPrefixUnsecuredUnsorted(prefix, preferableProject);
    }
    return QueryOperations.query(issuesById, "Issue", new SortByProperty(null, "updated", false));
  }

  private static Iterable<Entity> getIssuesByPrefixUnsecuredUnsorted(String prefix, Entity preferableProject) {
    Iterable<Entity> result = QueryOperations.empty("Issue");
    if (prefix == null) {
      return result;
    }
    // Java's split drops trailing empty strings: "ab-12" gives ["ab","12"], "ab-" gives ["ab"],
    // and "-" gives an empty array. That is why the trailing "-" is checked separately below.
    String[] prefixes = prefix.split("-");
    if (prefixes.length == 0) {
      return result;
    }
    if (prefixes.length == 1) {
      // A positive number alone, such as "12", matches issue numbers starting with 12. Otherwise
      // "ab" matches projects whose shortName starts with "ab", while "ab-" needs an exact
      // shortName.
      final long numericPrefix = parseNumberInProject(prefixes[0]);
      if (numericPrefix <= 0) {
        Iterable<Entity> projects = prefix.endsWith("-") ? QueryOperations.query(null, "Project", new PropertyEqual("shortName", prefixes[0])) : QueryOperations.query(null, "Project", new PropertyStartsWith("shortName", prefixes[0]));
        result = issuesOfProjects(projects);
      } else {
        result = getIssuesByNumberPrefix(numericPrefix);
        if (!EntityOperations.equals(preferableProject, null)) {
          result = QueryOperations.intersect(result, issuesOfProjects(QueryOperations.singleton(preferableProject)));
        }

      }
      return result;
    } else {
      // Only the first two parts are used. A non-numeric or non-positive second part, as in
      // "ab-x", gives no results.
      final long numberInProject = parseNumberInProject(prefixes[1]);
      if (numberInProject <= 0) {
        return result;
      }
      Iterable<Entity> projects = QueryOperations.query(null, "Project", new PropertyEqual("shortName", prefixes[0]));
      if (QueryOperations.isEmpty(projects)) {
        return result;
      }
      result = QueryOperations.intersect(getIssuesByNumberPrefix(numberInProject), issuesOfProjects(projects));
      return result;
    }
  }

  private static Iterable<Entity> issuesOfProjects(Iterable<Entity> projects) {
    Iterable<Entity> result = QueryOperations.empty("Issue");
    for (Entity p : Sequence.fromIterable(projects)) {
      result = QueryOperations.union(result, QueryOperations.query(null, "Issue", new LinkEqual("project", p)));
    }
    return result;
  }

  /**
   * Worked example: n=1 with 250 issues in total yields number 1, then 10..19 and 100..199; at
   * n=1000 the loop stops. The bound is the total issue count across all projects.
   */
  private static Iterable<Entity> getIssuesByNumberPrefix(long n) {
    Iterable<Entity> result = QueryOperations.query(null, "Issue", new PropertyEqual("numberInProject", n));
    long issueCount = QueryOperations.getSize(QueryOperations.queryGetAll("Issue"));
    long addend = 1;
    while (true) {
      n *= 10;
      addend *= 10;
      if (n >= issueCount) {
        break;
      }
      // Matches the range from n up to just below n + addend, that is the numbers with the typed
      // digits followed by one more digit position.
      result = QueryOperations.union(result, QueryOperations.query(null, "Issue", new And(new PropertyRange("numberInProject", n, PrimitiveAssociationSemantics.positiveInfinity(Long.class)), new PropertyRange("numberInProject", PrimitiveAssociationSemantics.negativeInfinity(Long.class), PrimitiveAssociationSemantics.previousLess(n + addend, Long.class)))));
    }
    return result;
  }

  /**
   * Any parse failure returns -1, so callers treat non-numbers the same as zero or negative
   * values.
   */
  private static long parseNumberInProject(String numStr) {
    try {
      return Long.parseLong(numStr);
    } catch (Exception ignore) {
      return -1;
    }
  }

  protected static Iterable<SuggestItem> getTextSearchSuggests(String prefix, Entity preferableProject, final List<IWord> tokens, final int startToken, final int endToken, final int completionStart, final int completionEnd, Iterable<SuggestItem> resById, final Set<Entity> excepting) {
    // Text search runs only for prefixes of three or more characters; shorter ones return just the
    // id suggestions.
    if (prefix != null && prefix.length() > 0 && prefix.length() >= 3) {
      final String[] searchWords = ((WordStringUtil) ServiceLocator.getBean("wordStringUtil")).toStrings(tokens, startToken, endToken);
      // When the tokens are an existing project shortName, "-" and a positive number, the prefix
      // is wrapped in double quotes before the text search. For example, ab-12 becomes "ab-12".
      if (searchWords.length == 3) {
        if (searchWords[1].equals("-") && isNaturalInt(searchWords[2])) {
          Iterable<Entity> prj = QueryOperations.query(null, "Project", new PropertyEqual("shortName", searchWords[0]));
          if (!EntityOperations.equals(QueryOperations.getFirst(prj), null)) {
            prefix = '"' + prefix + '"';
          }
        }
      }

      Iterable<Entity> issuesByTextSearch;

      // With a preferable project, its matches come first and the rest follow, each part ordered
      // by the updated property.
      if (EntityOperations.equals(preferableProject, null)) {
        issuesByTextSearch = QueryOperations.query(search(null, prefix), "Issue", new SortByProperty(null, "updated", false));
      } else {
        Iterable<Entity> fromPreferableProject = QueryOperations.query(search(QueryOperations.query(null, "Issue", new LinkEqual("project", preferableProject)), prefix), "Issue", new SortByProperty(null, "updated", false));
        Iterable<Entity> other = QueryOperations.query(search(QueryOperations.query(null, "Issue", new UnaryNot(new LinkEqual("project", preferableProject))), prefix), "Issue", new SortByProperty(null, "updated", false));
        issuesByTextSearch = QueryOperations.concat(fromPreferableProject, other);
      }
      Iterable<SuggestItem> resByTextSuggest = Sequence.fromIterable(((Permissions) ServiceLocator.getBean("permissions")).apply(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), issuesByTextSearch)).where(new IWhereFilter<Entity>() {
            @Override
            public boolean accept(Entity it) {
              return !excepting.contains(it);
            }
      }).select(new ISelector<Entity, SuggestItem>() {
            @Override
            public SuggestItem select(Entity it) {
              return AnyIssueIdCell.getTextSearchSuggestion(it, searchWords, completionStart, completionEnd);
            }
      });

      // Id-based suggestions always come before text-search suggestions.
      return Sequence.fromIterable(resById).concat(Sequence.fromIterable(resByTextSuggest));

    }
    return resById;
  }

  private static Iterable<Entity> search(@Nullable Iterable<Entity> issues, String query) {
    return ((TextIndexManagerCompat) ServiceLocator.getBean("textIndexManager")).findIssuesBySummaryAndDescription(issues, query);
  }

  public static SuggestItem getSuggestion(final Entity issue, int completionStart, int completionEnd, String prefix) {
    final int prefixLen = prefix.length();
    // Marks where the typed prefix occurs in the lowercased id. For id "AB-12" and prefix "b-1",
    // the match spans 1 to 4.
    int matchStart = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue).toLowerCase().indexOf(prefix);
    int matchEnd = matchStart + prefixLen;
    // StringUtils.substring returns null for a null summary and keeps at most the first 70
    // characters otherwise.
    Suggestion s = new Suggestion(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), StringUtils.substring((String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null), 0, 70), completionStart, completionEnd, matchStart, matchEnd, SuggestionType.CATEGORY_VALUE);
    // Resolved issues get the resolved CSS class so they can be styled apart from open ones.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isResolved(issue)) {
      s.setOptionCssClass(Suggestion.RESOLVED_ISSUE_CSS_CLASS);
    }
    return s;
  }

  public static SuggestItem getTextSearchSuggestion(final Entity issue, String[] searchWords, int completionStart, int completionEnd) {
    Suggestion s = new Suggestion(
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue),
        getTextSearchDescription(issue, searchWords),
        completionStart,
        completionEnd,
        SuggestionType.CATEGORY_VALUE
    );
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isResolved(issue)) {
      s.setOptionCssClass(Suggestion.RESOLVED_ISSUE_CSS_CLASS);
    }
    return s;
  }

  public static String getTextSearchDescription(Entity issue, String[] searchWords) {
    // Joins the highlighted summary and the highlighted description with a single space.
    return IssueFieldsDecorator.getHightlighed((String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null), searchWords, 70, 15) + " " + IssueFieldsDecorator.getHightlighed(PrimitiveAssociationSemantics.getBlobAsString(issue, "description"), searchWords, 70, 15);
  }

  /**
   * Only positive values within int range pass: "0", "-3" and "3000000000" all return false.
   */
  private static boolean isNaturalInt(String s) {
    try {
      return Integer.parseInt(s) > 0;
    } catch (NumberFormatException e) {
      return false;
    }
  }
}
