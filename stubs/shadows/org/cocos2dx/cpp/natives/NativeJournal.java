package org.cocos2dx.cpp.natives;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the game's C++ side: the shadows beside this file record every native call here,
 * with its arguments, for the tests to read.
 */
public final class NativeJournal {
    private static final List<List<Object>> sCalls = new ArrayList<List<Object>>();
    private static final Set<String> sConsumableIds = new HashSet<String>();

    private NativeJournal() {
    }

    static synchronized void record(String method, Object... args) {
        List<Object> call = new ArrayList<Object>();
        call.add(method);
        call.addAll(Arrays.asList(args));
        sCalls.add(call);
    }

    /** The arguments of each recorded call of the method, oldest first. */
    public static synchronized List<List<Object>> calls(String method) {
        List<List<Object>> found = new ArrayList<List<Object>>();
        for (List<Object> call : sCalls) {
            if (call.get(0).equals(method)) {
                found.add(call.subList(1, call.size()));
            }
        }
        return found;
    }

    /** Only a test's own call makes an id consumable. */
    public static synchronized void setConsumable(String id) {
        sConsumableIds.add(id);
    }

    static synchronized boolean isConsumable(String id) {
        return sConsumableIds.contains(id);
    }

    public static synchronized void clear() {
        sCalls.clear();
        sConsumableIds.clear();
    }
}
