/*
 * Compiles each .txt source in the source directory into a .pak with the same base name in the
 * output directory. main reads a file line by line, starts a fresh Resource at each @ line and
 * passes every other line to Resource.add, which appends bytes to that resource's buffer.
 * Resource.finish then appends any text bank and patches the at32 offsets. main writes the pak
 * header and concatenates the finished resources. Numbers go out little-endian through write,
 * except the big-endian fields that rgb and MIDI need, which go through writeBigEndian.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Build tool (not part of the game): turns each readable source src/main/paks/NAME.txt into NAME.pak.
 * Run by the build: java src/build/PakWriter.java SOURCE_DIR OUTPUT_DIR
 *
 * Pak container: u16 count, count x u32 offsets (from the end of that header), then the resources; the
 * last offset is a sentinel that ends the data, so count is the number of resources plus one. All numbers
 * little-endian. Source lines (a line starting with # is a comment; on a line of numbers, # starts a comment):
 *   @ any words          starts the next resource
 *   u8 / s8 V...         one byte each (decimal, or hex with 0x)
 *   i16 V...  i32 V...   two / four bytes each
 *   rgb RRGGBB...        three bytes each
 *   bits ..##.           one bitmap row, # = set bit, most significant bit first, padded to whole bytes
 *   [   ]                u8 length of the enclosed record, the length byte included
 *   label NAME           marks a place; at32 NAME writes its offset from the resource start as i32
 *   text ID STRING       the resource is a text bank: u16 n, n x u16 offsets, entries u8 length + bytes (\n = newline)
 *   midi TICKS N...      a Standard MIDI file, one track of notes TICKS long each (96 ticks a beat; 0 = rest)
 */
public class PakWriter {
    public static void main(String[] args) throws Exception {
        File out = new File(args[1]);
        out.mkdirs();
        for (File source : new File(args[0]).listFiles()) {
            String name = source.getName();
            if (!name.endsWith(".txt")) {
                continue;
            }
            List<byte[]> resources = new ArrayList<>();
            Resource current = null;
            int lineNumber = 0;
            // lineNumber counts every line, blank and comment lines included, so an error points
            // at the line as it stands in the source.
            for (String line : Files.readAllLines(source.toPath())) {
                lineNumber++;
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                // Any RuntimeException from a directive is rethrown with the file name, line
                // number and text. That covers a NumberFormatException from a bad number, and the
                // NullPointerException of a directive before the first @ line, where current is
                // still null.
                try {
                    if (trimmed.startsWith("@")) {
                        if (current != null) {
                            // A resource is closed only when the next @ starts or the file ends,
                            // so finish sees all of its lines, including labels defined after
                            // their at32.
                            resources.add(current.finish());
                        }
                        current = new Resource();
                    } else {
                        current.add(trimmed);
                    }
                } catch (RuntimeException ex) {
                    throw new IllegalArgumentException(name + ":" + lineNumber + ": " + trimmed, ex);
                }
            }
            // A file without any @ line gives a pak of count 1 with the single sentinel offset 0.
            if (current != null) {
                resources.add(current.finish());
            }
            // Header example: resources of 5 and 3 bytes give count 3 and offsets 0, 5, 8, all
            // counted from the end of the 14-byte header (2 + 3 x 4).
            ByteArrayOutputStream pak = new ByteArrayOutputStream();
            write(pak, resources.size() + 1, 2);
            int offset = 0;
            for (byte[] resource : resources) {
                write(pak, offset, 4);
                offset += resource.length;
            }
            write(pak, offset, 4);
            for (byte[] resource : resources) {
                pak.write(resource);
            }
            // The output file is opened only after the whole source has been parsed, so a source
            // with an error leaves no new pak.
            try (FileOutputStream file = new FileOutputStream(new File(out, name.replace(".txt", ".pak")))) {
                pak.writeTo(file);
            }
        }
    }

    /**
     * Writes the low bytes of value, least significant first, and drops bits beyond bytes x 8:
     * 0x1234 with 2 bytes gives 0x34, 0x12.
     */
    static void write(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((int) (value >> (8 * i)));
        }
    }

    /**
     * Same bytes as write, most significant first: 0x1234 with 2 bytes gives 0x12, 0x34.
     */
    static void writeBigEndian(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) {
            out.write((int) (value >> (8 * i)));
        }
    }

    static class Resource {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        /**
         * Stack of the positions of open [ length bytes, so records nest and each ] fills the
         * innermost one.
         */
        List<Integer> records = new ArrayList<>();
        Map<String, Integer> labels = new HashMap<>();
        /**
         * Position of each at32 placeholder mapped to its label name, resolved in finish so that a
         * label may come after its use.
         */
        Map<Integer, String> fixups = new HashMap<>();
        /**
         * A TreeMap, so lastKey gives the highest id.
         */
        TreeMap<Integer, String> texts = new TreeMap<>();

        void add(String line) throws Exception {
            String[] words = line.split("\\s+");
            String op = words[0];
            switch (op) {
                case "u8": case "s8": case "i16": case "i32": {
                    int size = op.equals("i16") ? 2 : op.equals("i32") ? 4 : 1;
                    // Stops at the first word starting with #. Long.decode accepts decimal, 0x hex
                    // and a minus sign, and write keeps only size bytes, so u8 -1 becomes 0xff.
                    for (int i = 1; i < words.length && !words[i].startsWith("#"); i++) {
                        write(data, Long.decode(words[i]), size);
                    }
                    break;
                }
                case "rgb":
                    for (int i = 1; i < words.length; i++) {
                        // Each word is six hex digits written as red, green, blue: ff8000 gives
                        // 0xff, 0x80, 0x00.
                        writeBigEndian(data, Long.parseLong(words[i], 16), 3);
                    }
                    break;
                case "bits": {
                    String row = line.substring(4).trim();
                    // Every group of eight characters makes one byte, and a short last group is
                    // padded with clear bits. Any character other than # is clear, so ..##. gives
                    // 00110000, one byte 0x30.
                    for (int i = 0; i < row.length(); i += 8) {
                        int value = 0;
                        for (int bit = 0; bit < 8; bit++) {
                            value = value << 1 | (i + bit < row.length() && row.charAt(i + bit) == '#' ? 1 : 0);
                        }
                        data.write(value);
                    }
                    break;
                }
                case "[":
                    records.add(data.size());
                    data.write(0);
                    break;
                case "]": {
                    // The length runs from the record's own length byte to the current end: a [ at
                    // position 10 followed by three bytes gives 4.
                    int start = records.remove(records.size() - 1);
                    byte[] bytes = data.toByteArray();
                    bytes[start] = (byte) (bytes.length - start);
                    // The buffer is copied out, patched and written back at the same size, so
                    // recorded label and at32 positions stay valid.
                    data.reset();
                    data.write(bytes);
                    break;
                }
                case "label":
                    labels.put(words[1], data.size());
                    break;
                case "at32":
                    fixups.put(data.size(), words[1]);
                    write(data, 0, 4);
                    break;
                case "text": {
                    // The first word after the directive is the id and the rest is the text, with
                    // each \n turned into a newline. An id alone stores an empty string, and a
                    // repeated id keeps its last text.
                    String text = line.substring(5).trim();
                    int space = text.indexOf(' ');
                    texts.put(Integer.parseInt(space < 0 ? text : text.substring(0, space)),
                            space < 0 ? "" : text.substring(space + 1).replace("\\n", "\n"));
                    break;
                }
                case "midi":
                    midi(words);
                    break;
                default:
                    throw new IllegalArgumentException("unknown directive " + op);
            }
        }

        void midi(String[] words) throws Exception {
            int ticks = Integer.parseInt(words[1]);
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            int delay = 0;
            // Example: midi 48 60 0 62 turns note 60 on at delay 0 and off 48 later. The rest adds
            // 48, so note 62 starts 48 after that, and the end event follows at delay 0.
            for (int i = 2; i < words.length; i++) {
                int note = Integer.parseInt(words[i]);
                if (note == 0) {
                    delay += ticks;
                    continue;
                }
                variableLength(track, delay);
                track.write(new byte[] {(byte) 0x90, (byte) note, 100});
                variableLength(track, ticks);
                track.write(new byte[] {(byte) 0x80, (byte) note, 0});
                delay = 0;
            }
            // Trailing rests become the delay of the end-of-track meta event FF 2F 00, so the
            // track still lasts through them.
            variableLength(track, delay);
            track.write(new byte[] {(byte) 0xff, 0x2f, 0});
            // Header chunk of length 6: format 0, one track, 96 ticks per quarter note; the track
            // chunk follows with its byte length.
            data.write("MThd".getBytes("US-ASCII"));
            writeBigEndian(data, 6, 4);
            writeBigEndian(data, 0, 2);
            writeBigEndian(data, 1, 2);
            writeBigEndian(data, 96, 2);
            data.write("MTrk".getBytes("US-ASCII"));
            writeBigEndian(data, track.size(), 4);
            track.writeTo(data);
        }

        /**
         * MIDI variable-length quantity: seven bits a byte, most significant group first, with the
         * high bit set on all bytes but the last. shift drops from 28 to the first nonzero group,
         * so 200 writes 0x81, 0x48 and 0 writes a single 0x00.
         */
        static void variableLength(ByteArrayOutputStream out, int value) {
            int shift = 28;
            while (shift > 0 && (value >> shift) == 0) {
                shift -= 7;
            }
            for (; shift > 0; shift -= 7) {
                out.write(0x80 | (value >> shift) & 0x7f);
            }
            out.write(value & 0x7f);
        }

        byte[] finish() throws Exception {
            if (!texts.isEmpty()) {
                // Ids run from 0 to the highest, and missing ids get empty entries: ids 0 and 2
                // give count 3, with id 1 of length 0.
                int count = texts.lastKey() + 1;
                ByteArrayOutputStream entries = new ByteArrayOutputStream();
                write(data, count, 2);
                // Offsets count from the start of the entries block after the table: entries Hi,
                // empty and Yo get 0, 3, 4.
                for (int id = 0; id < count; id++) {
                    byte[] text = texts.getOrDefault(id, "").getBytes("US-ASCII");
                    if (text.length > 127) {
                        throw new IllegalArgumentException("text " + id + " is longer than 127 bytes");
                    }
                    write(data, entries.size(), 2);
                    entries.write(text.length);
                    entries.write(text);
                }
                entries.writeTo(data);
            }
            byte[] bytes = data.toByteArray();
            // Labels are byte positions from the resource start, patched into the copy as four
            // little-endian bytes after the text bank is appended.
            for (Map.Entry<Integer, String> fixup : fixups.entrySet()) {
                int target = labels.get(fixup.getValue());
                for (int i = 0; i < 4; i++) {
                    bytes[fixup.getKey() + i] = (byte) (target >> (8 * i));
                }
            }
            return bytes;
        }
    }
}
