package unnamed;

/**
 * Something that tells the user: the UI status surface (Application.instance.notifier) or the
 * alert sound (MORANGE.notifier, made by NotifierFactory).
 */
public interface Notifier {
  /** Shows text for ms milliseconds (0 = until closed); the alert sound plays the resource at volume 0-100. */
  void show(String text, int value);

  void setStatus(String text);

  void hideStatus();
}
