package app.pairing.transfer;

/** The raw bytes of a camera frame and its size in pixels. */
public final class RawImage {
    public byte[] data;
    public int width;
    public int height;
}
