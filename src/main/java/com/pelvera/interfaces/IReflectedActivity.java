package com.pelvera.interfaces;

/**
 * An activity class loaded by reflection from a plugin package.
 */
public interface IReflectedActivity {
}
