/*
 * Holds five boolean settings; all default to true except modeeco, which starts false.
 */
package com.brirolio.maplib;

public class Options {
    public boolean sonok;
    public boolean alertloin;
    public boolean poiauto;
    public boolean modeeco;
    public boolean followgps;

    public Options()
    {
        sonok = true;
        alertloin = true;
        poiauto = true;
        modeeco = false;
        followgps = true;
    }
}
