package app.pairing.transfer;

/** The camera frame of a scan: its image, its ImageFormat and its rotation in degrees. */
public final class SourceFrame {
    public RawImage image;
    public int format;
    public int rotation;
}
