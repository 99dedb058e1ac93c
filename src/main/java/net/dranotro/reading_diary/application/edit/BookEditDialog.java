/*
 * Runs a dialog that creates or edits a book's title, author, page count, reading state with start
 * and finish dates, shelf, and cover thumbnail. The factory methods pack a title resource, a Book
 * parcelable and an optional state ordinal into arguments; onCreate unpacks them, onCreateDialog
 * builds and fills the views, and onActivityCreated loads preferences and starts a background
 * shelf load. The unpacked book is shared mutable state: date pickers, the shelf spinner and the
 * save path all write into it directly. Saving runs validateAndSave, then persistBook, which
 * writes the cover file, normalizes fields for the chosen state, stores the book and posts an
 * event. A cover comes from the camera or gallery, passes through a crop activity, and the
 * returned bitmap becomes the thumbnail.
 */
package net.dranotro.reading_diary.application.edit;

import static android.app.Activity.RESULT_OK;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import app.util.android.common.DatePickerUtils;
import app.util.DateUtils;
import app.util.DialogUtils;
import app.util.FileUtils;
import app.util.android.common.ImageFileUtils;
import app.util.KeyboardUtils;
import app.util.ToastUtils;
import app.util.UriPermissions;
import app.util.BackgroundTask;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.common.data.Book;
import net.dranotro.reading_diary.application.common.data.BookShelf;
import net.dranotro.reading_diary.application.shelf.BookShelfAdapter;
import net.dranotro.reading_diary.application.database.BookEditor;
import net.dranotro.reading_diary.application.database.DatabaseManager;
import net.dranotro.reading_diary.application.database.FileManager;
import net.dranotro.reading_diary.application.database.PrefData;
import net.dranotro.reading_diary.application.event.BookMovedEvent;
import net.dranotro.reading_diary.application.event.EventBase;

import org.greenrobot.eventbus.EventBus;

public class BookEditDialog extends DialogFragment
        implements AdapterView.OnItemSelectedListener, View.OnClickListener, DialogInterface.OnClickListener {

    /**
     * Clickable cover area; a tap opens the camera/gallery chooser through onClick.
     */
    protected View thumbnailLayout;

    protected ImageView thumbnailView;
    protected EditText titleEdit;
    protected EditText authorEdit;
    protected View totalPagesLayout;
    protected View readStartLayout;
    protected View readEndLayout;
    protected EditText totalPagesEdit;
    protected TextView readStartText;
    protected TextView readEndText;

    protected PrefData prefData;
    protected BookEditor inputValidator;
    /**
     * Bitmap that persistBook writes as the cover file; set by a successful Picasso load or a crop
     * result, and replaced by the no_image drawable at save time if still null.
     */
    protected Bitmap thumbnail;
    /**
     * Path of the temporary camera file, mirrored in PrefData so onActivityCreated can read it
     * back when the fragment is recreated.
     */
    protected String photoPath;
    /**
     * URI handed to the crop activity: the FileProvider URI of the camera file, or the URI the
     * gallery returned.
     */
    protected Uri photoUri;

    private int titleResId;
    private Book book;
    /**
     * Position chosen in the state spinner (0 now reading, 1 will read, 2 read complete);
     * validateAndSave and persistBook both branch on it. These are spinner positions, mapped from
     * the enum by selectReadingState.
     */
    private int readingStateIndex;
    /**
     * Optional state from the arguments; when null, the book's own status chooses the initial
     * spinner position.
     */
    private Book.ReadState readingState = null;
    private Spinner stateSpinner;
    private Spinner shelfSpinner;
    private BookShelfAdapter shelfAdapter;

    /**
     * Placeholder and error drawables go only to the view; only a loaded bitmap is kept as
     * thumbnail, so a failed load leaves thumbnail null and save falls back to no_image.
     */
    private Target pictureCallback = new Target() {
        @Override
        public void onBitmapFailed(Exception e, Drawable d) {
            thumbnailView.setImageDrawable(d);
        }

        @Override
        public void onPrepareLoad(Drawable d) {
            thumbnailView.setImageDrawable(d);
        }

        @Override
        public void onBitmapLoaded(Bitmap b, Picasso.LoadedFrom from) {
            thumbnailView.setImageBitmap(b);
            BookEditDialog.this.thumbnail = b;
        }
    };

    /**
     * Maps the enum to spinner positions; the selection change reaches onItemSelected, which
     * records readingStateIndex and shows the matching date rows. Any other enum value leaves the
     * selection unchanged.
     */
    private void selectReadingState(Book.ReadState state) {
        switch (state) {
            case NOW_READING:
                stateSpinner.setSelection(0);
                break;

            case READ_COMPLETE:
                stateSpinner.setSelection(2);
                break;

            case WILL_READ:
                stateSpinner.setSelection(1);
                break;
        }
    }

    /**
     * Needs book to be set already, which onCreate does from the arguments before the dialog is
     * built.
     */
    private void bindViews(View v) {
        thumbnailLayout = v.findViewById(R.id.thumbnail_layout);
        thumbnailLayout.setOnClickListener(this);

        thumbnailView = v.findViewById(R.id.thumbnail_iv);

        titleEdit = v.findViewById(R.id.title_et);
        authorEdit = v.findViewById(R.id.author_et);
        totalPagesLayout = v.findViewById(R.id.total_pages_layout);
        readStartLayout = v.findViewById(R.id.read_start_layout);
        readEndLayout = v.findViewById(R.id.read_end_layout);
        totalPagesEdit = v.findViewById(R.id.total_pages_et);
        readStartText = v.findViewById(R.id.read_start_content);
        readEndText = v.findViewById(R.id.read_end_content);

        shelfSpinner = v.findViewById(R.id.book_shelf_spinner);
        shelfAdapter = new BookShelfAdapter(getActivity());
        shelfSpinner.setAdapter(shelfAdapter);
        shelfSpinner.setOnItemSelectedListener(this);

        stateSpinner = v.findViewById(R.id.reading_state_spinner);
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.book_reading_states, R.layout.spinner_book_reading_state_row);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_book_reading_state_row);
        stateSpinner.setAdapter(spinnerAdapter);
        stateSpinner.setOnItemSelectedListener(this);

        if (readingState == null) {
            selectReadingState(book.getReadStatus());
        } else {
            selectReadingState(readingState);
        }

        if (!TextUtils.isEmpty(book.imagePath)) {
            String imagePath = book.imagePath;
            if (imagePath.startsWith("/")) {
                imagePath = "file://" + book.imagePath;
            }
            Picasso.get()
                    .load(imagePath)
                    .error(R.drawable.no_image)
                    .into(pictureCallback);
        } else {
            Picasso.get()
                    .load(R.drawable.no_image)
                    .into(pictureCallback);
        }

        titleEdit.setText(book.title);
        authorEdit.setText(book.author);
        // A count of zero or less leaves the field blank rather than showing 0.
        if (book.totalPages > 0) {
            totalPagesEdit.setText(String.valueOf(book.totalPages));
        }

        readStartText.setOnClickListener(this);
        readEndText.setOnClickListener(this);

        // Each label is overwritten only when its date is positive, so unset dates keep the
        // layout's text.
        updateReadStartText();
        updateReadEndText();
    }

    /**
     * Opens at the stored finish date, or at today when it is 0; the chosen day is written
     * straight into book and the label is refreshed.
     */
    private void showReadEndPicker() {
        final Calendar calendar = Calendar.getInstance();
        if (book.finishDate > 0) {
            calendar.setTimeInMillis(book.finishDate);
        }
        DatePickerUtils.showDatePicker(getActivity(), calendar, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // DatePicker reports the month zero-based, and it is passed on unchanged.
                Calendar endCalendar = DateUtils.createDateCalendar(year, month, day);
                book.finishDate = endCalendar.getTimeInMillis();
                updateReadEndText();
            }
        });
    }

    private void showReadStartPicker() {
        final Calendar calendar = Calendar.getInstance();
        if (book.startDate > 0) {
            calendar.setTimeInMillis(book.startDate);
        }
        DatePickerUtils.showDatePicker(getActivity(), calendar, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                Calendar startCalendar = DateUtils.createDateCalendar(year, month, day);
                book.startDate = startCalendar.getTimeInMillis();
                updateReadStartText();
            }
        });
    }

    /**
     * Request code 1 routes the result to the gallery branch of onActivityResult.
     */
    private void pickImageFromGallery() {
        Intent choosePictureIntent = new Intent(Intent.ACTION_PICK);
        choosePictureIntent.setType("vnd.android.cursor.dir/image");
        startActivityForResult(choosePictureIntent, 1);
    }

    /**
     * Creates a timestamped temp_*.jpg in the cache directory, records its path, exposes it
     * through the FileProvider and grants the camera app read and write access. Request code 0
     * routes the result to the camera branch.
     */
    private void captureImage() {
        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String filePath = FileManager.getCachePathString(getActivity());
        FileUtils.makeDirectoryIfNotExists(filePath);
        File file = FileManager.createTimestampedFile(filePath, "temp_", ".jpg");
        photoPath = file.getAbsolutePath();
        // Persisted so the path outlives the fragment while the camera app is in front.
        prefData.setTempImageUri(photoPath);
        prefData.save(getActivity());

        photoUri = FileProvider.getUriForFile(
                this.getContext(),
                getString(R.string.fileprovider_authority),
                file);
        takePicture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        takePicture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        UriPermissions.grantUriPermissionToIntent(this.getContext(), takePicture, photoUri);

        startActivityForResult(takePicture, 0);
    }

    /**
     * Title and author are trimmed and written into book before checking. Each failed check shows
     * a toast and returns; the dialog stays open because the positive button's default handler was
     * replaced in onCreateDialog. Checks run in this order: title and author, page count, then the
     * dates the chosen state requires.
     */
    private void validateAndSave() {
        book.title = titleEdit.getText().toString().trim();
        book.author = authorEdit.getText().toString().trim();
        String totalPages = totalPagesEdit.getText().toString().trim();

        if (TextUtils.isEmpty(book.title) || TextUtils.isEmpty(book.author)) {
            ToastUtils.showToast(getActivity(), R.string.enter_title_and_author);
            return;
        }

        if (thumbnail == null) {
            thumbnail = BitmapFactory.decodeResource(getResources(),
                    R.drawable.no_image);
        }

        if (!TextUtils.isEmpty(totalPages)) {
            // BookEditor decides whether the text is acceptable; on rejection nothing is saved.
            if (!inputValidator.validateTotalPages(getActivity(), totalPages)) {
                return;
            }
            book.totalPages = Integer.valueOf(totalPages);
        }

        // Now reading needs a start date; will read needs nothing; read complete needs both dates
        // in order.
        switch (readingStateIndex) {
            case 0: { // Now reading
                // Start date must set
                if (book.startDate <= 0) {
                    ToastUtils.showToast(getActivity(), R.string.enter_read_start_date);
                    return;
                }
                break;
            }

            case 1: { // Will read
                break;
            }

            case 2: { // Read complete
                // Start date must set
                if (book.startDate <= 0) {
                    ToastUtils.showToast(getActivity(), R.string.enter_read_start_date);
                    return;
                }
                // End date must set
                if (book.finishDate <= 0) {
                    ToastUtils.showToast(getActivity(), R.string.enter_read_end_date);
                    return;
                }
                // Start date must be older than end date
                if (book.startDate > book.finishDate) {
                    ToastUtils.showToast(getActivity(), R.string.read_end_date_should_older_than_read_start_date);
                    return;
                }
                break;
            }
        }

        // The keyboard is hidden and the dialog dismissed before the book is written.
        KeyboardUtils.hideKeyboard(titleEdit);
        getDialog().dismiss();

        persistBook();
    }

    private void updateReadEndText() {
        if (book.finishDate > 0) {
            readEndText.setText(DateUtils.formatDate(book.finishDate, DateUtils.DATE_FORMAT));
        }
    }

    private void updateReadStartText() {
        if (book.startDate > 0) {
            readStartText.setText(DateUtils.formatDate(book.startDate, DateUtils.DATE_FORMAT));
        }
    }

    /**
     * Stores the position for validation and saving, and shows only the date rows that state uses:
     * start only for 0, none for 1, both for 2.
     */
    private void updateDateVisibility(int position) {
        readingStateIndex = position;

        switch (position) {
            case 0: { // Now reading
                readStartLayout.setVisibility(View.VISIBLE);
                readEndLayout.setVisibility(View.GONE);
                break;
            }
            case 1: { // Will read
                readStartLayout.setVisibility(View.GONE);
                readEndLayout.setVisibility(View.GONE);
                break;
            }
            case 2: { // Read complete
                readStartLayout.setVisibility(View.VISIBLE);
                readEndLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Deletes the temporary camera file and clears its stored path so it is not picked up again.
     * Returns early when no URI is held and the stored path is empty.
     */
    private void clearTempPhoto() {
        if (photoUri == null) {
            if ("".equals(photoPath)) {
                return;
            }
            photoUri = Uri.fromFile(new File(photoPath));
        }

        FileUtils.deleteFile(photoPath);
        prefData.setTempImageUri("");
        prefData.save(getActivity());
    }

    /**
     * Asks a crop activity for an 82x116 image at the same aspect, with the bitmap returned inline
     * in the result extras under "data" rather than as a file; onActivityResult reads it from
     * there.
     */
    private Intent createCropIntent() {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(photoUri, "image/*");
        cropIntent.putExtra("outputX", 82);
        cropIntent.putExtra("outputY", 116);
        cropIntent.putExtra("aspectX", 82);
        cropIntent.putExtra("aspectY", 116);
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("return-data", true);
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return cropIntent;
    }

    /**
     * For a new book on a given shelf; the state is stored as its ordinal and turned back into a
     * state with fromIndex in onCreate.
     */
    public static BookEditDialog newInstanceForId(int titleResId,
                                                  int shelfId,
                                                  Book.ReadState readState) {
        BookEditDialog dialog = new BookEditDialog();
        Bundle args = new Bundle();
        args.putInt("title", titleResId);
        Book book = new Book(shelfId);
        // The category holds the shelf id; ShelfLoadTask preselects the shelf whose seq matches
        // it.
        book.category = shelfId;
        args.putParcelable("book", book);
        if (readState != null) {
            // Stored as an ordinal; onCreate reads a missing key as -1 and then keeps readingState
            // null.
            args.putInt("book_read_state", readState.ordinal());
        }
        dialog.setArguments(args);
        return dialog;
    }

    public static BookEditDialog newInstance(int titleResId, Book book) {
        // Passing null means no state key is written, so the spinner follows the book's own
        // status.
        return newInstanceWithState(titleResId, book, null);
    }

    public static BookEditDialog newInstanceWithState(int titleResId, Book book, Book.ReadState state) {
        BookEditDialog dialog = new BookEditDialog();
        Bundle args = new Bundle();
        args.putInt("title", titleResId);
        args.putParcelable("book", book);
        if (state != null) {
            args.putInt("book_read_state", state.ordinal());
        }
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Loads preferences, restores the temp photo path saved by captureImage, creates the validator
     * and starts the shelf load.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        prefData = PrefData.getInstance();
        prefData.load(getActivity());
        photoPath = prefData.getTempImageUri();
        inputValidator = new BookEditor();

        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        new ShelfLoadTask().execute();
    }

    private void restoreState(Bundle state) {
    }

    /**
     * Request codes: 0 camera, 1 gallery, 2 crop of the camera photo, 3 crop of the gallery image.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        switch (reqCode) {
            case 0: {
                // The camera's URI access is revoked whatever the result; only on success does the
                // photo move on to cropping.
                UriPermissions.revokeUriPermission(this.getContext(), photoUri);
                if (resultCode == RESULT_OK) {
                    startActivityForResult(createCropIntent(), 2);
                    break;
                }
                break;
            }

            case 1: {
                if (resultCode == RESULT_OK) {
                    photoUri = data.getData();
                    startActivityForResult(createCropIntent(), 3);
                }
                break;
            }

            // The temp camera file is deleted whether or not the crop succeeded; on success
            // control falls through so case 3 reads the cropped bitmap.
            case 2: {
                clearTempPhoto();
                if (resultCode != RESULT_OK) {
                    break;
                }
                // fall through
            }

            case 3: {
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    // Only a non-null bitmap replaces the preview and thumbnail; otherwise the
                    // previous cover stays.
                    if (extras != null && extras.getParcelable("data") != null) {
                        Bitmap bitmap = extras.getParcelable("data");
                        thumbnailView.setImageBitmap(bitmap);
                        thumbnail = bitmap;
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches clicks by view id for the two date labels and the cover area.
        switch (v.getId()) {
            case R.id.read_end_content:
                showReadEndPicker();
                break;

            case R.id.read_start_content:
                showReadStartPicker();
                break;

            case R.id.thumbnail_layout:
                String[] items = getResources().getStringArray(R.array.methods_to_add_an_image);
                // No item is preselected (-1), and this fragment receives the choice in
                // onClick(DialogInterface, int).
                DialogUtils.showSingleChoiceDialog(getActivity(), items, -1, this);
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Positions follow the methods_to_add_an_image array.
        switch (which) {
            case 0: // Camera
                captureImage();
                break;

            case 1: // Gallery
                pickImageFromGallery();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title falls back to add_book when absent; a state of -1 means none was given.
        Bundle args = getArguments();
        if (args != null) {
            titleResId = args.getInt("title", R.string.add_book);
            book = args.getParcelable("book");
            int stateValue = args.getInt("book_read_state", -1);
            if (stateValue != -1) {
                readingState = Book.ReadState.fromIndex(stateValue);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view is inflated and filled here, before onActivityCreated runs, so bindViews must
        // not depend on prefData.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.input_book_layout, null, false);
        bindViews(v);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(titleResId)
                .setView(v)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.show();

        // getButton only returns the button after show(). Installing a new listener replaces the
        // default one that would dismiss the dialog, letting validateAndSave keep it open on bad
        // input.
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndSave();
            }
        });

        return dialog;
    }

    /**
     * Shared by both spinners and dispatched on the spinner's id.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        switch (adapterView.getId()) {
            case R.id.reading_state_spinner:
                updateDateVisibility(position);
                break;

            case R.id.book_shelf_spinner:
                BookShelf shelf = shelfAdapter.getItem(position);
                // The selected shelf's seq becomes the book's category, which is saved with it.
                book.category = shelf.seq;
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Replaces any earlier cover file with a new book_* file made from thumbnail, then sets fields
     * to match the state. For will read, dates and current page are zeroed; for read complete,
     * currentPage copies totalPages (e.g. 320 becomes 320 of 320). A book with an id is updated
     * and a BookMovedEvent posted; otherwise it is inserted and a plain EventBase posted.
     */
    protected void persistBook() {
        if (!TextUtils.isEmpty(book.imagePath)) {
            FileUtils.deleteFile(book.imagePath);
        }
        book.imagePath = ImageFileUtils.saveBitmap(
                FileManager.getBookDir(getActivity()),
                "book_",
                thumbnail);

        switch (readingStateIndex) {
            case 0: // Now reading (Start date is ok, end date must be 0)
                book.finishDate = 0;
                break;

            case 1: // Will read (start and end are 0, pages is 0)
                book.startDate = 0;
                book.finishDate = 0;
                book.currentPage = 0;
                break;

            case 2: // Read complete (start and end are ok, pages is total pages)
                book.currentPage = book.totalPages;
                break;
        }

        if (book.hasBookId()) {
            DatabaseManager.getInstance(getActivity()).updateBook(book.bookId, book);

            EventBus.getDefault().post(new BookMovedEvent(book));
        } else {
            DatabaseManager.getInstance(getActivity()).addBook(book);

            EventBus.getDefault().post(new EventBase());
        }

        ToastUtils.showToast(getActivity(), R.string.the_book_is_saved);
    }

    /**
     * Reads the shelf list off the main thread, then fills the shelf adapter and selects the
     * book's shelf.
     */
    private class ShelfLoadTask extends BackgroundTask<Void> {

        /**
         * Written in doInBackground and read in onPostExecute.
         */
        private List<BookShelf> shelves;

        @Override
        protected boolean doInBackground() {
            shelves = DatabaseManager.getInstance(getActivity()).getBookShelves();
            return true;
        }

        @Override
        protected void onPostExecute(boolean success) {
            super.onPostExecute(success);
            shelfAdapter.replaceAll(shelves);
            // A category of -1 means no shelf to preselect, so the spinner stays on its first
            // entry.
            if (book.category == -1) {
                return;
            }

            // Linear search for the shelf whose seq equals the category; with no match the spinner
            // keeps its first entry.
            final int shelfCount = shelves.size();
            for (int idx = 0; idx < shelfCount; ++idx) {
                BookShelf shelf = shelves.get(idx);
                if (shelf.seq == book.category) {
                    shelfSpinner.setSelection(idx);
                    break;
                }
            }
        }
    }
}
