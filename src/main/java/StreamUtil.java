/*
 * Gathers everything left in a stream into one byte array by reading chunk-sized pieces and
 * growing the result by copying after each read. Reading stops on -1 or an EOFException, and any
 * other exception returns null rather than partial data.
 */
import java.io.DataInputStream;
import java.io.EOFException;

/**
 * Misc. stream utility methods.
 */
public final class StreamUtil
{
    /**
     * Read all from stream and return bytes read.
     */
    public static byte[] readAll(DataInputStream in, int chunkSize)
    {                                     
        byte[] buf = new byte[chunkSize];
        
        byte[] buffer = new byte[0];
        boolean eof = false;
        try
        {
            while ( !eof )
            {
                int len = 0;
                try
                {
                    // A read may fill less than the whole chunk, so only the returned len bytes
                    // are appended.
                    len = in.read(buf);
                }
                catch ( EOFException e )
                {
                    eof = true;
                }

                if ( len > 0 )
                {
                    // For example, 1024 bytes already gathered plus a 300-byte read make a new
                    // 1324-byte array.
                    byte[] newBuf = new byte[buffer.length+len];
                    if ( buffer.length > 0 )
                    {
                        System.arraycopy(buffer, 0, newBuf, 0, buffer.length);
                    }
                    System.arraycopy(buf, 0, newBuf, buffer.length, len);
                    buffer = newBuf;
                }
                else if ( len == -1 )
                {
                    eof = true;
                }
            }
        }
        catch ( Exception e )
        {
            buffer = null;
        }

        return buffer;
    }
    
    /**
     * Read all from stream and return bytes read.
     */
    public static byte[] readAll(DataInputStream in)
    {
        // Uses a 1024-byte chunk, the same size FontBase passes for pixel data.
        return readAll(in, 1024);
    }
}
