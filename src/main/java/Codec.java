/**
 * Methods used in decoding the Java registration code.
 */
public final class Codec
{
    /**
     * Convert a byte[] like {0x61, 0x62, ...} into a string like "ab...",
     * where each byte represents an ASCII character.
     */
    public static String bytesToString(byte[] buf)
    {
        String result = "";
        final int len = buf.length;
        for ( int i = 0; i < len; i++ )
        {
            result += (char)buf[i];
        }
        return result;
    }

    /**
     * This method is responsible for parsing the registration code and
     * performing some basic checks on it. The registration code is a
     * string representation of a long integer in HEX.
     * E.g. "3a78f29a5c1168b3".
     */
    public static long parseChecksum(String userInput)
    {
        // start with a key, which is just an arbitrarily chosen long value

        final long invertKey = 0xb592e14c79d675a3L;

        // parse the entered value (in hex), XOR it with the key and subtract
        // from Long.MAX_VALUE to get the master key value

        long masterKey = Long.MAX_VALUE - (Long.parseLong(userInput, 16) ^ invertKey);

        // The last 4 bits of the master key are the check value. The
        // remaining 60 bits are the code.

        int checksum = (int)masterKey & 0xF;
        long factor = (long)777;
        masterKey >>>= 4;
        if ( (masterKey*factor) % 16 != checksum )
        {
            // invalid checksum or invalid key
            return 0;
        }
        return masterKey;
    }

    /**
     * Clear flag bit 59.
     */
    public static long clearFlag(long bits)
    {
        return bits&0xF7FFFFFFFFFFFFFFl;
    }

    /**
     * Return true if flag bit 59 is set.
     */
    public static boolean isFlagSet(long bits)
    {
        return (bits&0x0800000000000000l) != 0;
    }
}
