package net.dranotro.reading_diary.application.common.data;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Formatter;

import com.google.api.services.drive.model.File;

/**
 * A backup zip kept on Drive. The time and size texts are formatted once here, from the created
 * time and size the listing asks for.
 */
public class DriveBackupEntry {
	private File driveFile;
	private String timeText;
	private String sizeText;

	public DriveBackupEntry(Context context, File driveFile) {
		this.driveFile = driveFile;
		// Drive fields the listing did not request are null. Without createdTime or size, this
		// line or the unboxing of getSize() throws a NullPointerException.
		this.timeText = DateUtils.formatDateTime(context, driveFile.getCreatedTime().getValue(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
		this.sizeText = Formatter.formatFileSize(context, driveFile.getSize());
	}

	public File getDriveFile() {
		return driveFile;
	}

	public String getName() {
		return driveFile.getName();
	}

	public String getTimeText() {
		return timeText;
	}

	public String getSizeText() {
		return sizeText;
	}
}
