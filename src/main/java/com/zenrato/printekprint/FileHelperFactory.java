/*
 * Wraps one file or folder path on external storage and provides line-based text reading and
 * writing, line truncation, extension filtering, a licence-line check and a key/value store built
 * on java.util.Properties. The static makeFile methods resolve a folder under one of three storage
 * roots, creating it if missing, and optionally a file name inside it. An instance keeps that File
 * plus its path string in folder, and every instance method reads or writes through one of the
 * two. Constructing with an explicit File skips folder creation, so the writers need an existing
 * parent directory.
 */
package com.zenrato.printekprint;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class FileHelperFactory {

    /**
     * Target of every read and write; set only by the constructors.
     */
    private File file;
    /**
     * Despite its name this holds the full path of file, not its parent, so getProperties,
     * setProperties and getFileListWithExtencion open the same path as the other methods.
     */
    private String folder;
    private String filename;
    public FileHelperFactory(){}
    /**
     * Wraps an existing File as is; nothing is created on disk, and a null argument fails at
     * file.toString().
     */
    public FileHelperFactory(File files){
        this.file=files;
        this.folder=file.toString();
    }
    /**
     * Only reached from makeFile(String, Integer), which passes a null file name, so file is the
     * folder itself.
     */
    private FileHelperFactory(String folder, String filename,Integer resourceId) {
        this.filename = filename;
        this.file = makeFile(folder,filename,resourceId);
        this.folder = file.toString();
    }


    /** Falls noch nicht vorhanden, wird der zum Speichern vorgesehene Ordner erzeugt. */
    public static File makeFile(String folder, String filename,Integer resourceId) {
        // For resourceId values other than 1, 2 and 3 no branch runs and folderFile stays null;
        // resourceId must be non-null because the comparisons unbox it.
        File folderFile = null;
        if ( resourceId == 1)
        {
            folderFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folder);
            // 2. Falls noch nicht vorhanden wird dieser Ordner erzeugt
            if ( ! folderFile.exists() ) {
                folderFile.mkdirs();
            }
        }
        if ( resourceId == 2) {
            // hier gehts zum Ordner, der für unserer Daten vorgesehen ist: Pictures/test
            folderFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
            // 2. Falls noch nicht vorhanden wird dieser Ordner erzeugt
            if ( ! folderFile.exists() ) {
                folderFile.mkdirs();
            }
        }
        if ( resourceId == 3) {
            // Ordner direkt unterhalb des externen Speichers
            folderFile = new File(Environment.getExternalStorageDirectory() + folder);
            // 2. Falls noch nicht vorhanden wird dieser Ordner erzeugt
            if ( ! folderFile.exists() ) {
                folderFile.mkdirs();
            }
        }
        // java.io.File joins the leading slash as a separator, so the file lands inside
        // folderFile; with a null filename the folder itself is returned.
        if(filename != null)
            return new File(folderFile, "/" + filename);
        return folderFile;
    }

    /** Im Konstruktor wird sichergestellt, dass der gewünschte Ordner vorhanden ist */
    public static FileHelperFactory makeFile(String folder,Integer resourceId) {
        return new FileHelperFactory(folder, null,resourceId);
    }
    // TODO: Konstanten in eigene Klasse kapseln
    public static final String FOLDER_PIC = ".pic";
    public static final String FOLDER_OLD = "url";
    public static final String FOLDER_CERT = "Ibrowser/cert";
    public static final String FOLDER_LICENSE = "License";
    public static final String FOLDER_PRINTDATA = "printdata";
    public static final String PROPERTIES = "config.properties";
    /**
     * Starts with a separator because licenseCheck pairs it with resourceId 3, whose branch
     * concatenates rather than joins.
     */
    public static final String FOLDER_SERIAL = "/Android/data/com.google.android.game";
    String filenameSerial = ".imgprod.9";

    /**
     * Appends data exactly as given, adding no newline, so two calls with "a" and "b" leave "ab";
     * createNewFile only makes the file, not missing parent folders.
     */
    public void writetofile(String data) {
        try {
            file.createNewFile();
            FileOutputStream fOut = new FileOutputStream(file, true) ;
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.append(data);
            myOutWriter.close();
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed:" + e.toString());
        }
    }

    /**
     * Same as writetofile but opens with append false, so earlier content is replaced by data.
     */
    public void writetofileOnlyOneLine(String data) {
        try {
            file.createNewFile();
            FileOutputStream fOut = new FileOutputStream(file, false);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.append(data);
            myOutWriter.close();
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed:" + e.toString());
        }
    }
    /**
     * Lines are joined without separators, so a file holding "a" and "b" on two lines returns
     * "ab"; a missing file gives an empty string.
     */
    public String readfiletostring() {
        StringBuilder text = new StringBuilder();

        try {
            InputStream istream = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(istream));
            String line;

            while ((line = br.readLine()) != null) {
                Log.d("line: ", line);
                text.append(line);}
            br.close();

        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {

            e.printStackTrace();
        }
        return text.toString();
    }

    /**
     * Reads the file twice: the first pass counts lines to size the array, the second fills it;
     * any failure in the first pass leaves a zero-length array.
     */
    public String[] readfiletostringArray() {
        int lines = 0;
        try{
            InputStream is =  new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            while (reader.readLine() != null) lines++;
            reader.close();
        }catch(Exception e) {
            e.printStackTrace();
            lines = 0;
        }
        String  text[] = new String[lines];

        int i = 0;
        try {
            InputStream istream = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(istream));
            String line;

            while ((line = br.readLine()) != null) {
                Log.d("line: ", line);
                text[i]=line;
                i++;
            }
            br.close();

        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {

            e.printStackTrace();
        }
        return text;
    }

    /**
     * Single-pass variant returning a raw List of line strings, empty if the file cannot be
     * opened.
     */
    public List readfiletolistarray() {
        List  text = new ArrayList();

        try {
            InputStream istream = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(istream));
            String line;

            while ((line = br.readLine()) != null)
                text.add(line);
            br.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {

            e.printStackTrace();
        }
        return text;
    }
    public boolean deletelastlinefromfile(int zeile) {
        int i =1;
        boolean datafound = false;
        String dirpfad = file.getAbsolutePath();
        // Removing the file name from the absolute path leaves the directory with its trailing
        // separator, so the temporary file sits next to the original.
        dirpfad = dirpfad.replace(file.getName(),"");

        File tempFile = new File(dirpfad+"make.file");
        try {
            tempFile.createNewFile();
            FileOutputStream fOut1 = new FileOutputStream(tempFile, true);
            OutputStreamWriter myOutWriter1 = new OutputStreamWriter(fOut1);

            InputStream istream = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(istream));
            String line;

            while ((line = br.readLine()) != null) {
                if (i == zeile) {
                    datafound = true;
                    // Stopping here, rather than skipping one line, is what discards the rest of
                    // the file.
                    break;
                }
                Log.d("line: ", line);
                  // Copied lines are rewritten with CRLF endings regardless of their original
                  // endings.
                  myOutWriter1.append(line+"\r\n");
                i++;
            }
            br.close();
            myOutWriter1.close();
            fOut1.flush();
            fOut1.close();

            // The original is deleted before the rename so the temporary file can take its name.
            if (file.exists()) {
                file.delete();
            }
            if (tempFile.exists()) {
                tempFile.renameTo(file);
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {

            e.printStackTrace();
        }

        return datafound;
    }


    /**
     * Returns the number of lines, or 0 when the file is missing or unreadable.
     */
    public int zeilenindatei() {
        int lines = 0;
        try {
            InputStream is = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            while (reader.readLine() != null) lines++;
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            lines = 0;
        }
        return lines;
    }

    /**
     * Inner class, so it needs an enclosing instance; the match is a plain case-sensitive suffix
     * test, so "txt" also accepts "atxt".
     */
    public class GenericExtFilter implements FilenameFilter {

        private String ext;

        public GenericExtFilter(String ext) {
            this.ext = ext;
        }

        @Override
        public boolean accept(File dir, String name) {
            return  (name.endsWith(ext));

        }
    }

    // this can be used to filter and get only the required files
    public String[] getFileListWithExtencion(String extension) {

        // Failures come back as one-element arrays holding a message instead of an exception, so a
        // caller sees the message text as if it were a file name.
        GenericExtFilter filter = new GenericExtFilter(extension);

        File dir = new File(folder);

        if (dir.isDirectory() == false) {

            System.out.println("Directory does not exists : " + folder);
            String[] listnotfound = {"Directory does not exists"};
            return listnotfound;
        }

        // list out all the file name and filter by the extension
        String[] list = dir.list(filter);

        if (list.length == 0) {

            System.out.println("no files end with : " + extension);
            String[] listext = {"no files end with : " + extension};
            return listext;
        }

        // Full paths are only printed; the returned array holds bare names.
        for (String file : list) {

            String temp = new StringBuffer(folder).append(File.separator).append(file).toString();
            System.out.println("file : " + temp);
        }

        return list;
    }

    /**
     * Builds the expected serial from addstring plus a device serial source chosen by SDK level,
     * then scans the licence file for a line that decodes to exactly that string.
     */
    public Boolean licenseCheck( String serialold ,String addstring){
        String serialnum = "";
        Boolean licenseok =false;

        if (Build.VERSION.SDK_INT >= 29) {
            // serialold must be non-null; an empty value falls back to the hidden serial file and,
            // if that is absent, to the literal "nix".
            if (serialold.length()>0)
                serialnum = addstring+serialold;
                else {
                // Calling makeFile with resourceId 3 creates the folder as a side effect even when
                // the serial file does not exist.
                File filenew = makeFile("/Android/data/com.google.android.game" ,filenameSerial , 3);
                if (filenew.exists()) {

                    FileHelperFactory filehelp = new FileHelperFactory(FileHelperFactory.makeFile("/Android/data/com.google.android.game" ,filenameSerial ,3));
                    serialnum = addstring + filehelp.readfiletostring();
                }else
                    serialnum = "nix";

            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            // Exactly SDK 28 reads Build.getSerial(); any lower level reads the Build.SERIAL
            // field.
            serialnum = addstring + Build.getSerial();
        } else {
            serialnum = addstring + Build.SERIAL.toString();
        }

        try {
            InputStream istream = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(istream));
            String line;

            licenseno:
            while ((line = br.readLine()) != null) {

                Log.d("line: ", line);

                // Empty lines and lines starting with "[" are skipped as section headers.
                if (line.isEmpty() || Character.toString(line.charAt(0)).equals("[")) { continue;}

                StringBuffer myname = new StringBuffer (line);

                // decode: reverse the line, drop every other pair of characters, then read the rest as hex
                String str1 = myname.reverse().toString();
                Integer x = 0;
                // The bound is re-read after each deletion, so with reversed text "ABCDEFGH" the
                // loop deletes "AB" at 0, leaving "CDEFGH", then "EF" at 2, leaving "CDGH", then
                // stops because 4 exceeds the last index 3.
                for (x =0; x <= str1.length()/1-1; x=x+1+1) {
                    StringBuilder sb = new StringBuilder(str1);
                    sb.delete(x, x + 2);
                    str1 = sb.toString();
                }
                String str2 ="";
                // Each remaining pair is read as a base-16 character code, so "41" becomes 65, the
                // character 'A'.
                for(int i = 0; i < str1.length(); i+=2){
                    str2+=(char)Integer.parseInt(str1.substring(i, i+2), 16);
                }
                // The labelled break ends the scan on the first matching line; no match leaves the
                // result false.
                if (serialnum.equals(str2)){licenseok = true;break licenseno;}

            }

        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return licenseok;
    }

    /* Load a file which was previously stored */
    public String  getProperties(String valueProperties ){
        // A missing file and a missing key both return "no file"; an I/O failure while loading
        // returns null instead.
        String  wertproperrties = "no file";
        if (file.exists()) {
            boolean loaded = false;
            // Opens the path in folder, which equals file's path for every constructor.
            try (InputStream input = new FileInputStream(folder)) {
                Properties prop = new Properties();
                // load a properties file
                prop.load(input);
                // get a property
                String value = prop.getProperty(valueProperties);
                if (value != null) wertproperrties = value;
                loaded = true;

            } catch (IOException ex) {
                ex.printStackTrace();
                if (!loaded) return null;
            }
        }
        return wertproperrties;
    }

    /* Store a property, keeping the ones already in the file */
    public Boolean  setProperties(String propertiesname,String installdata ) {
        if (file.exists()) {
            String[] listname = null;
            String[] listvalue = null;
            try (InputStream input = new FileInputStream(folder)) {
                Properties prop = new Properties();
                // load a properties file
                prop.load(input);
                // read all properties
                Enumeration<?> e = prop.propertyNames();

                // Arrays are sized from prop.size(), matching the count of names the enumeration
                // yields.
                int list = prop.size();
                listname = new String[list];
                listvalue = new String[list];
                int i = 0;

                while (e.hasMoreElements()) {
                    listname[i] = (String) e.nextElement();
                    listvalue[i] = prop.getProperty(listname[i]);
                    i = i + 1;
                }

            } catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }


            if (listname == null) return true;
            for (int u = 0; u < listname.length; u++) {
                if (listname[u].equals(propertiesname)) listvalue[u] = installdata;

            }

            try (OutputStream output = new FileOutputStream(folder)) {
                Properties prop = new Properties();

                // set the properties value
                if (listname != null && listname.length > 0) for (int u = 0; u < listname.length; u++) {

                    prop.setProperty(listname[u], listvalue[u]);
                }

                // Set after the copy loop so a key not yet in the file is added as well.
                prop.setProperty(propertiesname, installdata);
                // save properties to the file
                prop.store(output, null);

                System.out.println(prop);

            } catch (IOException io) {
                io.printStackTrace();
                return false;
            }
        }
else {
            // file does not exist yet: create it with this property
            try (OutputStream output = new FileOutputStream(folder)) {
                Properties prop = new Properties();
                // set the properties value
                prop.setProperty(propertiesname, installdata);
                // save properties to the file
                prop.store(output, null);
                System.out.println(prop);

            } catch (IOException io) {
                io.printStackTrace();
                return false;
            }
        }
        return true;
    }
}
