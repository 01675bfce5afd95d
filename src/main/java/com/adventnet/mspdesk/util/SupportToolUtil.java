/*
 * Inspects the fix jars under the server root's fixes folder and summarizes them for support use.
 * The first call to getJARData scans every .fjar file once. It records which class entries appear
 * in more than one jar, reads each jar's manifest into key/value pairs, and keeps the results in
 * the shared singleton for later calls. The string, flag and message methods read that stored
 * state, so their output depends on getJARData having run first.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mspdesk.support.JarManifestDetails;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;

// This class to be used for support stuff. Right now checks for used JAR data.
public class SupportToolUtil {
    
    private static SupportToolUtil supportToolUtil=null;
    private Logger logger = Logger.getLogger(SupportToolUtil.class.getName());
    /**
     * Maps each class entry name to the last jar it was seen in; it is shared across all jars
     * scanned, which is what lets duplicates between jars be found.
     */
    HashMap<String,String> classVsJarMap = new HashMap<>();
        
    /**
     * Three states: null before any scan, false when no fix jars were found, and true once at
     * least one was found.
     */
    public Boolean areAnyJarsUsed = null;
    public boolean invalidJARsExist = false;
    public Set<String> invalidJARs = new HashSet<>();
    public boolean incompatibleJARsExist = false;
    public Set<String> incompatibleJARs = new HashSet<>();
    public Set<String> improperJARs = new HashSet<>();
    private ArrayList<JarManifestDetails> jarData = null;
    
    private SupportToolUtil() {
        
    }
    
    /**
     * The single instance is created on the first call and reused afterwards, so the scan results
     * below are shared by all callers.
     */
    public static SupportToolUtil getInstance() {
        if(supportToolUtil==null) {
            supportToolUtil = new SupportToolUtil();
        }
        return supportToolUtil;
    }
    
    public String getJARDetailsAsString() {
        StringBuilder jarDetailsStr = new StringBuilder();
        // Called for its side effect: after it returns, areAnyJarsUsed is non-null, so the
        // unboxing below does not fail.
        getJARData();
        if(areAnyJarsUsed) {
            for(JarManifestDetails jarDetails: jarData) {
                jarDetailsStr.append(jarDetails.toString());
                jarDetailsStr.append("\n");
            }
            if(incompatibleJARsExist) {
                jarDetailsStr.append("JARs incompatible to current version : "+incompatibleJARs.toString()+"\n");
            }
            if(invalidJARsExist) {
                jarDetailsStr.append("JARs with classes duplicated between each other : "+invalidJARs.toString()+"\n");
            }
        } else {
            jarDetailsStr.append("There are no fix/debug jars deployed!\n");
        }
        return jarDetailsStr.toString();
    }

    /**
     * Returns null when no jars exist and the cached list otherwise, so the folder is read only
     * once. If an exception stops the loop, the jars handled so far stay cached and are returned
     * on later calls.
     */
    public ArrayList<JarManifestDetails> getJARData() {
        if(areAnyJarsUsed != null && areAnyJarsUsed == false) {
            return null;
        }
        if(jarData != null) {
            return jarData;
        }
        String fixesDir = SDDataManager.getInstance().getRootDir()+File.separator+"fixes";
        File fixesFolder = new File(fixesDir);
        File[] fixJARfiles = null;
        if(fixesFolder.exists()) {
            fixJARfiles = fixesFolder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File fileName) {
                    return fileName.getName().endsWith(".fjar");
                }
            });
        } 
        if(fixJARfiles == null || fixJARfiles.length == 0) {
            areAnyJarsUsed = false;
            logger.log(Level.INFO,"There are no fix/debug jars deployed!");
            return null;
        } else {
            areAnyJarsUsed = true;
            jarData = new ArrayList<>();
            try {
                for(File fixJARFile : fixJARfiles) {
                    String jarFileName = fixJARFile.getName();
                    logger.log(Level.FINE,"jarFileName = {0} ",jarFileName);
                    try (ZipFile fixJAR = new ZipFile(fixJARFile)) {

                        // Checked before the manifest is read, while the zip is still open; the
                        // try-with-resources closes each jar after its two reads.
                        handleClassDuplicationInJARs(jarFileName,fixJAR);

                        HashMap<String,String> maniFestProp =  getManifestMap(jarFileName,fixJAR);

                        JarManifestDetails jarDetails = new JarManifestDetails(jarFileName, maniFestProp);
                        jarData.add(jarDetails);

                    }

                }
                //Insert improper JARs set with incompatible jars
                improperJARs.addAll(incompatibleJARs);
            } catch(Exception ex){
                logger.log(Level.INFO, "Exception while processing JAR Data", ex);
            }
            return jarData;
        }
    }

    private void handleClassDuplicationInJARs(String jarFileName,ZipFile fixJAR) {
        Enumeration<? extends ZipEntry> fixJarEntries = fixJAR.entries();
        while(fixJarEntries.hasMoreElements()){
            ZipEntry entry = fixJarEntries.nextElement();

            if(entry.isDirectory()){
                continue;
            }
            String classFileName = entry.getName();
            // Only class entries take part. For example, if the same class entry appears in x.fjar
            // and then in y.fjar, both jar names are marked invalid and the map then points to
            // y.fjar.
            if(classFileName.endsWith(".class")){
                //Check duplicate class file
                String existingJAR = classVsJarMap.get(classFileName);
                if(existingJAR != null){
                        invalidJARsExist = true;
                        invalidJARs.add(existingJAR);
                        invalidJARs.add(jarFileName);
                        logger.log(Level.INFO,"The file {0} is present in {1} and {2} files!<br/>", new Object[] {classFileName,existingJAR,jarFileName});
                }

                classVsJarMap.put(classFileName, jarFileName);
            }
        }
        //append  invalid jar set to improper jar set
        improperJARs.addAll(invalidJARs);
    }

    /**
     * Prefers manifest.txt and falls back to META-INF/MANIFEST.MF; a jar with neither gets an
     * empty map.
     */
    private HashMap<String,String> getManifestMap(String jarFileName,ZipFile fixJAR) {
        HashMap<String, String> maniFestProp = new HashMap<>();
            ZipEntry manifestEntry = fixJAR.getEntry("manifest.txt");
            if(manifestEntry == null) {
                manifestEntry = fixJAR.getEntry("META-INF/MANIFEST.MF");
            }
            if(manifestEntry == null) {
                logger.info("manifest file not available for "+jarFileName+" file!!");
                return maniFestProp;
            }
            try {
                InputStream manifestInputStream = fixJAR.getInputStream(manifestEntry);
                BufferedReader reader = new BufferedReader(new InputStreamReader(manifestInputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if ("".equals(line)) {
                        continue;
                    }
                    // Split at the first colon only, so values may contain colons
                    String[] paramValueArr = line.split(":", 2);
                    // Lines without a colon are skipped. A line such as "Key: a:b" becomes key
                    // "Key" with value "a:b".
                    if (paramValueArr.length < 2) {
                        continue;
                    }
                    maniFestProp.put(paramValueArr[0].trim(), paramValueArr[1].trim());
                }
            }catch (Exception ex) {
                logger.log(Level.INFO, "Exception when retrieving manifest data from {0} file {1}",new Object[]{fixJAR.getName(),ex});
            }
        return maniFestProp;
    }

    /**
     * Reflects only what getJARData has already found; before any scan, both flags are false.
     */
    public boolean areImproperJARsPresent() {
        return incompatibleJARsExist || invalidJARsExist;
    }
    
    /**
     * Falls back to fixed English text when the resource bundle lookup throws.
     */
    public String getImproperJARMessage(HttpServletRequest request) {
        try {
            SDResourceBundle bnd = new SDResourceBundle(request);
            return bnd.getString("jar.improper.message", new Object[]{improperJARs.toString()});
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while processing improper jar message :\n", ex);
        }
        return "Improper JAR files are used. Kindly contact Support!";
    }
}
