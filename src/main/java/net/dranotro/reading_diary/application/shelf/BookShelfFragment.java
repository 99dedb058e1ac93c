/*
 * Empty Fragment subclass with no layout or behavior of its own.
 */
package net.dranotro.reading_diary.application.shelf;

import androidx.fragment.app.Fragment;

public class BookShelfFragment extends Fragment {
}
