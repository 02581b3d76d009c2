/*
 * Keeps references to the four views of a URI list cell (icon, note title, file name and preview),
 * resolved once from the cell view so binding code can set them directly.
 */
package com.belrafen.quotepad.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.quotepad.R;

public class UriViewHolder extends RecyclerView.ViewHolder {

    public final ImageView uriIcon;
    public final TextView noteTitle;
    public final TextView fileName;
    public final View uriPreview;

    public UriViewHolder(View cellView) {
        super(cellView);

        uriIcon = cellView.findViewById(R.id.uri_icon);
        noteTitle = cellView.findViewById(R.id.note_title);
        fileName = cellView.findViewById(R.id.file_name);
        uriPreview = cellView.findViewById(R.id.uri_preview);
    }

}
