/*
 * Writes a Vector of TarFile entries to a DataOutputStream as a ustar archive. For each entry,
 * packFiles first computes the checksum from the values it is about to write. It then emits the
 * header fields in layout order through writeField, which advances the shared offset so the header
 * can be padded to 512 bytes. The content follows, padded to a multiple of 512, and one 512-byte
 * zero block closes the archive. Each element must be a TarFile with non-null filename, mtime and
 * data.
 */
package malcolm.tar;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class TarPacker {
    public DataOutputStream out;
    public Vector files;
    /**
     * Bytes written so far in the current header record; reset to 0 for each entry and used to pad
     * the header to 512.
     */
    public int offset;
    
    public TarPacker(DataOutputStream output, Vector filesVector) {
        this.files = filesVector;
        this.out = output;
    }
    
    public void packFiles() throws IOException {
        Enumeration filesEnum = files.elements();
        TarFile file;
        while(filesEnum.hasMoreElements()) {
            file = (TarFile)filesEnum.nextElement();
            
            System.out.println("Adding file " + file.filename);
            
            // This must run before any field is written, because the checksum field sits in the
            // middle of the header.
            computeChecksum(file);
            
            offset = 0;
            
            String filename, prefix = null;
            // Names over 100 chars are split at the first '/' that leaves at most 100 chars in the
            // name field; the rest goes to the prefix, and readers put the '/' back between them.
            // A name with no such '/', or a prefix over 155 chars, makes the packer throw.
            if(file.filename.length() > 100) {
                // The search starts at index length-101, so the first '/' found leaves at most 100
                // chars after it: for a 130-char name the search starts at 29, and a '/' there
                // leaves exactly 100.
                int slash = file.filename.indexOf('/', file.filename.length() - 101);
                if(slash < 0)
                    throw new IllegalArgumentException("Name can't be split at a '/'");
                prefix = file.filename.substring(0, slash);
                filename = file.filename.substring(slash + 1);
                file.checksum -= '/'; //the separator is not written
            } else
                filename = file.filename;
            writeField(filename, "filename", 100);
            writeField(file.mode, "mode", 8);
            writeField("0000000", "uid", 8);
            writeField("0000000", "gid", 8);
            writeNumericField(file.size, "size", 12);
            // Seconds since the epoch, cast to int; computeChecksum uses the same expression, so
            // the summed digits match the written ones.
            writeNumericField((int)(file.mtime.getTime() / 1000), "time", 12);
            writeNumericField(file.checksum, "checksum", 8);
            // The type flag is a single byte with no terminator, so offset is advanced by hand.
            out.writeByte(file.typeFlag);
            offset++;
            writeField(file.linkname, "linkname", 100);
            // Six bytes: the five letters plus a NUL, which is the layout the parser checks for.
            writeField("ustar", "magic string", "ustar".length() + 1);
            writeField("00", "ustar version", 2);
            writeField(file.uname, "user name", 32);
            writeField(file.gname, "group name", 32);
            writeField(null, "devmajor", 8);
            writeField(null, "devminor", 8);
            writeField(prefix, "prefix", 155);
            //pad the header record to 512 bytes
            while(offset < 512) {
                out.writeByte(0);
                offset++;
            }
            System.out.println("Writing data at offset " + offset);
            // The padding below is computed from size and not from data.length, so the two must
            // agree for the next header to start on a 512 boundary.
            out.write(file.data);
            if(file.size % 512 != 0) {
                // For a 1000-byte file, 1000 % 512 = 488, so 24 zero bytes bring the content to
                // 1024.
                int remaining = 512 - file.size % 512;
                while(remaining > 0) {
                    out.writeByte(0);
                    remaining--;
                }
            }
            out.flush();
            System.gc();
        }
        writeEndBlock();
        System.out.println("Finished writing archive");
    }
    
    private void writeEndBlock() throws IOException {
        // The parser stops at a header whose name field starts with NUL, which this zero block
        // provides.
        for(int i = 0; i < 512; i++) {
            out.writeByte(0);
        }
    }
    
    /**
     * Writes the low byte of each char, then NUL bytes up to size, so the field always takes
     * exactly size bytes. A null value gives an all-NUL field, and a value exactly size long gets
     * no terminator.
     */
    private void writeField(String data, String field, int size) throws IOException {
        System.out.println("Writing " + field + " at offset " + offset + ": " + data);
        
        int remaining = size;
        if(data != null) {
            if(data.length() > size)
                throw new IllegalArgumentException("Value is larger than the field size");
            else {
                char[] chars = data.toCharArray();
                for(int i = 0; i < chars.length; i++) {
                    out.writeByte(chars[i]);
                    offset++;
                    remaining--;
                }
            }
        }
        for(int i = 0; i < remaining; i++) {
            out.writeByte(0);
        }
        // The padding loop does not advance offset, so it is advanced here in one step.
        offset += remaining;
        out.flush();
    }
    
    private void writeNumericField(int data, String field, int size) throws IOException {
        writeField(toOctalField(data, size), field, size);
    }
    
    /**
     * Sums the unsigned bytes of every header field as packFiles will write them; NUL bytes add
     * nothing. The full filename is summed, which also covers the prefix part when packFiles
     * splits it.
     */
    private void computeChecksum(TarFile file) throws IOException {
        file.checksum = 0;
        file.checksum += sumChars(file.filename);
        file.checksum += sumChars(file.mode);
        file.checksum += sumChars("0000000"); //uid
        file.checksum += sumChars("0000000"); //gid
        file.checksum += octalChecksum(file.size, 12);
        file.checksum += octalChecksum((int)(file.mtime.getTime() / 1000), 12);
        file.checksum += 256; //checksum field is counted as eight space characters
        file.checksum += (byte)file.typeFlag;
        file.checksum += sumChars(file.linkname);
        file.checksum += sumChars("ustar");
        file.checksum += sumChars("00");
        file.checksum += sumChars(file.uname);
        file.checksum += sumChars(file.gname);
    }
    
    /**
     * Each char is masked to its low byte to match what writeByte emits; for example, "00" sums to
     * 48 + 48 = 96.
     */
    private static int sumChars(String value) {
        int out = 0;
        //if field contains no data, it should be treated as zero value
        if(value == null)
            return 0;
        char[] chars = value.toCharArray();
        for(int i = 0; i < chars.length; i++) {
            //byte should be unsigned
            out += chars[i] & 0xFF;
        }
        return out;
    }
    
    /**
     * Sums the same zero-padded octal text that writeNumericField writes, so the checksum covers
     * exactly those digits.
     */
    private int octalChecksum(int value, int size) {
        return sumChars(toOctalField(value, size));
    }
    
    /**
     * Pads the octal digits with leading '0' to size-1 chars, leaving the last byte for
     * writeField's NUL: 1000 with size 12 gives "1750", padded to "00000001750".
     */
    private static String toOctalField(int value, int size) {
        String out = Integer.toString(value, 8);
        int pad = size - 1 - out.length();
        if(pad > 0) {
            char[] buffer = new char[pad];
            for(int i = 0; i < buffer.length; i++) {
                buffer[i] = '0';
            }
            out = (new String(buffer)).concat(out);
        }
        return out;
    }
}
