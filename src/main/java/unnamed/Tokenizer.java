package unnamed;

/**
 * Splits a string at any of the delimiter characters, skipping empty tokens. A null string has no
 * tokens.
 */
public final class Tokenizer
{
  private final String text;
  private final String delims;
  private int pos;

  public Tokenizer(String text, String delims)
  {
    this.text = text == null ? "" : text;
    this.delims = delims;
  }

  private void skipDelims()
  {
    while (pos < text.length() && delims.indexOf(text.charAt(pos)) >= 0) pos++;
  }

  public boolean hasMoreElements()
  {
    skipDelims();
    return pos < text.length();
  }

  /** The next token, or null when there is none. */
  public String nextToken()
  {
    if (!hasMoreElements()) return null;
    int start = pos;
    while (pos < text.length() && delims.indexOf(text.charAt(pos)) < 0) pos++;
    return text.substring(start, pos);
  }
}
