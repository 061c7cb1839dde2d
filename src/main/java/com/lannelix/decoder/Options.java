package com.lannelix.decoder;

import java.util.Set;

/** Decode options. */
public final class Options {

    /** Symbology families to decode, as type names. */
    public Set<String> formats = null;

    /**
     * Plain mutable fields; every new Options starts from these defaults.
     */
    public boolean tryHarder = true;

    /** Maximum number of codes returned per call. */
    public int maxCodes = 16;

    /** Time budget in milliseconds. */
    public int timeBudgetMs = 40;

    public boolean weak1D = false;

    public boolean eanService = false;

    public boolean eanDeep = false;
}
