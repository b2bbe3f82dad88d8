import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SpriteDataReader
{
  private static byte[] plainMarker = { 10, 11, 12, 33 };
  private static byte[] compressedMarker = { 10, 11, 12, 46 };
  private byte[][] keys;
  private short[] lengths;
  private int[] offsets;
  private byte[] data;
  private int keyTableSize;
  private int entryCount;
  private int fileSize;

  public SpriteDataReader(String path)
  {
    try
    {
      InputStream resource = getClass().getResourceAsStream(path);
      DataInputStream stream = resource == null ? null : new DataInputStream(resource);
      SpriteDataReader reader = this;
      if (stream != null)
      {
        try
        {
          byte[] header = new byte[4];
          stream.readFully(header);
          ByteArrayInputStream headerStream = new ByteArrayInputStream(header);
          DataInputStream headerData = new DataInputStream(headerStream);
          reader.fileSize = headerData.readInt();
          headerStream.close();
          headerData.close();
          stream.readFully(header);
          reader.keyTableSize = GameCanvas.bytesToInt(header);
          stream.readFully(header);
          reader.entryCount = GameCanvas.bytesToInt(header);
          byte[] indexBytes = new byte[reader.keyTableSize];
          stream.readFully(indexBytes);
          reader.loadIndex(indexBytes);
          reader.data = new byte[reader.fileSize - reader.keyTableSize - 12];
          stream.readFully(reader.data);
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
    int i = index;
    SpriteDataReader reader = this;
    return GameCanvas.decodeUtf8(reader.data, reader.offsets[i], reader.lengths[i]);
  }

  public final byte[] getBytes2(String key)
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
      for (int k = 2; k >= 0; k--)
      {
        if (header[k] != plainMarker[k])
        {
          kind = 1;
        }
      }
      if ((kind == 0) && (header[3] != plainMarker[3]))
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
      // Only entries whose header matches plainMarker are decoded; others are returned raw
      if (kind == 0)
      {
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
    int spare1 = 0;
    int spare2 = 0;
    int copied = 0;
    int copyLen = 0;
    int copyDist = 0;
    byte[] window = new byte[4113];
    int written = 0;
    int windowPos = 4078;
    int flags = 0;
    while (true)
    {
      if ((phase == 2) && (copied <= copyLen))
      {
        byte value = window[(copyDist + copied & 0xFFF)];
        window[(windowPos++)] = ((byte)value);
        output.write((byte)value);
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
          output.write((byte)read);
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
          ((spare2 = input.read()) != -1)))
        {
          copyDist = (read | (spare2 & 0xF0) << 4);
          copyLen = ((spare2 & 0xF) + 2);
          copied = 0;
          phase = 2;
        }
        else
        {
          break;
        }
      }
    }
    if (written == 0)
    {
      return -1;
    }
    return written;
  }

  public final int indexOf(String key)
  {
    byte[] bytes = key.trim().getBytes();
    for (int i = 0; i < this.offsets.length; i++)
    {
      byte[] candidate = bytes;
      int entry = i;
      SpriteDataReader reader = this;
      int matched;
      if (candidate.length - 1 == reader.keys[entry].length)
      {
        int pos = 1;
        while (true)
        {
          if (pos >= candidate.length)
          {
            matched = 1;
            break;
          }
          if (candidate[pos] != reader.keys[entry][(pos - 1)])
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
    System.out.println(new StringBuffer().append(key).append(" not found").toString());
    return -1;
  }

  private void loadIndex(byte[] indexBytes)
  {
    this.keys = new byte[this.entryCount][];
    this.offsets = new int[this.entryCount];
    this.lengths = new short[this.entryCount];
    new String(indexBytes);
    int start = 0;
    int entry = 0;
    int offset = 0;
    for (int pos = 0; pos < indexBytes.length; pos++)
    {
      if ((indexBytes[pos] == 13) || (pos == indexBytes.length - 1))
      {
        if (pos - start - 4 > 0)
        {
          this.lengths[entry] = ((short)(indexBytes[start] << 24 | indexBytes[(start + 1)] << 16 | indexBytes[(start + 2)] << 8 | indexBytes[(start + 3)] & 0xFF));
          this.offsets[entry] = offset;
          offset += this.lengths[entry];
          int len = pos - start - 4;
          this.keys[entry] = new byte[len];
          for (int k = 0; k < len; k++)
          {
            this.keys[entry][k] = ((byte)indexBytes[(start + 4 + k)]);
          }
          start = pos + 1;
          entry++;
        }
      }
    }
  }
}
