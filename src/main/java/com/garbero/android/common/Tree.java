package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to store data in a tree fashion. Contains a top structure of
 * items (Value or Branch).
 */
public final class Tree implements Parcelable {

	public static final String PATH_SEPARATOR = "/";

	private static final String TAG = Tree.class.getName();

	/**
	 * Items list.
	 */
	private final List<TreeItem> items = new ArrayList<TreeItem>();

	public Tree() { }

	public Tree(final Parcel src) {
		this.readFromParcel(src);
	}

	public List<TreeItem> getItems() {
		return this.items;
	}

	/**
	 * Creates Tree from JSONObject.
	 *
	 * @param obj
	 * @return
	 */
	public final static Tree fromJSONObject(final JSONObject obj) {
		if (obj == null) return null;

		final Tree res = new Tree();

		try {
			final JSONArray names = obj.names();
			if (names != null) {
				for (int i = 0; i < names.length(); i++) {
					final String name = names.getString(i);
					final Object o = obj.get(name);

					// Nested objects become branches; every other value, arrays included, is
					// stored as a leaf. A key containing "/" is split into nested levels.
					if (o instanceof JSONObject)
						res.attachTree(name, fromJSONObject((JSONObject) o));
					else
						res.setValue(name, o);
				}
			}
		}
		catch (final JSONException e) {
			return null;
		}

		return res;
	}


	/**
	 * Creates Tree from JSON String.
	 *
	 * @param str
	 * @return
	 */
	public final static Tree fromJSON(final String str) {
		try {
			return fromJSONObject(new JSONObject(str));
		}
		catch (final JSONException e) {
			return null;
		}
	}


	/**
	 * Private method to find TreeItem in the items.
	 *
	 * @param items
	 * @param name
	 * @return
	 */
	private TreeItem findItem(final List<TreeItem> items, final String name) {
		if (items == null) throw new IllegalArgumentException();
		for (final TreeItem ti : items) {
			if (ti.getName().equals(name)) {
				return ti;
			}
		}
		return null;
	}

	/**
	 * Ensure that path exists in the tree. If it does not then add it.
	 * @param path
	 * @return
	 */
	private TreeBranch ensurePath(final String path) {
		// String.split drops trailing empty parts, so "a/b/" acts like "a/b", while "/a" yields an
		// empty first name; "/" yields no parts and a null result.
		return this.ensurePath(path.split(Tree.PATH_SEPARATOR));
	}

	/**
	 * Ensure the path.
	 *
	 * @param path
	 * @return
	 */
	private TreeBranch ensurePath(final String[] path) {
		// Null only for an empty array; callers then fall back to the top-level items.
		TreeBranch tb = null;
		List<TreeItem> currItems = this.getItems();

		for (int i = 0; i < path.length && currItems != null; i++) {
			TreeItem ti = this.findItem(currItems, path[i]);
			if (!(ti instanceof TreeBranch)) {
				ti = new TreeBranch(path[i]);
				currItems.add(ti);
			}
			tb = (TreeBranch) ti;
			currItems = tb.getItems();
		}

		return tb;
	}

	/**
	 * Gets the value for the path from the top.
	 *
	 * @param path
	 * @return
	 */
	public Object getValue(final String path) {
		Object o = null;

		if (path.length() == 0) return null;

		final String[] pathArray = path.split(Tree.PATH_SEPARATOR);
		if (pathArray.length == 0) return null;

		List<TreeItem> currItems = this.getItems();

		// I go to path
		for (int i = 0; i + 1 < pathArray.length && currItems != null && !currItems.isEmpty(); i++) {
			final TreeItem ti = this.findItem(currItems, pathArray[i]);
			if (ti != null && ti instanceof TreeBranch) {
				currItems = ((TreeBranch) ti).getItems();
			}
			else
				currItems = null;
		}

		if (currItems != null) {
			final TreeItem ti = this.findItem(currItems, pathArray[pathArray.length - 1]);
			// A last segment naming a branch gives null, as does a stored null value.
			if (ti instanceof TreeValue) o = ((TreeValue) ti).getValue();
		}

		return o;
	}


	/**
	 * Sets value for the path from the top. If path does not exists, then create
	 * it.
	 *
	 * @param path
	 * @param value
	 */
	public void setValue(final String path, final Object value) {
		if (path.length() == 0) throw new IllegalArgumentException("Empty path.");

		final String[] pathArray = path.split(Tree.PATH_SEPARATOR);
		if (pathArray.length == 0) throw new IllegalArgumentException("Invalid path.");

		List<TreeItem> currItems;

		// For "a/b/c", branches a and a/b are created as needed and c is set inside a/b.
		if (pathArray.length > 1) {
			final String[] branchesArray = new String[pathArray.length - 1];
			System.arraycopy(pathArray, 0, branchesArray, 0, branchesArray.length);
			final TreeBranch tb = this.ensurePath(branchesArray);
			currItems = tb.getItems();
		}
		else {
			currItems = this.getItems();
		}

		if (currItems != null) {
			final String name = pathArray[pathArray.length - 1];
			TreeItem ti = null;
			try {
				ti = this.findItem(currItems, name);
			}
			catch (final Exception e) { }

			// An existing value is overwritten in place, keeping its position; branches made by
			// ensurePath stay even if this throws.
			if (ti != null) {
				if (!(ti instanceof TreeValue))
					throw new IllegalArgumentException("Path leads to branch instead of value.");
				((TreeValue) ti).value = value;
			}
			else {
				currItems.add(new TreeValue(name, value));
			}
		}
	}


	/**
	 * Attach a tree to a specific directory.
	 * @param path
	 * @param tree
	 */
	public void attachTree(final String path, final Tree tree) {
		// Items are added alongside any already at the path, so names can repeat; the same item
		// objects end up shared by both trees.
		final TreeBranch tb = this.ensurePath(path);
		(tb == null ? this.getItems() : tb.getItems()).addAll(tree.getItems());
	}


	/**
	 * Replaces a subtree from path with specified tree.
	 * @param path
	 * @param tree
	 */
	public void replaceTree(final String path, final Tree tree) {
		final TreeBranch tb = this.ensurePath(path);
		final List<TreeItem> items = tb == null ? this.getItems() : tb.getItems();
		// Clearing first drops everything under the path before the new items go in.
		items.clear();
		items.addAll(tree.getItems());
	}


	/**
	 * Converts tree to flat map.
	 * @return
	 */
	public Map<String, Object> toFlat() {
		// Keys are slash-joined paths, e.g. branch "a" holding value "b"=1 gives "a/b" -> 1; empty
		// branches give no key. On a key clash the item popped last wins.
		final Map<String, Object> res = new HashMap<String, Object>();
		final Stack<Pair<String, TreeItem>> s = new Stack<Pair<String, TreeItem>>();
		for (final TreeItem ti : this.items) {
			s.push(Pair.create(ti.getName(), ti));
		}

		while (!s.empty()) {
			final Pair<String, TreeItem> p = s.pop();

			if (p.second instanceof TreeValue)
				res.put(p.first, ((TreeValue) p.second).getValue());
			else {
				for (final TreeItem ti : ((TreeBranch) p.second).getItems()) {
					s.push(Pair.create(p.first + Tree.PATH_SEPARATOR + ti.getName(), ti));
				}
			}
		}


		return res;
	}


	/**
	 * Converts tree to JSON with newlines and whitespaces.
	 * @return
	 */
	public String toJSON() {
		final StringBuilder sb = new StringBuilder();

		sb.append("{");
		for (int i = 0; i < this.items.size(); i++) {
			final TreeItem ti = this.items.get(i);
			sb.append(ti.toJSON());
			if (i + 1 < this.items.size()) sb.append(",");
			sb.append("\n");
		}
		sb.append("}");

		return sb.toString();
	}

	/**
	 * Converts tree to minified JSON.
	 * @return
	 */
	public String toMinifiedJSON() {
		final StringBuilder sb = new StringBuilder();

		sb.append("{");
		for (int i = 0; i < this.items.size(); i++) {
			final TreeItem ti = this.items.get(i);
			sb.append(ti.toMinifiedJSON());
			if (i + 1 < this.items.size()) sb.append(",");
		}
		sb.append("}");

		return sb.toString();
	}


	@Override
	public String toString() {
		return this.toJSON();
	}

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeList(this.items);
	}

	public void readFromParcel (final Parcel src) {
		// readList appends, so reading into a non-empty tree keeps the old items.
		src.readList(this.items, null);
	}

	public final static Parcelable.Creator<Tree> CREATOR =
			new Parcelable.Creator<Tree>() {

				@Override
				public Tree[] newArray(final int size) {
					return new Tree[size];
				}

				@Override
				public Tree createFromParcel(final Parcel source) {
					return new Tree(source);
				}
			};

}
