/*
 * Supplies the main manifest file name and builds each container's manifest file name by placing
 * the container name between fixed prefix and suffix strings.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class DvrManifestUtils
{
    private static final Class<DvrManifestUtils> logClass = DvrManifestUtils.class;
    public static final String MAIN_MANIFEST_FILENAME = "manifest.txt";
    
    public static String createContainerManifestName(String containerName)
    {
        return Base64.getChars("",12-(-53))+containerName+FileChunk.replace(1477 / 220, "");
    }
    

}
