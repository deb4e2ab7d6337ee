package status;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A profile as the API hands it to other apps: its uuid and name, and the VPN state and level
 * when it is the connected profile (NOPROCESS and LEVEL_NOTCONNECTED otherwise).
 */
public class ProfileStatus implements Parcelable {
    public final String uuid;
    public final String name;
    public final String state;
    public final String level;

    public ProfileStatus(String uuid, String name, String state, String level) {
        this.uuid = uuid;
        this.name = name;
        this.state = state;
        this.level = level;
    }

    private ProfileStatus(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeString(state);
        dest.writeString(level);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProfileStatus> CREATOR = new Creator<ProfileStatus>() {
        @Override
        public ProfileStatus createFromParcel(Parcel in) {
            return new ProfileStatus(in);
        }

        @Override
        public ProfileStatus[] newArray(int size) {
            return new ProfileStatus[size];
        }
    };
}
