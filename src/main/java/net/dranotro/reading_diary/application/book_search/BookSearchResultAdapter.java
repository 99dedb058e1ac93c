/*
 * Feeds a list of search results to a ListView, one row per book. Each row shows a title and
 * author rendered from HTML markup and a cover loaded through Picasso. The list is held by
 * reference and returned by getBooks, so callers can append to it and then call
 * notifyDataSetChanged.
 */
package net.dranotro.reading_diary.application.book_search;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import app.util.ViewUtils;

import java.util.List;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.common.data.Book;

public class BookSearchResultAdapter extends BaseAdapter {
    private List<Book> books;
    private LayoutInflater inflater;
    private Context context;

    public BookSearchResultAdapter(Context context, List<Book> books) {
        this.context = context;
        this.books = books;
        inflater = LayoutInflater.from(context);
    }

    private void bindView(final int position, final View row) {
        final Book book = books.get(position);

        final TextView title = ViewUtils.findViewByIdCached(row, R.id.title);
        final TextView author = ViewUtils.findViewByIdCached(row, R.id.author);
        final ImageView bookImage = ViewUtils.findViewByIdCached(row, R.id.book_image);

        title.setText(Html.fromHtml(book.title));
        author.setText(Html.fromHtml(book.author));

        // Resets a reused row's image first, so the cover of the row's earlier book does not show
        // while the new one loads.
        bookImage.setImageResource(R.drawable.blank);

        // A book with no image path gets the no-image drawable. A path that fails to load falls
        // back to the same drawable.
        if (TextUtils.isEmpty(book.imagePath))
            Picasso.get().load(R.drawable.no_image).into(bookImage);
        else {
            Picasso.get().load(book.imagePath).error(R.drawable.no_image).into(bookImage);
        }
    }

    public List<Book> getBooks() {
        return books;
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public Object getItem(final int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The id is just the row position.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view = convertView;

        // Reuses the row that ListView passes back and inflates a new one only when there is none.
        // Every row is bound afresh either way.
        if (view == null)
            view = inflater.inflate(R.layout.book_search_row, null);
        bindView(position, view);

        return view;
    }
}
