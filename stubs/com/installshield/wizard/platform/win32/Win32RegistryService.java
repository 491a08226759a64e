// Stand-in for the installer's Windows registry service (InstallAnywhere), with only the members this code calls.
package com.installshield.wizard.platform.win32;

import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Keeps the registry on disk under the folder named by the system property registry.dir (default:
 * registry in the working directory). A key is a folder, the hive number first, then the key path
 * split at '\'; a value is a file holding its string. The flags that callers pass are not used.
 */
public class Win32RegistryService {
    private File keyFolder(int hive, String key) {
        File folder = new File(System.getProperty("registry.dir", "registry"), String.valueOf(hive));
        for (String part : key.split("\\\\")) {
            folder = new File(folder, part);
        }
        return folder;
    }

    private File existingKey(int hive, String key) throws ServiceException {
        File folder = keyFolder(hive, key);
        if (!folder.isDirectory()) {
            throw new ServiceException("No such key " + key);
        }
        return folder;
    }

    public String getStringValue(int hive, String key, String name, boolean flag) throws ServiceException {
        File value = new File(existingKey(hive, key), name);
        try {
            return new String(Files.readAllBytes(value.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ServiceException("No value " + name + " in " + key);
        }
    }

    public void setStringValue(int hive, String key, String name, boolean flag, String value) throws ServiceException {
        try {
            Files.write(new File(existingKey(hive, key), name).toPath(), value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ServiceException("Could not set " + name + " in " + key + ": " + e);
        }
    }

    public boolean valueExists(int hive, String key, String name) throws ServiceException {
        return new File(existingKey(hive, key), name).isFile();
    }

    /** Sorted by name. */
    public String[] getSubkeyNames(int hive, String key) throws ServiceException {
        File[] subkeys = existingKey(hive, key).listFiles(File::isDirectory);
        String[] names = new String[subkeys.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = subkeys[i].getName();
        }
        Arrays.sort(names);
        return names;
    }

    /** Creates missing parents too. */
    public void createKey(int hive, String parent, String key) throws ServiceException {
        File folder = keyFolder(hive, parent + "\\" + key);
        if (!folder.mkdirs() && !folder.isDirectory()) {
            throw new ServiceException("Could not create key " + key + " in " + parent);
        }
    }

    /** Removes the subkey with its values and subkeys; a null or missing subkey throws. */
    public void deleteKey(int hive, String parent, String key, boolean flag) throws ServiceException {
        if (key == null) {
            throw new ServiceException("No key to delete in " + parent);
        }
        new FileService().deleteDirectory(existingKey(hive, parent + "\\" + key).getPath(), false, true);
    }
}
