/*
 * Holds the named children of a tree node and writes them as one JSON object, each child as its
 * own "name":value fragment.
 */
package com.garbero.android.common;

import java.util.ArrayList;
import java.util.List;

public class TreeBranch extends TreeItem {

	private static final long serialVersionUID = 1L;

	private final ArrayList<TreeItem> items = new ArrayList<TreeItem>();

	public TreeBranch(String name) {
		super(name);
	}

	public List<TreeItem> getItems() {
		return items;
	}

	@Override
	String valueJSON(boolean minified) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < items.size(); i++) {
			// Commas go only between items, so no items give {} and two give {a,b}.
			if (i > 0) sb.append(minified ? "," : ",\n");
			sb.append(minified ? items.get(i).toMinifiedJSON() : items.get(i).toJSON());
		}
		return sb.append("}").toString();
	}
}
