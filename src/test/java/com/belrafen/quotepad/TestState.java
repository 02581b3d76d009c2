package com.belrafen.quotepad;

import androidx.core.content.FileProvider;

import com.belrafen.quotepad.utils.AppSettings;
import com.belrafen.quotepad.utils.ImageUtils;
import com.belrafen.quotepad.utils.QuoteCache;

import java.lang.reflect.Field;

/** Robolectric keeps static fields between tests: this drops the app's process-wide state. */
public class TestState {

    public static void reset() throws Exception {
        Field instance = QuoteDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppSettings.installationDate = null;
        // the home screens' process-wide state
        AppSettings.selectedTagNames = new java.util.ArrayList<>();
        AppSettings.selectedTagNamesAlt = new java.util.ArrayList<>();
        QuoteShareActivity.tempImageUri = null;
        QuoteShareActivity.lastSharedId = -1;
        QuoteShareActivity.shareStarted = false;
        ActivitySingleNote.lastIntent = null;
        ActivitySingleNote.listMode = 2;
        ActivitySingleNote.focusNote = null;
        ActivitySingleNote.dragNote = null;
        ActivityList.lastIntent = null;
        // QuoteCache: empty, as in a new process (only AppSettings.loadSettings / QuoteCache.load fill it)
        Field byId = QuoteCache.class.getDeclaredField("categoriesById");
        byId.setAccessible(true);
        byId.set(null, new android.util.SparseArray<>());
        Field list = QuoteCache.class.getDeclaredField("categories");
        list.setAccessible(true);
        list.set(null, null);
        // JobIntentService keeps its job queue (bound to the first test's JobScheduler) in a static map
        Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((java.util.Map<?, ?>) enqueuers.get(null)).clear();
        // ImageUtils' bitmap cache, empty as in a new process
        Field images = ImageUtils.class.getDeclaredField("memCache");
        images.setAccessible(true);
        images.set(null, null);
        // FileProvider keeps the folders of the first test that used it
        Field providerPaths = FileProvider.class.getDeclaredField("sCache");
        providerPaths.setAccessible(true);
        ((java.util.Map<?, ?>) providerPaths.get(null)).clear();
        // AppCompat keeps the night mode and the delegates of earlier tests' activities (which it
        // would recreate on the next night mode change) in statics
        Field delegates = androidx.appcompat.app.AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((java.util.Collection<?>) delegates.get(null)).clear();
        Field nightMode = androidx.appcompat.app.AppCompatDelegate.class.getDeclaredField("sDefaultNightMode");
        nightMode.setAccessible(true);
        nightMode.setInt(null, androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }
}
