package android.sec.clipboard.data;

/**
 * Stand-in for the vendor framework's clip base class.
 */
public abstract class ClipboardData {
}
