// Unpacks a downloaded ".mz" map into the stream TileMap2.load reads; maps come unpacked.
package unnamed;

public final class MapDecoder {

    /**
     * The packing of the original maps is not known, so maps are sent unpacked and the bytes are
     * handed on as they are.
     */
    public static byte[] decode(byte[] packed) {
        // Returns the same array, so changes to the result also change packed.
        return packed;
    }
}
