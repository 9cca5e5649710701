// Stand-in for the Open Measurement SDK (not served by any registry): it keeps session state and
// measures or sends nothing. Only the members the DraraTix code calls are here.
package a.c.a.a.a.d;

/** Session context type. */
public enum e {
    HTML,
    NATIVE
}
