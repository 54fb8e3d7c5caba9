package com.obvotec.maotuanandroid.Tool;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * One SharedPreferences file, opened by name. Strings and numbers are kept as text, so every
 * value reads back through getSharedPreference; a list of strings is kept as one JSON array.
 */
public class SharedPreferencesHelper {
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    public SharedPreferencesHelper(Context context, String fileName) {
        sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public void put(String key, Object object) {
        editor.putString(key, String.valueOf(object));
        editor.commit();
    }

    /**
     * @return the value, or null when the key was never put or was removed
     */
    public String getSharedPreference(String key) {
        return sharedPreferences.getString(key, null);
    }

    public boolean contain(String key) {
        return sharedPreferences.contains(key);
    }

    public void remove(String key) {
        editor.remove(key);
        editor.commit();
    }

    public void saveArrayList(ArrayList<String> list, String key) {
        put(key, new Gson().toJson(list));
    }

    /**
     * @return the saved list, or null when none was saved under the key
     */
    public ArrayList<String> getArrayList(String key) {
        String json = getSharedPreference(key);
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, new TypeToken<ArrayList<String>>() { }.getType());
    }
}
