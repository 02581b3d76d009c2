package com.belrafen.quotepad.utils;

import android.util.SparseArray;

import com.belrafen.quotepad.QuoteDatabase;
import com.belrafen.quotepad.model.Category;

import java.util.List;

public class QuoteCache {

    static List<Category> quotes;
    static SparseArray<Category> quotesById = new SparseArray<>();


    /**
     * Builds both structures locally and assigns them last. An empty table gets a default category
     * and is re-read first, so the loaded list is never empty.
     */
    public static synchronized void load(QuoteDatabase qdb) {
        List<Category> quoteList = qdb.getCategories(null);
        if (quoteList.isEmpty()) {
            qdb.insertDefaultCategory();
            quoteList = qdb.getCategories(null);
        }
        SparseArray<Category> quoteArray = new SparseArray<>();
        for (Category q : quoteList) {
            quoteArray.put(q.getSelection(), q);
        }
        quotes = quoteList;
        quotesById = quoteArray;
    }

    public static String getTextById(int id) {
        return quotesById.get(id).getName();
    }

    public static void remove(Category category) {
        // Removes the cached instance found by selection, so passing a copy with the same
        // selection still removes the list entry.
        quotes.remove(quotesById.get(category.getSelection()));
        quotesById.remove(category.getSelection());
    }

    public static Category getById(int selection) {
        return quotesById.get(selection);
    }

    public static String getTextByIdString(String value) {
        return QuoteCache.getTextById(Integer.parseInt(value));
    }

    public static void add(Category category) {
        quotes.add(category);
        quotesById.put(category.getSelection(), category);
    }
}
