package jetbrains.youtrack.commands.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.rest.IntelliSense;
import jetbrains.charisma.rest.IsIssueAccessibleSecurityConstraint;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.rest.IsNotGuestSecurityConstraint;
import jetbrains.charisma.rest.RestUtil;
import jetbrains.charisma.rest.TokenStyleUtil;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.CommandService;
import jetbrains.youtrack.api.commands.ICell;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.commands.recent.RecentCommandsCache;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.parser.base.StyleRange;
import jetbrains.youtrack.parser.base.SuggestItem;
import kotlinx.dnq.XdEntityKt;

/**
 * REST endpoints under /issue that apply a command to an issue or return completion data for a
 * command being typed. Every endpoint first requires a logged-in, non-guest user with read access
 * to the issue, which the issueById transformer resolves from the path. The two execute endpoints
 * pass the command to the command service and turn a LocalizedLogicException into a
 * BadRequestException. The runAs parameter switches the server principal to the named user for the
 * call and restores it in a finally block. suggestCommand parses the command for the single issue
 * and combines completions, recent commands and highlighting ranges.
 */
@Path("/issue")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class IssueResource implements Resource {
  public IssueResource() {
  }

  // Replies with a plain confirmation string that echoes the command and takes no runAs parameter.
  @POST
  @Path("/execute/{issue}")
  public String post_ExecuteIssue(
    @PathParam("issue") @Transformer("issueById") final Entity issue,
    @QueryParam("command") final String command,
    @QueryParam("comment") final String comment,
    @QueryParam("group") final String group,
    @QueryParam("disableNotifications") final boolean disableNotifications) {
    IsLoggedInSecurityConstraint.check();
    IsNotGuestSecurityConstraint.check();
    // Only read access is checked here, before the command service is called.
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    try {
      ((CommandService) ServiceLocator.getBean("commandService")).execute(issue, command, comment, group, disableNotifications);
    } catch (LocalizedLogicException e) {
      // Newlines are removed so the error message stays on one line in the bad-request response.
      throw new BadRequestException(e.getLocalizedMessage().replaceAll("\n", ""));
    }
    return "Command applied: " + command;
  }

  // Has the same runAs flow as CommandRestUtil.applyCommandRunAs, written inline so that logic
  // errors from either branch become bad requests. On success it returns an empty 200 response.
  @POST
  @Path("/{issue}/execute")
  public Response post_IssueExecute(
    @PathParam("issue") @Transformer("issueById") final Entity issue,
    @QueryParam("command") final String command,
    @QueryParam("comment") final String comment,
    @QueryParam("group") final String group,
    @QueryParam("disableNotifications") final boolean disableNotifications,
    @QueryParam("runAs") final String runAs) {
    IsLoggedInSecurityConstraint.check();
    IsNotGuestSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    try {
      if (runAs != null && runAs.length() > 0) {
        // Impersonation for execution requires ADMIN_UPDATE_APP in the project of the target
        // issue, checked against the real current user before any switch.
        if (!((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.ADMIN_UPDATE_APP, AssociationSemantics.getToOne(issue, "project"), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
          throw new ForbiddenException(RestUtil.createSecurityErrorMessage(Permission.ADMIN_UPDATE_APP));
        }
        Entity asUser = UserImpl.findUser(runAs);
        // An unknown runAs login fails here, before the principal is changed.
        ResponseUtil.assertExist("No such user", asUser, "User", true);
        // The finally block restores the principal even if the command fails, and this happens
        // before the outer catch converts the error.
        try {
          ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(asUser);
          ((CommandService) ServiceLocator.getBean("commandService")).execute(issue, command, comment, group, disableNotifications);
        } finally {
          ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
        }
      } else {
        ((CommandService) ServiceLocator.getBean("commandService")).execute(issue, command, comment, group, disableNotifications);
      }
    } catch (LocalizedLogicException e) {
      throw new BadRequestException(e.getLocalizedMessage().replaceAll("\n", ""));
    }
    return Response.ok().build();
  }

  // Returns completions for the command text at the caret position, optionally computed as another
  // user.
  @GET
  @Path("/{issue}/execute/intellisense")
  public IntelliSense get_IssueExecuteIntellisense(
    @PathParam("issue") @Transformer("issueById") final Entity issue,
    @QueryParam("command") final String command,
    @QueryParam("runAs") final String runAs,
    @QueryParam("caret") final Integer caret,
    @QueryParam("optionsLimit") final Integer optionsLimit) {
    IsLoggedInSecurityConstraint.check();
    IsNotGuestSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    IntelliSense intelliSense;
    if (runAs != null && runAs.length() > 0) {
      // Suggestions as another user need ADMIN_READ_APP, which is checked without a project,
      // unlike the project-scoped ADMIN_UPDATE_APP used for execution.
      if (!((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.ADMIN_READ_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
        throw new ForbiddenException(RestUtil.createSecurityErrorMessage(Permission.ADMIN_READ_APP));
      }
      Entity asUser = UserImpl.findUser(runAs);
      ResponseUtil.assertExist("No such user", asUser, "User", true);
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(asUser);
        // The suggestions are computed while the temporary principal is set, and it is unset
        // afterwards even if parsing or suggesting throws.
        intelliSense = this.suggestCommand(issue, command, caret, optionsLimit);
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    } else {
      intelliSense = this.suggestCommand(issue, command, caret, optionsLimit);
    }
    return intelliSense;
  }

  private IntelliSense suggestCommand(Entity issue, String command, Integer caret, Integer optionsLimit) {
    Context context = new Context();
    // The parse context holds only this one issue as the selection.
    context.setSelectedIssues(QueryOperations.singleton(issue));
    // A null or empty command becomes a single space, so with no caret given the caret defaults to
    // 1 rather than 0.
    if (command == null || command.length() == 0) {
      command = " ";
    }
    // Without a limit, at most 15 options are requested.
    optionsLimit = (optionsLimit == null ? 15 : optionsLimit);
    // The caret must default after the empty-command substitution, because it uses the length of
    // the substituted text.
    caret = (caret == null ? command.length() : caret);
    ICommandList commandList = ((CommandService) ServiceLocator.getBean("commandService")).parse(command, context);
    Iterable<SuggestItem> items = ((CommandService) ServiceLocator.getBean("commandService")).suggest(commandList, caret, optionsLimit);
    // Recent commands are looked up for the current user with the same text and caret as the
    // parsed suggestions.
    Iterable<? extends SuggestItem> recent = ((RecentCommandsCache) ServiceLocator.getBean("recentCommandsCache")).getSuggestions(XdEntityKt.toXd(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()), command, caret);
    // Each parsed cell becomes a style range given as a start and a length, so a cell from 4 to 8
    // yields start 4 and length 4. The styling is chosen by TokenStyleUtil.
    Iterable<StyleRange> ranges = Sequence.fromIterable(commandList.getCells()).select(new ISelector<ICell, StyleRange>() {
      public StyleRange select(ICell it) {
        return new StyleRange(it.getStart(), it.getEnd() - it.getStart(), TokenStyleUtil.getStyle(it), null);
      }
    });
    // Completions, recent commands and highlighting ranges are returned together in one
    // IntelliSense result.
    return new IntelliSense(items, recent, ranges);
  }
}
