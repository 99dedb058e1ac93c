package net.dranotro.reading_diary.application.shelf;

import androidx.appcompat.app.e_2;

/**
 * Empty subclass so activities share one base type.
 */
public class BaseActivity extends e_2 {
}
