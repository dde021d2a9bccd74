package com.pelvera.interfaces;

/**
 * An intent service class loaded by reflection from a plugin package.
 */
public interface IReflectedIntentService {
}
