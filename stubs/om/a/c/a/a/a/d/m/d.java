// Stand-in for the Open Measurement SDK (not served by any registry): it keeps session state and
// measures or sends nothing. Only the members the DraraTix code calls are here.
package a.c.a.a.a.d.m;

/** VAST properties. */
public final class d {
    public final boolean skippable;
    public final Long skipOffset;
    public final boolean autoPlay;
    public final c position;

    public d(boolean skippable, Long skipOffset, boolean autoPlay, c position) {
        this.skippable = skippable;
        this.skipOffset = skipOffset;
        this.autoPlay = autoPlay;
        this.position = position;
    }
}
