/*
 * A named, serializable ArrayList of WidgetEntry objects that adds no behaviour.
 */
package de.galdeto.boxtogo.widget;

import java.util.ArrayList;

public class WidgetList extends ArrayList<WidgetEntry> {
	private static final long serialVersionUID = 4870885163058938410L;
}
