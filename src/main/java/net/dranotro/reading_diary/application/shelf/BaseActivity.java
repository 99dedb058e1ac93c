/*
 * Empty AppCompatActivity subclass that adds no behavior of its own.
 */
package net.dranotro.reading_diary.application.shelf;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
