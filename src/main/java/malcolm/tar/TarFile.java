/*
 * Holds one tar archive entry: its header fields and its whole content in memory. The parser fills
 * the public fields of an empty instance directly. The two building constructors make a
 * regular-file entry (type '0', mode 0000644, group nogroup, no link name) for the packer to
 * write, with size set to data.length.
 */
package malcolm.tar;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

import javax.microedition.io.file.FileConnection;

public class TarFile {
    public String filename;
    public String mode;
    public int size;
    public Date mtime; //time expressed in Java's long format (milliseconds)
    /**
     * After parsing, the value stored in the header; before packing, the packer overwrites it with
     * the sum it computes.
     */
    public int checksum;
    public char typeFlag;
    public String linkname;
    public String uname;
    public String gname;
    public byte[] data;
    
    public TarFile() {
        super();
    }
    
    
    /**
     * A name ending in '/' is refused, because these constructors only build regular-file entries.
     */
    public TarFile(String filename, Date mtime, String uname, byte[] data) {
        this.filename = filename;
        if(filename.charAt(filename.length() - 1) == '/')
            throw new IllegalArgumentException("Impossible to create file from a folder");
        this.mode = "0000644";
        this.size = data.length;
        this.mtime = mtime;
        this.typeFlag = '0';
        this.uname = uname;
        this.gname = "nogroup";
        this.data = data;
    }
    
    public TarFile(FileConnection file, String uname) throws IOException {
        this.filename = file.getName();
        if(filename.charAt(filename.length() - 1) == '/')
            throw new IllegalArgumentException("Impossible to create file from a folder");
        this.mode = "0000644";
        // The long file size is cast to int and sizes the buffer, which readFully must fill
        // completely or throw.
        this.size = (int)file.fileSize();
        this.mtime = new Date(file.lastModified());
        this.typeFlag = '0';
        this.uname = uname;
        this.gname = "nogroup";
        this.data = new byte[size];
        DataInputStream in = file.openDataInputStream();
        // The stream is closed even when readFully fails or reaches the end early.
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
    }
    
    public String getFilename() { return filename; }
    public byte[] getData() { return data; }
    public String getMode() { return mode; }
    public int getSize() { return size; }
    public Date getMtime() { return mtime; }
    public char getTypeFlag() { return typeFlag; }
    public String getLinkname() { return linkname; }
    public String getUname() { return uname; }
    public String getGname() { return gname; }
}
