package com.pelvera.interfaces;

/**
 * Last error of an application: number, text and the SQL that failed.
 */
public interface IXoneError {
    int getNumber();

    String getDescription();

    String getFailedSql();

    void Clear();
}
