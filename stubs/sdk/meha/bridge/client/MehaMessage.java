// Stands in for the MEHA SDK (not in the tree): one message between the host and a MEHA app.
package meha.bridge.client;

import android.os.Parcel;

public final class MehaMessage {
    public final String appName;
    /** The host's request number for a request and its answer; 0 for an app's own event. */
    public final int sequenceNumber;
    public final byte[] content;
    public final String contentType;

    public MehaMessage(String appName, int sequenceNumber, byte[] content, String contentType) {
        this.appName = appName;
        this.sequenceNumber = sequenceNumber;
        this.content = content;
        this.contentType = contentType;
    }

    /** Reads a message written by {@link #writeTo}. */
    public MehaMessage(Parcel in) {
        this(in.readString(), in.readInt(), in.createByteArray(), in.readString());
    }

    public void writeTo(Parcel out) {
        out.writeString(appName);
        out.writeInt(sequenceNumber);
        out.writeByteArray(content);
        out.writeString(contentType);
    }
}
