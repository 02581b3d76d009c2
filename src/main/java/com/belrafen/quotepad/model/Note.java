/*
 * Models one quote note, read from a database cursor or built field by field, and derives display
 * values from its category, from AppSettings defaults and from packed strings. Tags arrive as one
 * delimited string that is split lazily into names and then into labels. The layout arrives as a
 * semicolon string, and serializeLayout writes it back in the same form. Colors come from the
 * attached Category, so a category must be set before any color getter or getAllTags is used.
 * Grouping keys for sorted lists follow AppSettings.filterOrderBy at call time.
 */
package com.belrafen.quotepad.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.belrafen.quotepad.utils.AppSettings;
import com.belrafen.quotepad.utils.AppUtils;
import com.belrafen.quotepad.utils.QuoteCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Note {

    private long createdTime;
    /**
     * highlightFlag and starredFlag hold 0 or 1 through their setters; a cursor can store any int,
     * and only 1 reads as true.
     */
    private int highlightFlag, starredFlag, width = 7, layoutType = 1, type = -1,
    colorSlot = 2, position, cachedIdPrefix = 0;
    /**
     * An empty spec string makes its getter return the matching AppSettings default instead.
     */
    private String title, author, source, extraText, uri, tagList, initialCache = null,
    cellSpec = "", posterSpec = "", sourceBgSpec = "", quoteBgSpec = "", memo = "";
    private long noteId = 0;
    private Category category = null;
    private List<Label> labels = new ArrayList<>();
    private List<String> tagNames = new ArrayList<>();

    public Note() {
        // New notes take their creation key from AppUtils.toKey with 0, the same conversion
        // setCreatedTime applies to its argument.
        createdTime = AppUtils.toKey(0L, true);
    }

    /**
     * Takes the first eight decimal digits of createdTime and caches them, so 123456789012 gives
     * 12345678; 0 marks the prefix as not yet computed.
     */
    private int getIdPrefix() {
        if (cachedIdPrefix == 0) {
            cachedIdPrefix = Integer.parseInt(String.valueOf(createdTime).substring(0, 8));
        }
        return cachedIdPrefix;
    }

    public int getStrokeColor() {
        return category.getStrokeColor();
    }

    public int getDisplayColor() {
        return category.getDisplayColor();
    }

    public List<Label> getLabels() {
        // The labels are built once from the tags, each carrying the category's id. A
        // label added earlier through addLabel prevents this build.
        if (labels.isEmpty() && !getTagNames().isEmpty()) {
            for (String tag : tagNames) {
                Label label = new Label(tag, category.getId(), -1);
                labels.add(label);
            }
        }
        return labels;
    }

    public List<String> getTagNames() {
        // tagList is expected to start and end with a delimiter: "|a|b|" is trimmed to "a|b" and
        // split into [a, b]. The list from Arrays.asList is fixed-size, and once it has entries it
        // is kept, so a later setTagList is not reflected here.
        if (tagNames.isEmpty() && tagList != null) {
            tagNames = Arrays.asList(tagList.substring(1, tagList.length() - 1).split("\\|"));
        }
        return tagNames;
    }

    public String getTitle() {
        return title;
    }

    public int getWidth() {
        return width;
    }

    public int getPosition() {
        return position;
    }

    public String getPositionText() {
        return String.valueOf(position);
    }

    public int getLayoutType() {
        return layoutType;
    }

    public int getColorSlot() {
        return colorSlot;
    }

    public boolean hasAuthor() {
        return author != null && !author.isEmpty();
    }

    public boolean hasExtraText() {
        return extraText != null && !extraText.isEmpty();
    }

    public boolean hasUri() {
        return uri != null && !uri.isEmpty();
    }

    public boolean hasSource() {
        return source != null && !source.isEmpty();
    }

    public boolean hasTitle() {
        return title != null && !title.isEmpty();
    }

    public boolean isHighlighted() {
        return highlightFlag == 1;
    }

    public boolean isStarred() {
        return starredFlag == 1;
    }

    public String getAuthor() {
        return author;
    }

    public void setId(long id) {
        noteId = id;
    }

    public int getColor() {
        return category.getColor();
    }

    public int getSafeCategoryId() {
        // default to 1 when there is no category or its value is below 1
        return category == null ? 1 : category.getId() < 1 ? 1 : category.getId();
    }

    public Category getCategory() {
        return category;
    }

    public List<String> getAllTags() {
        List<String> justTags = new ArrayList<>();
        // The category name goes first, so category must not be null here.
        justTags.add(category.getName());
        justTags.addAll(getTagNames());
        return justTags;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public String getExtraText() {
        return extraText;
    }

    /**
     * The group key follows filterOrderBy. Values 0 to 1 use the category id and 4 uses the
     * date prefix. A value of 2 uses the title's first letter, and anything else uses the
     * author's.
     */
    public int getInitialGroup() {
        // group by category
        if (AppSettings.filterOrderBy <= 1) {
            return getSafeCategoryId();
        }
        // group by creation date prefix
        else if (AppSettings.filterOrderBy == 4) {
            return getIdPrefix();
        }
        // otherwise group by first letter of title (2) or author
        if (initialCache == null) {
            String initial = null;
            if (AppSettings.filterOrderBy == 2) {
                initial = title;
            } else {
                if (hasAuthor()) {
                    initial = author;
                }
            }
            if (initial != null && !initial.isEmpty()) {
                // Skips leading punctuation up to the first letter, digit or space. If none is
                // found, the last character is used.
                int i = 0;
                while (true) {
                    // For "'Hello" the quote mark is skipped and i ends at 2, so substring(1, 2)
                    // gives "H".
                    char applyChar = initial.charAt(i++);
                    boolean stop = Character.isLetterOrDigit(applyChar);
                    if (stop) { break; }
                    stop = applyChar == " ".charAt(0);
                    if (stop) { break; }
                    if (i >= initial.length()) { break; }
                }
                initialCache = initial.substring(i - 1, i).toUpperCase();
            } else {
                initialCache = "(---)";
            }
        }
        // Character.getNumericValue maps digits to 0 to 9 and letters A to Z to 10 to 35, so
        // "Hello" groups under 17. A space or the "(---)" placeholder gives -1.
        return Character.getNumericValue(initialCache.charAt(0));
    }

    public long getNoteId() {
        return noteId;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getInitial() {
        return initialCache;
    }

    public int getHighlightFlag() {
        return highlightFlag;
    }

    public int getStarredFlag() {
        return starredFlag;
    }

    public String getTagsRaw() {
        return tagList;
    }

    public String getCreatedText() {
        return AppUtils.formatDateKey(createdTime);
    }

    public String getCreatedDate() {
        return AppUtils.formatDateBySettings(createdTime);
    }

    public String getMemo() {
        return memo;
    }

    public int getType() {
        return type;
    }

    public long getCreatedMillis() {
        return AppUtils.parseDateTimeKey(createdTime);
    }

    public String getPosterSpec() {
        // set poster text values to defaults if empty
        if (posterSpec == null || posterSpec.isEmpty()) {
            return AppSettings.posterAuthorStyle;
        }
        return posterSpec;
    }

    public String serializeLayout() {
        // This is the reverse of the cursor's column 9 parsing. With textStylesPurchased only the
        // layout type is written, such as "1"; otherwise width, layoutType, colorSlot and position
        // are written, and the defaults give "7;1;2;0".
        return AppSettings.textStylesPurchased ?
               String.valueOf(layoutType) :
               width + ";" + layoutType + ";" + colorSlot + ";" + position;
    }

    public String getCellSpec() {
        // set quote text values to defaults if empty
        if (cellSpec == null || cellSpec.isEmpty()) {
            return AppSettings.posterQuoteStyle;
        }
        return cellSpec;
    }

    public String getQuoteBgSpec() {
        // set quote background values to defaults if empty
        if (quoteBgSpec == null || quoteBgSpec.isEmpty()) {
            return AppSettings.quoteStyle;
        }
        return quoteBgSpec;
    }

    public String getShortTitle() {
        // Spaces become underscores, and a result longer than 25 characters is cut to its first
        // 22. A 25-character title stays whole, while a 26-character one becomes 22.
        String shortName = title.replace(" ", "_");
        if (shortName.length() > 25) {
            shortName = shortName.substring(0, 22);
        }
        return shortName;
    }

    public String getSource() {
        return source;
    }

    public void setAuthor(String targetValue) {
        this.author = targetValue;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    public void setTagList(String tagList) {
        this.tagList = tagList;
    }

    public void setCellSpec(String cellSpec) {
        this.cellSpec = cellSpec;
    }

    public void setSource(String targetValue) {
        this.source = targetValue;
    }

    public String getUri() {
        return uri;
    }

    public void setCategory(Category category) {
        // A null category is replaced by QuoteCache's entry for id 1.
        if (category == null) {
            this.category = QuoteCache.getById(1);
        } else {
            this.category = category;
        }
    }

    public void setStarred(boolean starredValue) {
        starredFlag = 0;
        if (starredValue) { starredFlag += 1; }
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }

    public void setColorSlot(int colorSlot) {
        this.colorSlot = colorSlot;
    }

    public void setPosterSpec(String posterSpec) {
        this.posterSpec = posterSpec;
    }

    public void setQuoteBgSpec(String quoteBgSpec) {
        this.quoteBgSpec = quoteBgSpec;
    }

    public void setTitle(String targetValue) {
        this.title = targetValue;
    }

    public void addLabel(Label label) {
        labels.add(label);
    }

    public String getSourceBgSpec() {
        // set source background values to defaults if empty
        if (sourceBgSpec == null || sourceBgSpec.isEmpty()) {
            return AppSettings.authorStyle;
        }
        return sourceBgSpec;
    }

    public void setHighlighted(boolean highlight) {
        highlightFlag = 0;
        if (highlight) { highlightFlag += 1; }
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSourceBgSpec(String sourceBgSpec) {
        this.sourceBgSpec = sourceBgSpec;
    }

    public void setCreatedTime(long createdTime) {
        // Values pass through AppUtils.toKey, unlike the cursor constructor, which stores column
        // 16 as read.
        this.createdTime = AppUtils.toKey(createdTime, true);
    }

    public String getDisplayPath(Context context) {
        // Type 10 parses uri into a Uri and asks AppUtils for its display name with the context;
        // other types take the file name from the path text.
        if (type == 10) {
            return AppUtils.getDisplayName(context, Uri.parse(uri));
        } else {
            return AppUtils.getFileNameFromPath(uri);
        }
    }

    /**
     * Columns are read by position: 0 id, 1 title, 2 author, 3 source, 4 extra text, 5 category id
     * looked up in QuoteCache, 6 tag list, 7 uri, 8 highlight, 9 layout, 10 starred, 11 type, 12
     * to 15 the quote background, source background, cell and poster specs, 16 creation key and 17
     * memo. Columns 9 and 12 to 15 must not be null, since their strings are used without a null
     * check.
     */
    public Note(Cursor cursor) {
        noteId = cursor.getInt(0);
        title = cursor.getString(1);
        author = cursor.getString(2);
        source = cursor.getString(3);
        extraText = cursor.getString(4);
        category = QuoteCache.getById(cursor.getInt(5));
        tagList = cursor.getString(6);

        // An empty uri column leaves uri null, so hasUri gives false for both null and empty.
        if (cursor.getString(7) != null && !cursor.getString(7).isEmpty()) {
            uri = cursor.getString(7);
        }

        highlightFlag = cursor.getInt(8);

        // cellSpec and posterSpec are read before the layout, so the conversion below can tell
        // whether cellSpec is empty.
        cellSpec = cursor.getString(14);
        // A spec with fewer than six pipe-separated fields gets a sixth, so "a|b|c|d|e" becomes
        // "a|b|c|d|e|5". Cell and quote background specs get 5; poster and source background specs
        // get 6.
        if (!cellSpec.isEmpty() && cellSpec.split("\\|").length < 6) {
            cellSpec += "|5";
        }

        posterSpec = cursor.getString(15);
        if (!posterSpec.isEmpty() && posterSpec.split("\\|").length < 6) {
            posterSpec += "|6";
        }

        String layoutText = cursor.getString(9); // width;layoutType;colorSlot;position, or layoutType alone
        if (layoutText.contains(";")) {
            String[] layoutValues = layoutText.split(";");
            // A layout such as "7;" splits to one value and sets nothing, leaving the field
            // defaults.
            if (layoutValues.length > 1) {
                width = Integer.parseInt(layoutValues[0]);
                layoutType = Integer.parseInt(layoutValues[1]);
                if (layoutValues.length > 2) { colorSlot = Integer.parseInt(layoutValues[2]); }
                if (layoutValues.length > 3) { position = Integer.parseInt(layoutValues[3]); }
                // convert highlighted quotes to Text Styles
                if (highlightFlag == 1
                    && AppSettings.textStylesPurchased
                    && cellSpec.isEmpty()) {
                    // With width 7, colorSlot 2, position 0 and customColorCount 3, the third
                    // field is 10 and the cell spec is "0|<offset>|10|0|1;1|5". The poster spec
                    // uses the poster offset, 1 as its fourth field and "2|6" at the end.
                    cellSpec = (position + "|" + AppSettings.getTextOffset(colorSlot, false)
                                + "|" + (width + ColorPalette.customColorCount) + "|0|1;" + 1 + "|5");
                    posterSpec = (position + "|" + AppSettings.getTextOffset(colorSlot, true)
                                  + "|" + (width + ColorPalette.customColorCount) + "|1|1;" + 2 + "|6");
                }
            }
        } else {
            // Without a semicolon the whole value is the layout type, as serializeLayout writes it
            // when text styles are purchased.
            layoutType = Integer.parseInt(layoutText);
        }
        starredFlag = cursor.getInt(10);
        type = cursor.getInt(11);
        quoteBgSpec = cursor.getString(12);
        if (!quoteBgSpec.isEmpty() && quoteBgSpec.split("\\|").length < 6) {
            quoteBgSpec += "|5";
        }
        sourceBgSpec = cursor.getString(13);
        if (!sourceBgSpec.isEmpty() && sourceBgSpec.split("\\|").length < 6) {
            sourceBgSpec += "|6";
        }
        createdTime = cursor.getLong(16);

        memo = cursor.getString(17);
        // A null memo becomes empty, so getMemo returns "" rather than null for a note read from a
        // cursor.
        if (memo == null) {
            memo = "";
        }
    }

}
