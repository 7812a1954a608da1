/*
 * Copies each plain file of the given array, flat, into a folder under the public Downloads
 * directory that is named by the app_name string, and creates that folder first if needed. An
 * existing copy of the same name is overwritten. Each failed copy is logged and skipped, so the
 * remaining files are still copied; a null array copies nothing.
 */
package com.sytavik.sytavik_bluesound;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies the log files to the shared Downloads folder, into a sub-folder named after the app,
 * where the user can reach them.
 */
class Files_sytaVik_PlugIn {
    private final Context context;

    Files_sytaVik_PlugIn(Context context) {
        this.context = context;
    }

    void copyLoggerFiles(File[] files) {
        if (files == null) {
            return;
        }
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                context.getString(R.string.app_name));
        // An existing directory is reused; if it is missing and cannot be created, the method
        // returns before copying any file.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            MainApplication.Logger.error("cannot create folder {}", folder);
            return;
        }
        for (File file : files) {
            // Directories and entries that no longer exist fail this check and are passed over.
            if (file.isFile()) {
                try {
                    Files.copy(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    MainApplication.Logger.info("copied {} to {}", file.getName(), folder);
                } catch (IOException e) {
                    MainApplication.Logger.error("cannot copy {}", file, e);
                }
            }
        }
    }
}
