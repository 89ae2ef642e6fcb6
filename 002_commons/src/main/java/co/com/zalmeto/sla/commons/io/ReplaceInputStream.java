package co.com.zalmeto.sla.commons.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The ReplaceInputStream class is an InputStream that filters
 * another InputStream, replacing all occurrences of specified tokens
 * with specified replacements.  The filter supports replacement tokens
 * whose length differs from that of the token.
 */
public class ReplaceInputStream
extends
	InputStream
{
    /**
     * The lookahead's first size: it must hold any pending bytes plus a token's tail, and it grows
     * when a replacement minus its first value and the bytes after its token don't fit.
     */
    private static final int DEFAULT_BUF_SIZE = 1024;

    /**
     * The InputStream that this ReplaceInputStream reads from.
     */
    private InputStream m_stream;

    /**
     * A Map (byte list -> byte list) of
     * {token -> replacement} objects;
     */
    private final Map<int[],int[]> m_replace;

    /**
     * The lookahead buffer.
     * @see ReplaceInputStream#m_laPos
     * @see ReplaceInputStream#m_laLen
     * @see ReplaceInputStream#m_safe
     */
    private int[] m_lookAhead;

    /**
     * The current position inside the lookahead buffer.
     * @see #m_lookAhead
     */
    private int m_laPos              = 0;

    /*

     * The length of the lookahead buffer.
     * @see #m_lookAhead
     */
    private int m_laLen              = 0;

    /*
     * When true, bytes already in the lookahead buffer are returned
     * without checking them for replacement tokens. Never set to true.
     * @see #m_lookAhead
     */
    private boolean m_safe           = false;

    /*
     * Constructs a ReplaceInputStream with a lookahead buffer size of
     * DEFAULT_BUF_SIZE.
     * @param stream  the InputStream to filter.
     * @param replace  a Map of replacement tokens.
     */
    public ReplaceInputStream(InputStream stream, Map<int[],int[]> replace)
    {
        this(stream, replace, DEFAULT_BUF_SIZE);
    }

    public ReplaceInputStream(InputStream in, Properties props) throws IllegalArgumentException, UnsupportedEncodingException
    {
        this(in, props, null, null, null);
    }

    public ReplaceInputStream(InputStream in, Properties props, String prefix, String suffix, String charset) throws IllegalArgumentException, UnsupportedEncodingException
    {
        this(in, toMap(props, prefix, suffix, charset));
    }

    /**
     * Each token is prefix+key+suffix, e.g. prefix "${", key "a" and suffix "}" give the bytes of
     * "${a}". A null prefix or suffix adds nothing, and a null charset uses the platform default.
     */
    public static Map<int[],int[]> toMap(Properties props, String prefix, String suffix, String charset) throws UnsupportedEncodingException
    {
        int[] prefixbytes = prefix == null ? new int[0] : (charset == null ? unsigned(prefix.getBytes()) : unsigned(prefix.getBytes(charset)));
        int[] suffixbytes = suffix == null ? new int[0] : (charset == null ? unsigned(suffix.getBytes()) : unsigned(suffix.getBytes(charset)));
        Map<int[],int[]> map = new HashMap<int[],int[]>();
        for (Enumeration<?> keys=props.propertyNames(); keys.hasMoreElements(); )
        {
            // propertyNames also yields names from the defaults list.
            String key = (String) keys.nextElement();
            int[] stringbytes = (charset == null ? unsigned(key.getBytes()) : unsigned(key.getBytes(charset)));

            /* add prefix and suffix to the key */
            int[] from = new int[prefixbytes.length + stringbytes.length + suffixbytes.length];
            System.arraycopy(prefixbytes, 0, from, 0, prefixbytes.length); /* add prefix */
            System.arraycopy(stringbytes, 0, from, prefixbytes.length, stringbytes.length); /* add key */
            System.arraycopy(suffixbytes, 0, from, prefixbytes.length + stringbytes.length, suffixbytes.length); /* add suffix */

            String value = props.getProperty(key);
            stringbytes = (charset == null ? unsigned(value.getBytes()) : unsigned(value.getBytes(charset)));
            map.put(from, stringbytes);
        }
        return map;
    }

    /**
     * Maps each byte to 0..255, e.g. byte -1 becomes 255, so values compare equal to what
     * InputStream.read() returns.
     */
    public static int[] unsigned(byte[] bytes)
    {
        int[] unsigned = new int[bytes.length];
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        for (int i=0; i < bytes.length; i++)
        {
            unsigned[i] = in.read();
        }
        return unsigned;
    }

    /**
     * Constructs a ReplaceInputStream with the specified
     * lookahead buffer size.
     * @param stream  the InputStream to filter.
     * @param replace  a Map of replacement tokens.
     * @param bufSize  the size of the lookahead buffer.
     */
    public ReplaceInputStream(InputStream stream,
                              Map<int[],int[]> replace,
                              int bufSize)
    {
        m_stream        = stream;
        m_replace       = replace;
        m_lookAhead     = new int[bufSize];
    }

    public int read() throws IOException
    {
        int b;
        // Pending lookahead bytes are consumed before the underlying stream, and they are checked
        // for tokens as well.
        if (m_laPos < m_laLen)
        {
            if (m_safe)
                return m_lookAhead[m_laPos++];
            else
                b = m_lookAhead[m_laPos++];
        }
        else
        {
            b = m_stream.read();
        }

        // Keys are int arrays, which hash by identity, so get(m) works only with the key instances
        // taken from keySet. When several tokens match, HashMap iteration order decides which one
        // wins.
        Enumeration<int[]> e = Collections.enumeration(m_replace.keySet());
        while (e.hasMoreElements())
        {
            int[] m = e.nextElement();
            // Only the first value is compared here; the rest of the token is checked against the
            // lookahead.
            if (m[0] == b)
            {
                // Moves the pending bytes to the front, then reads until the lookahead holds the
                // token's remaining length.
                readLookAhead(m.length-1);
                // Compares from index 0, since readLookAhead has reset m_laPos. On a mismatch, the
                // bytes stay buffered and are returned by later reads.
                if (isMatch(m, 1, m_lookAhead, 0, m_laLen))
                {
                    int[] repl = m_replace.get(m);
                    // The replacement's first value is returned now and the rest are served from
                    // the lookahead, ahead of the bytes read past the token; an empty replacement
                    // returns the next byte instead. Because m_safe is false, those bytes are
                    // scanned for tokens again.
                    int[] rest = Arrays.copyOfRange(m_lookAhead, m.length-1, m_laLen);
                    int first = Math.min(repl.length, 1);
                    if (repl.length-first+rest.length > m_lookAhead.length)
                        m_lookAhead = new int[repl.length-first+rest.length];
                    System.arraycopy(repl, first, m_lookAhead, 0, repl.length-first);
                    System.arraycopy(rest, 0, m_lookAhead, repl.length-first, rest.length);
                    m_laPos = 0;
                    m_laLen = repl.length-first+rest.length;
                    return first == 0 ? read() : repl[0];
                }
            }
        }
        return b;
    }

    /**
     * Closes the filtered stream.
     */
    public void close() throws IOException
    {
        m_stream.close();
    }

    /*
     * Moves the unread lookahead bytes to the start of the buffer and
     * then reads from the underlying stream until it holds len bytes.
     */
    private void readLookAhead(int len) throws IOException
    {
        int oldPos = m_laPos;
        int oldLen = m_laLen;

        m_laPos = 0;
        m_laLen = 0;
        for (int i=oldPos; i < oldLen; i++)
        {
            m_lookAhead[i-oldPos] = m_lookAhead[i];
            m_laLen++;
        }

        while (m_laLen < len)
        {
            int b = m_stream.read();
            // At end of stream m_laLen stays short, so isMatch fails on the missing bytes.
            if (b == -1)
            {
                return;
            }
            m_lookAhead[m_laLen++] = b;
        }
    }

    /*
     * @param match the matching sequence
     * @param pos the position (from which to start from in match)
     * @param buf the seuence from which to match from
     * @param bufPos the position from which to start from in buf
     * @param bufLen the length of relevant bytes in buf
     */
    private boolean isMatch(int[] match, int pos, int[] buf, int bufPos, int bufLen)
    {
        // Compares match[pos..] with buf[bufPos..bufLen), e.g. token {1,2,3} with pos 1 matches
        // buffer {2,3}.
        for (int i=0; i < match.length-pos; i++)
        {
            // Running past the data read so far counts as a mismatch, so a token cut off by end of
            // stream passes through unchanged.
            if ((i+bufPos >= buf.length) || (i+bufPos >= bufLen))
            {
                return false;
            }
            if (match[i+pos] != buf[i+bufPos])
            {
                return false;
            }
        }
        return true;
    }
}
