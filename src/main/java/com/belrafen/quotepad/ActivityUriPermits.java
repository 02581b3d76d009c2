/*
 * Shows every picture grant stored in QuoteDatabase in a RecyclerView and lets the user release
 * them all at once. loadPermits is the single refresh path, run at start and after a release. It
 * queries the table, hands the list to UriAdapter and switches between the empty text and the
 * release button. Each row can open its picture in another app, with read access passed along.
 */
package com.belrafen.quotepad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.quotepad.model.Attachment;
import com.belrafen.quotepad.model.UriViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the picture grants stored in the UriPermissions table, each with the text of its note, and
 * releases them all from a button. Opened from CloneConfirmDialog's See more, when the system
 * refused to keep access to a newly picked picture.
 */
public class ActivityUriPermits extends ThemedActivity {

    private UriAdapter adapter;
    private View emptyView;
    private View releaseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uri_permits);

        emptyView = findViewById(R.id.uri_permits_empty);
        RecyclerView list = findViewById(R.id.uri_permits_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new UriAdapter(this);
        list.setAdapter(adapter);

        findViewById(R.id.uri_permits_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        releaseButton = findViewById(R.id.uri_permits_release);
        releaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gives the grants back to the system and empties the table.
                QuoteDatabase.getInstance(ActivityUriPermits.this).clearUriPermissions(ActivityUriPermits.this, true);
                // Reloading after the release lets the empty text replace the list and hides the
                // button.
                loadPermits();
                Toast.makeText(ActivityUriPermits.this, R.string.toast_done, Toast.LENGTH_SHORT).show();
            }
        });

        loadPermits();
    }

    /**
     * Reads every stored grant (rows whose note is gone are left out by the query) and shows the
     * empty text and release button to match.
     */
    private void loadPermits() {
        List<Attachment> permits = QuoteDatabase.getInstance(this).getUriPermissions("", "");
        adapter.setItems(permits);
        // Exactly one of the empty text and the release button is shown, depending on whether any
        // grant was read.
        emptyView.setVisibility(permits.isEmpty() ? View.VISIBLE : View.GONE);
        releaseButton.setVisibility(permits.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * One cell_uri row per grant: icon for the kind, the note text, the file name and an Open
     * link that shows the picture in a viewer app.
     */
    static class UriAdapter extends RecyclerView.Adapter<UriViewHolder> {

        private final Context context;
        /**
         * Starts empty so getItemCount works before the first load. setItems then replaces the
         * reference with the query's list.
         */
        private List<Attachment> items = new ArrayList<>();

        UriAdapter(Context context) {
            this.context = context;
        }

        void setItems(List<Attachment> items) {
            this.items = items;
            // The whole list is redrawn, because the new list may differ in every row.
            notifyDataSetChanged();
        }

        @Override
        public UriViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View cell = LayoutInflater.from(context).inflate(R.layout.cell_uri, parent, false);
            return new UriViewHolder(cell);
        }

        @Override
        public void onBindViewHolder(UriViewHolder holder, int position) {
            final Attachment item = items.get(position);
            // A zero icon clears the image; otherwise a recycled holder would keep the icon of an
            // earlier row.
            if (item.getIconRes() != 0) {
                holder.uriIcon.setImageResource(item.getIconRes());
            } else {
                holder.uriIcon.setImageDrawable(null);
            }
            String caption = item.getCaption();
            // Notes without text get a placeholder, so the row is not blank.
            holder.noteTitle.setText(caption == null || caption.isEmpty()
                    ? context.getString(R.string.uri_permits_no_text) : caption);
            holder.fileName.setText(item.getFileName());
            holder.uriPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(item.getUri(), "image/*");
                    // Passes this app's read access for this one URI on to the viewer.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException | SecurityException e) {
                        Toast.makeText(context, context.getString(R.string.no_app_for_intent, item.getFileName()),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
