/*
 * Names three refresh choices, manual, automatic and fully automatic, with no behaviour attached.
 */
package com.pelvera.data;

@SuppressWarnings("unused")
public enum RefreshMode {
    Manual,
    Auto,
    FullAuto
}
