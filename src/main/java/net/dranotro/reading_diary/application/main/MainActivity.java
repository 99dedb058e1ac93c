/*
 * Main screen: a left navigation drawer whose rows are a fixed menu plus one row per shelf read
 * from DatabaseManager. A row click passes the row id to selectMenuItem, which swaps the fragment
 * in content_frame and sets the title, the toolbar spinner and the floating button menu. The
 * spinner picks a read state, which goes to BookAddController and out as a CountEvent; the two
 * floating buttons then start search or manual add with that state. Shelf, restore and EventBus
 * callbacks rebuild the drawer through refreshMenu. onCreate must create the spinner, the floating
 * menu and the drawer before restoreSelection, because selectMenuItem and showFragment use them.
 */
package net.dranotro.reading_diary.application.main;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdView;

import info.androidhive.fontawesome.FontDrawable;

import java.util.ArrayList;
import java.util.List;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.backup.BackupFragment;
import net.dranotro.reading_diary.application.backup.BackupManager;
import net.dranotro.reading_diary.application.backup.CloudBackupFragment;
import net.dranotro.reading_diary.application.backup.CloudRestoreTask;
import net.dranotro.reading_diary.application.bookshelf.AllBooksFragment;
import net.dranotro.reading_diary.application.bookshelf.ShelfAddHelper;
import net.dranotro.reading_diary.application.bookshelf.ShelfBooksFragment;
import net.dranotro.reading_diary.application.calendar.CalendarFragment;
import net.dranotro.reading_diary.application.common.data.BookShelf;
import net.dranotro.reading_diary.application.common.data.CountMenuItem;
import net.dranotro.reading_diary.application.common.data.MainMenuItem;
import net.dranotro.reading_diary.application.shelf.BookShelfFragment;
import net.dranotro.reading_diary.application.shelf.BookStatuses;
import net.dranotro.reading_diary.application.database.ConditionalInterstitialAdLoader;
import net.dranotro.reading_diary.application.database.DatabaseManager;
import net.dranotro.reading_diary.application.database.PrefData;
import net.dranotro.reading_diary.application.shelf.dialog.changelog.ChangelogDialog;
import net.dranotro.reading_diary.application.event.BookDeletedEvent;
import net.dranotro.reading_diary.application.event.BookMovedEvent;
import net.dranotro.reading_diary.application.event.CountEvent;
import net.dranotro.reading_diary.application.event.EventBase;
import net.dranotro.reading_diary.application.settings.SettingFragment;
import net.dranotro.reading_diary.custom_view.IconDrawable;

import app.util.DialogUtils;
import app.util.analytics.Analytics;
import app.util.ads.AdManager;
import app.util.ads.AdFreeStatus;
import app.share.ShareHelper;
import app.lib.common.util.share.content.ShareContent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity is itself the listener for drawer row clicks, shelf dialog results, backup and
 * restore callbacks and the two floating add buttons.
 */
public class MainActivity extends AppCompatActivity implements OnItemClickListener, ShelfAddHelper.Listener,
		BackupManager.BackupListener, CloudRestoreTask.RestoreListener, OnClickListener {
	// Variables
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private ActionBarDrawerToggle drawerToggle;
	private Fragment currentFragment;
	/**
	 * Last id passed to selectMenuItem other than 1 and 5; saved in onSaveInstanceState and
	 * compared in onItemClick to skip reselecting the shown screen.
	 */
	private int currentMenuId;
	private ShelfAddHelper shelfAddHelper;
	private Spinner shelfSpinner;

	private FloatingActionMenu fabMenu;

	// 광고
	private AdFreeStatus purchaseManager;
	private AdManager adViewController;
	private ConditionalInterstitialAdLoader adLoader;

	// For BookShelf
	private BookAddController addBookController = new BookAddController();

	/**
	 * Spinner choices filter the book list on the all books and shelf screens.
	 */
	private OnItemSelectedListener shelfSelectedListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Picking a read state closes the drawer first, in case it is still open.
			closeDrawer();
			// The entry index in book_shelf_type is read as the status code, so the array order
			// must follow the codes BookStatuses expects.
			addBookController.setReadState(BookStatuses.statusFromCode(position));
			// The same index is posted to subscribers as the count filter.
			EventBus.getDefault().post(new CountEvent(position));
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	// 권한
	private static String[] permissions = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	private void setupToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();

		// Create the adapter
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.book_shelf_type, android.R.layout.simple_spinner_item);
		// Dropdown rows use a separate layout from the collapsed spinner.
		adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

		// The spinner sits inside the toolbar and takes the place of the title on book list
		// screens.
		shelfSpinner = toolbar.findViewById(R.id.toolbar_spinner);
		shelfSpinner.setAdapter(adapter);
		shelfSpinner.setOnItemSelectedListener(shelfSelectedListener);

		// These let the home button act as the drawer toggle handled in onOptionsItemSelected.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}

	private void setupFab() {
		fabMenu = findViewById(R.id.floating_action_menu);
		findViewById(R.id.add_books_search).setOnClickListener(this);
		findViewById(R.id.add_books_manual).setOnClickListener(this);
	}

	/**
	 * On a fresh start the all books screen (id 0) opens; after recreation the saved id is shown
	 * again.
	 */
	private void restoreSelection(Bundle savedInstanceState) {
		int selectId = 0; // default

		if (savedInstanceState != null) {
			selectId = savedInstanceState.getInt(BUNDLE_KEY_CONTENT_ID);
		}

		selectMenuItem(selectId);
	}

	private void setupDrawerList() {
		drawerList = findViewById(R.id.left_drawer);
		MainMenuAdapter adapter = buildMenuItems();
		drawerList.setAdapter(adapter);
		drawerList.setOnItemClickListener(this);
	}

	/**
	 * Reused by isDrawerOpenAndVisible so each check fills the same Rect instead of allocating
	 * one.
	 */
	private final Rect visibleRect = new Rect();

	/**
	 * Child 1 of drawerLayout is taken as the drawer view; the drawer counts as open only if
	 * DrawerLayout says so and that view's on-screen right edge is past 20 pixels.
	 */
	private boolean isDrawerOpenAndVisible(int drawerGravity) {
		drawerLayout.getChildAt(1)
				.getGlobalVisibleRect(visibleRect);

		return drawerLayout.isDrawerOpen(drawerGravity) && (visibleRect.right > 20);
	}

	/**
	 * The id is a string resource holding the glyph; the icon is tinted white to match the drawer.
	 */
	private Drawable createIcon(int id) {
		FontDrawable icon = new FontDrawable(this, id, true, false);
		icon.setTextColor(ContextCompat.getColor(this, R.color.white));
		return icon;
	}

	/**
	 * Row ids drive selectMenuItem: 0 all books, 1 add shelf, 2 calendar, 3 backup, 4 cloud
	 * backup, 5 share, 6 settings, -1 group headers, and 1000 plus the seq for each shelf. For
	 * example, a shelf with seq 3 gets id 1003, which selectMenuItem turns back into shelf 3.
	 */
	private MainMenuAdapter buildMenuItems() {
		List<MainMenuItem> items = new ArrayList<>();

		// 전체 책
		items.add(new MainMenuItem(getString(R.string.left_menu_all_bookshelf), createIcon(R.string.fa_stream_solid), MainMenuItem.MenuType.CLICKABLE_MENU, 0));

		// 책장
		items.add(new MainMenuItem(getString(R.string.left_menu_bookshelf), MainMenuItem.MenuType.GROUP_MENU, -1));

		//add book shelf
		items.add(new MainMenuItem(getString(R.string.left_menu_add_bookshelf), createIcon(R.string.fa_folder_plus_solid), MainMenuItem.MenuType.CLICKABLE_MENU, 1));

		//user book shelf
		List<BookShelf> bookShelves = DatabaseManager.getInstance(this).getBookShelves();
		// Shelves are reread from the database on each build, so titles, colours and book counts
		// are current after refreshMenu.
		for (BookShelf shelf : bookShelves) {
			// Shelf rows are CountMenuItem, so MainMenuAdapter shows their book count.
			items.add(new CountMenuItem(shelf.title, new IconDrawable(shelf.color, 5, 3), 1000 + shelf.seq, shelf.bookCount));
		}

		// 기타 (그룹)
		items.add(new MainMenuItem(getString(R.string.left_menu_others), MainMenuItem.MenuType.GROUP_MENU, -1));

		// 달력
		items.add(new MainMenuItem(getString(R.string.left_menu_calendar), createIcon(R.string.fa_calendar_alt), MainMenuItem.MenuType.CLICKABLE_MENU, 2));

		// 백업
		items.add(new MainMenuItem(getString(R.string.left_menu_backup), createIcon(R.string.fa_hdd_solid), MainMenuItem.MenuType.CLICKABLE_MENU, 3));

		// 클라우드 백업
		items.add(new MainMenuItem(getString(R.string.left_menu_cloud_backup), createIcon(R.string.fa_cloud_upload_alt_solid), MainMenuItem.MenuType.CLICKABLE_MENU, 4));

		// 공유
		items.add(new MainMenuItem(getString(R.string.left_menu_share), createIcon(R.string.fa_share_alt_solid), MainMenuItem.MenuType.CLICKABLE_MENU, 5));

		// 설정
		items.add(new MainMenuItem(getString(R.string.left_menu_setting), createIcon(R.string.fa_cog_solid), MainMenuItem.MenuType.CLICKABLE_MENU, 6));

		// The adapter returns each item's id from getItemId, and that id arrives in onItemClick.
		return new MainMenuAdapter(this, items);
	}

	// For KEY Def
	private static final String BUNDLE_KEY_CONTENT_ID = "saved_instance_key_content_id";

	/**
	 *
	 * @return 공유 메시지
	 */
	private ShareContent createShareMessage() {
		// Message and download text come from string resources.
		return new ShareContent(getString(R.string.share_reading_diary_message), getString(R.string.share_download_format), "share_app");
	}

	private void closeDrawer() {
		drawerLayout.closeDrawer(Gravity.LEFT);
	}

	private ShareHelper shareController;

	/**
	 * Id 1 opens the add shelf dialog and id 5 shares the app; neither replaces the shown screen.
	 */
	private boolean isSelectableItem(int id) {
		return !(id == 1 || id == 5 /* share app */);
	}

	/**
	 * Shows the content for a drawer menu id and sets up the spinner, the floating button menu and
	 * the title. currentMenuId keeps the screen shown, so ids 1 and 5, which change no content, are
	 * not stored.
	 */
	private void selectMenuItem(int id) {
		// Each case sets what it needs; the shared steps below then act only on what was set.
		BookShelfFragment fragment = null;
		boolean showTitle = false;
		boolean shelfSelected = false;
		int titleId = -1;

		switch (id) {
			// 전체 책
			case 0:
				// -1 tells the add paths that no shelf is chosen.
				addBookController.setBookShelfSeq(-1);
				shelfSelected = true;
				showTitle = true;
				fragment = AllBooksFragment.newInstance();
				break;
			//add book shelf
			case 1:
				// Opens the dialog only; the drawer list is rebuilt when ShelfAddHelper reports
				// back.
				showAddShelfDialog(); //shelf edit
				break;
			// 달력
			case 2:
				fragment = CalendarFragment.newInstance();
				titleId = R.string.left_menu_calendar;
				showTitle = true;
				break;
			// Backup
			case 3:
				fragment = BackupFragment.newInstance();
				titleId = R.string.left_menu_backup;
				showTitle = true;
				break;
			case 4:
				fragment = CloudBackupFragment.newInstance();
				titleId = R.string.left_menu_cloud_backup;
				showTitle = true;
				break;
			case 5:
				// App share
				Analytics.getInstance().logEvent("공유", "공유 - 앱");
				// The share runs each time id 5 is picked, since it is never stored as the current
				// screen.
				shareController.share(createShareMessage());
				break;
			// 설정
			case 6:
				fragment = SettingFragment.newInstance();
				titleId = R.string.left_menu_setting;
				showTitle = true;
				break;
			default: // Shelf 내 책
				// ShelfId >= 0
				int shelfId = id - 1000;
				// Stored before the sign check, so an id under 1000 such as a header's -1 gives a
				// negative shelfId: the seq is set but no screen or title changes.
				addBookController.setBookShelfSeq(shelfId);
				if (shelfId >= 0) {
					shelfSelected = true;
					showTitle = true;
					fragment = ShelfBooksFragment.newInstance(shelfId);
				}
		}

		// 타이틀바 수정
		if (showTitle) {
			// The spinner and floating buttons appear only on the all books and shelf screens.
			shelfSpinner.setVisibility(shelfSelected ? View.VISIBLE : View.GONE);
			if (shelfSelected) {
				// Each time a book list opens the filter returns to the first entry.
				shelfSpinner.setSelection(0);
				fabMenu.showMenuButton(true);
			} else {
				fabMenu.hideMenuButton(true);
			}
			// Book list screens keep titleId at -1, so the title is hidden and the spinner shows.
			updateTitle(titleId);
		}

		// 컨텐츠 교체
		if (fragment != null) {
			// Cases 1 and 5 leave fragment null, so the current content stays.
			showFragment(fragment);
		}

		//기억
		if (isSelectableItem(id)) {
			currentMenuId = id;
		}
	}


	/**
	 * A fresh adapter from buildMenuItems, so shelf rows and counts reflect the database now.
	 */
	private void refreshMenu() {
		// 데이터 최신 상태로 갱신
		MainMenuAdapter adapter = buildMenuItems();
		drawerList.setAdapter(adapter);
	}

	private void openDrawer() {
		drawerLayout.openDrawer(Gravity.LEFT);
	}

	private void updateTitle(int titleId) {
		ActionBar actionBar = getSupportActionBar();

		// A negative titleId hides the title, which leaves room for the shelf spinner.
		if (titleId < 0) {
			actionBar.setDisplayShowTitleEnabled(false);
		} else {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(titleId);
		}
	}

	private void showAddShelfDialog() {
		shelfAddHelper.showAddDialog(this);
	}

	/**
	 * The changelog shows once per higher versionCode: stored 12 with installed 13 saves 13 and
	 * shows it; on the next launch 13 < 13 is false.
	 */
	private void checkVersionUpgrade() {
		// VERSION Check
		PrefData pref = PrefData.getInstance();
		// Stored values must be loaded before the last seen version is read.
		pref.load(getApplicationContext());

		try {
			PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
			int versionCode = pInfo.versionCode;

			// 새로운 업데이트가 있을 때
			int prevVersion = pref.getLastWatchedChangeLogVersion();
			if (prevVersion < versionCode) {
				// 버전 정보 저장
				pref.setLastWatchedChangeLogVersion(versionCode);
				// Saved before showing the dialog, so it appears once even if the screen is left
				// before it closes.
				pref.save(getApplicationContext());
				showWhatsNewDialog();
			}
		} catch (NameNotFoundException ex) {
			// Do nothing!
		}
	}

	/**
	 * Shelf add, edit and list changes all rebuild the drawer rows.
	 */
	@Override
	public void onShelfAdded(BookShelf shelf) {
		refreshMenu();
	}

	@Override
	public void onShelfUpdated(BookShelf shelf) {
		refreshMenu();
	}

	@Override
	public void onShelfSelected(BookShelf shelf) {
		refreshMenu();
		// Through selectMenuItem, so the spinner, the floating button menu, the title and the shelf
		// seq in addBookController are reset for all books as well.
		selectMenuItem(0);
	}

	@Override
	public void onShelfListChanged() {
		refreshMenu();
	}

	/**
	 * Only WRITE_EXTERNAL_STORAGE is checked, but both storage permissions are requested with code
	 * 1, which onRequestPermissionsResult matches.
	 */
	public static void requestStoragePermission(final Activity activity) {
		// Check if we have write permission
		int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// When the system asks for a rationale, the request waits until the user dismisses the
		// explanation dialog.
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// 사용자에게 접근 권한이 필요한 이유를 부가적으로 설명해 주어야 합니다.
				DialogUtils.showMessage(activity, 0, R.string.request_permission_reason_for_external_storage, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(activity, permissions, 1);
					}
				});

			} else {
				// 사용자에게 접근 권한 설정을 요청하기 위한 UI를 보여줍니다. (정해진 이유와 함께)
				// 요청 결과는 onRequestPermissionsResult() 콜백 메소드를 통해 전달됩니다.
				ActivityCompat.requestPermissions(activity, permissions, 1);
			}
		}
	}

	/**
	 * Replaces whatever is in content_frame, then closes the drawer so the new screen is seen.
	 */
	public void showFragment(Fragment fragment) {
		currentFragment = fragment;

		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction()
				.replace(R.id.content_frame, fragment)
				.commit();

		closeDrawer();
	}

	/* implements BackupListener */

	@Override
	public void onBackupStarted() {
		// nothing to do
	}

	@Override
	public void onBackupFinished() {
		// nothing to do
	}

	@Override
	public void onRestoreSucceeded() {
		// Restored data can change shelves and counts, so the drawer is rebuilt.
		refreshMenu();
	}

	@Override
	public void onRestoreFailed() {
		// nothing to do
	}

	/* Event items */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(EventBase event) {
		// Runs on the main thread as set in the annotation, because it changes the drawer list.
		refreshMenu();
	}

	/* Overrides */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter returns the menu id from getItemId, not the list position.
		int clickId = (int) id;

		// 선택 가능한 아이템, 그리고 중복 선택이면 선택 패스
		if (currentMenuId == clickId && isSelectableItem(clickId)) {
			drawerLayout.closeDrawer(Gravity.LEFT);
		} else {
			if (view != null) {
				// Marks the clicked row at once, before its content is built.
				view.setSelected(true);
			}
			selectMenuItem(clickId);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the drawer first, so an open drawer closes instead of the activity
		// finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Drawer 열려있을 때 처리
			if (drawerLayout.onKeyDown(keyCode, event)) {
				return true;
			}
			return super.onKeyDown(keyCode, event);
		} else {
			return false;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The drawer that took Back in onKeyDown closes on its release.
		if (drawerLayout.onKeyUp(keyCode, event)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button toggles the drawer, judged by isDrawerOpenAndVisible and not by
		// isDrawerOpen alone.
		if (item.getItemId() == android.R.id.home) {
			if (isDrawerOpenAndVisible(Gravity.LEFT)) {
				closeDrawer();
			} else {
				openDrawer();
			}
			return true;
		}

		// Handle your other action bar items...
		if (isDrawerOpenAndVisible(Gravity.LEFT)) {
			closeDrawer();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// After restore, the toggle icon is synced with whether the drawer is open.
		drawerToggle.syncState();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Code 1 is the one used by requestStoragePermission; an empty result means the request
		// was cancelled.
		if (requestCode == 1) {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				// Permission was denied or request was cancelled
				DialogUtils.showConfirmDialog(this, 0, R.string.move_to_permission_setting_page_for_external_storage, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openAppSettings();
					}
				}, null);
			}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private void openAppSettings() {
		// Opens this package's system detail page, where the user can grant storage access.
		Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Interstitial load
		adLoader = new ConditionalInterstitialAdLoader(this);
		adLoader.attach(purchaseManager);
		// Resumes the banner loaded in onCreate.
		adViewController.resume();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Restored in onCreate by restoreSelection. It is never 1 or 5, so recreation repeats no
		// dialog or share action.
		bundle.putInt(BUNDLE_KEY_CONTENT_ID, currentMenuId);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on each start, so a permission revoked while away is asked for again.
		requestStoragePermission(this);
	}

	@Override
	protected void onStop() {
		// Counted before super.onStop, where the app going to the background is told.
		adLoader.recordMainStop();
		super.onStop();
	}

	/* On Create */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order below: layout, event bus, ads, helpers, toolbar and floating menu, drawer, then
		// the first screen.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.content_frame); // wrapper

		// Paired with the unregister in onDestroy; until then, bus events can rebuild the drawer.
		EventBus.getDefault().register(this);

		// 광고 구매 사용자 판별
		purchaseManager = new AdFreeStatus(this, "InAppPurchase", "ad_free");
		// 광고 준비
		adViewController = new AdManager((AdView) findViewById(R.id.adView), purchaseManager);
		// The banner uses purchaseManager, which is built just before it.
		adViewController.load();

		// To share the app
		shareController = new ShareHelper(this);

		// Book Shelf Add
		shelfAddHelper = new ShelfAddHelper();
		// The helper reports back through this activity's ShelfAddHelper.Listener methods.
		shelfAddHelper.attach(this);

		// Main
		setupToolbar();
		// The spinner and floating menu must exist before restoreSelection, which shows or hides
		// them.
		setupFab();

		// The drawer view
		drawerLayout = findViewById(R.id.drawer_layout);

		// Listen for drawer open/close
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				// Opening the drawer collapses an expanded floating menu so it does not cover the
				// drawer.
				super.onDrawerOpened(drawerView);
				// 열기 처리
				fabMenu.close(true);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
			}
		};
		// The toggle gets open and close callbacks and moves the toolbar indicator to match.
		drawerLayout.addDrawerListener(drawerToggle);

		// Rows must be set before the first screen is chosen; restoreSelection then opens the
		// saved or default screen.
		setupDrawerList();
		restoreSelection(savedInstanceState);

		// Checked last, so the changelog dialog opens over the first screen.
		checkVersionUpgrade();
	}

	@Override
	public void onDestroy() {
		//EventBus
		EventBus.getDefault().unregister(this);

		super.onDestroy();
	}

	/**
	 * Moving or deleting a book changes shelf counts, so the drawer is rebuilt.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BookMovedEvent event) {
		refreshMenu();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BookDeletedEvent event) {
		refreshMenu();
	}

	/**
	 * Shown by checkVersionUpgrade after it saves the new version.
	 */
	private void showWhatsNewDialog() {
		new ChangelogDialog(this).show();
	}

	@Override
	public void onClick(View v) {
		// Only the two floating add buttons are registered with this listener; any other view does
		// nothing.
		int viewId = v.getId();

		switch (viewId) {
			// Both paths use the shelf seq and read state last given to addBookController.
			case R.id.add_books_search:
				addBookController.openBookSearch(this);
				break;
			case R.id.add_books_manual:
				addBookController.showAddBookDialog(this);
				break;
			default:
		}
	}
}
