package com.pelrizo.core;

import android.content.Context;

import app.profile.VpnProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The profiles of the app, one file each in the app's "profiles" folder, so they outlive the
 * process. The one instance holds the loaded profiles by UUID string.
 */
public class ProfileManager {
    private static ProfileManager instance;
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            instance.load(context);
        }
        return instance;
    }

    public static VpnProfile getProfile(Context context, String uuid) {
        return getInstance(context).profiles.get(uuid);
    }

    public static VpnProfile findByUuid(Context context, String uuid) {
        return getProfile(context, uuid);
    }

    public Collection<VpnProfile> getProfiles() {
        return profiles.values();
    }

    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.getName().equals(name))
                return profile;
        }
        return null;
    }

    public VpnProfile findByName(String name) {
        return getProfileByName(name);
    }

    /**
     * Saves a config that names a "remote" server as a new profile under the given name, with a
     * number added when that name is taken; null for a config without one.
     */
    public VpnProfile importProfile(Context context, String name, String config) {
        if (!Pattern.compile("(?m)^remote\\s+\\S").matcher(config).find())
            return null;
        String free = name;
        for (int i = 2; findByName(free) != null; i++)
            free = name + " " + i;
        VpnProfile profile = new VpnProfile(free);
        profile.config = config;
        add(profile);
        save(context, profile);
        return profile;
    }

    /** Into the list only; save writes it to disk. */
    public void add(VpnProfile profile) {
        profiles.put(profile.getUUID().toString(), profile);
    }

    /** Reads the saved profiles; a profile already in the list keeps its loaded instance. */
    public void load(Context context) {
        File[] files = folder(context).listFiles();
        if (files == null)
            return;
        for (File file : files) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                VpnProfile profile = (VpnProfile) in.readObject();
                profiles.putIfAbsent(profile.getUUID().toString(), profile);
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public void save(Context context, VpnProfile profile) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(context, profile)))) {
            out.writeObject(profile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void remove(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUID().toString());
        file(context, profile).delete();
    }

    private static File folder(Context context) {
        return context.getDir("profiles", Context.MODE_PRIVATE);
    }

    private static File file(Context context, VpnProfile profile) {
        return new File(folder(context), profile.getUUID() + ".vp");
    }
}
