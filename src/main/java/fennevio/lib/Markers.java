/*
 * Declares an empty final class with no members or behaviour.
 */
package fennevio.lib;

public final class Markers
{
}
