package app.social;

/**
 * Single-method callback, so it can be implemented with a lambda.
 */
public interface HtmlEmptyListener
{
  /**
   * When read html to empty
   *
   * @param empty empty
   */
  void isEmptyWithHtml(boolean empty);
}
