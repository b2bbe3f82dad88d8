/*
 * Loads a packed resource into memory and serves its entries by key. The constructor reads a
 * 12-byte header with the total size, key-table size and entry count, passes the key table to
 * loadIndex and keeps the rest as one data block. indexOf finds an entry; getString decodes it as
 * UTF-8, and getBytes returns it, LZSS-decoded when it starts with lzssMarker.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SpriteDataReader
{
  /**
   * The two markers share their first three bytes and differ only in the fourth.
   */
  private static byte[] lzssMarker = { 10, 11, 12, 33 };
  private static byte[] compressedMarker = { 10, 11, 12, 46 };
  private byte[][] keys;
  private short[] lengths;
  private int[] offsets;
  private byte[] data;
  private int keyTableSize;
  private int entryCount;
  private int fileSize;

  /**
   * Only the first size is read big-endian through DataInputStream; the other two go through
   * GameCanvas.bytesToInt. Read errors are swallowed, leaving fields unset.
   */
  public SpriteDataReader(String path)
  {
    try
    {
      InputStream resource = getClass().getResourceAsStream(path);
      DataInputStream stream = resource == null ? null : new DataInputStream(resource);
      if (stream != null)
      {
        try
        {
          byte[] header = new byte[4];
          stream.readFully(header);
          ByteArrayInputStream headerStream = new ByteArrayInputStream(header);
          DataInputStream headerData = new DataInputStream(headerStream);
          this.fileSize = headerData.readInt();
          headerStream.close();
          headerData.close();
          stream.readFully(header);
          this.keyTableSize = GameCanvas.bytesToInt(header);
          stream.readFully(header);
          this.entryCount = GameCanvas.bytesToInt(header);
          byte[] indexBytes = new byte[this.keyTableSize];
          stream.readFully(indexBytes);
          this.loadIndex(indexBytes);
          // fileSize includes the 12 header bytes and the key table, so what remains is the data
          // block.
          this.data = new byte[this.fileSize - this.keyTableSize - 12];
          stream.readFully(this.data);
        }
        catch (IOException ex)
        {
        }
      }
      resource.close();
    }
    catch (Exception ex)
    {
    }
  }

  public SpriteDataReader()
  {
  }

  public final String getString(String key)
  {
    int index;
    if ((index = indexOf(key)) == -1)
    {
      return null;
    }
    return GameCanvas.decodeUtf8(this.data, this.offsets[index], this.lengths[index]);
  }

  public final byte[] getBytes(String key)
  {
    int index = indexOf(key);
    byte[] bytes = new byte[this.lengths[index]];
    System.arraycopy(this.data, this.offsets[index], bytes, 0, bytes.length);
    int kind = 0;
    ByteArrayInputStream input = new ByteArrayInputStream(bytes);
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try
    {
      byte[] header = new byte[4];
      input.read(header);
      // A mismatch in any of the first three bytes makes the entry raw.
      for (int k = 2; k >= 0; k--)
      {
        if (header[k] != lzssMarker[k])
        {
          kind = 1;
        }
      }
      // If the first three bytes match, the fourth picks LZSS, the other marker (kind 2) or raw.
      if ((kind == 0) && (header[3] != lzssMarker[3]))
      {
        if (header[3] == compressedMarker[3])
        {
          kind = 2;
        }
        else
        {
          kind = 1;
        }
      }
      // Only entries whose header matches lzssMarker are decoded; others are returned raw
      if (kind == 0)
      {
        // The 4-byte header has already been read from input, so decoding starts at the payload;
        // on an exception the raw copy is returned.
        decompress(input, output, 0);
        bytes = output.toByteArray();
      }
    }
    catch (Exception ex)
    {
    }
    return bytes;
  }

  // LZSS decoding with a 4 KB ring buffer
  private static int decompress(ByteArrayInputStream input, ByteArrayOutputStream output, int unused)
  {
    int phase = 0;
    int second = 0;
    int copied = 0;
    int copyLen = 0;
    int copyDist = 0;
    // A 4096-byte ring plus spare room; it starts zeroed and writing begins at 4078, so early
    // references into untouched positions produce zero bytes.
    byte[] window = new byte[4113];
    int written = 0;
    int windowPos = 4078;
    // flags keeps the current flag byte with 0xFF00 above it; each shift moves a 1 into bit 8, and
    // after eight shifts bit 8 is 0, which triggers reading the next flag byte.
    int flags = 0;
    while (true)
    {
      // Phase 2 copies a reference one byte per pass, copyLen + 1 bytes in all, through the ring
      // so that overlapping copies repeat fresh output.
      if ((phase == 2) && (copied <= copyLen))
      {
        byte value = window[(copyDist + copied & 0xFFF)];
        window[(windowPos++)] = value;
        output.write(value);
        windowPos &= 4095;
        copied++;
        written++;
        continue;
      }
      if (((flags >>>= 1) & 0x100) == 0)
      {
        int read;
        if ((read = input.read()) != -1)
        {
          flags = read | 0xFF00;
        }
        else
        {
          break;
        }
      }
      if ((flags & 0x1) == 1)
      {
        int read;
        if ((read = input.read()) != -1)
        {
          window[(windowPos++)] = ((byte)read);
          windowPos &= 4095;
          output.write(read);
          written++;
          phase = 1;
        }
        else
        {
          break;
        }
      }
      else
      {
        int read;
        if ((((read = input.read()) != -1) && 
          ((second = input.read()) != -1)))
        {
          // A reference is a 12-bit ring position (the first byte plus the high nibble of the
          // second) and a length of the low nibble plus 3; for example 0x34 0x25 copies 8 bytes
          // from 0x234.
          copyDist = (read | (second & 0xF0) << 4);
          copyLen = ((second & 0xF) + 2);
          copied = 0;
          phase = 2;
        }
        else
        {
          break;
        }
      }
    }
    // getBytes ignores this count.
    if (written == 0)
    {
      return -1;
    }
    return written;
  }

  /**
   * Trims the key and compares its bytes from the second one on with each stored key, so its first
   * character is never compared; for example stored abc matches xabc. Returns the first match, or
   * prints a message and returns -1.
   */
  public final int indexOf(String key)
  {
    byte[] bytes = key.trim().getBytes();
    for (int i = 0; i < this.offsets.length; i++)
    {
      int matched;
      if (bytes.length - 1 == this.keys[i].length)
      {
        int pos = 1;
        while (true)
        {
          if (pos >= bytes.length)
          {
            matched = 1;
            break;
          }
          if (bytes[pos] != this.keys[i][(pos - 1)])
          {
            matched = 0;
            break;
          }
          pos++;
        }
      }
      else
      {
        matched = 0;
      }
      if (matched != 0)
      {
        return i;
      }
    }
    System.out.println(key + " not found");
    return -1;
  }

  /**
   * Records end at byte 13 or at the table's last byte; each one is a 4-byte length followed by
   * the key bytes, and offsets are running sums of the lengths, so entries sit back to back in
   * data.
   */
  private void loadIndex(byte[] indexBytes)
  {
    this.keys = new byte[this.entryCount][];
    this.offsets = new int[this.entryCount];
    this.lengths = new short[this.entryCount];
    int start = 0;
    int entry = 0;
    int offset = 0;
    for (int pos = 0; pos < indexBytes.length; pos++)
    {
      if ((indexBytes[pos] == 13) || (pos == indexBytes.length - 1))
      {
        if (pos - start - 4 > 0)
        {
          // The four length bytes are combined and only the low 16 bits are kept, as a short.
          this.lengths[entry] = ((short)(indexBytes[start] << 24 | indexBytes[(start + 1)] << 16 | indexBytes[(start + 2)] << 8 | indexBytes[(start + 3)] & 0xFF));
          this.offsets[entry] = offset;
          offset += this.lengths[entry];
          int len = pos - start - 4;
          this.keys[entry] = new byte[len];
          for (int k = 0; k < len; k++)
          {
            this.keys[entry][k] = indexBytes[(start + 4 + k)];
          }
          start = pos + 1;
          entry++;
        }
      }
    }
  }
}
