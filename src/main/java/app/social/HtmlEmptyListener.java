package app.social;

public interface HtmlEmptyListener
{
  /**
   * When read html to empty
   *
   * @param b empty
   */
  void isEmptyWithHtml(boolean b);
}
