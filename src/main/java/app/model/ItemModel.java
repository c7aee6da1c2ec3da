/*
 * Adds no fields; it is a TitledModel under its own name.
 */
package app.model;

import java.io.Serializable;

public class ItemModel extends TitledModel implements Serializable {
}
