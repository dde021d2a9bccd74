/*
 * Builds runtime exceptions for failures while generating layout controls or list rows, with a
 * readable message naming the row, the property or container and the collection involved, followed
 * by the cause's type and message. Callers go through the static factories. The two factories that
 * take a cause return it unchanged when it is already a LayoutException, so a failure rethrown
 * through nested layouts keeps its first message instead of being wrapped again.
 */
package com.pelvera.android.framework.exceptions;

import android.text.TextUtils;

import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;

public class LayoutException extends RuntimeException {
    /**
     * The message must be non-null, since toString is called on it; the factories pass the
     * StringBuilder built below.
     */
    private LayoutException(final CharSequence message) {
        super(message.toString());
    }

    private LayoutException(final CharSequence message, final Throwable throwable) {
        super(message.toString(), throwable);
    }

    public static LayoutException newInstance(final CharSequence message) {
        return new LayoutException(message);
    }
    
    public static LayoutException newInstance(final XoneDataLayout layout, final IXoneObject xoneObject, final Throwable throwable) {
        // Returning the same object means an outer layout that catches and rethrows an inner
        // failure keeps the inner, more specific description.
        if (throwable instanceof LayoutException) { // Prevent nested exception blocks
            return (LayoutException) throwable;
        }

        final CharSequence message = getGeneratingControlErrorMessage(layout, xoneObject, throwable);

        return new LayoutException(message, throwable);
    }

    public static LayoutException newInstance(final IXoneObject xoneObject, final Throwable throwable) {
        if (throwable instanceof LayoutException) { // Prevent nested exception blocks
            return (LayoutException) throwable;
        }

        // With no layout, the message has no property or container line, only the row or control
        // line, the collection and the cause.
        final CharSequence message = getGeneratingControlErrorMessage(null, xoneObject, throwable);

        return new LayoutException(message, throwable);
    }

    private static CharSequence getGeneratingControlErrorMessage(final XoneDataLayout layout, final IXoneObject xoneObject, final Throwable throwable) {
        // A null object gives a null collection, which drops the collection line.
        final IXoneCollection collection = xoneObject != null ? xoneObject.getOwnerCollection() : null;

        return getGeneratingControlErrorMessage(layout, xoneObject, collection, throwable);
    }

    private static CharSequence getGeneratingControlErrorMessage(final XoneDataLayout layout, final IXoneObject xoneObject, final IXoneCollection collection, final Throwable throwable) {
        final StringBuilder builder = new StringBuilder();
        
        // A list item gets a row header plus its ID, or its index when the ID is empty. Example:
        // an item with an empty ID and index 3 yields "Error generating row for content.\nIn row
        // index: 3", and with ID "A7" the second line is "In row ID: A7".
        final boolean listItem = xoneObject instanceof IListItem;
        if (listItem) {
            builder.append("Error generating row for content.");

            final IListItem item = ((IListItem) xoneObject);
            String idRow = item.getsID();
            if (!TextUtils.isEmpty(idRow)) {
                builder.append("\nIn row ID: ");
            } else {
                builder.append("\nIn row index: ");
                idRow = String.valueOf(item.getIndex());
            }

            builder.append(idRow.trim());
        } else {
            builder.append("Error generating control.");
        }

        // The property line is added only when the layout's property name is non-empty. A group
        // takes precedence over a container, and a scrollable container gets its own label.
        if (layout != null) {
            final String nameProp = layout.getPropData().getPropName();

            if (!TextUtils.isEmpty(nameProp)) {
                final boolean bIsGroup = layout.isGroup();
                final boolean bIsContainer = layout.isContainer();
                final boolean bIsScrollContainer = layout.isScrollable();

                if (bIsGroup) {
                    builder.append("\nIn group name: ");
                } else if (bIsContainer) {
                    if (bIsScrollContainer) {
                        builder.append("\nIn scrollable container name: ");
                    } else {
                        builder.append("\nIn container name: ");
                    }
                } else {
                    if (listItem) {
                        builder.append("\nIn row property name: ");
                    } else {
                        builder.append("\nProperty name: ");
                    }
                }

                builder.append(nameProp);
            }
        }

        if (collection != null) {
            if (listItem) {
                builder.append("\nIn content collection: ");
            } else {
                builder.append("\nIn collection: ");
            }

            builder.append(collection.getName());
        }

        // The details line carries the cause's message. When that message is null or empty, a
        // fixed no-stack-trace text is appended on a new line instead.
        if (throwable != null) {
            final String sExceptionType = throwable.getClass().getSimpleName();
            builder.append("\nException type: ");
            builder.append(sExceptionType);

            builder.append("\nException details: ");
            final String sExceptionMessage = throwable.getMessage();

            if (!TextUtils.isEmpty(sExceptionMessage)) {
                builder.append(sExceptionMessage);
            } else {
                builder.append("\nNo stack trace available.");
            }
        } else {
            builder.append("\nException details: No stack trace available.");
        }

        // The builder is returned as a CharSequence and turned into a String by the constructor.
        return builder;
    }
}
