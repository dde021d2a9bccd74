package com.pelvera.interfaces;

/**
 * The debugging state of one script context.
 */
public interface IXoneDebugContext {
}
