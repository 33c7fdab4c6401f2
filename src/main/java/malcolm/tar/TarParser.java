/*
 * Reads an entire ustar archive from a DataInputStream inside the constructor and keeps the
 * entries as TarFile objects, which the three query methods read afterwards. The full reader walks
 * every header field through readField, readName, skipField and skipPadding. Each of these adds
 * header bytes to the shared checksum and advances the shared offset, and an entry is kept only
 * when the sum equals the stored checksum. The fast reader takes only the name and size, skips the
 * rest of the header and does no checksum test. Both stop at a header whose name starts with NUL,
 * or at end of stream.
 */
package malcolm.tar;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class TarParser {
    public DataInputStream in;
    /**
     * Parsed entries in archive order, created by whichever read method the constructor runs.
     */
    public Vector files;
    /**
     * Position within the current 512-byte header and the running unsigned byte sum of it; both
     * are reset at the start of each header.
     */
    public int offset, checksum;
    
    /*
     * fast flag indicates if stream will be read in fast mode
     */
    public TarParser(DataInputStream input, boolean fast) throws ParseException, IOException {
        super();
        // Parsing happens here, so a ParseException or IOException means no parser object is
        // returned.
        this.in = input;
        if(fast)
            readFilesFast();
        else
            readFiles();
    }
    
    public Enumeration getAllFiles() {
        return files.elements();
    }
    
    /**
     * Returns entries in the order of fileNames, taking for each name the first entry that matches
     * it ignoring case. A name with no match adds nothing, and a repeated name adds the same entry
     * again.
     */
    public Enumeration getSelectedFiles(Vector fileNames) {
        /*
         * Method is inefficient in case of many arguments - it circles through
         * all elements of parsed archive on each argument element
         */
        Vector selectedFiles = new Vector();
        TarFile test;
        String name;
        Enumeration namesEnum = fileNames.elements();
        while(namesEnum.hasMoreElements()) {
            try {
                name = (String)namesEnum.nextElement();
            } catch(ClassCastException e) {
                throw new IllegalArgumentException("Vector of fileNames conatins non-String objects");
            }
            Enumeration filesEnum = files.elements();
            while(filesEnum.hasMoreElements()) {
                if((test = (TarFile)filesEnum.nextElement()).getFilename().equalsIgnoreCase(name)) {
                    selectedFiles.addElement(test);
                    break;
                }
            }
        }
        return selectedFiles.elements();
    }
    
    /**
     * A new Vector of the names in archive order, with any prefix already joined on.
     */
    public Vector getFileNames() {
        Vector fileNames = new Vector(files.size());
        Enumeration filesEnum = files.elements();
        while(filesEnum.hasMoreElements()) {
           fileNames.addElement(((TarFile)filesEnum.nextElement()).getFilename());
        }
        return fileNames;
    }
    
    /**
     * Each pass parses one header strictly in ustar field order, so after every read offset marks
     * the end of that field; reordering the reads would shift every later field.
     */
    private void readFiles() throws ParseException, IOException {
        files = new Vector();
        while(true) {
            try {
                offset = 0;
                checksum = 0;
                TarFile currentFile = new TarFile();
                
                //read file name - first field of stream
                currentFile.filename = readName(100, "filename");
                // A NUL first byte is taken as the zero block that ends the archive.
                if(currentFile.filename == null) {
                    break;
                } else {
                    System.out.println(currentFile.filename);
                }
                
                //read mode
                currentFile.mode = readField(8, "mode", false);
                System.out.println(currentFile.mode);
                
                //skip uid
                skipField(in, 8, "uid");
                
                //skip gid
                skipField(in, 8, "gid");
                
                //read size
                try {
                    // Octal text, so "00000001750" gives 1000; an empty field makes parseInt fail,
                    // and that becomes a ParseException.
                    currentFile.size = Integer.parseInt(readField(12, "size", false), 8);
                } catch(NumberFormatException e) {
                    throw new ParseException("Unable to read file size");
                }
                if(currentFile.size < 0)
                    throw new ParseException("Invalid file size");
                System.out.println(currentFile.size);
                
                //read time in java-compatible format (milliseconds)
                try {
                    // Parsed as a long because seconds times 1000 overflows an int.
                    currentFile.mtime = new Date(Long.parseLong(readField(12, "time", false), 8) * 1000);
                } catch(NumberFormatException e) {
                    throw new ParseException("Unable to read file time");
                }
                System.out.println(currentFile.mtime.toString());
                
                //read stored checksum; its bytes count as spaces in the checksum value
                try {
                    // readField adds 7 * 32 and skipPadding adds another 32, so the eight checksum
                    // bytes count as 256 whatever they contain.
                    currentFile.checksum = Integer.parseInt(readField(8, "checksum", true), 8);
                } catch(NumberFormatException e) {
                    throw new ParseException("Unable to read checksum");
                }
                System.out.println(currentFile.checksum);

                //read type flag
                byte read = in.readByte();
                // The type flag has no terminator, so offset and checksum are advanced here by
                // hand.
                offset++;
                checksum += read;
                currentFile.typeFlag = (char)read;
                System.out.println("Type flag: " + currentFile.typeFlag);
                
                //read name of soft linked file
                currentFile.linkname = readName(100, "linked file name");
                if(currentFile.linkname == null)
                    System.out.println("no linked file");
                else
                    System.out.println(currentFile.linkname);
                
                //test magic string
                String magic = readField(6, "magic string", false);
                if(!magic.equals("ustar"))
                    throw new ParseException("Magic string of the file doesn't match USTAR");
                else
                    System.out.println("valid TAR indicator");
                
                //skip version
                for(int i=0; i < 2; i++) {
                    // The version bytes are summed but their value is not checked.
                    checksum += in.readUnsignedByte();
                    offset++;
                }
                
                //read user name
                currentFile.uname = readName(32, "username");
                System.out.println(currentFile.uname);
                
                //read group name
                currentFile.gname = readName(32, "group");
                System.out.println(currentFile.gname);
                
                //skip devmajor
                skipField(in, 8, "devmajor");
                
                //skip devminor
                skipField(in, 8, "devminor");
                
                //read filename prefix
                String prefix = readName(155, "filename prefix");
                if(prefix == null)
                    System.out.println("no prefix");
                else {
                    // The prefix and the name were split at a '/', which neither field holds.
                    currentFile.filename = prefix + "/" + currentFile.filename;
                    System.out.println(currentFile.filename + " - complete name");
                }
                
                //header record is padded with NULLs up to 512 bytes
                int end = 512 - offset;
                for(int i = 0; i < end; i++) {
                    skipPadding(in, false);
                }
                
                //header record will always have 512 bytes, we are at the end of it
                System.out.println("Finished parsing header, current offset: " + offset);

                System.out.println("Calculated checksum: " + checksum);
                System.out.println("Stored checksum: " + currentFile.checksum);
                
                //calculated checksum is equal to file's checksum field
                if(checksum == currentFile.checksum) {
                    System.out.println("Checksum test - OK");
                    // Content is read only after the checksum matches; for size 1000, the next
                    // step skips 24 padding bytes to reach the next header.
                    currentFile.data = readData(currentFile.size);
                    if(currentFile.size % 512 != 0) {
                        in.skipBytes(512 - currentFile.size % 512);
                    }
                    // Only entries whose checksum matched get here; a mismatch throws instead of
                    // skipping the entry.
                    files.addElement(currentFile);
                    System.out.println("Free memory before cleanup: " + Runtime.getRuntime().freeMemory());
                    System.gc();
                    System.out.println("Free memory after cleanup: " + Runtime.getRuntime().freeMemory());
                } else {
                    throw new ParseException("Stored checksum doesn't match real checksum");
                }
                
            } catch(EOFException e) {
                // An end of stream at any point ends the loop: an entry cut short is not added,
                // and entries read before it are kept.
                break;
            } catch(IOException e) {
                // a read error other than the end leaves the stream at an unknown place
                throw e;
            }
        }
        System.out.println("end of file reached.\nFinished reading archive");
    }
    
    private void readFilesFast() throws ParseException, IOException {
        files = new Vector();
        while(true) {
            try {
                offset = 0;
                checksum = 0;
                // Only filename, size and data are set in this mode; mode, mtime, names and
                // checksum keep their defaults, and the header bytes are not validated.
                TarFile currentFile = new TarFile();
                
                //read file name - first field of stream
                currentFile.filename = readName(100, "filename");
                if(currentFile.filename == null) {
                    break;
                } else {
                    System.out.println(currentFile.filename);
                }
                
                //skip everything to field containing size
                System.out.println("Skipping everything to field size");
                // Size starts at 124 (100 name + 8 mode + 8 uid + 8 gid); readName leaves offset
                // at 100, so 24 bytes are skipped.
                in.skipBytes(124 - offset);
                offset = 124;
                
                //read size
                try {
                    currentFile.size = Integer.parseInt(readOctalField(in, 12, "size"), 8);
                } catch(NumberFormatException e) {
                    throw new ParseException("Unable to read file size");
                }
                if(currentFile.size < 0)
                    throw new ParseException("Invalid file size");
                System.out.println(currentFile.size);
                
                //skip to first data block
                int end = 512 - offset;
                in.skipBytes(end);
                offset = 512;
                
                //read data
                System.out.println("Shock reading data");
                currentFile.data = readData(currentFile.size);
                if(currentFile.size % 512 != 0) {
                    in.skipBytes(512 - currentFile.size % 512);
                }
                
                files.addElement(currentFile);
                System.out.println("Free memory before cleanup: " + Runtime.getRuntime().freeMemory());
                System.gc();
                System.out.println("Free memory after cleanup: " + Runtime.getRuntime().freeMemory());
                
            } catch(EOFException e) {
                break;
            } catch(IOException e) {
                // a read error other than the end leaves the stream at an unknown place
                throw e;
            }
        }
        System.out.println("end of file reached.\nFinished shock reading archive");

    }
    
    /*
     * Reads file data in chunks, so memory grows only with data actually present in the stream
     */
    private byte[] readData(int size) throws IOException {
        // Size 0 gives a zero-length chunk, no loop pass and an empty array.
        int chunkSize = Math.min(size, 8192);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = size;
        while(remaining > 0) {
            // read may return fewer bytes than asked for, so the loop repeats until size bytes are
            // in; -1 becomes EOFException, which both read loops treat as the end of the archive.
            int read = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if(read < 0)
                throw new EOFException();
            buffer.write(chunk, 0, read);
            remaining -= read;
        }
        return buffer.toByteArray();
    }
    
    /**
     * Reads size-1 bytes and drops the last of them if it is a space or NUL, then requires the
     * final byte to be NUL or space. For mode "0000644\0" the result is "0000644". With isChecksum
     * set, the bytes are not summed and count as spaces instead.
     */
    private String readField(int size, String fieldName, boolean isChecksum) throws IOException, ParseException{
        System.out.print("Reading " + fieldName + " at offset " + offset + ": ");
        StringBuffer field = new StringBuffer(size - 2);
        int read;
        for(int i=0; i < size - 1; i++) {
            read = in.readUnsignedByte();
            if(!isChecksum)
                checksum += read;
            char ch = (char)read;
            if(i == size - 2) { //last character may be a terminating space or NUL
                if((ch != ' ') && (ch != '\0'))
                    field.append(ch);
            } else {
                field.append(ch);
            }
            offset++;
        }
        skipPadding(in, isChecksum);
        if(isChecksum)
            checksum += 32 * (size - 1);
        // trim also removes NULs, because it strips every char up to and including space from both
        // ends.
        return field.toString().trim();
    }
    
    /*
     * Reads a NUL-terminated string; returns null when the field is empty
     */
    private String readName(int size, String fieldName) throws IOException {
        // Returns the text up to the first NUL and skips the rest of the field, so those skipped
        // bytes are not added to checksum; the field always consumes exactly size bytes.
        System.out.print("Reading " + fieldName + " at offset " + offset + ": ");
        
        int read = in.readUnsignedByte();
        offset++;
        checksum += read;
        char ch = (char)read;
        // An empty field is skipped whole and reported as null, which readFiles uses to detect the
        // end block.
        if(ch == '\0') {//empty field
            offset += size - 1;
            in.skipBytes(size - 1);
            return null;
        }
        StringBuffer field = new StringBuffer();
        field.append(ch);
        for(int i=0; i < size - 1; i++) {
            read = in.readUnsignedByte();
            offset++;
            checksum += read;
            ch = (char)read;
            if(ch == '\0') {
                // At loop index i, i+2 bytes have been read, so size-i-2 remain: for "abc\0" in a
                // 100-byte field the NUL comes at i=2 and 96 bytes are skipped.
                in.skipBytes(size - i - 2);
                offset += size - i - 2;
                break;
            }
            field.append(ch);
        }
        return field.toString();
    }
    
    /*
     * Skip field that is not needed in my application
     */
    private void skipField(DataInputStream data, int fieldSize, String fieldName) throws IOException, ParseException {
        // Every byte but the last is summed, and skipPadding requires the last byte to be NUL or
        // space.
        for(int i = 0; i < fieldSize - 1; i++) {
            checksum += data.readUnsignedByte();
        }
        offset += fieldSize - 1;
        skipPadding(data, false);
        System.out.println("Skipped " + fieldName + " field");
    }
    
    /*
     * At the moment used only to read size
     */
    private String readOctalField(DataInputStream data, int fieldSize, String fieldName) throws IOException {
        System.out.print("Shock reading " + fieldName + " at offset " + offset + ": ");
        int read;
        StringBuffer field = new StringBuffer(fieldSize - 1);
        // Leading NULs and spaces are passed over; the first NUL or space after a digit ends the
        // field and skips the rest. For "1750\0", that byte comes at i=4, so 7 bytes are skipped
        // and offset grows by 8, reaching the end of the field.
        boolean charsRead = false;
        for(int i=0; i < fieldSize - 1; i++) {
            char ch;
            if(((ch = (char)(read = data.readUnsignedByte())) != '\0') && (ch != ' ')) {
                field.append(ch);
                charsRead = true;
            } else if(charsRead) {
                //we are in padding area
                data.skipBytes(fieldSize - i - 1);
                offset += fieldSize - i;
                break;
            }
            offset++;
        }
        return field.toString();
    }
    
    private void skipPadding(DataInputStream data, boolean returnSpace) throws IOException, ParseException {
        // Consumes one terminator or padding byte; with returnSpace set it counts as a space (32),
        // as the checksum field requires. Any byte other than NUL or space throws ParseException
        // before offset moves.
        int read = data.readUnsignedByte();
        if(returnSpace)
            checksum += 32;
        else
            checksum += read;
        char ch = (char)(read);
        if((ch != '\0') && (ch != ' ')) {
            System.out.println("Actual char: " + ch);
            throw new ParseException("Invalid header data");
        }
        offset++;
    }
}
