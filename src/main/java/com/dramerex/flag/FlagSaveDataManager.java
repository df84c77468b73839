/*
 * Keeps one FlagSaveData per process. loadData returns the cached copy, or deserializes it from
 * the private file "data". If that read fails for any reason, it creates fresh defaults instead.
 * saveData serializes the cached copy back to the same file.
 */
package com.dramerex.flag;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FlagSaveDataManager {

    private static FlagSaveData data;

    /**
     * appDebug matters only when no file can be read and new data is created. Once data is cached,
     * the file is not read again.
     */
    public synchronized static FlagSaveData loadData(Activity activity, boolean appDebug) {
        if (data == null)
            return loadDataFromFile(activity, appDebug);

        return data;
    }

    private synchronized static FlagSaveData loadDataFromFile(Activity activity, boolean appDebug) {
        // A missing file on first run, a corrupt file or an incompatible class all land in the
        // catch and produce default data.
        try (FileInputStream in = activity.openFileInput("data"); ObjectInputStream ois = new ObjectInputStream(in)) {
            data = (FlagSaveData) ois.readObject();
        } catch (Exception e) {
            Log.d("DataManager", "loadDataFromFile: Exception: ", e);
            createData(appDebug);
        }

        return data;
    }

    private static void createData(boolean appDebug) {
        data = new FlagSaveData(appDebug);
    }

    public synchronized static boolean saveData(Activity activity) {
        return saveDataToFile(activity);
    }

    private synchronized static boolean saveDataToFile(Activity activity) {

        // MODE_PRIVATE overwrites the file's previous contents. A failure is logged and returned
        // as false, and the cached object stays as it was.
        try (FileOutputStream out = activity.openFileOutput("data", Context.MODE_PRIVATE); ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(data);

            return true;
        } catch (Exception e) {
            Log.e("DataManager", "saveStatusToFile: Exception: ", e);
            return false;
        }
    }
}
