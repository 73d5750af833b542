/*
 * Holds the settings and callbacks for a command confirmation dialog, derived once from whether
 * notifications are disabled. The constructor turns that flag into the visibility of the
 * silent-apply button and suggestion. The getters then choose which apply callback and which
 * button label the dialog uses.
 */
package jetbrains.youtrack.commands.ui;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class CommandDialogConfirmParams {
  private boolean disableNotifications;
  private boolean myShowSilentApplyButton;
  private boolean myShowSilentApplySuggest;
  private _FunctionTypes._void_P0_E0 doApply;
  private _FunctionTypes._void_P0_E0 myDoSilentApply;

  public CommandDialogConfirmParams(boolean disableNotifications, boolean showSilentApplyButton, _FunctionTypes._void_P0_E0 doApply, _FunctionTypes._void_P0_E0 doSilentApply) {
    this.disableNotifications = disableNotifications;
    // With notifications disabled, the silent-apply button and suggestion are both hidden,
    // whatever the caller requested.
    setShowSilentApplyButton(showSilentApplyButton && !(disableNotifications));
    setShowSilentApplySuggest(!(disableNotifications));
    this.doApply = doApply;
    setDoSilentApply(doSilentApply);
  }

  public boolean getShowSilentApplyButton() {
    return myShowSilentApplyButton;
  }

  private void setShowSilentApplyButton(boolean value) {
    myShowSilentApplyButton = value;
  }

  public boolean getShowSilentApplySuggest() {
    return myShowSilentApplySuggest;
  }

  public void setShowSilentApplySuggest(boolean value) {
    myShowSilentApplySuggest = value;
  }

  public _FunctionTypes._void_P0_E0 getDoApply() {
    // Disabled notifications route the normal apply action to the silent callback, so in that case
    // applying never takes the notifying path.
    return disableNotifications ? getDoSilentApply() : doApply;
  }

  public _FunctionTypes._void_P0_E0 getDoSilentApply() {
    return myDoSilentApply;
  }

  private void setDoSilentApply(_FunctionTypes._void_P0_E0 value) {
    myDoSilentApply = value;
  }

  public String getApplyButtonText() {
    // Example: notifications on with the silent button requested gives the
    // SilentApplySuggestorDialog.Apply text. Every other combination gives the General.OK text.
    return !(disableNotifications) && getShowSilentApplyButton() ?
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SilentApplySuggestorDialog.Apply", new Object[0]) :
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.OK", new Object[0]);
  }
}
