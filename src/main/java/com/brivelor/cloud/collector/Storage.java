/*
 * Static helpers that place each log in a fixed file name inside one private app directory, and
 * read, append to or trim those files line by line. Callers append records with writeLine, read
 * them back with readLines, and drop lines they have already handled from the top of a file with
 * removeLineFromFile. No method throws: I/O failures are ignored or logged through Utils.logError,
 * so callers must judge success from the file contents.
 */
package com.brivelor.cloud.collector;

import android.content.Context;

import com.brivelor.cloud.util.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Storage {

    private static final String FILE_DIRECTORY = "collector";
    private static final String LOG_RELATIVE_FILE_PATH_HEART_BEAT = "log.txt";
    private static final String LOG_RELATIVE_FILE_PATH_CUSTOM = "custom.txt";
    private static final String LOG_RELATIVE_FILE_PATH_UPTIME = "uptime.txt";
    private static final String LOG_RELATIVE_FILE_PATH_APP = "app.txt";
    private static final String LOG_RELATIVE_FILE_PATH_USAGE_TIME = "usage.txt";
    private static final String LOG_RELATIVE_FILE_PATH_CONTENT = "content.txt";
    private static final String PERMANENT_LOG_FILE = "uploaded.txt";

    /**
     * Context.getDir creates the private directory if it is missing, but each getter only builds a
     * File handle and never creates the log file itself.
     */
    public static File getCustomEventLog(Context context){
        return new File(context.getDir(FILE_DIRECTORY, Context.MODE_PRIVATE), LOG_RELATIVE_FILE_PATH_CUSTOM);
    }
    
    public static File getContentLog(Context context){
    	return new File(context.getDir(FILE_DIRECTORY, Context.MODE_PRIVATE), LOG_RELATIVE_FILE_PATH_CONTENT);
    }
    
    public static File getUptimeLog(Context context){
    	return new File(context.getDir(FILE_DIRECTORY, Context.MODE_PRIVATE), LOG_RELATIVE_FILE_PATH_UPTIME);
    }
    
    public static File getAppLog(Context context){
    	return new File(context.getDir(FILE_DIRECTORY, Context.MODE_PRIVATE), LOG_RELATIVE_FILE_PATH_APP);
    }
    
    public static File getUsageLog(Context context){
    	return new File(context.getDir(FILE_DIRECTORY, Context.MODE_PRIVATE), LOG_RELATIVE_FILE_PATH_USAGE_TIME);
    }
    
    public static File getLogFolder(Context context){
    	return context.getDir(FILE_DIRECTORY, Context.MODE_PRIVATE);
    }
    
    public static File getPermanentLogFile(Context context){
    	return new File(context.getDir(FILE_DIRECTORY, Context.MODE_PRIVATE), PERMANENT_LOG_FILE);
    }

    /**
     * Returns every line without its terminator, in file order, and never null; on any exception,
     * such as a missing file, it returns the lines read so far, which may be none.
     */
    public static List<String> readLines(File f){
    	List<String> ret = new ArrayList<String>();
        FileReader fr = null;
        BufferedReader bfr = null;
    	try{
            fr = new FileReader(f);
            bfr = new BufferedReader(fr);
            String line = bfr.readLine();
            while(line != null){
            	ret.add(line);
            	line = bfr.readLine();
            }
    	} catch(Exception e){
    		
    	} finally {
    		// Closing the BufferedReader also closes the wrapped FileReader, so the second close
    		// has no further effect.
    		try {
    			if(bfr != null){
    				bfr.close();
    			}
    			if(fr != null){
    				fr.close();
    			}
    		} catch(IOException e){
    			
    		}
    	}
        
        return ret;
    }
    
    public static void removeLineFromFile(File originalFile, int linesToRemove) {
        try{
            // create a new temporary file based upon the original file's path
            File tempFile = new File(originalFile.getAbsolutePath() + ".tmp");
            // if the temp file already exists, delete it!
            if(tempFile.exists())
                tempFile.delete();
            // continue only if the new file was created successfully
            if(tempFile.createNewFile()) {
                // The original is opened first, so a missing one leaves no writer open.
                BufferedReader br = new BufferedReader(new FileReader(originalFile));
                // Append mode makes no difference here, because the temp file was just created
                // empty.
                FileWriter filewriter = new FileWriter(tempFile, true);
                BufferedWriter writer = new BufferedWriter(filewriter);
                int count = 0;
                String line;
                while((line = br.readLine()) != null){
                    // skip the first linesToRemove lines
                    if(++count > linesToRemove) {
                        // write it to the temp file
                        writer.append(line);
                        writer.newLine();
                    }
                }
                // The writer must be closed, which flushes its buffer, before the temp file is
                // renamed; otherwise buffered lines could be missing from the result.
                br.close();
                writer.close();
                filewriter.close();
                // delete original file
                if(originalFile.delete() == false) {
                    Utils.logError("Could not delete original file.", null);
                    return;
                }
                // rename temp file to original name
                if(tempFile.renameTo(originalFile) == false) {
                    Utils.logError("Could not rename file", null);
                }
            }
        }
        catch (FileNotFoundException ex) {
            Utils.logError("removeLineFromFile|FileNotFoundException", ex);
        }
        catch (IOException ex) {
            Utils.logError("removeLineFromFile|IOException", ex);
        }
    }
    
    /**
     * Appends content followed by the platform line separator and creates the file first if
     * needed, so repeated calls build one record per line for readLines.
     */
    public static void writeLine(File f, String content){
    	FileWriter fileWriter = null;
    	BufferedWriter writer = null;
    	try {
    		if(!f.exists()){
    			f.createNewFile();
    		}
            fileWriter = new FileWriter(f, true);
            writer = new BufferedWriter(fileWriter);
            writer.write(content);
            writer.newLine();
            Utils.logDebug("Storage.writeLine: " + content);
        	writer.flush();
    	} catch(FileNotFoundException e){
    		
    	} catch(IOException e){
    		
    	} finally {
    		try {
    			if(writer != null){
    				writer.close();
    			}
    			if(fileWriter != null){
    				fileWriter.close();
    			}
    		} catch(Exception e){
    			
    		}
    	}
    }
}
