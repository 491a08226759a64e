// Stand-in for the installer's file service (InstallAnywhere), with only the members this code calls.
package com.installshield.wizard.service.file;

import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

public class FileService {
    /** Returns 0 once the file is gone; a file that is missing or can't be deleted throws. */
    public int deleteFile(String path) throws ServiceException {
        File file = new File(path);
        if (!file.isFile() || !file.delete()) {
            throw new ServiceException("Could not delete file " + path);
        }
        return 0;
    }

    /**
     * Every caller passes (false, true), which removes the whole tree; the stand-in does that
     * whatever the flags. A missing directory throws.
     */
    public void deleteDirectory(String path, boolean onlyIfEmpty, boolean withContents) throws ServiceException {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            throw new ServiceException("No such directory " + path);
        }
        List<Path> paths = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            walk.forEach(paths::add);
            Collections.reverse(paths);
            for (Path p : paths) {
                Files.delete(p);
            }
        } catch (IOException e) {
            throw new ServiceException("Could not delete " + path + ": " + e);
        }
    }
}
