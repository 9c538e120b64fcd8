/*
 * Holds the data for one book row drawn with the row_book layout: the book model plus a copy of
 * its title shaped once at construction, so redraws reuse it. Rows are built either directly from
 * a book or from a server view cell whose params carry a book map and an optional z-order. Updates
 * from a newer instance copy the book and shaped title.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelBook;
import com.lanreza.kaman_reincarnated.models.ahttpd.ModelHttpView;

import java.util.HashMap;

public class BookRowData extends Row<BookRowData> {
    public ModelBook Book;
    public String FarsiTitle;
    public boolean HideBookmarking = false;

    public BookRowData(final int id, final ModelBook book) {
        super(id, R.layout.row_book);
        Book = book;
        FarsiTitle = ArabicShaper.shape(book.Title);
    }

    public BookRowData(final ModelBook book) {
        super(book.ID, R.layout.row_book);
        Book = book;
        FarsiTitle = ArabicShaper.shape(book.Title);
    }

    public BookRowData(final ModelBook book, final boolean hideBookmarking) {
        super(book.ID, R.layout.row_book);
        Book = book;
        FarsiTitle = ArabicShaper.shape(book.Title);
        HideBookmarking = hideBookmarking;
    }

    /**
     * HideBookmarking is not copied, so a row keeps the setting it was built with across updates.
     */
    @Override
    public void ApplyUpdatesFromRowData(BookRowData dataSource) {
        Book = dataSource.Book;
        FarsiTitle = dataSource.FarsiTitle;
    }

    public static BookRowData FromHttpCell(ModelHttpView.Cell c)
    {
        if (c.Params.containsKey("book"))
        {
            // The unchecked cast throws ClassCastException if the "book" value is some other type;
            // a key present but mapped to null skips to the null return.
            HashMap<String, Object> book = (HashMap<String, Object>)c.Params.get("book");
            if (book != null)
            {
                ModelBook b = ModelBook.CreateFromHashMap(book);
                // Rows built from server cells always hide bookmarking.
                BookRowData brd = new BookRowData(b, true);
                if (c.Params.containsKey("zorder"))
                {
                    // The "zorder" value must be an Integer or the cast throws.
                    brd.Order = (Integer)c.Params.get("zorder");
                }
                return brd;
            }
        }

        // Null means the cell had no usable book, so callers must check before adding the row.
        return null;
    }
}
