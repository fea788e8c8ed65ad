/*
 * Supplies the fixed base address of the update server's file catalogue API.
 */
package de.obrinix.iwdl.helper;

public class URLHelper {

    public static String getFileCatalogueUrl() {

        return "http://update-server.example/api/update/";
    }
}
