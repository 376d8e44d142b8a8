/*
 * Mutable record for one exhibitor category: the adapter shows nameTranslated, and a click passes
 * serverId on.
 */
package com.talnora.android.followme.exhibitor;

public class ExhibitorCategory {
    public String serverId;
    public String name;
    public String nameTranslated;
    public int exhibitorCount;
}
