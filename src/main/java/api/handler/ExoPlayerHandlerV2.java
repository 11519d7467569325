/*
 * Declares a public class in the handler package with no fields or methods.
 */
package api.handler;

public class ExoPlayerHandlerV2 {

}
