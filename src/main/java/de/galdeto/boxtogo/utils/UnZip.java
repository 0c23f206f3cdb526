/*
 * Extracts a zip archive into a target directory. The constructor stores both files and creates
 * the target directory. unzip then walks the entries in archive order, resolves each name under
 * the target, creates directories and copies each file's bytes. Any exception stops extraction and
 * makes unzip return false, and files already written stay on disk.
 */
package de.galdeto.boxtogo.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZip {

    private File zipFile;
    private File targetDirectory;

    public UnZip(File zipFile, File targetDirectory) {
        this.zipFile = zipFile;
        this.targetDirectory = targetDirectory;
        Log.d("Tools.UnZip: zipFile = " + zipFile + ", targetDirectory = " + targetDirectory);
        // An empty name makes dirChecker create the target directory itself, with any missing
        // parents.
        dirChecker("");
    }

    public boolean unzip() {
        ZipInputStream zin = null;
        try {
            FileInputStream fin = new FileInputStream(zipFile);
            zin = new ZipInputStream(fin);
            ZipEntry ze;

            while ((ze = zin.getNextEntry()) != null) {
                Log.d("Tools.UnZip.unzip: name = " + ze.getName());

                File entryFile = resolveEntry(ze.getName());

                if (ze.isDirectory()) {
                    if (!entryFile.isDirectory()) {
                        entryFile.mkdirs();
                    }
                } else {
                    File parent = entryFile.getParentFile();
                    // The parent can be missing when the archive has no directory entry for it,
                    // e.g. a lone "a/b.txt".
                    if (parent != null && !parent.isDirectory()) {
                        parent.mkdirs();
                    }

                    FileOutputStream fout = new FileOutputStream(entryFile);

                    try {
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive.
                        for (int c = zin.read(); c != -1; c = zin.read()) {
                            fout.write(c);
                        }

                        zin.closeEntry();
                    } finally {
                        fout.close();
                    }
                }
            }

            zin.close();
            return true;
        } catch (Exception e) {
            Log.w("UnZip.unzip.Exception: " + e.getMessage());
        } finally {
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException e) {
                    Log.w("UnZip.unzip.Exception: " + e.getMessage());
                }
            }
        }

        return false;
    }

    private File resolveEntry(String name) throws IOException {
        File base = targetDirectory.getCanonicalFile();
        File entryFile = new File(targetDirectory, name).getCanonicalFile();

        // Canonical paths resolve ".." and links. Adding the separator keeps a sibling such as
        // "/out2" from passing as inside "/out". An entry like "../x.txt" throws, so unzip returns
        // false.
        if (!entryFile.equals(base) && !entryFile.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Entry outside target directory: " + name);
        }

        return entryFile;
    }

    private void dirChecker(String dir) {
        File f = new File(targetDirectory, dir);

        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
