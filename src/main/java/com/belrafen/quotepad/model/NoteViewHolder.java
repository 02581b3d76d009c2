/*
 * Caches view references for a note list cell on top of the quote and poster views that
 * QuoteViewHolder already resolves. Each reference is looked up once in the constructor from the
 * given cell view. An id that is missing from that layout leaves its field null, so binding code
 * has to check before use.
 */
package com.belrafen.quotepad.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrafen.quotepad.R;

public class NoteViewHolder extends QuoteViewHolder {

    public final View smallNoteHeader;
    public final View headerCatContainer,
    headerCatBar;
    public final TextView headerCatButton;
    public final View headerAlfaContainer;
    public final TextView headerAlfa;
    public final View smallSeparator, smallSeparator2, headerMore, catHeaderMore, smallNote;
    public final ImageView listQuoteImage;
    public final TextView listQuoteText;
    public final TextView listQuoteAuthor;
    public final View bigNote;
    public final ImageView quoteCloseButton;
    public final View starView;

    public NoteViewHolder(View cellView) {
        // The superclass constructor resolves the shared quote and poster views first, from the
        // same cellView.
        super(cellView);

        // The fields are final, so these references stay fixed for the holder's lifetime.
        smallNoteHeader = cellView.findViewById(R.id.cell_note_small_header);
        headerCatContainer = cellView.findViewById(R.id.header_cat_container);
        headerCatBar = cellView.findViewById(R.id.header_cat_bar);
        headerCatButton = cellView.findViewById(R.id.header_cat_button);
        headerAlfaContainer = cellView.findViewById(R.id.header_alfa_container);
        headerAlfa = cellView.findViewById(R.id.header_alfa);
        smallSeparator = cellView.findViewById(R.id.cell_note_small_separator);
        smallSeparator2 = cellView.findViewById(R.id.cell_note_small_separator2);
        headerMore = cellView.findViewById(R.id.header_more);
        catHeaderMore = cellView.findViewById(R.id.cat_header_more);
        smallNote = cellView.findViewById(R.id.cell_note_small);
        listQuoteImage = cellView.findViewById(R.id.list_quote_image);
        listQuoteText = cellView.findViewById(R.id.list_quote_text);
        listQuoteAuthor = cellView.findViewById(R.id.list_quote_author);
        bigNote = cellView.findViewById(R.id.cell_note_big);
        quoteCloseButton = cellView.findViewById(R.id.cell_quote_close);
        starView = cellView.findViewById(R.id.cell_star);
    }

}
