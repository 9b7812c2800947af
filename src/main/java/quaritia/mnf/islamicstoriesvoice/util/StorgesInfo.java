/*
 * Plain holder of three string fields: sname, space and spath.
 */
package quaritia.mnf.islamicstoriesvoice.util;

public class StorgesInfo {
    public String sname;

    public String space;

    public String spath ;
}
