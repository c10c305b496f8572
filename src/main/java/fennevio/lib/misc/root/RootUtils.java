/*
 * An empty final class with no members or behaviour.
 */
package fennevio.lib.misc.root;

public final class RootUtils
{
}
