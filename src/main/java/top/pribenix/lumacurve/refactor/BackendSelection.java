/*
 * Picks a backend name: an override forces its backend or waiting, and without one refactor is
 * preferred, then physical_mapping, else waiting.
 */
package top.pribenix.lumacurve.refactor;

public final class BackendSelection {
  public static String choose(Boolean override, boolean refactorReady, boolean legacyReady) {
    if (Boolean.TRUE.equals(override))
      return refactorReady ? "refactor" : "waiting";
    if (Boolean.FALSE.equals(override))
      return legacyReady ? "physical_mapping" : "waiting";
    if (refactorReady) return "refactor";
    return legacyReady ? "physical_mapping" : "waiting";
  }
}
