package app.profile;

import java.io.Serializable;
import java.util.UUID;

/**
 * One VPN profile: its names, the credentials the user typed, and the imported configuration
 * that the engine runs. ProfileManager keeps it on disk in serialized form.
 */
public class VpnProfile implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String INLINE_TAG = "[[INLINE]]";

    public String name;
    public String displayName;
    public String username;
    public String password;
    /** Not kept by the profile editor: VPNPreferences answers 1 for it. */
    public boolean temporary;
    public String config = "";
    private UUID uuid = UUID.randomUUID();

    public VpnProfile(String name) {
        this.name = name;
        this.displayName = name;
    }

    public String getName() {
        return name;
    }

    public UUID getUUID() {
        return uuid;
    }

    /** Same settings under a new name and a new UUID. */
    public VpnProfile copyAs(String name) {
        VpnProfile copy = new VpnProfile(name);
        copy.username = username;
        copy.password = password;
        copy.config = config;
        return copy;
    }

    /** Data in the "[[NAME]]name[[INLINE]]data" or "[[INLINE]]data" form that FileSelect returns. */
    public static boolean isEmbedded(String data) {
        return data != null && (data.startsWith(INLINE_TAG) || data.startsWith("[[NAME]]"));
    }

    public static String getEmbeddedContent(String data) {
        return data.substring(data.indexOf(INLINE_TAG) + INLINE_TAG.length());
    }
}
