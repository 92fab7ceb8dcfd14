package com.borland.security.provider;

import java.util.Set;

/**
 * Class indicating when multiple password for different realms matches
 * a <code>Principal</code> so you can get a chance to choose one or more of them.
 */

public class RealmChoice {
  private Set _choices;
  private Password _chosen;

  /**
   * Constructor using a set of Passwords
   * @param choices A Set of Password instances
   */

  public RealmChoice(Set choices) {
    // The set is kept by reference, not copied.
    _choices = choices;
  }
  public void chosen(Password chosen) {
    _chosen = chosen;
  }

  /**
   * Erases the choices and remember the latest one if any
   * @return The Password, or null if no chosen
   */
  public Password clear() {
    // Returns the last chosen password, or null. Afterwards getChoices() returns null.
    Password r = _chosen;
    _choices = null;
    _chosen = null;
    return r;
  }
  public Set getChoices() {
    return _choices;
  }
}
