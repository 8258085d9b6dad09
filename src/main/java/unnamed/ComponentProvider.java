package unnamed;

/**
 * Start code of a component: morange.component.&lt;name&gt;.I implements it.
 */
public interface ComponentProvider {
  Component createPrimary();

  Component createSecondary();
}
