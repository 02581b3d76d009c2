/*
 * Holds the views of one quote cell for a RecyclerView adapter, and resolves every reference once
 * in the constructor so binding does not search the view tree again. The cell has a plain quote
 * group with text, author, source, extras and date, and a poster group with an image and its own
 * quote and author text. It also holds a category-tag container and edit, delete, save and share
 * buttons. NoteViewHolder extends this class to add its own views.
 */
package com.belrafen.quotepad.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.quotepad.R;

public class QuoteViewHolder extends RecyclerView.ViewHolder {

    /**
     * caption is the only mutable field; it starts empty and no view here depends on it.
     */
    public String caption="";
    public final LinearLayout bgContainer;
    public final View quoteCell;
    public final View posterCell;
    public final View quotePlainTexts;
    public final ImageView posterImage;
    public final TextView quoteText;
    public final TextView quoteAuthor;
    public final TextView quoteSource;
    public final TextView quoteExtras;
    public final TextView quoteDate;
    public final LinearLayout posterTextContainer;
    public final TextView posterQuoteText;
    public final TextView posterQuoteAuthor;
    public final LinearLayout cattagsContainer;
    public final LinearLayout quoteActions;
    public final ImageView quoteEditButton;
    public final ImageView quoteDeleteButton;
    public final ImageView quoteSaveButton;
    public final ImageView quoteShareButton;
    public final View quoteSharedBy;
    public final View posterSharedBy;

    /**
     * Ids missing from the inflated layout leave their fields null, so subclasses and binders must
     * check before use.
     */
    public QuoteViewHolder(View cellView) {
        super(cellView);

        bgContainer = cellView.findViewById(R.id.bg_space);
        quoteCell = cellView.findViewById(R.id.cell_quote);

        // Poster views: the cell container, its image, and a text container with its own quote and
        // author views.
        posterCell = cellView.findViewById(R.id.cell_poster);
        quotePlainTexts = cellView.findViewById(R.id.cell_quote_plain_texts);
        posterImage = cellView.findViewById(R.id.poster_image);
        quoteText = cellView.findViewById(R.id.cell_quote_text);
        quoteAuthor = cellView.findViewById(R.id.cell_quote_author);
        quoteSource = cellView.findViewById(R.id.cell_quote_source);
        quoteExtras = cellView.findViewById(R.id.cell_quote_extras);
        quoteDate = cellView.findViewById(R.id.cell_quote_date);
        posterTextContainer = cellView.findViewById(R.id.poster_text_container);
        posterQuoteText = cellView.findViewById(R.id.poster_quote_text);
        posterQuoteAuthor = cellView.findViewById(R.id.poster_quote_author);
        cellView.findViewById(R.id.poster_bottom_margin);
        cattagsContainer = cellView.findViewById(R.id.cell_quote_cattags_container);
        quoteActions = cellView.findViewById(R.id.cell_quote_actions);
        quoteEditButton = cellView.findViewById(R.id.cell_quote_edit);
        quoteDeleteButton = cellView.findViewById(R.id.cell_quote_delete);
        quoteSaveButton = cellView.findViewById(R.id.cell_quote_button_save);
        quoteShareButton = cellView.findViewById(R.id.cell_quote_button_share);
        // The quote group and the poster group each have their own shared-by view.
        quoteSharedBy = cellView.findViewById(R.id.cell_quote_shared_by);
        posterSharedBy = cellView.findViewById(R.id.poster_shared_by);
    }

}
