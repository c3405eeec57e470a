/**
 * Pairs a name with an integer count in public, mutable fields.
 */
public final class Entry
{
    public String name;
    public int count;
}
