/*
 * Writes a debugger object's properties into a byte stream as name and value pairs, each ending in
 * a zero byte, and recurses one level into each value. Property ids come from Dim.getObjectIds and
 * are sorted before writing. Each value is read through getValue, which turns a failed lookup into
 * the string "undefined". VariableObject pairs a container with a property id and prints string
 * ids as they are and other ids in brackets, so 3 prints as "[3]".
 */
package com.pelvera.android.javascript.debugguer;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Comparator;

import xone.utils.StringUtils;

public class VariablesProxy {

    private static class VariableObject {

        final Object object;
        final Object id;
        private VariableObject[] children;

        public VariableObject(Object object, Object id) {
            this.object = object;
            this.id = id;
        }

        @Override
        public String toString() {
            if (id instanceof String)
                return (String) id;
            return "[" + id + "]";
        }

    }

    /**
     * depth starts at 0 for the top object. Entries at depths 0 and 1 are written; a call at depth
     * 2 returns at once.
     */
    public static void getLocalVariables(ByteArrayOutputStream baos, Dim dim, Object obj, int depth) {

        Object[] ids = dim.getObjectIds(obj);
        // A null or empty id list, or a depth past 1, writes nothing.
        if (ids == null || ids.length == 0 || depth > 1)
            return;

        // Since the array of properties is not sorted, we must sort it so that
        // the elements are in the same order.
        Arrays.sort(ids, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                // Strings sort before integers, strings ignore case and integers sort by value, so
                // ["b", 2, "A", 1] becomes ["A", "b", 1, 2]; ids of any other type reach a cast.
                if (o1 instanceof String) {
                    if (o2 instanceof Integer) {
                        return -1;
                    } else {
                        return ((String) o1).compareToIgnoreCase((String) o2);
                    }
                } else {
                    if (o2 instanceof String) {
                        return 1;
                    } else {
                        return ((Integer) o1).intValue() - ((Integer) o2).intValue();
                    }
                }
            }
        });

        try {
            for(int i = 0; i != ids.length; i++) {

                Object value = getValue(dim, obj, ids[i]);

                // Ids that start with "__" are hidden only at the top level; nested levels still
                // show them.
                if (!StringUtils.SafeToString(ids[i]).startsWith("__") || depth != 0) {

                    // Nested entries get one dash per level plus ">", so depth 1 writes "->".
                    if (depth > 0) StringUtils.CopyAsBytes(StringUtils.Repeat('-', depth) + ">", baos, null);

                    StringUtils.CopyAsBytes(ids[i], baos, null);
                    // The zero byte ends the name; the one written after the value ends the entry,
                    // giving name\0value\0.
                    baos.write(0);

                    if (value == null)
                        StringUtils.CopyAsBytes("undefined", baos, null);
                    else
                        StringUtils.CopyAsBytes(value, baos, null);

                    baos.write(0);

                    // The value becomes the container for the next level.
                    getLocalVariables(baos, dim, value, depth + 1);

                }

            }
        } catch (Exception e) {
            // Any exception stops the loop, and the bytes already written stay in baos.
            e.printStackTrace();
        }

    }

    private static Object getValue(Dim dim, VariableObject vo) {
        try {
            return dim.getObjectProperty(vo.object, vo.id);
        } catch (Exception e) {
            return "undefined";
        }
    }

    /**
     * Any failure reading the property returns the string "undefined" instead of throwing.
     */
    private static Object getValue(Dim dim, Object obj, Object id) {
        try {
            return dim.getObjectProperty(obj, id);
        } catch (Exception e) {
            return "undefined";
        }
    }

}
