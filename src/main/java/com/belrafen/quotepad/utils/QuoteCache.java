/*
 * Keeps an in-memory copy of the categories as a list and as an id-keyed SparseArray, filled by
 * load and then edited in place by add and remove, which keep both views in step. load must run
 * before add or remove, since categories stays null until then.
 */
package com.belrafen.quotepad.utils;

import android.util.SparseArray;

import com.belrafen.quotepad.QuoteDatabase;
import com.belrafen.quotepad.model.Category;

import java.util.List;

public class QuoteCache {

    static List<Category> categories;
    static SparseArray<Category> categoriesById = new SparseArray<>();


    /**
     * Inserts the default category when the database has none, so the cache is never empty after
     * loading. The id map is built locally and then both fields are replaced, so the map is never
     * seen half-filled.
     */
    public static synchronized void load(QuoteDatabase qdb) {
        List<Category> categoryList = qdb.getCategories(null);
        if (categoryList.isEmpty()) {
            qdb.insertDefaultCategory();
            categoryList = qdb.getCategories(null);
        }
        SparseArray<Category> categoryArray = new SparseArray<>();
        for (Category category : categoryList) {
            categoryArray.put(category.getId(), category);
        }
        categories = categoryList;
        categoriesById = categoryArray;
    }

    /**
     * Throws NullPointerException for an id that is not cached.
     */
    public static String getNameById(int id) {
        return categoriesById.get(id).getName();
    }

    public static void remove(Category category) {
        // Removes the cached instance found by id, so passing a copy with the same id still
        // removes the list entry.
        categories.remove(categoriesById.get(category.getId()));
        categoriesById.remove(category.getId());
    }

    public static Category getById(int id) {
        return categoriesById.get(id);
    }

    public static String getNameByIdString(String value) {
        return QuoteCache.getNameById(Integer.parseInt(value));
    }

    public static void add(Category category) {
        categories.add(category);
        categoriesById.put(category.getId(), category);
    }
}
