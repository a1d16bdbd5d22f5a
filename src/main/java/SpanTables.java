/**
 * Declares two public constant short arrays, spanX and spanY, each holding two zeros.
 */
public interface SpanTables
{
    public static final short[] spanX = { 0, 0 };
    public static final short[] spanY = { 0, 0 };
}
