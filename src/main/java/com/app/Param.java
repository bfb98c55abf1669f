/*
 * Holds one key with its value plus an optional alias and alternate value; the shorter
 * constructors leave the missing fields null. Only the value can change after construction,
 * through setValue, which PairList.update uses.
 */
package com.app;

/**
 * Param object to store in the pair list.
 */
public class Param {
    private Object key, alias, value, altValue;

    public Param(Object k, Object v) {
        key = k;
        alias = null;
        value = v;
        altValue = null;
    }
    public Param(Object k, Object a, Object v) {
        key = k;
        alias = a;
        value = v;
        altValue = null;
    }
    public Param(Object k, Object a, Object v, Object alt) {
        key = k;
        alias = a;
        value = v;
        altValue = alt;
    }

    public Object getKey() {
        return key;
    }

    public Object getAlias() {
        return alias;
    }

    public Object getValue() {
        return value;
    }

    public Object getAltValue() {
        return altValue;
    }

    public void setValue(Object v) {
        value = v;
    }
}
