package com.pelvera.db.commons;

/**
 * Properties of one field of a collection, handed to XoneConnectionData.ReplaceCustomOper so a
 * connection can rewrite a custom operator for that field. The connections written so far read
 * nothing from it.
 */
public interface IFieldProperties {
}
