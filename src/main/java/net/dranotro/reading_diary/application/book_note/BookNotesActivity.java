/*
 * The activity shows one book and its notes, and it keeps the grid informed through the activity
 * result. The book comes from the starting intent or, after a recreation, from the saved state.
 * Edits to the page, the rating or the notes are written through DatabaseManager and then call
 * setEditResult, so the result carries the book as it is at that point. The note dialog keeps its
 * working image list in PrefData, saved after each change, along with a second list of the files
 * created in this dialog, so files that end up in no note can be deleted. Camera and gallery
 * results come back through onActivityResult with request codes 1 and 2, and an image is added
 * only while a dialog is open.
 */
package net.dranotro.reading_diary.application.book_note;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;

import app.util.DialogUtils;
import app.util.FileUtils;
import app.util.Logger;
import app.util.StringUtils;
import app.util.UriPermissions;
import app.util.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.common.data.Book;
import net.dranotro.reading_diary.application.common.data.BookNote;
import net.dranotro.reading_diary.application.database.BookEditor;
import net.dranotro.reading_diary.application.database.DatabaseManager;
import net.dranotro.reading_diary.application.database.FileManager;
import net.dranotro.reading_diary.application.database.PrefData;
import net.dranotro.reading_diary.application.event.BookDeletedEvent;
import net.dranotro.reading_diary.application.event.BookMovedEvent;
import net.dranotro.reading_diary.application.shelf.BaseActivity;
import net.dranotro.reading_diary.custom_view.ImageGroupLayout;
import net.dranotro.reading_diary.custom_view.PageSeekBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The notes (THREAD rows) of one book, in the thread sort order of PrefData, under the book's
 * cover, title, author and current page. Notes are added, edited and deleted here, the page is set
 * with the seek bar, and a tap on the book opens BookEditor's edit methods. The result tells the
 * grid whether the book changed (editType 2) or was deleted (editType 3).
 */
public class BookNotesActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        PageSeekBar.OnPageSeekValueChangedListener, ImageGroupLayout.OnImageClickListener,
        RatingBar.OnRatingBarChangeListener {
    /**
     * Page and rating changes and BookEditor events change this object in place. It is also the
     * object that setEditResult returns and onSaveInstanceState keeps.
     */
    private Book book;
    /**
     * 1 matches neither branch of the grid's onActivityResult, so nothing is reported until the
     * book changes.
     */
    private int editType = 1;
    /**
     * reloadNotes replaces this list instead of changing it. The adapter reads the field on each
     * call, so after notifyDataSetChanged it sees the new list.
     */
    private List<BookNote> notes = new ArrayList<>();
    private BookNoteAdapter noteAdapter;
    private BookEditor bookEditor;
    /**
     * This is the shared PrefData instance. It is loaded in onCreate and saved after each change
     * to the dialog's image lists or the camera temp path.
     */
    private PrefData prefData;

    private ImageView thumbnailView;
    private TextView titleView;
    private TextView authorView;
    private PageSeekBar pageSeekBar;
    private RatingBar ratingBar;

    /**
     * The note of the open note dialog, null while adding one. The dialog's images are PrefData's
     * thread image list; the files added in the dialog are also in its adding list until saved.
     */
    private BookNote editingNote;
    /**
     * This is non-null only while a note dialog is open, and onActivityResult uses it to tell
     * whether there is a dialog to add an image to.
     */
    private ImageGroupLayout dialogImageGroup;
    /**
     * The camera's content URI is kept so that its grant can be revoked when the camera returns.
     */
    private Uri photoUri;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.book_notes);
    }

    /**
     * Each call replaces the pending result, so the last call before finishing wins. For example,
     * a page change (2) followed by a delete event (3) reports 3.
     */
    private void setEditResult(int editType) {
        this.editType = editType;

        Intent intent = new Intent();
        intent.putExtra("editType", editType);
        intent.putExtra("book", book);
        setResult(RESULT_OK, intent);
    }

    private void showBook() {
        // With no image path set, the placeholder is shown. A path whose file cannot be loaded
        // also ends on the placeholder through error().
        if (TextUtils.isEmpty(book.imagePath)) {
            thumbnailView.setImageResource(R.drawable.no_image);
        } else {
            Picasso.get().load(Uri.fromFile(new File(book.imagePath)))
                    .error(R.drawable.no_image).into(thumbnailView);
        }
        titleView.setText(book.title);
        authorView.setText(book.author);

        pageSeekBar.setMax(book.totalPages);
        pageSeekBar.setProgress(book.currentPage);

        // Only a finished book asks for a rating.
        ratingBar.setRating(book.rating);
        ratingBar.setVisibility((book.getInputPrompt() == Book.InputPrompt.SHOULD_INPUT_RATING) ? View.VISIBLE : View.GONE);
    }

    private void reloadNotes() {
        // The sort method is read on every reload, so a changed setting applies the next time the
        // notes reload.
        notes = DatabaseManager.getInstance(this).getThreads(book.bookId, prefData.getThreadSortMethod());
        noteAdapter.notifyDataSetChanged();
    }

    /**
     * These are file URIs, and onImageClick turns them back into paths with getPath().
     */
    private static List<Uri> toUris(List<String> paths) {
        List<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            uris.add(Uri.fromFile(new File(path)));
        }
        return uris;
    }

    private void confirmDeleteNote(final BookNote note) {
        DialogUtils.showConfirmDialog(this, R.string.alert, R.string.sure_to_remove_the_note, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The row is deleted first and then the note's image files, and the list reloads
                // only after both.
                DatabaseManager.getInstance(BookNotesActivity.this).deleteThread(book.bookId, note.noteId);
                for (String filePath : note.imagePaths) {
                    FileUtils.deleteFile(filePath);
                }
                reloadNotes();
                // deleteThread touched the book's update time.
                setEditResult(2);
            }
        }, null);
    }

    /**
     * A null note opens the dialog for a new note.
     */
    private void showNoteDialog(BookNote note) {
        // Both PrefData lists are reset before the dialog opens. The adding list starts empty and
        // the image list starts as a copy of the note's paths, so removing an image in the dialog
        // leaves note.imagePaths as it was.
        editingNote = note;
        prefData.clearThreadAddingImageUris();
        prefData.setThreadImageUris((note == null) ? new ArrayList<String>() : new ArrayList<>(note.imagePaths));
        prefData.save(this);

        View v = LayoutInflater.from(this).inflate(R.layout.input_book_note_layout, null, false);
        final EditText textEdit = v.findViewById(R.id.note_text_et);
        final EditText pageEdit = v.findViewById(R.id.note_page_et);
        v.findViewById(R.id.add_image_button).setOnClickListener(this);
        dialogImageGroup = v.findViewById(R.id.note_images);
        dialogImageGroup.setImageStyle(ImageView.ScaleType.FIT_CENTER, true, R.drawable.no_image);
        dialogImageGroup.setOnImageClickListener(this);
        // This needs dialogImageGroup, which is set just above.
        refreshDialogImages();

        if (note != null) {
            textEdit.setText(note.text);
            pageEdit.setText(note.getPageText());
        }

        // The positive button gets a null listener here. getButton only returns the button once
        // show has run, which is why the listener is set after show.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle((note == null) ? R.string.add_note : R.string.edit_note)
                .setView(v)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null)
                .show();

        // The dismiss listener runs on save, on cancel and on back. After a save the adding list
        // is already empty, so no files are deleted, and only the lists are cleared.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Images added to a note that was not saved belong to nothing, so their files go.
                for (String path : prefData.getThreadAddingImageUris()) {
                    FileUtils.deleteFile(path);
                }
                prefData.clearThreadAddingImageUris();
                prefData.clearThreadImageUris();
                prefData.save(BookNotesActivity.this);
                dialogImageGroup = null;
            }
        });

        // The positive button is taken over so that saveNote runs before the dialog dismisses.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are trimmed, so a page field holding only spaces counts as empty.
                saveNote(dialog, textEdit.getText().toString().trim(), pageEdit.getText().toString().trim());
            }
        });
    }

    private void saveNote(AlertDialog dialog, String text, String pageText) {
        // An empty page field stores -1, which BookNote shows as no page.
        int page = TextUtils.isEmpty(pageText) ? -1 : Integer.valueOf(pageText);
        // A copy of the dialog's image list is taken before anything clears it. For example,
        // ["/a.jpg", "/b.jpg"] is stored as "/a.jpg,/b.jpg".
        List<String> imagePaths = new ArrayList<>(prefData.getThreadImageUris());
        String uris = StringUtils.join(imagePaths, ",");

        DatabaseManager databaseManager = DatabaseManager.getInstance(this);
        if (editingNote == null) {
            databaseManager.insertThread(book.bookId, text, uris, Calendar.getInstance().getTimeInMillis(), page);
        } else {
            // The note keeps its time, so it stays on the day it was written.
            databaseManager.updateThread(book.bookId, editingNote.noteId, text, uris, editingNote.createdTime, page);
            // The note's former images that were removed in the dialog are deleted now rather than
            // when they were removed, so a cancelled dialog keeps them.
            for (String path : editingNote.imagePaths) {
                if (!imagePaths.contains(path)) {
                    FileUtils.deleteFile(path);
                }
            }
        }

        // The added images now belong to the note, so dismissing must not delete them.
        prefData.clearThreadAddingImageUris();
        // Dismissing runs the dismiss listener, which clears the image list. The paths were copied
        // above before this happens.
        dialog.dismiss();

        reloadNotes();
        // insertThread and updateThread touched the book's update time.
        setEditResult(2);
    }

    private void refreshDialogImages() {
        dialogImageGroup.setImageUris(toUris(prefData.getThreadImageUris()));
    }

    private void showImageMethods() {
        // Item order follows R.array.methods_to_add_an_image: 0 camera, 1 gallery.
        new AlertDialog.Builder(this)
                .setItems(R.array.methods_to_add_an_image, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any other index does nothing.
                        switch (which) {
                            case 0:
                                captureImage();
                                break;
                            case 1:
                                pickImageFromGallery();
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * Request code 1. The camera writes into a temp file in the cache dir, whose path is kept in
     * PrefData; the result moves it into the thread dir.
     */
    private void captureImage() {
        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The temp file's path is stored in PrefData and saved, and onActivityResult reads it from
        // there rather than from a field.
        String filePath = FileManager.getCachePathString(this);
        FileUtils.makeDirectoryIfNotExists(filePath);
        File file = FileManager.createTimestampedFile(filePath, "temp_", ".jpg");
        prefData.setTempImageUri(file.getAbsolutePath());
        prefData.save(this);

        photoUri = FileProvider.getUriForFile(this, getString(R.string.fileprovider_authority), file);
        takePicture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        takePicture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The intent carries the grant flags, and the URI is also granted outright to each app
        // that resolves the intent, for read and write.
        UriPermissions.grantUriPermissionToIntent(this, takePicture, photoUri);

        startActivityForResult(takePicture, 1);
    }

    /**
     * Request code 2; the result copies the picked image into the thread dir.
     */
    private void pickImageFromGallery() {
        Intent choosePictureIntent = new Intent(Intent.ACTION_PICK);
        // The request asks a picker for an image; the result's getData() is the content URI that
        // case 2 copies from.
        choosePictureIntent.setType("vnd.android.cursor.dir/image");
        startActivityForResult(choosePictureIntent, 2);
    }

    private File createNoteImageFile() {
        String threadDir = FileManager.getThreadDir(this);
        FileUtils.makeDirectoryIfNotExists(threadDir);
        // Each picked or captured image gets its own timestamped file in the thread dir.
        return FileManager.createTimestampedFile(threadDir, "thread_", ".jpg");
    }

    private void addNoteImage(File file) {
        String path = file.getAbsolutePath();
        // The path goes into both lists, so it shows in the dialog and is deleted if the dialog
        // closes without a save.
        prefData.addThreadImageUri(path);
        prefData.addThreadAddingImageUri(path);
        prefData.save(this);
        refreshDialogImages();
    }

    /**
     * An image the dialog added is deleted at once; one the note already had is deleted when the
     * note is saved without it.
     */
    private void removeNoteImage(String path) {
        prefData.removeThreadImageUri(path);
        // Only files that this dialog added are deleted at once.
        if (prefData.getThreadAddingImageUris().contains(path)) {
            prefData.removeThreadAddingImageUri(path);
            FileUtils.deleteFile(path);
        }
        prefData.save(this);
        refreshDialogImages();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The note dialog does not survive the activity being recreated meanwhile.
        if (dialogImageGroup == null) {
            return;
        }

        switch (requestCode) {
            case 1: {
                // The grant is revoked whether or not the camera succeeded.
                UriPermissions.revokeUriPermission(this, photoUri);
                String tempPath = prefData.getTempImageUri();
                if (resultCode == RESULT_OK) {
                    File imageFile = createNoteImageFile();
                    try {
                        // If the move fails, the error is logged and no image is added.
                        FileUtils.moveFile(new File(tempPath), imageFile);
                        addNoteImage(imageFile);
                    } catch (IOException e) {
                        Logger.logError("BookNotesActivity", e.getMessage());
                    }
                }
                // The temp file and its stored path are cleared on every result. After a
                // successful move the temp file is no longer at that path.
                FileUtils.deleteFile(tempPath);
                prefData.setTempImageUri("");
                prefData.save(this);
                break;
            }

            case 2: {
                if (resultCode == RESULT_OK) {
                    File imageFile = createNoteImageFile();
                    // The picked content is copied into a new thread-dir file, and
                    // try-with-resources closes both streams.
                    try (InputStream in = getContentResolver().openInputStream(data.getData());
                         OutputStream out = new FileOutputStream(imageFile)) {
                        FileUtils.copy(in, out);
                        addNoteImage(imageFile);
                    } catch (IOException e) {
                        Logger.logError("BookNotesActivity", e.getMessage());
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.book_info_layout) {
            // The results of the BookEditor edits come back as BookMovedEvent or BookDeletedEvent.
            bookEditor.showEditMethods(this, null, book);
        } else if (id == R.id.add_note_button) {
            showNoteDialog(null);
        } else if (id == R.id.add_image_button) {
            showImageMethods();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_notes_layout);
        setupToolbar();

        // After a recreation the saved book carries the changes made here since the start.
        if (savedInstanceState != null) {
            // "book" is written by onSaveInstanceState, and "selectedBook" is written by whoever
            // starts this activity.
            book = savedInstanceState.getParcelable("book");
        } else {
            book = getIntent().getParcelableExtra("selectedBook");
        }

        // PrefData is loaded before any dialog or result code reads its lists.
        prefData = PrefData.getInstance();
        prefData.load(this);
        bookEditor = new BookEditor();

        findViewById(R.id.book_info_layout).setOnClickListener(this);
        thumbnailView = findViewById(R.id.thumbnail_iv);
        titleView = findViewById(R.id.title);
        authorView = findViewById(R.id.author);
        pageSeekBar = findViewById(R.id.page_seek_bar);
        pageSeekBar.setOnPageSeekValueChangedListener(this);
        ratingBar = findViewById(R.id.rating_bar);
        ratingBar.setOnRatingBarChangeListener(this);

        ListView noteListView = findViewById(R.id.note_list);
        noteAdapter = new BookNoteAdapter();
        noteListView.setAdapter(noteAdapter);
        noteListView.setEmptyView(findViewById(R.id.empty));
        noteListView.setOnItemClickListener(this);
        noteListView.setOnItemLongClickListener(this);
        findViewById(R.id.add_note_button).setOnClickListener(this);

        showBook();
        // The views have to exist first, since showBook and the adapter both use them.
        reloadNotes();

        // 1 means no result was set before the recreation. A result set earlier is applied to this
        // new instance again, since a new instance starts with no result.
        if (savedInstanceState != null && savedInstanceState.getInt("editType", 1) != 1) {
            setEditResult(savedInstanceState.getInt("editType", 1));
        }

        // The subscription is registered after the views exist, because the event handlers call
        // showBook.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onImageClick(ImageGroupLayout caller, Uri uri, String imageTitle) {
        // This turns the file URI made by toUris back into the stored path.
        final String path = uri.getPath();
        DialogUtils.showConfirmDialog(this, R.string.alert, R.string.sure_to_remove_the_image, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeNoteImage(path);
            }
        }, null);
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
        // The list index matches the row position, because the adapter reads the same list.
        showNoteDialog(notes.get(pos));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapter, View view, int pos, long id) {
        confirmDeleteNote(notes.get(pos));
        // Returning true consumes the long click, so no item click follows it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageSeekValueChanged(int value) {
        // Closing the page input without a change reports the same value again.
        if (value == book.currentPage) {
            return;
        }
        book.currentPage = value;
        // The whole book is written, including the page just changed.
        DatabaseManager.getInstance(this).updateBook(book.bookId, book);
        setEditResult(2);
    }

    @Override
    public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
        // showBook sets the bar too; only the user's change is stored.
        if (!fromUser) {
            return;
        }
        book.rating = rating;
        DatabaseManager.getInstance(this).updateBook(book.bookId, book);
        setEditResult(2);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // editType is saved so that onCreate can restore a result that was already set.
        outState.putParcelable("book", book);
        outState.putInt("editType", editType);
    }

    /**
     * Event bus callbacks: the book edited or moved to another shelf through BookEditor, or
     * deleted through it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BookMovedEvent event) {
        // copyFrom changes the book in place, keeping the same object that the result and the
        // saved state use.
        book.copyFrom(event.book);
        showBook();
        setEditResult(2);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BookDeletedEvent event) {
        // The result is set before finish, so the grid learns of the deletion.
        setEditResult(3);
        finish();
    }

    /**
     * One row per note: its text with the page, its date, and its images.
     */
    private class BookNoteAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return notes.size();
        }

        @Override
        public Object getItem(int pos) {
            return notes.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // The row position doubles as the id.
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.book_note_row, parent, false);
            }

            TextView textView = ViewUtils.findViewByIdCached(convertView, R.id.note_text);
            TextView dateView = ViewUtils.findViewByIdCached(convertView, R.id.note_date);
            ImageGroupLayout imageGroup = ViewUtils.findViewByIdCached(convertView, R.id.note_images);

            BookNote note = notes.get(pos);
            textView.setText(note.toDisplayString());
            dateView.setText(note.createdDate);
            // The image style is set on every bind, and the images are replaced, because rows are
            // recycled.
            imageGroup.setImageStyle(ImageView.ScaleType.FIT_CENTER, true, R.drawable.no_image);
            imageGroup.setImageUris(toUris(note.imagePaths));

            return convertView;
        }
    }
}
