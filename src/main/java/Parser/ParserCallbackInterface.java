/*
 * Callback handed to ParserInterface.Parse, exposing a single boolean query.
 */
package Parser;

public interface ParserCallbackInterface
{
    boolean CheckCancel();
}
