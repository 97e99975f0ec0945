/*
 * Loads the favorites list once, when the class is first used, from a serialized file under the
 * user's home directory, and writes it back on save(). Entries are stored as one char[][] holding
 * each name followed by its address. save() writes a temporary file before replacing the main one,
 * and the constructor falls back to that temporary file when the main file is missing. Any failure
 * while loading leaves the list null.
 */
package com.cyrario.netstart.browser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

//
//Manager for favorites, the only class the can write to the favorites file
//
public class FavoritesManager {
    private static final String FAVS_FILE_NAME = "favorites";    
    /**
     * Created eagerly at class initialization, so the constructor's file read happens on the first
     * call to instance().
     */
    private static final FavoritesManager instance_ = new FavoritesManager();  
    
    public static FavoritesManager instance() {
        return instance_;
    }
    
    private FavoritesManager() {
        FileInputStream           in = null;
        
        try {
            File favsFile = getFavsFile();
            if (!favsFile.exists()) {
                File tmpFile = getFavsTempFile();
                // A temp file left on its own, as save() leaves when it deletes the old file but
                // cannot rename the new one, is moved into the main file's place.
                if (!tmpFile.exists())
                    throw new IOException();
                
                // Attempt to put temp into its place
                if (!tmpFile.renameTo(favsFile))
                    throw new IOException();
            }
            
            in = new FileInputStream(favsFile);
            ObjectInputStream ois = new ObjectInputStream(in);
            char[][] favs = (char[][]) ois.readObject();
            
            // First name, then url
            favorites_ = new FavoriteEntry[favs.length/2];
            for (int i = 0 ; i < favorites_.length ; i++) {
                int j = i*2;
                favorites_[i] = new FavoriteEntry(favs[j], favs[j+1]);
            }
        }
       catch(Throwable excp) { 
       } 
       finally {
           if (in != null) {
               try {
                   in.close();
               } catch(IOException ioExcp) {}
           }
       }
    }
    
    /**
     * Writes the list to the temp file first and only then deletes the old file and renames; if
     * writing fails, the old file is left as it was.
     */
    public void save() {
        File tmpFile = getFavsTempFile();
        FileOutputStream out = null;
        
        // first create temp file
        try {
            out = new FileOutputStream(tmpFile);
            ObjectOutputStream oos = new ObjectOutputStream(out);
            
            char[][] favs = new char[favorites_.length*2][];
            for(int i = 0 ; i < favorites_.length ; i++ ) {
                int index = i*2;  
                FavoriteEntry entry = favorites_[i];
                
                // store name then url
                favs[index] = entry.getName().toCharArray();
                favs[index+1] = entry.getURL().toCharArray();
            }
            
            // Write out the character arrays
            oos.writeObject(favs);
            oos.flush();
            
        } catch(IOException ioExcp) { 
            return; 
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch(IOException ioExcp) {}
            }
        }
        
        // delete existing file 
        File favsFile = getFavsFile();
        // If the old file cannot be deleted, the new data exists only in the temp file, which the
        // constructor ignores while the main file exists.
        if ((favsFile.exists()) && (!favsFile.delete()))
            return;
        
        // put temp where file was
        if (tmpFile.renameTo(favsFile)) {
            // clean up temp file if succesful
            tmpFile.delete();
        }
    }
    
    public FavoriteEntry[] getFavorites() {
        return favorites_;
    }
    
    public void  setFavorites(FavoriteEntry favs[]) {
        favorites_ = favs;
    }
    
    private File getFavsFile() {
        File cyrarioHome = getCyrarioHomeDirectory();
        return new File(cyrarioHome, FAVS_FILE_NAME+".bin");
    }
    
    private File getFavsTempFile() {
        File cyrarioHome = getCyrarioHomeDirectory();
        return new File(cyrarioHome, FAVS_FILE_NAME+".tmp");
    }
    
    /**
     * Returns null when the folder cannot be created or the path is a plain file; new File(null,
     * name) then resolves the name against the working directory.
     */
    private File getCyrarioHomeDirectory() {
        String userHome = System.getProperty("user.home");
        File cyrarioHome = new File(userHome, "/Cyrario/Browser");
        
        // check to see if it exists already, if not attempt to create
        if (!cyrarioHome.exists()) {
            if (!cyrarioHome.mkdirs())
                cyrarioHome = null;
        }
        else if (!cyrarioHome.isDirectory())
            cyrarioHome = null;
        
        return cyrarioHome;
    }
    
    /**
     * Null until a load succeeds or setFavorites is called; getFavorites and setFavorites pass
     * this array by reference.
     */
    private FavoriteEntry favorites_[];
}
