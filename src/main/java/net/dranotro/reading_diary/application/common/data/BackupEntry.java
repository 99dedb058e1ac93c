package net.dranotro.reading_diary.application.common.data;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Formatter;

import java.io.File;

/**
 * A backup zip in the local backup dir. The time and size texts are formatted once here, from the
 * file's last modified time and length.
 */
public class BackupEntry {
	private File file;
	private String timeText;
	private String sizeText;

	public BackupEntry(Context context, File file) {
		this.file = file;
		// Read once at construction, so a file changed later keeps its old texts. A missing file
		// gives time 0 and size 0.
		this.timeText = DateUtils.formatDateTime(context, file.lastModified(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
		this.sizeText = Formatter.formatFileSize(context, file.length());
	}

	public File getFile() {
		return file;
	}

	public String getName() {
		return file.getName();
	}

	public String getTimeText() {
		return timeText;
	}

	public String getSizeText() {
		return sizeText;
	}
}
