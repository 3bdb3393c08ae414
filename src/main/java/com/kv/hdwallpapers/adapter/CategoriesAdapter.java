/*
 * Feeds an ExpandableListView with categories as groups and their subcategories as children, and
 * tracks one selected category plus an optional selected subcategory. Selection is kept by
 * position and also as the id and name looked up when it is set, so getSelectedId and
 * getSelectedName answer without indexing the list again. Group rows pick one of two layouts by
 * group id, draw fixed icons for the first four positions, and highlight the selected group in
 * colour and bold. Every other group drawn expanded is collapsed. Child rows are highlighted only
 * when both selected positions match.
 */
package com.kv.hdwallpapers.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.kv.hdwallpapers.R;
import com.kv.hdwallpapers.model.entities.Category;
import com.kv.hdwallpapers.model.entities.SubCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CategoriesAdapter extends BaseExpandableListAdapter {

    /**
     * Means "nothing selected" for both positions and is also the id stored when nothing is
     * selected, which is how getSelectedId tells a subcategory selection from none.
     */
    public static final int POSITION_NONE = -1;
    private static final int NORMAL_GROUP = 0;
    private static final int SPECIAL_GROUP = 1;
    private final LayoutInflater mLayoutInflater;
    private final int selectedColor;
    private final int notSelectedColor;
    private List<Category> categories;
    private int selectedCategoryPosition;
    private int selectedSubCategoryPosition;
    private int selectedCategoryId;
    private int selectedSubCategoryId;
    private String selectedSubCategoryName;
    private String selectedCategoryName;

    /**
     * The category is set before the subcategory because setSelectedCategoryPosition clears the
     * subcategory, so the reverse order would wipe the subcategory just passed in. Both setters
     * index into items, so each position must be POSITION_NONE or valid.
     */
    private CategoriesAdapter(Context context, List<Category> items, int selectedCategory, int selectedSubCategory) {
        mLayoutInflater = LayoutInflater.from(context);
        Resources res = context.getResources();
        selectedColor = res.getColor(R.color.selected_color);
        notSelectedColor = res.getColor(R.color.not_selected_color);
        categories = items;
        setSelectedCategoryPosition(selectedCategory);
        setSelectedSubCategoryPosition(selectedSubCategory);
    }

    public CategoriesAdapter(Context context, Category[] items, int selectedCategory, int selectedSubCategory) {
        // The array is copied into an ArrayList because Arrays.asList alone is fixed-size, and
        // addCategories would then throw UnsupportedOperationException.
        this(context, new ArrayList<>(Arrays.asList(items)), selectedCategory, selectedSubCategory);
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return categories.get(groupPosition).getCount();
    }

    @Override
    public String getGroup(int groupPosition) {
        return categories.get(groupPosition).getName();
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return categories.get(groupPosition).getChildName(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return categories.get(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return categories.get(groupPosition).getChildId(childPosition);
    }

    /**
     * True because group and child ids come from the category and subcategory ids, not from
     * positions.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            // Only a null convertView is inflated and a recycled one is reused as is. This works
            // because getGroupType and getGroupTypeCount make the list hand back a view of the
            // same layout.
            v = getGroupType(groupPosition) == NORMAL_GROUP ?
                    mLayoutInflater.inflate(R.layout.row_category, parent, false) :
                    mLayoutInflater.inflate(R.layout.special_row_category, parent, false);
        }
        TextView textView = v.findViewById(R.id.group_name);
        ImageView imageView = v.findViewById(R.id.group_icon);

        // The first four positions carry fixed icons. Every other row hides the icon so that a
        // recycled row does not keep an old one. The selected branch below swaps in the coloured
        // variants.
        if (groupPosition == 0){
            imageView.setImageResource(R.drawable.ic_recent_white);
            imageView.setVisibility(View.VISIBLE);
        } else if (groupPosition == 1){
            imageView.setImageResource(R.drawable.ic_popular_black);
            imageView.setVisibility(View.VISIBLE);
        } else if (groupPosition == 2){
            imageView.setImageResource(R.drawable.ic_stars_24dp);
            imageView.setVisibility(View.VISIBLE);
        } else if (groupPosition == 3){
            imageView.setImageResource(R.drawable.ic_random_white);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
        textView.setText(getGroup(groupPosition));
        int color;
        int typeface;
        // Resets the style to NORMAL first, because setTypeface(tf, NORMAL) keeps an already bold
        // typeface bold. Without this, a recycled row that was once selected would stay bold.
        textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
        if (groupPosition == selectedCategoryPosition) {
            color = selectedColor;
            typeface = Typeface.BOLD;
            if (groupPosition == 0){
                imageView.setImageResource(R.drawable.ic_recent);
                imageView.setVisibility(View.VISIBLE);
            } else if (groupPosition == 1){
                imageView.setImageResource(R.drawable.ic_popular);
                imageView.setVisibility(View.VISIBLE);
            } else if (groupPosition == 2){
                imageView.setImageResource(R.drawable.ic_stars_blue_24dp);
                imageView.setVisibility(View.VISIBLE);
            } else if (groupPosition == 3){
                imageView.setImageResource(R.drawable.ic_random);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        } else {
            if (groupPosition == 0){
                imageView.setImageResource(R.drawable.ic_recent_white);
                imageView.setVisibility(View.VISIBLE);
            } else if (groupPosition == 1){
                imageView.setImageResource(R.drawable.ic_popular_black);
                imageView.setVisibility(View.VISIBLE);
            } else if (groupPosition == 2){
                imageView.setImageResource(R.drawable.ic_stars_24dp);
                imageView.setVisibility(View.VISIBLE);
            } else if (groupPosition == 3){
                imageView.setImageResource(R.drawable.ic_random_white);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
            color = notSelectedColor;
            typeface = Typeface.NORMAL;
            // Keeps only the selected group open. A non-selected group drawn expanded is collapsed
            // here, for example after the selection has moved to another category.
            if (isExpanded) {
                ((ExpandableListView) parent).collapseGroup(groupPosition);
            }
        }
        textView.setTextColor(color);
        textView.setTypeface(textView.getTypeface(), typeface);
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR){
            textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        } else textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        return v;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TextView v = (TextView) convertView;
        if (v == null) {
            v = (TextView) mLayoutInflater.inflate(R.layout.row_sub_category, parent, false);
        }
        v.setText(getChild(groupPosition, childPosition));
        // Both positions must match, so child 2 of group 1 and child 2 of group 3 are never
        // highlighted together.
        boolean selected = selectedCategoryPosition == groupPosition && selectedSubCategoryPosition == childPosition;
        int color = selected ? selectedColor : notSelectedColor;
        int typeface = selected ? Typeface.BOLD : Typeface.NORMAL;
        v.setTextColor(color);
        v.setTypeface(v.getTypeface(), typeface);
        return v;
    }

    /**
     * Appends after the existing groups and notifies so the list redraws. The selected positions
     * are left unchanged.
     */
    private void addCategories(Collection<Category> categories) {
        this.categories.addAll(categories);
        notifyDataSetChanged();
    }

    public void addCategories(Category[] categories) {
        addCategories(Arrays.asList(categories));
    }

    public List<Category> getCategories() {
        // A read-only view backed by the live list, so later additions show through it.
        return Collections.unmodifiableList(categories);
    }

    public int getSelectedCategoryPosition() {
        return selectedCategoryPosition;
    }

    /**
     * Stores the position, copies that category's id and name, and resets the subcategory to none.
     * A position other than POSITION_NONE must be in range, because categories.get throws
     * otherwise.
     */
    public final void setSelectedCategoryPosition(int selectedCategoryPosition) {

        this.selectedCategoryPosition = selectedCategoryPosition;
        String name;
        int id;
        if (selectedCategoryPosition != POSITION_NONE) {
            Category category = categories.get(selectedCategoryPosition);
            id = category.getId();
            name = category.getName();
        } else {
            id = POSITION_NONE;
            name = "";
        }
        this.selectedCategoryId = id;
        this.selectedCategoryName = name;
        setSelectedSubCategoryPosition(POSITION_NONE);
    }

    public int getSelectedSubCategoryPosition() {
        return selectedSubCategoryPosition;
    }

    /**
     * Looks the child up inside the currently selected category, so a category must already be
     * selected before any position other than POSITION_NONE is passed. POSITION_NONE stores id
     * POSITION_NONE and an empty name.
     */
    public final void setSelectedSubCategoryPosition(int selectedSubCategoryPosition) {
        this.selectedSubCategoryPosition = selectedSubCategoryPosition;
        String name = "";
        int id = POSITION_NONE;
        if (selectedSubCategoryPosition != POSITION_NONE) {
            SubCategory subCategory = categories.get(selectedCategoryPosition).getChild(selectedSubCategoryPosition);
            id = subCategory.getId();
            name = subCategory.getName();
        }
        this.selectedSubCategoryId = id;
        this.selectedSubCategoryName = name;
    }

    public int getSelectedId() {
        // Prefers the subcategory. Category id 5 with subcategory id 12 gives 12; with no
        // subcategory selected it gives 5.
        return selectedSubCategoryId == POSITION_NONE ? selectedCategoryId : selectedSubCategoryId;
    }

    public String getSelectedName() {
        return selectedSubCategoryId == POSITION_NONE ? selectedCategoryName : String.format("%s", selectedSubCategoryName);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getGroupType(int groupPosition) {
        // Groups whose id equals Category.SPECIAL_CATEGORY use the special row layout, and all
        // others use the normal one.
        return getGroupId(groupPosition) == Category.SPECIAL_CATEGORY ? SPECIAL_GROUP : NORMAL_GROUP;
    }

    @Override
    public int getGroupTypeCount() {
        // Must equal the number of distinct values getGroupType returns: NORMAL_GROUP and
        // SPECIAL_GROUP.
        return 2;
    }
}
