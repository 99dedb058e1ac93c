/*
 * Feeds a grid of books, optionally preceded by three empty header cells whose height the owner
 * sets. When headers are shown, positions are shifted by three, so every lookup by position goes
 * through getItem. Each book cell shows a cover thumbnail and title, plus either a progress tag
 * that rises with the percentage read or a completed mark with a star rating. insertBook and
 * removeBook change the list without notifying, so callers follow them with notifyDataSetChanged.
 */
package net.dranotro.reading_diary.application.shelf2;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import app.util.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.common.data.Book;
import net.dranotro.reading_diary.custom_view.RatingStarsView;

public class BookShelfAdapter extends BaseAdapter {
    /**
     * Static, so the measured cell and tag heights are shared by every adapter instance and
     * measured once per process.
     */
    private static int cellHeight;
    private static int tagHeight;
    private Context context;
    private List<Book> books;
    private LayoutInflater inflater;
    private boolean showHeader;
    private int headerHeight;

    public BookShelfAdapter(Context context, boolean showHeader) {
        this.context = context;
        this.books = new ArrayList<>();
        this.showHeader = showHeader;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Matches by bookId rather than object identity, so a copy of a book received from another
     * screen still finds the instance in the list; returns the first match or null.
     */
    private Book findBookById( Book b) {
        int id = b.bookId;
        for (Book book : books) {
            if (book.bookId == id)
                return book;
        }
        return null;
    }

    @Override
    public int getCount() {
        // With headers on, 10 books give a count of 13: positions 0 to 2 are headers and position
        // 3 maps to books.get(0).
        int count = books.size();
        if (showHeader)
            count += 3;
        return count;
    }

    @Override
    public Object getItem(int pos) {
        if (showHeader) {
            // Header positions have no book behind them and return null.
            if (pos < 3)
                return null;
            else
                return books.get(pos - 3);
        }
        return books.get(pos);
    }

    @Override
    public int getViewTypeCount() {
        return showHeader ? 2 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is a header and type 0 a book cell; separate types keep a recycled header from
        // being bound as a book, and a recycled book cell from becoming a header.
        return showHeader && position < 3 ? 1 : 0;
    }

    @Override
    public long getItemId( int pos) {
        // The position doubles as the id, so ids change whenever the list changes.
        return pos;
    }

    @Override
    public View getView( int pos, View convertView, ViewGroup parent) {
        int type = getItemViewType(pos);
        switch (type) {
            case 0:
                return createBookView( pos, convertView, parent);
            case 1:
                return createHeaderView( convertView, parent);
        }
        // Reached only for a type other than the two that getItemViewType returns.
        return convertView;
    }

    private View createBookView(int pos, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.book_shelf_cell, parent, false);
        bindBookView(pos, convertView);
        return convertView;
    }

    private View createHeaderView(View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.non_clickable_view, parent, false);
        bindHeaderView(convertView);
        return convertView;
    }

    private void bindBookView(int pos, View convertView) {
        LinearLayout bookBack = ViewUtils.findViewByIdCached(convertView, R.id.book_back);
        ImageView thumbnailView = ViewUtils.findViewByIdCached(convertView, R.id.thumbnail_iv);
        TextView titleView = ViewUtils.findViewByIdCached(convertView, R.id.title);
        TextView bookTagView = ViewUtils.findViewByIdCached(convertView, R.id.book_tag);
        ImageView bookCompleteView = ViewUtils.findViewByIdCached(convertView, R.id.book_complete_tag);
        RatingStarsView starsView = ViewUtils.findViewByIdCached(convertView, R.id.rating_star_view);

        Book book = (Book) getItem(pos);
        // The thumbnail is loaded from the local file at the path held in book.imagePath.
        Picasso.get().load( Uri.fromFile(new File(book.imagePath))).
                error(R.drawable.no_image).into(thumbnailView);
        titleView.setText(book.title);

        // A recycled view may still show the previous book's tag, mark or stars, so all three are
        // hidden before the read state decides which to show.
        bookTagView.setVisibility(View.GONE);
        bookCompleteView.setVisibility(View.GONE);
        starsView.setVisibility(View.GONE);

        Book.ReadState state = book.getReadStatus();
        switch (state) {
            case NOW_READING:
                bookTagView.setVisibility(View.VISIBLE);
                bookCompleteView.setVisibility(View.GONE);
                int currentPct = 0;
                if (book.totalPages > 0)
                    currentPct = book.currentPage * 100 / book.totalPages;
                bookTagView.setText(currentPct + "% ");
                // The tag rises with reading progress; cell and tag heights are measured once.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bookTagView.getLayoutParams();
                // Measures with unspecified specs to get each view's natural height, and only
                // while either stored height is still zero or less.
                if (cellHeight <= 0 || tagHeight <= 0) {
                    bookBack.measure(View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED));
                    cellHeight = bookBack.getMeasuredHeight();
                    bookTagView.measure(View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED));
                    tagHeight = bookTagView.getMeasuredHeight();

                }
                // The tag can rise by the cell height minus its own height: with a 300 px cell, a
                // 40 px tag and 50 percent read, the bottom margin is 130 px.
                params.bottomMargin = (int) ((cellHeight - tagHeight) * currentPct / 100.0f);
                break;

            case READ_COMPLETE:
                bookTagView.setVisibility(View.GONE);
                bookCompleteView.setVisibility(View.VISIBLE);
                starsView.setVisibility(View.VISIBLE);
                starsView.setRating(book.rating);
                break;

            // Books not yet started show only the cover and the title.
            case WILL_READ:
            default:
        }
    }


    private void bindHeaderView(View convertView) {
        // Relies on the recycled or newly inflated header view already having layout params from
        // its parent.
        convertView.getLayoutParams().height = headerHeight;
    }

    public int getBookCount() {
        return books.size();
    }

    public void insertBook(Book book, int pos) {
        books.add(pos, book);
    }

    public void removeBook(Book book) {
        Book b = findBookById(book);
        if (b != null)
            books.remove( b);
    }

    /**
     * Keeps the caller's list itself, so later insertBook and removeBook calls change that same
     * list.
     */
    public void setBooks(List<Book> books) {
        this.books = books;
        notifyDataSetChanged();
    }

    public void setHeaderHeight(int height) {
        this.headerHeight = height;
    }
}
