/*
 * Accepts exactly the files for which ReaderTextSpacingKt.isXmlPrefsFile returns true, so it can
 * be passed to File.listFiles(FileFilter).
 */
package com.melvidex.bilinovel.utlis;

import java.io.File;
import java.io.FileFilter;

public final class ReaderTextSpacingFileFilter implements FileFilter {
    public ReaderTextSpacingFileFilter() {
    }

    @Override
    public final boolean accept(File file) {
        return ReaderTextSpacingKt.isXmlPrefsFile(file);
    }
}
