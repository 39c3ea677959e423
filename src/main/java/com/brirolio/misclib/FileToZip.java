package com.brirolio.misclib;

import java.io.File;

/**
 * A file for Misc.zip, stored under newname (null keeps its own name).
 */
public class FileToZip {
    public File file;
    public String newname;

    public FileToZip(File file, String newname) {
        this.file = file;
        this.newname = newname;
    }
}
