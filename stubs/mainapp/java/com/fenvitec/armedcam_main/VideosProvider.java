/*
 * Stand-in for the main app's videos provider, at content://com.fenvitec.armedcam_main.providers.Base
 * /videos: rows held in memory, each with the columns that the module asks for; insert as the main
 * app does when it records, query, update of one row by id, and change notifications.
 */
package com.fenvitec.armedcam_main;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class VideosProvider extends ContentProvider {

  public static final String AUTHORITY = "com.fenvitec.armedcam_main.providers.Base";
  public static final Uri VIDEOS = Uri.parse("content://" + AUTHORITY + "/videos");

  private final List<ContentValues> rows = new ArrayList<>();

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public synchronized Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    MatrixCursor cursor = new MatrixCursor(projection);
    for (ContentValues row : rows) {
      MatrixCursor.RowBuilder builder = cursor.newRow();
      for (String column : projection) {
        builder.add(row.get(column));
      }
    }
    cursor.setNotificationUri(getContext().getContentResolver(), VIDEOS);
    return cursor;
  }

  @Override
  public synchronized Uri insert(Uri uri, ContentValues values) {
    ContentValues row = new ContentValues(values);
    row.put("_id", rows.size() + 1);
    rows.add(row);
    getContext().getContentResolver().notifyChange(VIDEOS, null);
    return ContentUris.withAppendedId(VIDEOS, rows.size());
  }

  @Override
  public synchronized int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    long id = ContentUris.parseId(uri);
    if (id < 1 || id > rows.size()) {
      return 0;
    }
    rows.get((int) id - 1).putAll(values);
    getContext().getContentResolver().notifyChange(VIDEOS, null);
    return 1;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("the module deletes no rows");
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }
}
