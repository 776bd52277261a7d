/*
 * An empty class in the base package, with no fields or methods.
 */
package base;

public class BaseUtils {
}
