/*
 * Accepts only class files of classes nested in one top-level class, such as Bar$1.class or
 * Bar$Inner.class for className Bar.
 */
package com.pelvera.android.javacompiler;

import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;

public class InnerClassFileFilter
        implements FileFilter
{
    private final String className;

    public InnerClassFileFilter(final String className)
    {
        this.className = className;
    }

    @Override
    public boolean accept(final File file)
    {
        final String fileName = file.getName();

        return !TextUtils.isEmpty(fileName) &&
                fileName.startsWith(this.className + "$") &&
                fileName.endsWith(".class");
    }
}
