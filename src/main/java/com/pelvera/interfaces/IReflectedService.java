package com.pelvera.interfaces;

/**
 * A service class loaded by reflection from a plugin package.
 */
public interface IReflectedService {
}
