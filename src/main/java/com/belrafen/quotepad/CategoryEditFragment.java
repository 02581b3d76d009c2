/*
 * Lets the user add, rename and delete note categories, shown as rows in the host
 * ActivityConfigFrame. rebuildCategoryList fills the container from QuoteCache through
 * CategoryChips and hooks each row, and the "more" button, to a CategoryDialog; the host passes
 * closed dialogs back to onDialogClosed. That method updates QuoteCache and the rows at once.
 * SaveCategoryTask then writes the category to QuoteDatabase off the main thread, retags the row
 * with the id the database returns and reloads the cache. pendingView holds the row last
 * long-pressed so that a deletion can hide it.
 */
package com.belrafen.quotepad;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.belrafen.quotepad.model.Category;
import com.belrafen.quotepad.utils.AppSettings;
import com.belrafen.quotepad.utils.CategoryChips;
import com.belrafen.quotepad.utils.QuoteCache;

import java.lang.ref.WeakReference;

public class CategoryEditFragment extends Fragment {

    /**
     * Taken from getActivity() in onCreate, so the host must be an ActivityConfigFrame; all view
     * lookups and dialogs go through it.
     */
    private ActivityConfigFrame configFrame;
    private CategoryChips categoryBuilder;
    /**
     * Width in pixels of the default display, refreshed in onCreate and onResume and passed to
     * CategoryChips for laying out rows.
     */
    private int screenWidth;

    /**
     * Row last long-pressed. The delete branches of onDialogClosed hide it, so they assume the
     * dialog was opened from a row.
     */
    private View pendingView = null;


    /**
     * Holds the activity only weakly, so a running save does not keep a finished activity in
     * memory.
     */
    private static class SaveCategoryTask extends AsyncTask<Category, Void, Integer> {
        private final WeakReference<ActivityConfigFrame> activityRef;
        Category category;
        QuoteDatabase repository;

        SaveCategoryTask(ActivityConfigFrame activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Integer doInBackground(Category... params) {
            ActivityConfigFrame activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                // -2 skips the save. onPostExecute drops any result of -1 or lower, so when
                // category is left null here the later code that uses it is never reached.
                return -2;
            }
            category = params[0];
            repository = QuoteDatabase.getInstance(activity);
            // The returned value becomes the category's id from here on, narrowed with an int
            // cast.
            return (int) repository.updateCategory(category);
        }

        @Override
        protected void onPostExecute(Integer newCatId) {
            super.onPostExecute(newCatId);
            final ActivityConfigFrame frame = activityRef.get();
            if (frame == null || frame.isFinishing() || newCatId <= -1) {
                return;
            }
            // Rows are tagged "cat" plus the category's id; after saving, the tag becomes
            // the returned id, e.g. a new category tagged "cat-1" saved as 12 becomes "cat12".
            final int oldId = category.getId();
            View catView = frame.findViewById(R.id.config_cat_container).findViewWithTag("cat"+category.getId());
            if (catView != null) {
                catView.setTag("cat" + newCatId);
            } else {
                // If the row is not in the container yet, for example while a rebuild is still
                // pending, one more lookup is tried a second later. If that also fails, the tag
                // stays as it was.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        View catView = frame.findViewById(R.id.config_cat_container).findViewWithTag("cat"+oldId);
                        if (catView != null) {
                            catView.setTag("cat" + newCatId);
                        }
                    }
                }, 1000);
            }
            // Must follow the tag lookup above, which searches by the old value; the retry keeps
            // that value in oldId.
            category.setId(newCatId);
            // Reloads the cache from the database so it holds the saved ids.
            QuoteCache.load(repository);
        }
    }

    private void rebuildCategoryList() {
        // Rows are only built when the host was opened for category editing; otherwise this does
        // nothing.
        if (configFrame != null && configFrame.action.equals("edit_cats")) {
            LinearLayout catLayout = configFrame.findViewById(R.id.config_cat_container);
            // The container is emptied first because buildCategoryRows adds rows into it.
            catLayout.removeAllViews();

            categoryBuilder.buildCategoryRows(configFrame, catLayout, screenWidth, true, true);

            for (FrameLayout catItem : categoryBuilder.getCatButtons()) {
                TextView catNameView = (TextView) catItem.getChildAt(0);
                // The name view's tag is "cat" plus the id, so substring(3) leaves the id (for
                // example "cat12" gives 12), which then picks the category from QuoteCache.
                final Category category = QuoteCache.getById(
                        Integer.parseInt(
                                catNameView.getTag().toString().substring(3)
                        ));
                catItem.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Remembered so onDialogClosed can hide this row if the category is
                        // deleted.
                        pendingView = v;
                        try {
                            CategoryDialog catDlg = new CategoryDialog();
                            catDlg.setCancelable(true);
                            catDlg.setCategory(category);
                            catDlg.show(configFrame.getSupportFragmentManager(), "DialogEditCat");
                        } catch (IllegalStateException e) { }
                        return true;
                    }
                });
            }
            View button = categoryBuilder.getMoreButton();
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        CategoryDialog catDlg = new CategoryDialog();
                        catDlg.setCancelable(true);
                        // No category is set, so the dialog starts a new one; onDialogClosed
                        // treats an id of -1 as new.
                        catDlg.show(configFrame.getSupportFragmentManager(), "DialogNewCat");
                    } catch (IllegalStateException e) { }
                }
            });
            View showLessButton = catLayout.findViewWithTag("show less");
            // A show-less control, if the rows include one, is hidden in this editing view.
            if(showLessButton != null) showLessButton.setVisibility(View.GONE);
            }
    }

    private void updateScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        configFrame.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateScreenWidth();
        // Posted 50 ms later, so the rebuild runs after onResume has returned rather than inside
        // it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rebuildCategoryList();
            }
        }, 50);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configFrame = (ActivityConfigFrame) getActivity();
        updateScreenWidth();
        categoryBuilder = new CategoryChips(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_edit_cats, container, false);
    }

    /**
     * An id of -1 means a new category, a null name means deleted, anything else an edit. Every
     * branch ends by saving through SaveCategoryTask.
     */
    public void onDialogClosed(DialogFragment dialog) {
        if (CategoryDialog.class.equals(dialog.getClass())) {
            Category category = ((CategoryDialog) dialog).getCategory();
            if (category.getId() == -1) {
                QuoteCache.add(category);
                rebuildCategoryList();
            } else if (category.getName() == null) {
                // A null name from the dialog marks a deletion; the row is hidden and the cache
                // entry removed before the database save runs.
                pendingView.setVisibility(View.GONE);
                QuoteCache.remove(category);
                // Both flags are set to true after every kind of change except an add.
                AppSettings.isDbEmpty = true;
                AppSettings.dbEmptyNotified = true;
            } else {
                rebuildCategoryList();
                AppSettings.isDbEmpty = true;
                AppSettings.dbEmptyNotified = true;
            }
            new SaveCategoryTask(configFrame).execute(category);
        } else if (ConfirmDialog.class.equals(dialog.getClass())) {
            // The confirm dialog carries the CategoryDialog that opened it. That dialog is closed,
            // and its category is deleted the same way as the null-name branch above, by setting
            // the name to null before saving.
            CategoryDialog catDlg = ((ConfirmDialog) dialog).getSelectionCallback();
            Category category = catDlg.getCategory();
            catDlg.dismiss();
            category.setName(null);
            pendingView.setVisibility(View.GONE);
            QuoteCache.remove(category);
            AppSettings.isDbEmpty = true;
            AppSettings.dbEmptyNotified = true;
            new SaveCategoryTask(configFrame).execute(category);
        }
    }

}
