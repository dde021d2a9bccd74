/*
 * A plain list of DatabaseTable entries that adds no behavior of its own.
 */
package com.pelvera.replicator.data;

import java.util.ArrayList;

public class DatabaseData extends ArrayList<DatabaseTable> {
}
