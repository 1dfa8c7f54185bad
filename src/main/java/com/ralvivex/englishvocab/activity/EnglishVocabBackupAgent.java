/*
 * Registers backup of the EnglishVocabScore preferences and of the user.sqlite database, which is
 * reached by a path relative to the app's files directory.
 */
package com.ralvivex.englishvocab.activity;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class EnglishVocabBackupAgent extends BackupAgentHelper {
    @Override
    public void onCreate() {
        super.onCreate();
        addHelper("prefs", new SharedPreferencesBackupHelper(this, "EnglishVocabScore"));
        addHelper("files", new FileBackupHelper(this, "../databases/user.sqlite"));
    }
}
