/*
 * Builds the settings screen as three SettingSection views stacked in the layout's container:
 * general, laboratory and service info. Each section holds rows whose listeners open another
 * activity, a dialog or an external web page. Every added section is also kept in a list, so that
 * refreshSections can refresh all of them once building is done. The only preference edited here
 * is the thread sort order, stored in PrefData as "ASC" or "DESC"; the order dialog writes and
 * saves it, then updates the row's label and asks that section to update its items. The screen
 * view is reported to analytics each time the fragment starts.
 */
package net.dranotro.reading_diary.application.settings;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.util.DialogUtils;
import app.util.ToastUtils;
import app.util.analytics.Analytics;
import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.shelf.BookShelfFragment;
import net.dranotro.reading_diary.application.shelf.dialog.changelog.ChangelogDialog;
import net.dranotro.reading_diary.application.database.PrefData;
import net.dranotro.reading_diary.application.restore_from_web.RestoreFromWebActivity;
import net.dranotro.reading_diary.application.store.StoreActivity;
import net.dranotro.reading_diary.custom_view.table.SettingSection;
import net.dranotro.reading_diary.custom_view.state.ItemState;
import net.dranotro.reading_diary.custom_view.state.ViewSelector;

public class SettingFragment extends BookShelfFragment {
    private LinearLayout container;
    /**
     * Mirrors the sections added to container, in the same order; addSection is the only place
     * that adds to both.
     */
    private List<SettingSection> sections = new ArrayList<>();
    /**
     * The shared PrefData instance; it is loaded in onCreateView before any row reads the sort
     * order.
     */
    private PrefData settings;

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        View view = inflater.inflate(R.layout.setting_layout, null);
        container = view.findViewById(R.id.container);

        settings = PrefData.getInstance();
        // Loading must come before buildSections, because createOrderItem reads the saved sort
        // order for its first label.
        settings.load(getActivity());

        // The call order in buildSections sets the on-screen order of the sections; the refresh
        // runs only after all of them have been added.
        buildSections();
        refreshSections();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.getInstance().trackScreen(getActivity(), "Setting");
    }

    private void addNormalSection() {
        SettingSection section = new SettingSection(getActivity());
        section.setHeaderTitle(getString(R.string.setting_header_normal));
        section.addItem(createOrderItem(section));
        section.addItem(createStoreItem(section));

        addSection(section);
    }

    private void addLaboratorySection() {
        SettingSection section = new SettingSection(getActivity());
        section.setHeaderTitle(getString(R.string.setting_header_laboratory));
        section.addItem(createRestoreItem(section));

        addSection(section);
    }

    private void addServiceSection() {
        SettingSection section = new SettingSection(getActivity());
        section.setHeaderTitle(getString(R.string.setting_header_service_info));
        // The version row is added as a plain view through addViewItem rather than as a tappable
        // ItemState.
        section.addViewItem(createVersionItem(section));
        section.addItem(createChangelogItem(section));
        section.addItem(createTermsItem(section));
        section.addItem(createPrivacyItem(section));

        addSection(section);
    }

    private void buildSections() {
        addNormalSection();
        addLaboratorySection();
        addServiceSection();
    }

    private void addSection(SettingSection section) {
        container.addView(section);
        sections.add(section);
    }

    private void refreshSections() {
        for (SettingSection section : sections) {
            section.refresh();
        }
    }

    /**
     * The parameter shadows the container field and is used only as the inflation parent, with
     * attach set to false. If the package lookup fails, the version text stays empty and the stack
     * trace is printed. The row's selector is marked disabled.
     */
    private ViewSelector createVersionItem(ViewGroup container) {
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.uitableview_list_item_version, container, false);

        ((TextView)view.findViewById(R.id.title)).setText(R.string.setting_version);
        TextView versionView = view.findViewById(R.id.version);

        try{
            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            versionView.setText(version);
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        ViewSelector selector = new ViewSelector(view);
        selector.setEnabled(false);

        return selector;
    }

    private ItemState createOrderItem(final SettingSection section) {
        // The label reflects the order saved when the row is built; showOrderDialog replaces it
        // after each choice.
        final ItemState item = new ItemState(getString(R.string.setting_thread_order_title), getOrderLabel());
        item.setListener(new ItemState.StateListener() {
            @Override
            public void onStateChanged(ItemState itemState) {
                showOrderDialog(section, itemState);
            }
        });
        return item;
    }

    private void showOrderDialog(final SettingSection section, final ItemState itemState) {
        String[] items = {
                getString(R.string.setting_thread_order_date_asc),
                getString(R.string.setting_thread_order_date_desc),
        };

        // Any stored value other than "ASC" preselects the descending entry; for example, "DESC"
        // gives index 1, matching the label that getOrderLabel shows.
        int selectedIndex;
        if ("ASC".equals(settings.getThreadSortMethod())) {
            selectedIndex = 0;
        } else {
            selectedIndex = 1;
        }

        DialogUtils.showSingleChoiceDialog(getActivity(), items, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index of the tapped entry: 0 stores "ASC" and any other index
                // stores "DESC". The value is saved immediately, before the label and the section
                // are updated.
                if (which == 0) {
                    settings.setThreadSortMethod("ASC");
                } else {
                    settings.setThreadSortMethod("DESC");
                }
                settings.save(getActivity());

                itemState.setLabel(getOrderLabel());
                // The row's label changes only on the ItemState, so the section must update its
                // items for the new text to appear.
                section.updateItems();

                dialog.dismiss();
            }
        });
    }

    private ItemState createRestoreItem(final ViewGroup container) {
        final ItemState item = new ItemState(getString(R.string.restore_photos_from_web));
        item.setListener(new ItemState.StateListener() {
            @Override
            public void onStateChanged(ItemState itemState) {
                // Each tap starts a new activity.
                Intent intent = new Intent(getContext(), RestoreFromWebActivity.class);
                startActivity(intent);
            }
        });
        return item;
    }

    private ItemState createStoreItem(final ViewGroup container) {
        final ItemState item = new ItemState(getString(R.string.store));
        item.setListener(new ItemState.StateListener() {
            @Override
            public void onStateChanged(ItemState itemState) {
                Intent intent = new Intent(getContext(), StoreActivity.class);
                startActivity(intent);
            }
        });
        return item;
    }

    private ItemState createChangelogItem(final ViewGroup container) {
        final ItemState item = new ItemState(getString(R.string.setting_changelog));
        item.setListener(new ItemState.StateListener() {
            @Override
            public void onStateChanged(ItemState itemState) {
                new ChangelogDialog(getActivity()).show();
            }
        });
        return item;
    }

    private ItemState createTermsItem(final ViewGroup container) {
        final ItemState item = new ItemState(getString(R.string.terms_of_use_title));
        item.setListener(new ItemState.StateListener() {
            @Override
            public void onStateChanged(ItemState itemState) {
                // If no installed app can handle the view intent, startActivity throws
                // ActivityNotFoundException, and a toast is shown instead.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://docs.example/terms-of-use"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ToastUtils.showToast(getContext(), R.string.terms_of_use_title, R.string.cannot_open_link);
                }
            }
        });
        return item;
    }

    private ItemState createPrivacyItem(final ViewGroup container) {
        final ItemState item = new ItemState(getString(R.string.privacy_title));
        item.setListener(new ItemState.StateListener() {
            @Override
            public void onStateChanged(ItemState itemState) {
                // Works the same way as the terms row: the page opens in an external app, with a
                // toast if none can handle it.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://docs.example/privacy-policy"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ToastUtils.showToast(getContext(), R.string.privacy_title, R.string.cannot_open_link);
                }
            }
        });
        return item;
    }

    /**
     * Maps the stored order to its display string; only the exact value "ASC" gives the ascending
     * label, and every other value gives the descending one.
     */
    private String getOrderLabel() {
        if (settings.getThreadSortMethod().equals("ASC")) {
            return getString(R.string.setting_thread_order_date_asc);
        } else {
            return getString(R.string.setting_thread_order_date_desc);
        }
    }
}
