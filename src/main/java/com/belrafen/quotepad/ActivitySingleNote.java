/*
 * Shows one note at a time from a batch of up to 50 random notes and lets the user swipe through
 * them. The batch is loaded in the background with SQL filter clauses for categories, posters and
 * stars. reloadNotes builds the clause list and starts NoteListLoadTask, whose result reaches
 * showNotes. showNotes picks a list mode from the batch size and hands the notes to NoteAdapter,
 * which exposes only the top note. The swipe callback pops, reinserts or restores notes according
 * to that mode and asks for another batch when a big one runs low, while onResume drives reloads,
 * help dialogs and automatic backups.
 */
package com.belrafen.quotepad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.belrafen.quotepad.model.Category;
import com.belrafen.quotepad.model.ColorPalette;
import com.belrafen.quotepad.model.Label;
import com.belrafen.quotepad.model.Note;
import com.belrafen.quotepad.model.QuoteViewHolder;
import com.belrafen.quotepad.utils.AppSettings;
import com.belrafen.quotepad.utils.AppUtils;
import com.belrafen.quotepad.utils.BackupManager;
import com.belrafen.quotepad.utils.CategoryChips;
import com.belrafen.quotepad.utils.CleanupTask;
import com.belrafen.quotepad.utils.FileUtils;
import com.belrafen.quotepad.utils.ImageLoadTask;
import com.belrafen.quotepad.utils.QuoteCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/*
 * Shows notes one at a time from a randomly loaded batch (up to 50) that
 * matches the current filters: categories, posters only and stars only.
 * Swiping the note away shows the next one.
 */

public class ActivitySingleNote extends QuoteShareActivity implements
        ConfirmDialog.ConfirmDialogListener, OptionsDialog.OptionsListener, QuoteFilterDialog.FilterDialogListener,
		FeedbackShareDialog.ShareListener, AutoBackupDialog.ConfirmListener {

    /**
     * Created in setupRecycler with a null note list; onResume checks isNotLoaded on it to decide
     * whether a first load is still needed.
     */
    NoteAdapter adapter;
    Resources resources;

    // views
    RecyclerView recyclerView;
    LinearLayout messageBox;
    TextView messageText;
    ImageView filterIcon;
    View loadingView;
    View emptyView;
    View changeFilterButton;
    View removeFilterButton;

    // cat filter selection
    CategoryChips catSelector;
    /**
     * SQL clause built by buildCategoryClause from the selected category ids, or null when no
     * category filter applies; catSelector holds the matching chip selection.
     */
    String catFilter;
    boolean postersOnly = false;
    boolean starsOnly = false;

    /**
     * Pixel sizes read once in onCreate; onBindViewHolder subtracts them from the screen size when
     * fitting the note cell.
     */
    int msgBoxSize;
    int fullCellMinHeight;

    /**
     * Lets anonymous listeners, dialogs and tasks refer to the activity without qualifying this.
     */
    final ActivitySingleNote self = this;
    /**
     * Set before a replenishing reload so showNotes appends the new batch to the notes already
     * held instead of replacing them; showNotes clears it after appending.
     */
    boolean appending = false;
    /**
     * Day key from AppUtils.toDateKey; onResume runs the auto-backup check once each time today's
     * key grows past it.
     */
    int lastSyncStamp;

    /**
     * Static, so the intent applied last is remembered across activity instances, and onCreate and
     * onNewIntent skip an intent equal to it.
     */
    static Intent lastIntent;
    /**
     * Static mode chosen by showNotes: -1 after an empty load, 0 for up to 3 notes, 1 for 4 to 49,
     * 2 for 50 or more. It decides where popNote puts a swiped note and whether the list is
     * replenished.
     */
    static int listMode = 2;
    /**
     * Static note fetched by id in NoteListLoadTask and placed first in the batch; cleared when an
     * intent action arrives, the filters change, the tab is tapped or a note is deleted.
     */
    static Note focusNote;

    // Google Drive
    private BackupManager driveBackup = null;

    // apply the note id and filters passed in the intent action
    private void handleIntent(Intent intent) {
        lastIntent = intent;
        lastSharedId = -1;
        messageBox.setVisibility(View.GONE);

        if (intent.getAction()!=null) {
            // The action has the form note_id-<id>-<fields>, with the fields split on '|': field 1
            // equal to 1 turns postersOnly on, and an optional field 2 holds ';'-separated
            // category ids. For example note_id-42-a|1|3;7 gives lastSharedId 42, postersOnly true
            // and the clause (_idCat = 3 OR _idCat = 7). starsOnly keeps its value.
            if (intent.getAction().startsWith("note_id-")) {
                String[] tokens = intent.getAction().split("-");
                lastSharedId = Integer.parseInt(tokens[1]);
                String[] subs = tokens[2].split("\\|");
                postersOnly = subs[1].equals("1");
                if (subs.length > 2) {
                    catSelector.setSelectedFromString(subs[2]);
                    catFilter = buildCategoryClause(subs[2]);
                }
            }
            // Any action, matching the prefix or not, drops the focus note, so the next load
            // focuses only lastSharedId when that is set.
            focusNote = null;
        }
        // Nothing here reloads the notes; that is left to the onResume that follows.
        setIntent(null);
    }

    /**
     * Must run before handleIntent and setupClickListeners, which both use these views. The list
     * and the empty view start hidden until showNotes decides which one to show.
     */
    private void bindViews() {
        RelativeLayout frame = findViewById(R.id.random_bg);
        this.loadingView = findViewById(R.id.loading_background);
        this.recyclerView = findViewById(R.id.random_note);
        this.messageBox = findViewById(R.id.random_msg_box);
        this.messageText = findViewById(R.id.random_msg_text);
        this.filterIcon = findViewById(R.id.icon_filter);
        this.emptyView = findViewById(R.id.random_no_results);
        this.changeFilterButton = findViewById(R.id.no_res_change);
        this.removeFilterButton = findViewById(R.id.no_res_remove);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Called by showNotes for a non-empty result. The box shows the category names only while
     * AppSettings.randomFilter is 1; onConfirmed sets it to 0 once the last note is deleted.
     */
    private void updateFilterMessage() {
        // show the active category filter
        if (AppSettings.randomFilter == 1) {
            messageText.setText(getCatFilterLabel());
            messageBox.setVisibility(View.VISIBLE);
        } else {
            messageBox.setVisibility(View.GONE);
            messageText.setText("");
        }
    }

    /**
     * Turns the ';'-separated ids in AppSettings.randomFilterCatIds into a comma-separated list of
     * names.
     */
    public String getCatFilterLabel() {
        return formatCategoryNames(AppSettings.randomFilterCatIds);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 comes from the two add buttons; a saved note clears the focus id and forces a
        // fresh batch.
        if (requestCode==1&&resultCode==RESULT_OK) {
            // new note added
            lastSharedId = -1;
            reloadNotes();
        } else if (requestCode==13) {
            // Setting shareStarted makes the onResume that runs after this result skip its reload,
            // so the note on screen stays.
            lastSharedId = -1;
            shareStarted = true;
        } else if (requestCode==BackupManager.REQUEST_SIGN_IN) {
            // result of the Google sign-in for the drive backup
            if (driveBackup!=null) {
                if (resultCode==RESULT_OK) {
                    shareStarted = true;
                    // On success the account is stored. The backup runs only when an account came
                    // back, and the attempt flag and pending account are cleared first so onResume
                    // does not start another.
                    driveBackup.signedInAccount = com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(this);
                    GoogleSignInAccount account = driveBackup.signedInAccount;
                    if (driveBackup.signedInAccount!=null) {
                        driveBackup.account = account.getAccount();
                        if (driveBackup.account!=null) {
                            AppSettings.backupAttempted = false;
                            BackupManager.pendingAccount = null;
                            new ActivityBackupAndRestore2.AutoBackupTask(this, driveBackup).execute();
                        }
                    }
                } else {
                    // A failed or cancelled sign-in only logs the error from the result intent; no
                    // backup starts.
                    Exception error = com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(data).getException();
                    if (error!=null) {
                        FileUtils.logMessage(self, "driveBackup", "signin= " + error.getMessage());
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_note);
        bindViews();
        // Settings are loaded before any code below reads AppSettings fields.
        AppSettings.loadSettings(this);

        // cache a few dimensions
        resources = getResources();
        msgBoxSize = (int)resources.getDimension(R.dimen.msg_box);
        fullCellMinHeight = (int)resources.getDimension(R.dimen.full_cell_minH);
        // Ids of notes whose image load already called setPending in this activity instance;
        // onBindViewHolder adds to it.
        this.selectedIds = new HashSet<>();
        setupTabs(R.id.tab_single);
        measureScreen();
        catSelector = new CategoryChips(this);
        if (savedInstanceState !=null) {
			// restore the filters
            String chipsString;
			// catFilter is saved as the built SQL clause, and the chip selection is restored only
			// when a clause was saved.
			catFilter = savedInstanceState.getString("catFilter", null);
            if (catFilter !=null) {
                chipsString = savedInstanceState.getString("selectedCats", null);
                catSelector.setSelectedFromString(chipsString);
            }
            // saved filters for poster/stars
            postersOnly = savedInstanceState.getBoolean("filterPostersOnly");
            starsOnly = savedInstanceState.getBoolean("filterStarsOnly");
        }
        // Listeners and intent handling need bindViews and catSelector from above. setupRecycler
        // comes after, so the adapter starts unloaded and the first onResume loads the notes.
        setupClickListeners();
        Intent intent = getIntent();
        if (intent !=null && !intent.equals(lastIntent)) {
            handleIntent(intent);
        }
        setupRecycler();
        // Set to the same key onResume computes, so checkAutoBackup runs only after the key grows
        // past this value, for example once the day changes while the activity lives.
        lastSyncStamp = AppUtils.toDateKey(0);
    }

	// lifecycle
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same filter handling as in onCreate; reloading is left to the onResume that follows.
        if (intent != null && !intent.equals(lastIntent))  {
            handleIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        // No transition animation when this activity resumes.
        overridePendingTransition(0,0);
        super.onResume();
        // None of the reload, dialog or backup steps below run while isUpToDate is false.
        if (!isUpToDate) return;
        setSelectedTab(R.id.tab_single);

		// refresh once the day stamp changes
        int todayStamp = AppUtils.toDateKey(0);
        if (todayStamp>lastSyncStamp) {
            lastSyncStamp = todayStamp;
            AppSettings.checkAutoBackup(self);
        }

        // maybe delete tempshot
        if (tempImageUri!=null&&!AppSettings.keepCopyShots) {
            new CleanupTask(this, tempImageUri).execute();
        }

        // reload when flagged or not loaded yet
        if (AppSettings.isDbEmpty||!shareStarted||adapter.isNotLoaded()) {
            // The flag is cleared before loading so it triggers only one reload. reloadNotes sets
            // shareStarted to false, so each later resume loads a new batch unless something sets
            // it to true again.
            AppSettings.isDbEmpty = false;
            reloadNotes();
        }

        // help dialogs on resume
        if (AppSettings.showWelcome) {
			// First of an if-else chain: one resume shows at most one of the welcome message, the
			// storage warning and the backup prompt. Only when none is due does it check the
			// network for automatic backup, purchase verification and the rating prompt.
			try {
				// welcome message for first time users
				MessageDialog dialog = new MessageDialog();
				dialog.setTitleAndMessage(R.string.welcome, R.string.welcome_message);
				dialog.setIcon(R.drawable.ic_feedback);
				dialog.show(getSupportFragmentManager(), "DialogComment");
				AppSettings.saveBooleanSetting(self, 17, false);
			} catch (IllegalStateException e) { /* can happen under rare condition */ }
		} else if (AppSettings.warningStorageRestrictions) {
			try {
				// warn about changed on android 10
				MessageDialog dialog = new MessageDialog();
				dialog.setTitleAndMessage(R.string.warning_android10_storage_title, R.string.warning_android10_storage_msg);
				dialog.setIcon(R.drawable.ic_feedback);
				dialog.show(getSupportFragmentManager(), "DialogComment");
				AppSettings.saveBooleanSetting(self, 40, false);
			} catch (IllegalStateException e) { /* can happen under rare condition */ }
		} else if (AppSettings.backupPromptDue) {
            // open the auto backup options
            AppSettings.backupPromptDue = false;
            // backupPromptDue was cleared before show, so the prompt is not offered again on the
            // next resume even if show throws.
            try {
                AutoBackupDialog backupDialog = new AutoBackupDialog();
                backupDialog.setCancelable(true);
				backupDialog.show(getSupportFragmentManager(), "DialogOptions");
			} catch (IllegalStateException e) { /* can happen under rare condition */ }
        } else {
            AppSettings.refreshNetworkState(this);
            if (AppSettings.networkConnected) {
                if (AppSettings.backupDue && AppSettings.canBackupOnNetwork()) {
                    // must not be in progress
					if (driveBackup==null||!driveBackup.inProgress) {
						driveBackup = new BackupManager(this);
						// inProgress is set before the task starts, so a resume while that backup
						// runs does not launch a second one.
						driveBackup.inProgress = true;
						AppSettings.backupAttempted = false;
						new ActivityBackupAndRestore2.AutoBackupOnResumeTask(this, driveBackup).execute();
					}
                }
                if (AppSettings.verifyPremium) {
                    // Purchase verification is posted to run 100 ms later on the main thread
                    // instead of inside onResume.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ActivityPremium.verifyPurchases(self);
                        }
                    }, 100);
                }
                // The rating prompt is only offered while the network is connected, and a reminder
                // is scheduled right after it is shown.
                if (AppSettings.ratePromptPending) {
                    try {
                        RateAppDialog rateDialog = new RateAppDialog();
                        rateDialog.setCancelable(true);
                        rateDialog.show(getSupportFragmentManager(), "DialogOptions");
                        AppSettings.scheduleRateReminder(this, 0);
                    } catch (IllegalStateException e) { /* can happen under rare condition */ }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The top note is remembered as lastSharedId so the next load puts it first again; skipped
        // when the last load was empty (mode -1) or nothing is loaded.
        if (listMode!=-1&&adapter!=null&&adapter.getFirstNote()!=null) {
            lastSharedId = adapter.getFirstNote().getNoteId();
        }
        // Both the built clause and the chip id string are saved, since onCreate needs the clause
        // to decide whether to restore the chips.
        savedInstanceState.putString("catFilter", catFilter);
        savedInstanceState.putString("selectedCats", catSelector.getSelectedIdsString());
        savedInstanceState.putBoolean("filterPostersOnly", postersOnly);
        savedInstanceState.putBoolean("filterStarsOnly", starsOnly);
    }

    /**
     * Each active filter adds one clause to the list passed to NoteListLoadTask. Whether any is
     * active picks the filter icon and whether an empty result offers the change and remove filter
     * buttons. The load ends in showNotes; a lastSharedId other than -1 makes the task put that
     * note first.
     */
    public void reloadNotes() {
        shareStarted = false;
		List<String> clause = new ArrayList<>();
        if (catFilter!=null) clause.add(catFilter);
        if (postersOnly) clause.add(AppSettings.getPosterFilter());
        if (starsOnly) clause.add(AppSettings.starFilter);
		boolean active = !clause.isEmpty();
		if (active) {
            filterIcon.setImageResource(R.drawable.ic_filter_on);
        } else {
            filterIcon.setImageResource(R.drawable.ic_filter);
        }
        new NoteListLoadTask(self, clause, active, lastSharedId).execute();
        // show or hide some ui elements
        emptyView.setVisibility(View.GONE);
    }

    public void setupClickListeners() {
        messageBox.setVisibility(View.GONE);
        // random note buttons
        View.OnClickListener filterDialogOpener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets a copy of the current chip selection, so changes made in it
                // reach catSelector only through onConfirmed.
                CategoryChips currentFilter = new CategoryChips(self);
				currentFilter.setSelectedFromString(catSelector.getSelectedIdsString());
                try {
                    QuoteFilterDialog dialog = new QuoteFilterDialog();
                    dialog.setCancelable(true);
					dialog.setFilters(currentFilter, postersOnly, starsOnly);
                    dialog.show(getSupportFragmentManager(), "DialogFilters");
                    // Runs the show transaction at once rather than on a later pass of the main
                    // thread.
                    getSupportFragmentManager().executePendingTransactions();
                } catch (IllegalStateException e) { /* can happen under rare condition */ }
            }
        };
        findViewById(R.id.button_filter).setOnClickListener(filterDialogOpener);
        findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ActivityEditNote.class);
                // Request code 1 makes onActivityResult reload after a note is saved.
                startActivityForResult(intent, 1);
            }
        });

        findViewById(R.id.no_res_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ActivityEditNote.class);
                startActivityForResult(intent, 1);
            }
        });
        changeFilterButton.setOnClickListener(filterDialogOpener);
        removeFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears all three filters at once, unlike the change button, which opens the
                // dialog with the current ones.
                catSelector.setSelectedCategory((Category) null);
                catFilter = null;
                postersOnly = false;
                starsOnly = false;
                reloadNotes();
            }
        });
        // click on tab resets list
        findViewById(R.id.tab_single).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only focusNote is dropped before the reload; lastSharedId keeps its value.
                focusNote = null;
                reloadNotes();
            }
        });
    }

	// cell moves
    static Note dragNote;
    /**
     * First swipe direction of the current sequence, or -1; dragTarget is its opposite. A swipe
     * toward dragStart pops the top note, a swipe toward dragTarget restores it.
     */
    int dragStart = -1;
    int dragTarget = -1;

    /**
     * Creates the adapter with no notes and attaches the swipe handler. dragNote is static, so it
     * is cleared here because the new adapter holds none of the earlier notes.
     */
    public void setupRecycler() {
        adapter = new NoteAdapter(this);
        recyclerView.setAdapter(adapter);
        dragNote = null;
		// swiping the note away shows the next one
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
				// Overrides the flags given to the constructor: START and END swipes, which follow
				// layout direction, and no drag flags.
				return ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END);
            }
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) { return false; }
            @Override
            public boolean isItemViewSwipeEnabled() { return true;}
			// the first swipe direction pops the note, the opposite one brings it back
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The first swipe fixes the direction that pops notes until a reversed swipe
                // resets dragStart to -1.
                if (dragStart==-1) {
                    dragStart = direction;
                    // START and END are the two opposite swipe directions
                    if (direction==ItemTouchHelper.START) {
                        dragTarget = ItemTouchHelper.END;
                    } else {
                        dragTarget = ItemTouchHelper.START;
                    }
                }
                // Example: swiping START pops note A into dragNote; swiping END moves A back on
                // top and clears dragNote; a second END now counts as reversed. In mode 2 it
                // discards the top two notes, in mode 1 it reinserts both near the end, in mode 0
                // it appends only the top one. dragStart then resets so the next swipe picks a new
                // direction.
                boolean wasReversed = direction==dragTarget&&dragNote==null;
				// split out the note
                if (direction == dragStart || wasReversed) {
                    dragNote = adapter.popNote(wasReversed, listMode);
                    if (wasReversed) dragStart = -1;
                    // replenish the list when it runs low
                    if (listMode == 2 && adapter.getNoteCount()< 5) {
                        // Only mode 2 drops notes for good, so when fewer than 5 remain another
                        // batch is loaded and appended rather than replacing the list.
                        appending = true;
                        reloadNotes();
                    }
                    // reverse back to original position
                } else if (direction == dragTarget && listMode!=-1) {
                    // moveNote puts dragNote back at index 0; this is not done while the last load
                    // was empty (mode -1).
                    adapter.moveNote(dragNote, listMode);
                    dragNote = null;
                }
                // pop list index back to top
                recyclerView.scrollToPosition(0);
            }
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
								float dX, float dY, int actionState, boolean isCurrentlyActive) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
            @Override
            public boolean isLongPressDragEnabled() { return false; }
        };
        new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);
    }

    /**
     * Runs on the main thread with the task result. An empty result sets mode -1 and shows the
     * empty view, with the change and remove filter buttons only when filters were active.
     * Otherwise the notes are appended or set and the list is shown.
     */
    private void showNotes(List<Note> notes, boolean emptyFallback) {
        loadingView.setVisibility(View.GONE);
        if (notes.isEmpty()) {
            // no notes message
            listMode = -1;
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
			if (emptyFallback) {
                changeFilterButton.setVisibility(View.VISIBLE);
                removeFilterButton.setVisibility(View.VISIBLE);
            } else {
                changeFilterButton.setVisibility(View.GONE);
                removeFilterButton.setVisibility(View.GONE);
            }
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            updateFilterMessage();
            // append to the notes already shown
            if (appending) {
                adapter.appendNotes(notes);
                appending = false;
            } else {
                // A new batch starts a new swipe sequence. Example: 3 notes give mode 0, 20 give
                // mode 1, 50 give mode 2; a focus note put first by the task counts too, so 49
                // random notes plus that note also give mode 2.
                dragStart = -1; // reset drag start
                // depending on amount of notes, choose a list mode
                if (notes.size() < 50) {
					// tiny lists put seen notes back at the end
                    if (notes.size() <= 3) {
                        listMode = 0;
                    } else {
						// small lists put seen notes back near the end
                        listMode = 1;
                    }
                } else {
					// big list, seen notes are dropped
                    listMode = 2;
                }
                adapter.setNotes(notes);
            }
        }
    }

    // static class prevents memory leaks
    private static class NoteListLoadTask extends AsyncTask<Void, Void, List<Note>> {
        // weak reference so the task does not keep the activity alive
        private final WeakReference<ActivitySingleNote> noteRef;
        /**
         * SQL clauses passed to getRandomNotes.
         */
        List<String> filterCats;
        /**
         * Id of the note to put first, or -1 for none.
         */
        long noteId;
        /**
         * True when any filter was active; passed on to showNotes.
         */
        boolean emptyFallback;

        NoteListLoadTask(ActivitySingleNote activity, List<String> catsFilter, boolean filterActive, long lastSharedId) {
            this.noteRef = new WeakReference<>(activity);
            this.filterCats = catsFilter;
            this.emptyFallback = filterActive;
            this.noteId = lastSharedId;
        }

        @Override
        protected List<Note> doInBackground(Void... params) {
            // An activity that is gone or finishing gets an empty list without a query;
            // onPostExecute checks again before showing anything.
            ActivitySingleNote activity = noteRef.get();
            List<Note> list = new ArrayList<>();
            if (activity==null||activity.isFinishing()) return list;
			QuoteDatabase database = QuoteDatabase.getInstance(activity);
            // At most 50 random notes matching all clauses; the focus id is passed to the query as
            // well.
            list = database.getRandomNotes(filterCats, 50, noteId);
            // The requested note is fetched on its own, stored in the static focusNote and
            // inserted at index 0. lastSharedId is reset so later reloads are random again. The
            // note is added even when the filtered query found nothing, so the empty view does not
            // show in that case.
            if (noteId!=-1) {
                focusNote = database.getNote(noteId);
                lastSharedId = -1;
                list.add(0, focusNote);
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<Note> result) {
            super.onPostExecute(result);
            ActivitySingleNote activity = noteRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.showNotes(result, emptyFallback);
            }
        }
    }

    // convert a string of category ids (with delimiter character) into a comma separated list of names
    public static String formatCategoryNames(String catIds) {
        // Example: "3;7" gives the name for 3, a comma and a space, then the name for 7; a null
        // input gives an empty string.
        String catNames = "";
        if (catIds!=null) {
            String[] tokens = catIds.split(";");
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < tokens.length; i++) {
                if (i == 0) {
                    buf.append(QuoteCache.getNameByIdString(tokens[i]));
                } else {
                    buf.append(", ").append(QuoteCache.getNameByIdString(tokens[i]));
                }
            }
            catNames = buf.toString();
        }
        return catNames;
    }

    // build a sql where clause from a list of ids
    public static String buildCategoryClause(String catIds) {
        // Example: "3;x;7" skips x and returns (_idCat = 3 OR _idCat = 7). Null, empty or all
        // non-numeric input returns null, which reloadNotes treats as no category filter.
        String catNames = "";
        if (catIds!=null&&!catIds.isEmpty()) {
            String[] tokens = catIds.split(";");
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < tokens.length; i++) {
                // only numeric ids go into the clause
                if (!tokens[i].trim().matches("-?\\d+")) continue;
                if (buf.length() == 0) {
                    buf.append("(").append("_idCat").append(" = ").append(tokens[i]);
                } else {
                    buf.append(" OR ").append("_idCat").append(" = ").append(tokens[i]);
                }
            }
            if (buf.length() > 0) buf.append(")");
            catNames = buf.toString();
        }
        return catNames.isEmpty()?null:catNames;
    }

    /**
     * Dispatches on the dialog's exact class, so a subclass of one of these dialogs falls through
     * to the superclass handler.
     */
    @Override
    public void onConfirmed(androidx.fragment.app.DialogFragment dialog) {
        // Update data from dialog
        if (ConfirmDialog.class.equals(dialog.getClass())) {
			// delete note
            Note note = ((ConfirmDialog) dialog).getNote();
			// The database delete runs in the background and reloads afterwards, while the note
			// leaves the adapter at once. With no notes left, randomFilter becomes 0, which hides
			// the filter message on the next showNotes.
			new NoteUpdateTask(self, note).execute();
			adapter.removeNote(note);
            if (adapter.getNoteCount()==0) AppSettings.randomFilter = 0;
        } else if (QuoteFilterDialog.class.equals(dialog.getClass())) {
			// update filter
            QuoteFilterDialog filterDialog = (QuoteFilterDialog) dialog;
            postersOnly = filterDialog.isPostersOnly();
            starsOnly = filterDialog.isStarOnly();
            catSelector = filterDialog.getCategoryFilter();
            catFilter = buildCategoryClause(catSelector.getSelectedIdsString());
            // Swipe and focus state are cleared so the reload starts a fresh random batch with the
            // new filters.
            dragNote = null;
            focusNote = null;
            lastSharedId = -1;
            reloadNotes();
        } else if (FeedbackShareDialog.class.equals(dialog.getClass())) {
            String commentText = ((FeedbackShareDialog)dialog).getMessage();
			// A blank line separates the typed comment from the link text only when a comment was
			// typed.
			if (!commentText.isEmpty()) {
                commentText = commentText + "\n\n";
            }
            String message = commentText + getString(R.string.feedback_share_msg_links, getPackageName());
            String subject = getString(R.string.feedback_share_subject);
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            // FLAG_ACTIVITY_NEW_DOCUMENT exists only from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            }
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TITLE, subject);
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            if (intent.resolveActivity(getPackageManager()) != null) {
				// From Android 11 the intent starts directly, while earlier versions wrap it in a
				// chooser. Nothing starts when no app can handle text/plain.
				if (AppSettings.isAndroid11Plus) {
                    startActivity(intent);
                } else {
                    startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
                }
            }
        } else if (AutoBackupDialog.class.equals(dialog.getClass())) {
            // open the backup screen
            Intent intent = new Intent(getBaseContext(), ActivityBackupAndRestore2.class);
            // REORDER_TO_FRONT brings an existing backup screen forward instead of creating
            // another.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } else {
            super.onConfirmed(dialog);
        }
    }

    /**
     * Deletes one note off the main thread, then clears focusNote and reloads, so the batch on
     * screen no longer holds the removed note.
     */
    private static class NoteUpdateTask extends AsyncTask<Void, Void, Void> {
        Note note;
        // weak reference so the task does not keep the activity alive
        private final WeakReference<ActivitySingleNote> noteRef;

        NoteUpdateTask(ActivitySingleNote activity, Note note) {
            this.noteRef = new WeakReference<>(activity);
            this.note = note;
        }

		@Override
		protected Void doInBackground(Void... voids) {
        	Activity activity = noteRef.get();
        	if (activity!=null&&!activity.isFinishing()) {
                QuoteDatabase db = QuoteDatabase.getInstance(activity);
        		db.deleteNote(activity, note);
            }
			return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // focusNote is static, so it is cleared even when the activity is gone.
            focusNote = null;
            ActivitySingleNote activity = noteRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.reloadNotes();
                AppSettings.dbEmptyNotified = true;
            }
        }
    }

    /**
     * Holds the whole batch but reports at most one item, so only notes.get(0) is shown, and
     * swipes reorder the list to change what is on top. touchDownX, touchDownY and pressed are
     * shared by the tag scroll and every chip of the bound note; clipped is recomputed on each
     * bind.
     */
    private class NoteAdapter extends RecyclerView.Adapter<QuoteViewHolder> {

        /**
         * Null until setNotes runs, which isNotLoaded reports.
         */
        List<Note> notes = null;
        Context context;
        float touchDownX, touchDownY;
        boolean pressed;
        boolean clipped = false;

        NoteAdapter(Context context) {
            super();
            this.context = context;
        }

        /**
         * Both lists must be non-empty. Example: if the held list ends with note 12 and the new
         * batch is [12, 5, 9], the batch becomes [5, 9, 12] before it is added.
         */
        void appendNotes(List<Note> list) {
            // avoid showing the same note twice in a row
            if (list.get(0).getNoteId()==notes.get(notes.size()-1).getNoteId()) {
                list.add(list.remove(0));
            }
            notes.addAll(list);
            notifyDataSetChanged();
        }

        Note getFirstNote() {
            return notes == null||notes.isEmpty()?null:notes.get(0);
        }

        int getNoteCount() {
            return notes==null?0:notes.size();
        }

        public boolean isNotLoaded() {
            return notes==null;
        }

        /**
         * The given list is kept as it is and later reordered in place by popNote, insertRandom
         * and moveNote.
         */
        void setNotes(List<Note> newNotes) {
            notes = newNotes;
            notifyDataSetChanged();
        }

        void removeNote(Note note) {
            if (notes.remove(note)) {
                notifyDataSetChanged();
            }
        }

        /**
         * Expects a non-empty list, and two notes when reversing outside mode 0. Mode 0 appends
         * the popped note, mode 1 reinserts it near the end, mode 2 drops it. A reversed swipe
         * outside mode 0 also takes the next note off, reinserting it in mode 1, and returns null
         * so nothing is left to restore.
         */
        Note popNote(boolean wasReversed, int listMode) {
			// take the top note off and put it back depending on the list mode
			Note result = notes.remove(0);
			if (wasReversed && listMode != 0) {
				Note jumpBack = notes.remove(0);
				if (listMode == 1) {
					insertRandom(jumpBack);
				}
			}
			if (listMode == 0) {
				notes.add(result);
			} else if (listMode == 1) {
				insertRandom(result);
			}
			if (wasReversed && listMode != 0) result = null;
			notifyDataSetChanged();
			return result;
        }

        @Override
        public QuoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflate the layout using XML file
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.cell_note_full, parent, false);
            return new QuoteViewHolder(view);
        }

        /**
         * Picks an index after startIndex, up to the list's end. Example: 10 notes give startIndex
         * 8 and index 9 or 10; 4 notes give startIndex 3 and index 4, the end.
         */
        void insertRandom(Note note) {
            int startIndex = (int) (notes.size() * .8);
            int randomIndex = startIndex + 1 + (int) (Math.random() * (notes.size() - startIndex));
            notes.add(randomIndex, note);
        }

        // add note back to exact top position
        void moveNote(Note note, int listMode) {
            // In modes 0 and 1 popNote left the note elsewhere in the list, so it is removed
            // before going back to index 0. In mode 2 it was dropped, so it is only reinserted.
            if (listMode != 2) notes.remove(note);
            notes.add(0, note);
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(final QuoteViewHolder holder, final int position) {
            // Get current note to display
            final Note note = notes.get(holder.getAdapterPosition());

            if (note!=null) {
                bindNote(holder, note);
                holder.quoteActions.setVisibility(View.VISIBLE);

                // Space left for the cell: in landscape fullCellMinHeight comes off the height, in
                // portrait off the width, besides the fixed dp paddings. A visible message box
                // takes msgBoxSize more off the height.
                int availableWidth = screenWidth - AppSettings.dp14Size * 2
                        - AppSettings.dp5Size * 2;
                int availableHeight = screenHeight - fullCellMinHeight - AppSettings.dp5Size * 2;
                if (!landscape) {
                    availableWidth = screenWidth - fullCellMinHeight - AppSettings.dp14Size * 2
                            - AppSettings.dp5Size * 2;
                    availableHeight = screenHeight - AppSettings.dp5Size*2
                                - AppSettings.dp5Size*5;
                }
                if (messageBox.getVisibility()==View.VISIBLE) {
                    availableHeight -= msgBoxSize;
                }
                // measure(0, 0) passes UNSPECIFIED specs, giving the tag row's full width. Wider
                // than the available width means the tags are clipped and must scroll, which the
                // scroll touch listener relies on.
                holder.cattagsContainer.measure(0, 0);
                clipped = holder.cattagsContainer.getMeasuredWidth() > availableWidth;

                // reset the spacer height
                ViewGroup.LayoutParams layoutParams = holder.bgContainer.getLayoutParams();
                // Holders are reused, so the spacer goes back to dp5 before every bind.
                layoutParams.height = AppSettings.dp5Size;
                holder.bgContainer.setLayoutParams(layoutParams);
                if (note.getUri()==null||note.getUri().isEmpty()) {
                    // no image, let the spacer fill the remaining height
                    holder.posterImage.setVisibility(View.GONE);
					holder.quoteCell.measure(
                            View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    // Example: 1500 px available and a cell measuring 900 px high give a 600 px
                    // spacer; when no more than dp5 remains, the spacer stays at dp5.
                    if (availableHeight - holder.quoteCell.getMeasuredHeight() > AppSettings.dp5Size) {

                        layoutParams = holder.bgContainer.getLayoutParams();

                        layoutParams.height = availableHeight - holder.quoteCell.getMeasuredHeight();
                        holder.bgContainer.setLayoutParams(layoutParams);
                    }
				} else {
                    // load the image in the background
                    holder.posterImage.setVisibility(View.INVISIBLE);
                    // INVISIBLE keeps the image's place in the layout while ImageLoadTask works.
                    // The size is the screen height in portrait or the width in landscape, minus
                    // six times dp10.
                    int bitmapSize = !landscape ? screenHeight : screenWidth;
                    int size = bitmapSize - AppSettings.dp10Size*6;
                    ImageLoadTask loadImage = new ImageLoadTask();
                    // Note types 10 and 3 get their own loader setups; any other type loads from a
                    // file with the note's memo.
                    if (note.getType()==10) {
                        loadImage.configureMedia(self, note.getUri(), note.getMemo(), size, false);
                        loadImage.setFileMode();
                    } else if (note.getType()==3) {
						loadImage.configureEmpty(self, note.getUri(), size, false);
					} else {
                        loadImage.configureFile(context, note.getUri(), note.getMemo(), size);
                    }
                    loadImage.setHolder(holder, availableHeight, availableWidth);
                    loadImage.setQuote(note);
                    loadImage.execute(holder.posterImage);

					// setPending runs once per note id for as long as this activity's selectedIds
					// set lives.
					if (!selectedIds.contains(note.getNoteId())) {
                        selectedIds.add(note.getNoteId());
                        setPending(note.getNoteId(), note.isHighlighted());
                    }
                }

                // edit button
                holder.quoteEditButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getBaseContext(), ActivityEditNote.class);
                        // Request 3 carries the note id, and lastSharedId makes the next load show
                        // this note first.
                        intent.putExtra("note_id", note.getNoteId());
                        startActivityForResult(intent, 3);
                        lastSharedId = note.getNoteId();
                    }
                });
				// delete button
                holder.quoteDeleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ConfirmDialog dialog = new ConfirmDialog();
                            dialog.setTextIds(R.string.dialog_confirm_delete, R.string.dialog_delete_note, R.string.delete);
                            dialog.setIcon(R.drawable.ic_delete);
                            dialog.setNote(note);
                            dialog.setCancelable(true);
                            dialog.show(self.getSupportFragmentManager(), "DialogConfirm");
                        } catch (IllegalStateException e) { /* can happen but unlikely */ }
                    }
                });
				// menu button for share options
                holder.quoteSaveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // remember the note and holder for sharing
                        quote = note;
                        quoteViews = holder;
                        // sharing options are in a menu
                        try {
                            // The base activity's quote and quoteViews fields tell the share flow
                            // which note and views to use. Both buttons open the same dialog and
                            // differ only in the first configure flag.
                            ShareFormatDialog dialog = new ShareFormatDialog();
                            dialog.configure(false, note.isHighlighted());
                            dialog.show(getSupportFragmentManager(), "DialogShareFormat");
                        } catch (IllegalStateException e) { /* ignore */ }
                    }
                });
				// direct button for text share options
                holder.quoteShareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // remember the note and holder for sharing
                        quote = note;
                        quoteViews = holder;
                        // sharing options are in a menu
                        try {
                            ShareFormatDialog dialog = new ShareFormatDialog();
                            dialog.configure(true, note.isHighlighted());
                            dialog.show(getSupportFragmentManager(), "DialogShareFormat");
                        } catch (IllegalStateException e) { /* ignore */ }
                    }
                });
            }
        }

        @Override
        public int getItemCount() { return notes == null || notes.isEmpty()?0:1; }

        /**
         * Fills the cell's texts, colors and tag row from the note. Highlighted notes use the
         * poster layout, others the plain layout, and purchased text styles replace the default
         * color, size and typeface.
         */
        void bindNote(QuoteViewHolder holder, Note note) {
            // set background with solid color and stroke
            // very important to mutate otherwise color changes everywhere
            GradientDrawable background = (GradientDrawable) holder.quoteCell.
                    getBackground().getCurrent().mutate();
            background.setStroke(AppSettings.dp4Size, note.getStrokeColor());
            holder.quoteCell.setBackground(background);

            if (note.isHighlighted()) {
                holder.quotePlainTexts.setVisibility(View.GONE);
                holder.posterTextContainer.setGravity(AppUtils.alignmentToGravity(note.getLayoutType()));
				// set highlight text
                holder.posterQuoteText.setText(note.getTitle());
                // Without purchased styles the poster text takes its color from getWidth, its size
                // from getColorSlot and its typeface from getPositionText.
                if (AppSettings.textStylesPurchased) {
                    AppUtils.applyStyle(self, note.getCellSpec(), holder.posterQuoteText);
                } else {
                    holder.posterQuoteText.setTextColor(ColorPalette.getPaletteColor(note.getWidth()));
                    holder.posterQuoteText.setTextSize(AppSettings.getTextSizeSp(resources, note.getColorSlot(), false));

                    holder.posterQuoteText.setTypeface(AppUtils.getTypeface(self, note.getPositionText()));
                }
                holder.posterQuoteText.setGravity(Gravity.CENTER_HORIZONTAL);
				// set highlight poster
                if (note.hasAuthor()) {
                    holder.posterQuoteAuthor.setText(note.getAuthor());
                    if (AppSettings.textStylesPurchased) {
                        AppUtils.applyStyle(self, note.getPosterSpec(), holder.posterQuoteAuthor);
                    } else {
                        holder.posterQuoteAuthor.setTextColor(ColorPalette.getPaletteColor(note.getWidth()));
                        holder.posterQuoteAuthor.setTextSize(AppSettings.getTextSizeSp(resources, note.getColorSlot(), true));
                    }

                    holder.posterQuoteAuthor.setVisibility(View.VISIBLE);
                } else {
                    holder.posterQuoteAuthor.setVisibility(View.GONE);
                }
            } else {
				// hide highlight layout
                holder.posterTextContainer.setVisibility(View.GONE);
				// show body text
                holder.quotePlainTexts.setVisibility(View.VISIBLE);
				// set body text
                holder.quoteText.setText(note.getTitle());
                if (AppSettings.textStylesPurchased) {
                    AppUtils.applyStyle(self, note.getQuoteBgSpec(), holder.quoteText);
                }
				// set body poster
                if (note.hasAuthor()) {
                    holder.quoteAuthor.setText(note.getAuthor());
                    holder.quoteAuthor.setVisibility(View.VISIBLE);
                    if (AppSettings.textStylesPurchased) {
                        AppUtils.applyStyle(self, note.getSourceBgSpec(), holder.quoteAuthor);
                    }
                } else {
                    holder.quoteAuthor.setVisibility(View.GONE);
                }
				// set book title
                if (note.hasSource()) {
                    // The source text goes through the source_dash string resource.
                    holder.quoteSource.setText(getString(R.string.source_dash, note.getSource()));
                    holder.quoteSource.setVisibility(View.VISIBLE);
                } else {
                    holder.quoteSource.setVisibility(View.GONE);
                }
            }

			// set extra text
            if (note.hasExtraText()) {
                holder.quoteExtras.setText(note.getExtraText());
                holder.quoteExtras.setVisibility(View.VISIBLE);
            } else {
                holder.quoteExtras.setVisibility(View.GONE);
            }

			// set date text
            if (AppSettings.showNoteDate) {
                holder.quoteDate.setVisibility(View.VISIBLE);
                holder.quoteDate.setText(note.getCreatedDate());
            } else {
                holder.quoteDate.setVisibility(View.GONE);
            }


			final HorizontalScrollView scroll = (HorizontalScrollView)holder.cattagsContainer.getParent();
            // keep the parent from intercepting while the clipped tags scroll
            scroll.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // While the tags are clipped, the ancestors, including the list that
                        // handles swipes, are told not to intercept, so a sideways drag scrolls
                        // the tags instead of swiping the note.
                        scroll.getParent().requestDisallowInterceptTouchEvent(clipped);

                        if (pressed&&(Math.abs(touchDownX-event.getRawX())>10||
                                Math.abs(touchDownY-event.getRawY())>10)) pressed = false;
                    }
                    // Returning false lets the scroll view keep handling its own scrolling.
                    return false;
                }
            });

			// fill the tag scroll
            StringBuilder tagBuilder = new StringBuilder();
            // The first entry is treated as the category chip and the rest as tag chips.
            List<String> tagsFiltered = note.getAllTags();

            // tag chip color
            int tagColor = note.getColor();
            // Dark theme switches tag chips to the note's display color.
            if (AppSettings.isDarkTheme) {
                tagColor = note.getDisplayColor();
            }

            holder.cattagsContainer.removeAllViews();
            // optionally add star before tags and category
            if (note.isStarred()) {
                holder.cattagsContainer.addView(View.inflate(self, R.layout.cell_star, null));
            }
            for (int i=0; i<tagsFiltered.size(); i++) {
                String item = tagsFiltered.get(i);
                // create colored chip for category
                FrameLayout chip;
                // The category chip gets a null view tag, so tapping it opens nothing; tag chips
                // carry their text.
                if (i==0) {
                    chip = catSelector.updateSmallCatButton(null, note.getSafeCategoryId(), true);
                    chip.setTag(null);
                    // create small outlined chip for tag
                } else {
                    chip = catSelector.createTagItem(new Label(item, -1), tagColor);
                    chip.setPadding(0, (int) getResources().getDimension(R.dimen.dp3), 0, 0);
                    chip.setTag(item);
                }
                // Every entry, category included, goes into the caption. Example: entries Work and
                // idea give "#Work #idea" after trimming.
                tagBuilder.append(" #").append(item);
                holder.cattagsContainer.addView(chip);

                // Down and move events are forwarded to the scroll view, so dragging on a chip
                // still scrolls the row. Down and up are consumed so the chip keeps the gesture;
                // moves and other events are not.
                chip.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View view, MotionEvent event) {
						boolean consumed = true;
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							pressed = true;
							touchDownX = event.getRawX();
							touchDownY = event.getRawY();
							scroll.onTouchEvent(event);
						} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
							scroll.onTouchEvent(event);
							// A move over 10 px from the down point cancels the pending tap.
							if (Math.abs(touchDownX - event.getRawX()) > 10 || Math.abs(touchDownY - event.getRawY()) > 10) pressed = false;
							consumed = false;
						} else if (event.getAction() == MotionEvent.ACTION_UP ||
								pressed && event.getAction() == MotionEvent.ACTION_CANCEL) {

							// act on the tap after a short delay
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									// After 100 ms the tap counts only if pressed is still true,
									// so a move past 10 px in the meantime cancels it.
									if (pressed) {
										// open the list filtered by this tag
										String tagText = (String)view.getTag();
										if (tagText!=null) {
											Intent lister = new Intent(getBaseContext(), ActivityList.class);
											lister.putExtra("tagFilter", tagText);
											// REORDER_TO_FRONT reuses an open list screen rather
											// than stacking a new one.
											lister.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
											lister.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
											startActivity(lister);
											AppSettings.dbEmptyNotified = true;
										}
										pressed = false;
									}
								}
							}, 100);
						} else consumed = false;
						return consumed;
					}
				});
			}
			holder.caption = tagBuilder.toString().trim(); // all tags as text
        }
    }
}
