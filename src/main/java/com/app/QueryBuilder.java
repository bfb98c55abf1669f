package com.app;

/**
 *  Class is a utility that you can load parameters into, then it will build a query string.
 */
public class QueryBuilder {
    /**
     * Keyed by parameter name and holding Param objects. A repeated name is ignored, so the first
     * value wins.
     */
    private PairList params;    // prevents dup entries. (it's a map)
    /**
     * Shared by every instance; maps a parameter name to its alias.
     */
    private static PairList defaults = new PairList();
    // default globals so if you use mulitple queries, just set the default once for all instances.
    public static boolean useAliases = true;

    public boolean isEmpty() {
        return params.isEmpty();
    }

    // sets the default alias of a parameter for all queries throughout the entire app.
    public static void setDefault(String param, String alias) {
        // An alias already set for this name is kept, and later calls for it are ignored.
        defaults.add(param, alias);
    }

    public QueryBuilder() {
        params = new PairList();
    }

    // simple name value pairs.
    public QueryBuilder addParam(String param, String value) {
        // The alias is copied now, so a setDefault after this call does not affect this parameter.
        String alias = null;

        // check for default alias.
        if (defaults.containsKey(param)) {
            alias = (String)defaults.get(param);
        }
        Param p = new Param(param, alias, value);

        params.add(param, p);
        return this;
    }

    // the alternate value is used instead of the value when aliases are on.
    public QueryBuilder addAliasedParam(String param, String value, String alt) {
        String alias = null;

        // check for default alias.
        if (defaults.containsKey(param)) {
            alias = (String)defaults.get(param);
        }

        Param p = new Param(param, alias, value, alt);

        params.add(param, p);
        return this;
    }

    /**
     * Follows the static useAliases flag, so the output changes for every instance at once.
     */
    public String toString() {
        return buildQuery(useAliases);
    }

    /**
     * @param aliases when true this will use the alias names and values and an query command arg,
     *  otherwise it will not use aliases for anything.
     * @return String
     */
    public String buildQuery(boolean aliases) {
        // Building changes params: alias mode appends an empty "0" entry at the end, and plain
        // mode removes it again.
        if (aliases && !params.containsKey("0")) {
            addParam("0", "");  // add the empty value
        }
        if (!aliases && params.containsKey("0")) {
            params.remove("0");
        }

        boolean first = false;
        String qs = "";
        for (int i=0; i<params.size(); i++) {
            Param p = (Param)params.getValue(i);
            // only do the & if we're past the first access of the loop.

            if (first) {
                qs = qs + "&";
            } else {
                // set flag so next call will add the &
                first = true;
            }
            // Names and aliases go out unencoded; only values pass through urlEncode. With a="x y"
            // and b="1" and no aliases, the result is a=x+y&b=1.
            if (aliases && p.getAlias()!=null) {
                qs = qs + p.getAlias().toString();
            } else {
                qs = qs + p.getKey().toString();
            }
            qs = qs + "=";
            if (aliases && p.getAltValue()!=null) {
                qs = qs + urlEncode(p.getAltValue().toString());
            } else {
                qs = qs + urlEncode(p.getValue().toString());
            }
        }
        return qs;
    }

    // url encodes the string; other characters are encoded by their low byte.
    public static String urlEncode(String str ) {
        StringBuffer out;

        out = new StringBuffer();
        for( int i = 0; i < str.length(); i++ ) {
            char c = str.charAt( i );

            // Letters, digits and . - * _ are copied unchanged; a space becomes '+'.
            if( ( ( c >= '0' ) && ( c <= '9' ) ) ||
               ( ( c >= 'a' ) && ( c <= 'z' ) ) ||
               ( ( c >= 'A' ) && ( c <= 'Z' ) ) ||
               ( c == '.' ) || ( c == '-' ) ||
               ( c == '*' ) || ( c == '_' ) ) {
                out.append( c );
            } else if( c == ' ' ) {
                out.append( '+' );
            } else {
                // Keeps only the low 8 bits: char 0xE9 gives %E9 and char 0x263A gives %3A.
                c = (char)((char)(c << 8) >>> 8 );
                out.append( '%' );
                // Pads to two hex digits, so a newline (0x0A) gives %0A.
                if( c < 0x10 ) {
                    out.append( '0' );
                }
                out.append( Integer.toHexString( c ).toUpperCase() );
            }
        }
        return out.toString();
    }
}
