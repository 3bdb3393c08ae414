/*
 * A category is a SubCategory with an id and name plus an array of child subcategories and a
 * count, which Gson fills from the "children" and "count" keys. Categories built in code through
 * the public constructors get no children and a count of 0. Children are read by position, by id
 * or by name.
 */
package com.kv.hdwallpapers.model.entities;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class Category extends SubCategory {
  public static final int RANDOM = 0;
  public static final int RECENT = 10;
  public static final int OUR_CHOICE = 11;
  public static final int MOST_POPULAR = 12;
  public static final long SPECIAL_CATEGORY = 0;
  /**
   * One shared zero-length array, so code-built categories get a non-null children array without
   * allocating a new one each time.
   */
  private static final SubCategory[] EMPTY_CHILDREN = new SubCategory[0];

  @SerializedName("children")
  private final SubCategory[] children;
  @SerializedName("count")
  private final int count;

  private Category(int id, String name, SubCategory[] children, int count) {
    super(id, name);
    this.children = children;
    this.count = count;
  }

  private Category(int id, String name, SubCategory[] children) {
    // The count defaults to the array length, so the (id, name) path gives a count of 0.
    this(id, name, children, children.length);
  }

  public Category(int id, String name) {
    this(id, name, EMPTY_CHILDREN);
  }

  public Category() {
    this(-1, "");
  }

  public int getCount() {
    return count;
  }

  public SubCategory[] getChildren() {
    return children;
  }

  public SubCategory getChild(int position) {
    // A position outside 0 to children.length - 1 throws ArrayIndexOutOfBoundsException, as do the
    // two accessors below.
    return children[position];
  }

  public int getChildId(int position) {
    return children[position].getId();
  }

  public String getChildName(int position) {
    return children[position].getName();
  }

  @Override
  public String toString() {
    return String.format("Category{id=%d name=%s count=%d children=%s}", getId(), getName(), count, Arrays.toString(children));
  }

}
