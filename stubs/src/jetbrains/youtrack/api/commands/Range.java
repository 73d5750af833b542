// Stand-in for the host's highlighted text range (jetbrains.youtrack.api.commands).
package jetbrains.youtrack.api.commands;

public interface Range {
  int getStart();
  /** Exclusive. */
  int getEnd();
  int getType();
}
