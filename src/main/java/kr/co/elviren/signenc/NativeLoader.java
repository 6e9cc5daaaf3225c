/*
 * Copies a shared library bundled as a classpath resource into a temporary file and loads it with
 * System.load. The outcome is cached in a static flag, so later calls return it without copying
 * again.
 */
package kr.co.elviren.signenc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

class NativeLoader
{

    /** Load shared library from within the jar or apk.
    */
    private static Boolean loaded;


    boolean load(String libname)
    {
        if (loaded != null){
            return loaded == Boolean.TRUE;
        }
        try {
            InputStream in = NativeLoader.class.getClassLoader().getResourceAsStream(libname);
            if(in == null){
                throw new Exception("libname: "+libname+" not found");
            }
            // Splitting at the last dot keeps the extension on the temp file: "libSignEnc.so"
            // gives prefix "libSignEnc" and suffix ".so". A name without a dot makes i -1,
            // substring throws, and the catch records false.
            int i = libname.lastIndexOf('.');
            File tmpFile = File.createTempFile(libname.substring(0, i), libname.substring(i));
            tmpFile.deleteOnExit();
            OutputStream fout = new FileOutputStream(tmpFile);
	    byte buf[] = new byte[1024];
            do {
                int len = in.read(buf);
                if(len == -1) {
                    in.close();
                    fout.close();
                    System.load(tmpFile.getAbsolutePath());
                    loaded = Boolean.TRUE;
                    return true;
                }
                fout.write(buf, 0, len);
            } while(true);
        }
        catch(Exception e) {
            loaded = Boolean.FALSE;
            return false;
        }
    }//load
}
