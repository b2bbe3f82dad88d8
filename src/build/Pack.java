// Writes the data pack that SpriteDataReader reads: int file size, int index size, int entry count,
// the index (per entry: 4-byte length, the path under the folder, byte 13), then the raw entries.
import java.io.*;
import java.nio.file.*;
import java.util.*;

public class Pack {
    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args[0]);
        List<Path> files = new ArrayList<>();
        // Sorted so the index order, and so each entry's data offset, comes out the same on every
        // run.
        Files.walk(dir).filter(Files::isRegularFile).sorted().forEach(files::add);
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (Path file : files) {
            byte[] bytes = Files.readAllBytes(file);
            new DataOutputStream(index).writeInt(bytes.length);
            // Backslashes become '/' so a pack built on Windows stores the same names.
            index.write(dir.relativize(file).toString().replace('\\', '/').getBytes("UTF-8"));
            index.write(13);
            data.write(bytes);
        }
        Files.createDirectories(Paths.get(args[1]).toAbsolutePath().getParent());
        DataOutputStream out = new DataOutputStream(new FileOutputStream(args[1]));
        // The 12 counts the three header ints themselves.
        out.writeInt(12 + index.size() + data.size());
        out.writeInt(index.size());
        out.writeInt(files.size());
        index.writeTo(out);
        data.writeTo(out);
        out.close();
    }
}
